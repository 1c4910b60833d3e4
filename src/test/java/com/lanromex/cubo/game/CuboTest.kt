package com.lanromex.cubo.game

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CuboTest {

    private fun cubo(vararg tiles: Pair<Int, Int>) = Cubo(3).apply {
        // Score 0, flag false.
        restore(IntArray(27).also { cells -> tiles.forEach { (i, v) -> cells[i] = v } }, 0, false)
    }

    @Test fun eachAxisAndDirectionSlidesToItsWallAndMergesOnce() {
        for (axis in 0..2) for (dir in intArrayOf(1, -1)) {
            // The line 2,2,2 along the axis through (0, 0, 0); step is the index distance along it.
            val step = intArrayOf(1, 3, 9)[axis]
            val c = cubo(0 to 2, step to 2, 2 * step to 2)
            assertTrue(c.move(axis, dir))
            val wall = if (dir > 0) 2 * step else 0
            assertEquals("axis $axis dir $dir", 4, c.cells[wall])
            // The two 2s nearest the wall merge; the third stays one step from it.
            assertEquals("axis $axis dir $dir", 2, c.cells[step])
            // The score gains the merged value.
            assertEquals(4, c.score)
        }
        // A merged tile does not merge again in the same move: 4,2,2 gives 4,4, not 8.
        val c = cubo(0 to 4, 1 to 2, 2 to 2)
        c.move(0, -1)
        assertEquals(listOf(4, 4), listOf(c.cells[0], c.cells[1]))
    }

    @Test fun eachNewEngineDealsItsOwnGames() {
        // Each launch builds a new Cubo(3), as CuboViewModel does; two of them must not deal the
        // same ten games.
        val deals = List(2) { Cubo(3).let { c -> List(10) { c.reset(); c.cells.toList() } } }
        assertNotEquals(deals[0], deals[1])
    }

    @Test fun aNewTileSpawnsOnlyAfterARealMove() {
        val c = cubo(2 to 2)
        val before = c.cells.copyOf()
        // Index 2 is already at the +X wall.
        assertFalse(c.move(0, 1))
        assertArrayEquals(before, c.cells)
        assertEquals(-1, c.lastSpawn)

        assertTrue(c.move(0, -1))
        assertEquals(2, c.cells.count { it != 0 })
        // The tile moved to index 0, so the spawn must be elsewhere.
        assertTrue(c.lastSpawn != 0 && c.cells[c.lastSpawn] in listOf(2, 4))
    }

    @Test fun overOnlyWhenFullWithNoEqualNeighbourOnAnyAxis() {
        val checker = IntArray(27) { if ((it % 3 + it / 3 % 3 + it / 9) % 2 == 0) 2 else 4 }
        val c = Cubo(3).apply { restore(checker, 0, false) }
        assertTrue(c.over)
        for (i in intArrayOf(1, 3, 9)) {
            // An equal neighbour along X, Y or Z, or an empty cell, leaves a move.
            c.restore(checker.copyOf().also { it[i] = it[0] }, 0, false)
            assertTrue(c.canMove())
        }
        // Emptying the centre cell (1, 1, 1).
        c.restore(checker.copyOf().also { it[13] = 0 }, 0, false)
        assertFalse(c.over)
    }
}
