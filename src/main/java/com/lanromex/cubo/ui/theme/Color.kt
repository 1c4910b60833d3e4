package com.lanromex.cubo.ui.theme

import androidx.compose.ui.graphics.Color

/** Fondo de la pantalla (el mismo que @color/ic_bg). */
val vacio = Color(0xFF0B0B12)
/** Superficies elevadas: botones, interruptores encendidos, el cartel final. */
val superficieAlta = Color(0xFF2A2A40)
val tenue = Color(0xFFB4B4C8)
val muyTenue = Color(0xFF8A8AA2)
/**
 * The renderer draws X red, Y green and Z cyan. The three match the palette colours of 1024, 16
 * and 32.
 */
val neonVerde = Color(0xFF39FF8A)
val neonCian = Color(0xFF22E6FF)
val neonRojo = Color(0xFFFF4D6D)
