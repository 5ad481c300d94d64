package app.sequences

/**
 * A random seed first, then [b] applied to each previous value, until [b] returns null.
 */
class GeneratorSequence(val b: (Any) -> Any?) : Sequence<Any> {
    override fun iterator(): Iterator<Any> = SequenceIterator(this)
}
