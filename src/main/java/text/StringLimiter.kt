/*
 * Cuts a string to at most max characters; shorter strings come back unchanged.
 */
package text

object StringLimiter {
    fun limit(max: Int, value: String) = value.take(max)
}
