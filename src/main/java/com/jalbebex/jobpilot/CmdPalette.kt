/*
 * Fixed ARGB colors shared by the UI; every entry is fully opaque except border.
 */
package com.jalbebex.jobpilot

import androidx.compose.ui.graphics.Color

object CmdPalette {
    val top = Color(0xFF061318)
    val bottom = Color(0xFF01070A)
    val panel = Color(0xFF0A1A20)
    val elevated = Color(0xFF10262D)
    /**
     * Its 0x88 alpha lets whatever is behind show through about half.
     */
    val border = Color(0x8856DDEB)
    val accent = Color(0xFF53E7F4)
    val secondary = Color(0xFF43EFB8)
    val primaryText = Color(0xFFF4FBFD)
    val muted = Color(0xFF9CB9C1)
    val dim = Color(0xFF66858E)
    val yellow = Color(0xFFFFC866)
    val danger = Color(0xFFFF667A)
}
