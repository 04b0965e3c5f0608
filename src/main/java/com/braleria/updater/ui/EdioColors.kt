package com.braleria.updater.ui

import androidx.compose.ui.graphics.Color

/** Brand colour palette. */
object EdioColors {
    val Navy = Color(0xFF0E2A40)
    val NavyDeep = Color(0xFF0A2033)
    val Surface = Color(0xFF14344F)
    val SurfaceHi = Color(0xFF1B4266)
    val Border = Color(0xFF27577D)
    val Cyan = Color(0xFF2FBEDC)
    val CyanDim = Color(0xFF1E8DA6)
    val White = Color(0xFFFFFFFF)
    val TextMuted = Color(0xFF8FB0C7)
    val Success = Color(0xFF34D399)
    val Error = Color(0xFFF87171)
    val Warn = Color(0xFFFBBF24)
}
