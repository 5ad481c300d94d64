package app.sequences

import kotlin.random.Random

class SequenceIterator(
    val owner: GeneratorSequence
) : Iterator<Any> {

    // -2: seed not produced yet, -1: next value pending, 0: exhausted, 1: value ready
    var state = -2

    var value: Any? = null

    fun computeNext() {
        var result: Any?
        if (state == -2) {
            // The seed lies in 65536..Int.MAX_VALUE: nextInt returns 0..2147418111, and adding
            // 65536 reaches at most 2147483647, so the sum never overflows.
            result = Random.Default.nextInt(2147418112) + 65536
        } else {
            val step = owner.step
            result = step.invoke(value!!)
        }

        value = result
        state = if (result == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) {
            computeNext()
        }
        // If state is 0, the sequence is finished.
        return state == 1
    }

    override fun next(): Any {
        if (state < 0) {
            computeNext()
        }

        if (state == 0) {
            throw NoSuchElementException()
        }

        val result = value as Any
        // Prepare state for the next call to computeNext
        state = -1
        return result
    }
}
