/*
 * Defines composable lambdas for slot parameters of the home screen: two button labels, a title,
 * the top bar and a USB update instructions block. Each is stored as a value, so one instance can
 * be passed to any slot of the matching scope type. Colours come from EdioColors.
 */
package com.braleria.updater.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver matches the content slot of Material3 buttons, which lay out their label
 * in a row.
 */
internal val downloadButtonLabel: @Composable (RowScope.() -> Unit) = { 
    Text(
        text = "DOWNLOAD",
        fontWeight = FontWeight.Bold,
        color = EdioColors.cyan
    )
}

internal val laterButtonLabel: @Composable (RowScope.() -> Unit) = { 
    Text(
        text = "LATER",
        color = EdioColors.textMuted
    )
}

internal val firmwareAvailableTitle: @Composable (() -> Unit) = { 
    Text(
        text = "Firmware available",
        fontWeight = FontWeight.Bold
    )
}

internal val topBar: @Composable (() -> Unit) = { 
    EdioTopBar()
}

/**
 * The ColumnScope receiver lets this block fill a column slot, and the inner Column adds the 14dp
 * padding.
 */
internal val usbUpdateModeInstructions: @Composable (ColumnScope.() -> Unit) = { 
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "🔌  HOW TO ENTER USB UPDATE MODE",
            color = EdioColors.cyan,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Steps appear in this fixed order, top to bottom.
        InstrRow("❶", "On the device:  Settings  →  USB UPDATE  →  OK")
        InstrRow("❷", "Or:  hold BOOT, press RESET, release BOOT")
        InstrRow("❸", "Connect the device to this phone with a USB-OTG cable")
        InstrRow("❹", "Tap  ⟳ CHECK  — the dot turns green when detected")
    }
}
