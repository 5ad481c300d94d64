package app.sequences

/**
 * An endless sequence: a random seed first, then [b] applied to each previous value.
 */
class GeneratorSequence(val b: (Any) -> Any) : Sequence<Any> {
    override fun iterator(): Iterator<Any> = SequenceIterator(this)
}
