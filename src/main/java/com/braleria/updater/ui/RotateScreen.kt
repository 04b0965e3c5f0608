/*
 * Composes a screen that connects to a TV over network ADB and then sends shell commands to set or
 * lock its rotation or reboot it. A status line sits under the connection card, and an optional ad
 * banner sits at the bottom. All state lives in Compose: a non-null device means connected, and
 * busy blocks new actions while a coroutine from the screen's scope runs one. connect and run
 * launch on that scope and clear busy in finally, so a thrown error leaves the buttons usable
 * again.
 */
package com.braleria.updater.ui

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braleria.remote.AdManager
import com.braleria.remote.AdbClient
import kotlinx.coroutines.launch

/** TV screen rotate tool: connects to a TV over WiFi ADB and rotates, locks or reboots it. */
@Composable
fun RotateScreen() {
    val ctx = LocalContext.current
    // remember keeps one AdbClient across recompositions, so the open session survives them. The
    // DisposableEffect below is keyed on this instance.
    val adb = remember { AdbClient(ctx) }
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the typed address and port across activity recreation, while device,
    // status and banner use plain remember and start over.
    var ip by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("5555") }
    // Null means not connected. Otherwise it holds the name that adb.connect returned, which the
    // card shows and the status line reports.
    var device by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("Enter the TV's IP address and tap Connect") }
    var statusIsError by remember { mutableStateOf(false) }
    var banner by remember { mutableStateOf<Bitmap?>(null) }

    // Keyed on Unit, so it runs each time the screen enters composition. It refreshes the ad
    // config, then loads the banner only when a config exists and is enabled.
    LaunchedEffect(Unit) {
        AdManager.refresh()
        val cfg = AdManager.config
        if (cfg != null && cfg.enabled) banner = AdManager.preload(cfg.imageUrl)
    }
    // Leaving the screen ends the ADB session.
    DisposableEffect(adb) { onDispose { adb.disconnect() } }

    // Only error reports turn the status red. Every other call clears the flag, so one success
    // after a failure brings back the muted colour.
    fun report(text: String, error: Boolean = false) { status = text; statusIsError = error }

    fun connect() {
        // A blank or non-numeric port falls back to 5555, so "55a5" connects on 5555.
        val p = port.trim().toIntOrNull() ?: 5555
        busy = true
        // The trimmed address is used both here and in the connect call, so stray spaces typed in
        // the field never reach adb.connect.
        report("Connecting to ${ip.trim()}:$p…")
        scope.launch {
            try {
                device = adb.connect(ip.trim(), p)
                report("Connected to $device")
            } catch (e: Exception) {
                // A failed connect clears device, so the fields unlock and Connect shows again.
                // The exception's message becomes the red status, or a generic text when it has
                // none.
                device = null
                report(e.message ?: "Connection failed", true)
            } finally { busy = false }
        }
    }

    fun disconnect() {
        // Called directly on the calling thread rather than in the scope, and it leaves busy
        // untouched.
        adb.disconnect()
        device = null
        report("Disconnected")
    }

    /** Runs one shell command on the TV and reports [done], or what failed. */
    fun run(command: String, done: String, then: () -> Unit = {}) {
        // busy is set before launching, so every command button turns disabled on the next
        // recomposition while this command runs.
        busy = true
        scope.launch {
            try {
                adb.exec(command)
                report(done)
                // then runs only after exec returned without throwing, so the reboot's cleanup is
                // skipped when the command fails.
                then()
            } catch (e: Exception) {
                report("Failed: ${e.message}", true)
            } finally { busy = false }
        }
    }

    Scaffold(
        topBar = { EdioTopBar() },
        containerColor = EdioColors.navy
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 14.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ---------- Connection ----------
            ToolCard("📡  TV CONNECTION") {
                // One colour set shared by both fields. The disabled colours matter because the
                // fields lock while a device is connected.
                val fieldColors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = EdioColors.white, unfocusedTextColor = EdioColors.white,
                    focusedBorderColor = EdioColors.cyan, unfocusedBorderColor = EdioColors.border,
                    focusedLabelColor = EdioColors.cyan, unfocusedLabelColor = EdioColors.textMuted,
                    disabledTextColor = EdioColors.textMuted, disabledBorderColor = EdioColors.border,
                    disabledLabelColor = EdioColors.textMuted
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // enabled = device == null, so changing the address or port means
                    // disconnecting first.
                    OutlinedTextField(
                        value = ip, onValueChange = { ip = it }, label = { Text("TV IP address") },
                        singleLine = true, enabled = device == null, colors = fieldColors,
                        modifier = Modifier.weight(2f)
                    )
                    OutlinedTextField(
                        value = port, onValueChange = { port = it }, label = { Text("ADB port") },
                        singleLine = true, enabled = device == null, colors = fieldColors,
                        modifier = Modifier.weight(1f)
                    )
                }
                Spacer(Modifier.height(10.dp))
                if (device == null) {
                    // Connect needs a non-blank address and no action in flight. The port is not
                    // checked here because connect falls back to 5555.
                    ToolButton("Connect", enabled = !busy && ip.isNotBlank(), modifier = Modifier.fillMaxWidth()) { connect() }
                } else {
                    Text("📺  $device", color = EdioColors.success, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    // Disconnect is only blocked while a command or connect is running.
                    ToolButton("Disconnect", enabled = !busy, modifier = Modifier.fillMaxWidth()) { disconnect() }
                }
            }

            Spacer(Modifier.height(12.dp))

            // ---------- Status ----------
            Text(
                text = status,
                color = if (statusIsError) EdioColors.error else EdioColors.textMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(12.dp))

            // ---------- Rotate / lock / reboot ----------
            val ready = device != null && !busy
            // ready gates every button in this card: each needs a connection and no command in
            // flight.
            ToolCard("↻  SCREEN ROTATION") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Android's user_rotation: 0 = 0°, 1 = 90°, 2 = 180°, 3 = 270°.
                    listOf("0°", "90°", "180°", "270°").forEachIndexed { i, deg ->
                        ToolButton(deg, enabled = ready, modifier = Modifier.weight(1f)) {
                            // The button's index is the user_rotation value, so the 90° button
                            // sends "settings put system user_rotation 1".
                            run("settings put system user_rotation $i", "Screen rotated to $deg")
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ToolButton("Lock rotation", enabled = ready, modifier = Modifier.weight(1f)) {
                        // Setting accelerometer_rotation to 0 turns off auto-rotate, so the
                        // user_rotation chosen above is kept.
                        run("settings put system accelerometer_rotation 0", "Rotation locked")
                    }
                    // Its then callback drops the local session and clears device, so the card
                    // returns to Connect while the status keeps the reboot message.
                    ToolButton("Reboot TV", enabled = ready, modifier = Modifier.weight(1f)) {
                        // The TV drops the connection as it restarts.
                        run("reboot", "Reboot sent — the TV is restarting") { adb.disconnect(); device = null }
                    }
                }
            }

            // ---------- Ad banner ----------
            banner?.let { bmp ->
                Spacer(Modifier.height(14.dp))
                // Drawn only once preload has returned a bitmap. FillWidth scales it to the
                // column's width, keeping its aspect ratio.
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "Sponsored",
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

/**
 * Titled card that wraps each tool section. content is placed in the Column under the title, so
 * its children stack vertically.
 */
@Composable
private fun ToolCard(title: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = EdioColors.surface),
        border = BorderStroke(1.dp, EdioColors.border)
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(title, color = EdioColors.cyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Spacer(Modifier.height(10.dp))
            content()
        }
    }
}

/**
 * The caller's modifier goes first, so its weight or fillMaxWidth sizes the whole clickable card.
 * The label is centred across that width, and enabled drives click handling, fill, border and text
 * colour together.
 */
@Composable
private fun ToolButton(label: String, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Same disabled look as the updater's option cards: half the background, no touch handling.
    Card(
        modifier = modifier.clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (enabled) EdioColors.surfaceHi else EdioColors.surfaceHi.copy(alpha = 0.5f)
        ),
        border = BorderStroke(1.dp, if (enabled) EdioColors.cyan else EdioColors.border)
    ) {
        Text(
            label,
            color = if (enabled) EdioColors.white else EdioColors.textMuted,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)
        )
    }
}
