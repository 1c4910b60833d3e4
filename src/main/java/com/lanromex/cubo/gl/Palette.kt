package com.lanromex.cubo.gl

/** Color ARGB de cada nivel de baldosa: claros para los valores bajos, neón después. */
object Palette {
    // Index e-1 holds the colour of the value 2^e, for e = 1..15 (2..32768).
    private val colores = longArrayOf(
        0xFFE8F0FF, 0xFFC8F7D8, 0xFF8CFFC0, 0xFF39FF8A, 0xFF22E6FF,
        0xFF3D8BFF, 0xFF7A5CFF, 0xFFB04DFF, 0xFFFF4DD8, 0xFFFF4D6D,
        0xFFFFB020, 0xFFFFE14D, 0xFF14A89A, 0xFF2F3E9E, 0xFF8B1E3F,
    )

    fun colorFor(value: Int): Int {
        // exp = floor(log2 value): 2 → index 0, 2048 → 10. The clamp maps 0, 1 and 65536 or more
        // to the first or last colour.
        val exp = 31 - Integer.numberOfLeadingZeros(value)
        // The low 32 bits give the ARGB int.
        return colores[(exp - 1).coerceIn(0, colores.lastIndex)].toInt()
    }
}
