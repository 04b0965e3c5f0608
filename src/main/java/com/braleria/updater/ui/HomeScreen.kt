/*
 * Draws the updater's home screen with Jetpack Compose, reading all displayed state from
 * AppViewModel and turning taps into calls on it. HomeScreen stacks private helper composables in
 * a fixed order inside one scrolling column: device strip, two option cards, the circular update
 * button, status text, an optional firmware card, the step timeline, instructions, the activity
 * log and a footer. One GetContent picker launcher is created in HomeScreen and shared by the
 * import card and the big button, so both file routes end in vm.importFromUri. The downloading and
 * flashing flags disable the option cards and the big button so a second action cannot start
 * mid-run.
 */
package com.braleria.updater.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braleria.updater.AppViewModel
import com.braleria.updater.R
import com.braleria.updater.core.FirmwareDownloader

/**
 * Besides the main layout, HomeScreen shows a download prompt whenever vm.serverFwSize is
 * non-null; leaving it is reported through vm.dismissDownloadDialog and accepting through
 * vm.confirmDownload.
 */
@Composable
fun HomeScreen(vm: AppViewModel) {
    // The context is read here because LocalContext.current is only available during composition,
    // not inside the footer's click lambda where it is used.
    val ctx = LocalContext.current
    // The launcher is registered during composition and kept across recompositions; GetContent
    // hands back null when the user cancels the picker, so the safe call makes a cancel import
    // nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        it?.let(vm::importFromUri)
    }

    // New-firmware popup.
    vm.serverFwSize?.let { size ->
        AlertDialog(
            onDismissRequest = { vm.dismissDownloadDialog() },
            title = { Text("New Firmware Available") },
            text = {
                Text(
                    "New firmware is available on the ACME server (${FirmwareDownloader.fmtSize(size)}).\n\n" +
                        "Download and load it now?"
                )
            },
            confirmButton = {
                TextButton(onClick = { vm.confirmDownload() }) { Text("DOWNLOAD") }
            },
            dismissButton = {
                TextButton(onClick = { vm.dismissDownloadDialog() }) { Text("LATER") }
            },
            containerColor = EdioColors.surface,
            titleContentColor = EdioColors.white,
            textContentColor = EdioColors.textMuted
        )
    }

    // Scaffold supplies inner padding for the top bar; it is applied before verticalScroll so
    // content starts below the bar, while the horizontal and bottom padding come after the scroll
    // and so belong to the scrolled content, leaving a 24dp gap after the last item.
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
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ---------- Device status strip ----------
            DeviceStatusStrip(vm)
            Spacer(Modifier.height(14.dp))

            // ---------- Two option cards ----------
            val busy = vm.downloading || vm.flashing
            // Both cards use weight(1f), so each gets half of the row width minus the 12dp gap;
            // Top alignment keeps their tops level when one subtitle wraps to more lines than the
            // other.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Disabled while busy, so a server fetch cannot be started during a download or a
                // flash.
                OptionCard(
                    modifier = Modifier.weight(1f),
                    icon = "☁",
                    title = "Automatic Update",
                    subtitle = "Fetch the latest firmware from acme.example",
                    enabled = !busy,
                    onClick = vm::onAutoUpdateTapped
                )
                OptionCard(
                    modifier = Modifier.weight(1f),
                    icon = "\uD83D\uDCC1",
                    title = "Import from Files",
                    subtitle = "Choose a firmware .BIN from your phone",
                    enabled = !busy,
                    onClick = { picker.launch("*/*") }
                )
            }

            Spacer(Modifier.height(20.dp))

            // ---------- Big circular update button ----------
            BigUpdateButton(vm = vm, onLoad = { picker.launch("*/*") })

            Spacer(Modifier.height(12.dp))

            // ---------- Status text ----------
            Text(
                text = vm.statusText,
                color = if (vm.statusIsError) EdioColors.error else EdioColors.textMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )

            // ---------- Loaded firmware info ----------
            vm.fwInfo?.let { f ->
                Spacer(Modifier.height(14.dp))
                // Shown only once vm.fwInfo is set; the body length goes through the same
                // FirmwareDownloader.fmtSize formatter as the download prompt.
                FirmwareInfoCard(
                    name = f.name,
                    version = f.appVerStr,
                    build = f.buildId,
                    size = FirmwareDownloader.fmtSize(f.bodyLen),
                    source = vm.fwSourceName
                )
            }

            Spacer(Modifier.height(14.dp))

            // ---------- Steps timeline ----------
            StepsCard(vm.currentStep)

            Spacer(Modifier.height(14.dp))

            // ---------- Instructions card ----------
            InstructionsCard()

            // ---------- Activity log ----------
            Spacer(Modifier.height(14.dp))
            // LogCard draws nothing for an empty log, but the 14dp spacer above it is still
            // emitted.
            LogCard(vm)

            // ---------- Footer ----------
            Spacer(Modifier.height(10.dp))
            Text(
                text = "View all downloads at acme.example",
                color = EdioColors.cyan,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable {
                    // Tapping hands an ACTION_VIEW intent to whichever installed app handles the
                    // URI, usually a browser.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.acme.example/downloads")))
                }
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "© ACME Corporation",
                color = EdioColors.textMuted.copy(alpha = 0.6f),
                fontSize = 10.sp
            )
        }
    }
}

// ---------------------------------------------------------------- top bar

@Composable
fun EdioTopBar() {
    // The navy column puts the logo row above a 2dp divider whose gradient fades from full cyan on
    // the left to transparent on the right.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(EdioColors.navyDeep)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Wordmark on a white plate.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(EdioColors.white)
                    .padding(horizontal = 10.dp, vertical = 5.dp)
            ) {
                // Only the height is fixed at 22dp; the width follows the image's aspect ratio,
                // and the white plate grows around it.
                Image(
                    painter = painterResource(id = R.drawable.edio_wordmark),
                    contentDescription = "ACME",
                    modifier = Modifier.height(22.dp)
                )
            }
            // This spacer and the strapline split the width left after the wordmark 1:2, e.g.
            // 300dp left gives a 100dp gap and a 200dp slot; Fit with CenterEnd scales the
            // strapline down to fit and keeps it flush right.
            Spacer(Modifier.weight(1f))
            // SmartClone strapline, fitted inside its weighted slot.
            Image(
                painter = painterResource(id = R.drawable.smartclone_master),
                contentDescription = "SmartClone — The Television Repair Master",
                modifier = Modifier.weight(2f).height(36.dp),
                contentScale = ContentScale.Fit,
                alignment = Alignment.CenterEnd
            )
        }
        // Subtle glow divider
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(
                    Brush.horizontalGradient(listOf(EdioColors.cyan, EdioColors.cyan.copy(alpha = 0f)))
                )
        )
    }
}

// ---------------------------------------------------------------- device strip

@Composable
private fun DeviceStatusStrip(vm: AppViewModel) {
    // Status strip shows whether vm.deviceConnected is true and offers a manual re-check; it is
    // not disabled while busy.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = EdioColors.surface),
        border = BorderStroke(1.dp, EdioColors.border)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An 11dp dot: success color when a device is connected, error color otherwise.
            Box(
                modifier = Modifier
                    .size(11.dp)
                    .clip(CircleShape)
                    .background(if (vm.deviceConnected) EdioColors.success else EdioColors.error)
            )
            // A padding-only spacer in a Row takes 5dp on each side, giving a 10dp gap.
            Spacer(Modifier.padding(5.dp))
            // weight(1f) gives the message all width the CHECK label does not need, so a long
            // message wraps instead of pushing CHECK off the strip.
            Text(
                text = if (vm.deviceConnected) "Device detected — ready to flash"
                       else "Not detected — enter USB UPDATE mode",
                color = if (vm.deviceConnected) EdioColors.success else EdioColors.textMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // clip comes before clickable so the ripple has rounded corners, and padding comes
            // after it so the padded area is part of the touch target.
            Text(
                text = "⟳ CHECK",
                color = EdioColors.cyan,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { vm.checkDevice() }
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
    }
}

// ---------------------------------------------------------------- option card

@Composable
private fun OptionCard(
    modifier: Modifier,
    icon: String,
    title: String,
    subtitle: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // clickable(enabled) blocks taps while disabled, and the only visual cue is the container
    // dropping to 50% alpha.
    Card(
        modifier = modifier.clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (enabled) EdioColors.surface else EdioColors.surface.copy(alpha = 0.5f)
        ),
        border = BorderStroke(1.dp, EdioColors.border)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon is a text glyph sized like text, not an image resource.
            Text(text = icon, fontSize = 26.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                text = title,
                color = EdioColors.white,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = subtitle,
                color = EdioColors.textMuted,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

// ---------------------------------------------------------------- big button

@Composable
private fun BigUpdateButton(vm: AppViewModel, onLoad: () -> Unit) {
    // Whether firmware is loaded is derived only from vm.fwInfo being non-null.
    val loaded = vm.fwInfo != null
    // Branch order sets the priority: flashing wins over flashDone, and flashDone wins over
    // loaded, so a finished flash reads "DONE ✓" even with firmware still loaded; toInt truncates,
    // so 42.7 shows as "42%".
    val label = when {
        vm.flashing -> "${vm.flashPct.toInt()}%"
        vm.flashDone -> "DONE ✓"
        loaded -> "UPDATE"
        else -> "LOAD"
    }
    // The subtitle uses the same precedence as the label, showing vm.flashPhase while flashing.
    val sub = when {
        vm.flashing -> vm.flashPhase
        vm.flashDone -> "Update complete"
        loaded -> "Tap to flash"
        else -> "Tap to choose file"
    }

    // The 210dp box layers the progress ring canvas behind a centered 150dp tappable disc.
    Box(contentAlignment = Alignment.Center, modifier = Modifier.size(210.dp)) {
        Canvas(Modifier.fillMaxSize()) {
            val strokeW = 14.dp.toPx()
            // The inset is half the stroke plus 4dp, 7 + 4 = 11dp, so the stroke's outer edge
            // stays 4dp inside the canvas; the arc bounds are then 210 - 22 = 188dp square.
            val pad = strokeW / 2 + 4.dp.toPx()
            val r = Size(size.width - pad * 2, size.height - pad * 2)
            // Track
            drawArc(
                color = EdioColors.surface,
                startAngle = 0f, sweepAngle = 360f, useCenter = false,
                topLeft = Offset(pad, pad), size = r,
                style = Stroke(width = strokeW, cap = StrokeCap.Round)
            )
            // Progress
            val pct = if (vm.flashDone) 100f else vm.flashPct
            // With no progress the ring draw is skipped, leaving only the track.
            if (pct > 0f) {
                // The arc starts at -90°, the top of the circle, and sweeps pct × 3.6 degrees,
                // e.g. 25% gives 90°; flashDone forces pct to 100, a full green ring.
                drawArc(
                    color = if (vm.flashDone) EdioColors.success else EdioColors.cyan,
                    startAngle = -90f,
                    sweepAngle = pct * 360f / 100f,
                    useCenter = false,
                    topLeft = Offset(pad, pad), size = r,
                    style = Stroke(width = strokeW, cap = StrokeCap.Round)
                )
            }
        }
        // The disc cannot be tapped while flashing or downloading, matching the option cards' busy
        // rule.
        Box(
            modifier = Modifier
                .size(150.dp)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(
                            if (vm.flashDone) EdioColors.success else EdioColors.cyan,
                            if (vm.flashDone) Color(0xFF10B981) else EdioColors.cyanDim
                        )
                    )
                )
                .clickable(enabled = !vm.flashing && !vm.downloading) {
                    // With firmware loaded and no finished flash a tap starts the update;
                    // otherwise, before any load or after DONE, it opens the file picker, so a
                    // finished run cannot be re-flashed by tapping again.
                    if (loaded && !vm.flashDone) vm.startUpdate() else onLoad()
                },
            contentAlignment = Alignment.Center
        ) {
            // Label and subtitle are stacked, with the subtitle at 75% alpha under the label.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = label,
                    color = EdioColors.navyDeep,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.sp
                )
                Text(
                    text = sub,
                    color = EdioColors.navyDeep.copy(alpha = 0.75f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

// ---------------------------------------------------------------- info card

@Composable
private fun FirmwareInfoCard(name: String, version: String, build: String, size: String, source: String) {
    // Summary of the loaded firmware; callers pass the size already formatted as text.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = EdioColors.surface),
        border = BorderStroke(1.dp, EdioColors.cyan.copy(alpha = 0.5f))
    ) {
        Column(Modifier.padding(14.dp)) {
            Text("LOADED FIRMWARE", color = EdioColors.cyan, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Spacer(Modifier.height(6.dp))
            // Name and version share one bold line, separated by a bullet.
            Text("$name  •  $version", color = EdioColors.white, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            // The build segment is left out when build is blank, so the line reads "Size <size>  •
            // <source>" in that case.
            Text(
                "Size $size" + (if (build.isNotBlank()) "  •  Build $build" else "") + "  •  $source",
                color = EdioColors.textMuted, fontSize = 11.sp
            )
        }
    }
}

// ---------------------------------------------------------------- steps

@Composable
private fun StepsCard(currentStep: Int) {
    // Three fixed steps whose list indexes 0, 1 and 2 are compared with currentStep.
    val steps = listOf(
        Triple("1", "LOAD", "Get a firmware file — server or import"),
        Triple("2", "UPDATE", "Tap the big button to flash"),
        Triple("3", "DONE", "Wait for the ring to fill — keep USB connected")
    )
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = EdioColors.surface),
        border = BorderStroke(1.dp, EdioColors.border)
    ) {
        Column(Modifier.padding(14.dp)) {
            Text("⬆  UPDATE STEPS", color = EdioColors.cyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Spacer(Modifier.height(10.dp))
            // Each Triple is destructured into its number, heading and description.
            steps.forEachIndexed { i, (num, head, desc) ->
                val done = currentStep > i
                // Exactly one step is active when currentStep is 0 to 2; any other value leaves
                // none active.
                val active = currentStep == i
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 5.dp)) {
                    Box(
                        modifier = Modifier
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(
                                when {
                                    // done and active cannot both hold, since an index cannot be
                                    // both below and equal to currentStep.
                                    done -> EdioColors.success
                                    active -> EdioColors.cyan
                                    else -> EdioColors.surfaceHi
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // A done step shows a check mark in place of its number; done and active
                        // steps use dark text on their colored circle.
                        Text(
                            if (done) "✓" else num,
                            color = if (done || active) EdioColors.navyDeep else EdioColors.textMuted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.padding(5.dp))
                    Column {
                        // Headings of pending steps are muted, so only the done and active ones
                        // stand out.
                        Text(head, color = if (done || active) EdioColors.white else EdioColors.textMuted,
                            fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(desc, color = EdioColors.textMuted, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------- instructions

@Composable
private fun InstructionsCard() {
    // Static instructions, independent of any AppViewModel state.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = EdioColors.surface),
        border = BorderStroke(1.dp, EdioColors.border)
    ) {
        Column(Modifier.padding(14.dp)) {
            Text("📋  USB UPDATE INSTRUCTIONS", color = EdioColors.cyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Spacer(Modifier.height(10.dp))
            // Each instruction row is drawn by InstrRow with a cyan number.
            InstrRow("1", "Import the firmware .bin to this device")
            InstrRow("2", "Press UPDATE — device reboots automatically into USB flash mode")
            InstrRow("3", "Allow USB access when Android asks for permission")
            InstrRow("4", "Keep USB connected until the ring reads DONE then power-cycle")
            Spacer(Modifier.height(6.dp))
            Text(
                "Connection: Micro UB for Update + Micro OTA for Debugging",
                color = EdioColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * One numbered line of text, used by InstructionsCard.
 */
@Composable
fun InstrRow(num: String, text: String) {
    // Rows are vertically centered, with 4dp above and below each one.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 4.dp)) {
        Text(num, color = EdioColors.cyan, fontSize = 15.sp)
        Spacer(Modifier.padding(4.dp))
        Text(text, color = EdioColors.textMuted, fontSize = 12.sp, lineHeight = 16.sp)
    }
}

// ---------------------------------------------------------------- log

@Composable
private fun LogCard(vm: AppViewModel) {
    // An empty log returns before any card is emitted, so no empty frame appears.
    if (vm.log.isEmpty()) return
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = EdioColors.navyDeep),
        border = BorderStroke(1.dp, EdioColors.border)
    ) {
        Column(Modifier.padding(14.dp)) {
            Text("ACTIVITY LOG", color = EdioColors.textMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Spacer(Modifier.height(8.dp))
            // Only the first six entries of vm.log are drawn, in list order; later entries are not
            // displayed.
            vm.log.take(6).forEach {
                Text(it, color = EdioColors.textMuted, fontSize = 10.5.sp, lineHeight = 15.sp)
            }
        }
    }
}
