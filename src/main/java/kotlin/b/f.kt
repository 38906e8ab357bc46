package kotlin.b

internal open class f : e() {
    companion object {
        /**
         * Returns a progression from [value] down to [to] with step -1.
         */
        @JvmStatic
        fun a(value: Int, to: Int): a_2 {
            return a_2.a.a(value, to, -1)
        }

        /**
         * Returns a range from [value] up to but excluding the specified [to] value.
         */
        @JvmStatic
        fun b(value: Int, to: Int): c {
            // to - 1 would overflow at Int.MIN_VALUE, so an empty range is returned instead.
            // Example: b(2, 5) gives 2..4.
            return if (to <= Int.MIN_VALUE) c.b.a() else kotlin.b.c(value, to - 1)
        }

        /**
         * Returns the greater of two values.
         */
        @JvmStatic
        fun c(a: Int, b: Int): Int {
            return if (a >= b) a else b
        }

        /**
         * Returns the smaller of two values.
         */
        @JvmStatic
        fun d(a: Int, b: Int): Int {
            return if (a <= b) a else b
        }

        /**
         * Ensures that [value] lies in the specified range [minimumValue]..[maximumValue].
         *
         * @return [value] if it's in the range, or [minimumValue] if it is less than [minimumValue], or [maximumValue] if it is greater than [maximumValue].
         */
        @JvmStatic
        fun a(value: Int, minimumValue: Int, maximumValue: Int): Int {
            // An empty bounds range is rejected before clamping. Example: a(7, 0, 5) returns 5 and
            // a(-2, 0, 5) returns 0.
            if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
            if (value < minimumValue) return minimumValue
            if (value > maximumValue) return maximumValue
            return value
        }
    }
}
