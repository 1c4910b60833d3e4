/*
 * Holds a saved board's cells, score and win flag.
 */
package com.lanromex.cubo.data

/** Saved state of an in-progress board. */
data class PartidaCubo(val cells: IntArray, val score: Int, val won: Boolean) {
    /**
     * Compares cells by content, as array equals only matches the same instance.
     */
    override fun equals(other: Any?): Boolean =
        other is PartidaCubo && score == other.score && won == other.won && cells.contentEquals(other.cells)

    override fun hashCode(): Int = (cells.contentHashCode() * 31 + score) * 31 + won.hashCode()
}
