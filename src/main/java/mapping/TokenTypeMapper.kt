package mapping

/**
 * Numbers other than 1 and 2 give an index outside 0..1, not an error.
 */
object TokenTypeMapper {
    /** The stored token type number (1, 2) to its position (0, 1). */
    fun toIndex(n: Int) = n - 1
}
