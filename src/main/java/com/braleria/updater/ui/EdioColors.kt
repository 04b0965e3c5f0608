/*
 * Holds the app's fixed palette as Compose colours in ARGB hex; each value starts with FF, so all
 * are fully opaque.
 */
package com.braleria.updater.ui

import androidx.compose.ui.graphics.Color

/** Brand colour palette. */
object EdioColors {
    val navy = Color(0xFF0E2A40)
    val navyDeep = Color(0xFF0A2033)
    val surface = Color(0xFF14344F)
    val surfaceHi = Color(0xFF1B4266)
    val border = Color(0xFF27577D)
    /**
     * Accent used for highlighted labels.
     */
    val cyan = Color(0xFF2FBEDC)
    val cyanDim = Color(0xFF1E8DA6)
    val white = Color(0xFFFFFFFF)
    val textMuted = Color(0xFF8FB0C7)
    val success = Color(0xFF34D399)
    val error = Color(0xFFF87171)
    val warn = Color(0xFFFBBF24)
}
