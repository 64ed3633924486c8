/*
 * Integer greatest common divisor by Euclid's remainder loop, and least common multiple built on
 * it.
 */
package ir.welveto.app.helpers

class NumberUtils {
    companion object {
        /**
         * gcd(12, 18) steps through pairs (18, 12), (12, 6), (6, 0) and returns 6; gcd(x, 0)
         * returns x at once.
         */
        fun gcd(a: Int, b: Int): Int {
            var max = StrictMath.max(a, b)
            var min = StrictMath.min(a, b)
            while (true) {
                val tmp = max
                max = min

                if (max == 0)
                    return tmp

                min = tmp % max
            }
        }

        fun lcm(a: Int, b: Int): Int {
            // Dividing before multiplying keeps the intermediate small: 12 / 6 * 18 = 36.
            return a / gcd(a, b) * b
        }
    }
}
