/*
 * Kotlin Sequence over a step function, whose iterator() builds a new SequenceIterator on each
 * call.
 */
package app.sequences

/**
 * A random seed first, then [step] applied to each previous value, until [step] returns null.
 */
class GeneratorSequence(val step: (Any) -> Any?) : Sequence<Any> {
    override fun iterator(): Iterator<Any> = SequenceIterator(this)
}
