package kotlin.b

import java.util.NoSuchElementException

import kotlin.collections.p

/**
 * {@code Int} iterator with arithmetic progression
 *
 * @param first first value of the progression
 * @param last last value of the progression
 * @param step step of the progression
 */
class b_2(first: Int, last: Int, step: Int) : p() {
    private val d = step
    private val a = last
    /**
     * This is false from the start when the step points away from last, e.g. first 5, last 1, step
     * 1.
     */
    private var b: Boolean = if (d > 0) first <= last else first >= last
    private var c = if (b) first else a

    override fun hasNext(): Boolean = b

    override fun b(): Int {
        val value = c
        // The end is detected only by exact equality, so last must be reachable from first in
        // whole steps.
        if (value == a) {
            if (!b)
                // Calling again after the final value throws.
                throw NoSuchElementException()
            b = false
        }
        else {
            c += d
        }
        return value
    }
}
