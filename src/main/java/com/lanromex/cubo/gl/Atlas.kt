package com.lanromex.cubo.gl

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

/**
 * Atlas de texturas 4x4 con los valores 2..32768 (1<<i para i=1..15).
 * Layout: valor con i (1..15) ocupa columna (i-1)%4, fila (i-1)/4.
 */
object Atlas {
    private const val TILE = 128   // px por celda del atlas
    const val COLS = 4
    const val ROWS = 4

    fun uvMin(exp: Int): FloatArray {
        // Exponents outside 1..16 are clamped; e.g. exp=6 gives i=5, column 1, row 1, UV origin
        // (0.25, 0.25).
        val i = (exp - 1).coerceIn(0, 15)
        val col = i % COLS
        val row = i / COLS
        return floatArrayOf(col / COLS.toFloat(), row / ROWS.toFloat())
    }

    val uvScale: FloatArray get() = floatArrayOf(1f / COLS, 1f / ROWS)

    /** Construye el bitmap del atlas: cada celda = valor sobre su color, con esquinas redondeadas. */
    fun build(): Bitmap {
        val bmp = Bitmap.createBitmap(TILE * COLS, TILE * ROWS, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG)
        val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // Only exponents 1..15 are drawn, so the slot for i=15 in the 4x4 grid stays blank.
        for (exp in 1..15) {
            val col = (exp - 1) % COLS
            val row = (exp - 1) / COLS
            val x = col * TILE
            val y = row * TILE
            val value = 1 shl exp

            // Fondo de la celda con esquinas redondeadas (mismo color del nivel).
            val col32 = Palette.colorFor(value)
            bg.color = col32
            val pad = TILE * 0.06f
            val r = TILE * 0.16f
            canvas.drawRoundRect(
                RectF(x + pad, y + pad, x + TILE - pad, y + TILE - pad),
                r, r, bg
            )

            // Texto del valor (relleno según luminancia del fondo).
            txt.color = if (luminance(col32) > 0.6f) 0xFF101018.toInt() else Color.WHITE
            val label = value.toString()
            val size = TILE * 0.42f
            txt.textSize = size
            val maxW = TILE * 0.78f
            val w = txt.measureText(label)
            // Long labels are shrunk to fit 78% of the tile; width scales with text size.
            if (w > maxW) txt.textSize = size * (maxW / w)
            // Offsets by half of ascent+descent so the glyphs are centred vertically on the tile.
            val ty = y + TILE / 2f - (txt.descent() + txt.ascent()) / 2f
            canvas.drawText(label, x + TILE / 2f, ty, txt)
        }
        return bmp
    }

    private fun luminance(c: Int): Float {
        val r = Color.red(c) / 255f
        val g = Color.green(c) / 255f
        val b = Color.blue(c) / 255f
        return 0.2126f * r + 0.7152f * g + 0.0722f * b
    }
}
