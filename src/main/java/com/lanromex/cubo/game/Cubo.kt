package com.lanromex.cubo.game

import java.util.Random

/**
 * Motor 2048 3D sobre un cubo NxNxN (por defecto 3x3x3).
 *
 * Las celdas se guardan aplanadas en un IntArray de tamaño n^3:
 *   idx(x, y, z) = x + y*n + z*n*n
 */
class Cubo(val n: Int = 3, seed: Long = System.nanoTime()) {

    var score = 0
        private set
    var won = false   // se alcanzó 2048 (sigue jugando)
        private set

    // Celdas: 0 = vacío; otros = valor (2, 4, 8, ...).
    val cells = IntArray(n * n * n)

    /** Índice de la celda más reciente (-1 = ninguna). */
    var lastSpawn = -1
        private set

    private val rng = Random(seed)

    fun idx(x: Int, y: Int, z: Int) = x + y * n + z * n * n

    fun reset() {
        cells.fill(0)
        score = 0
        won = false
        lastSpawn = -1
        spawn(); spawn()
    }

    /** Restaura un snapshot completo (celdas + puntaje). */
    fun restore(saved: IntArray, score: Int, won: Boolean) {
        // Copies into the existing array; saved must hold at least n^3 values.
        saved.copyInto(cells)
        this.score = score
        this.won = won
        lastSpawn = -1
    }

    // axis: 0=X, 1=Y, 2=Z
    // dir: +1 ó -1 sobre el eje. Devuelve true si hubo movimiento.
    fun move(axis: Int, dir: Int): Boolean {
        val before = cells.copyOf()
        when (axis) {
            0 -> for (y in 0 until n) for (z in 0 until n) {
                slideLine({ i -> idx(i, y, z) }, dir)
            }
            1 -> for (x in 0 until n) for (z in 0 until n) {
                slideLine({ i -> idx(x, i, z) }, dir)
            }
            2 -> for (x in 0 until n) for (y in 0 until n) {
                slideLine({ i -> idx(x, y, i) }, dir)
            }
        }
        // Comparing with the copy, not counting merges, decides if anything moved; a move that
        // changes nothing spawns no tile.
        val moved = !before.contentEquals(cells)
        if (moved) spawn()
        return moved
    }

    // Desliza una línea: compacta, funde adyacentes iguales y rellena con cero al
    // extremo opuesto de dirección.
    private fun slideLine(coord: (Int) -> Int, dir: Int) {
        // Walking from the far end when dir > 0 makes index 0 of vals the cell nearest the wall,
        // so tiles pack toward that wall; for n=3, dir=+1 gives order 2,1,0.
        val order = if (dir > 0) IntArray(n) { n - 1 - it } else IntArray(n) { it }
        val vals = ArrayList<Int>(n)
        for (i in order) cells[coord(i)].takeIf { it != 0 }?.let { vals.add(it) }
        // Fundir adyacentes idénticos consumiendo.
        val merged = ArrayList<Int>(n)
        var i = 0
        while (i < vals.size) {
            // Each tile merges at most once per move: [2,2,2] becomes [4,2], not [8]; [2,2,2,2]
            // becomes [4,4].
            if (i + 1 < vals.size && vals[i] == vals[i + 1]) {
                val v = vals[i] * 2
                merged.add(v)
                score += v
                // won stays true once set and is only cleared by reset; later merges keep adding
                // to the score.
                if (v >= 2048) won = true
                i += 2
            } else {
                merged.add(vals[i]); i++
            }
        }
        for (k in order.indices) {
            val p = order[k]
            cells[coord(p)] = if (k < merged.size) merged[k] else 0
        }
    }

    private fun spawn() {
        val empties = arrayListOf<Int>()
        for (i in cells.indices) if (cells[i] == 0) empties.add(i)
        // With no empty cell lastSpawn is cleared, so it never points at an older tile.
        if (empties.isEmpty()) { lastSpawn = -1; return }
        val i = empties[rng.nextInt(empties.size)]
        // About one spawn in ten is a 4, the rest are 2.
        cells[i] = if (rng.nextInt(10) == 0) 4 else 2
        lastSpawn = i
    }

    /** ¿Hay algún movimiento posible en alguna dirección? */
    fun canMove(): Boolean {
        // Any empty cell allows a move; otherwise only an equal neighbour along X, Y or Z can
        // merge, and checking the +1 side covers every pair once.
        if (cells.any { it == 0 }) return true
        for (x in 0 until n) for (y in 0 until n) for (z in 0 until n) {
            val v = cells[idx(x, y, z)]
            if (x + 1 < n && cells[idx(x + 1, y, z)] == v) return true
            if (y + 1 < n && cells[idx(x, y + 1, z)] == v) return true
            if (z + 1 < n && cells[idx(x, y, z + 1)] == v) return true
        }
        return false
    }

    val over: Boolean get() = !canMove()

    val maxValue: Int get() = cells.max()
}
