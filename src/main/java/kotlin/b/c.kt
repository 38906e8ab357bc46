package kotlin.b

/**
 * A closed range of Int values with step 1.
 */
class c(start: Int, endInclusive: Int) : a_2(start, endInclusive, 1) {
    fun f(): Int = a()
    fun g(): Int = b()

    /**
     * Empty when start exceeds end, e.g. c(1, 0).
     */
    override fun e(): Boolean = a() > b()

    override fun equals(other: Any?): Boolean {
        // All empty ranges compare equal whatever their bounds; hashCode returns -1 for each to
        // match.
        return other is c && (e() && other.e() ||
                a() == other.a() && b() == other.b())
    }

    override fun hashCode(): Int {
        return if (e()) -1 else (31 * a() + b())
    }

    override fun toString(): String = "${a()}..${b()}"

    companion object b {
        /** An empty range of values of type Int. */
        private val c: c = kotlin.b.c(1, 0)

        fun a(): c = this.c
    }
}
