/*
 * Shows a splash, then a menu from which the user opens one of two tools. A single saveable
 * `screen` value decides what is composed: the splash's `onFinished` callback sets it to Menu, the
 * menu's two option cards set it to Updater or Rotate, and the back handler sets it back to Menu
 * from either tool. `HomeContent` lays out the menu and builds both cards through the same
 * `OptionCard`.
 */
package com.braleria.updater

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.braleria.updater.ui.EdioColors
import com.braleria.updater.ui.HomeScreen
import com.braleria.updater.ui.RotateScreen
import com.braleria.updater.ui.SplashScreen

/** The launcher activity: the splash, then the home menu, which opens one tool at a time. */
class HomeActivity : ComponentActivity() {
    /**
     * Kotlin enums are serializable, so `rememberSaveable` can store this value in the
     * saved-instance Bundle without a custom saver.
     */
    private enum class Screen { Splash, Menu, Updater, Rotate }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Because the value is saveable, the current screen survives activity recreation, such
            // as a rotation, instead of going back to the splash.
            var screen by rememberSaveable { mutableStateOf(Screen.Splash) }
            // System back from a tool returns to the menu; on the menu it leaves the app.
            BackHandler(enabled = screen == Screen.Updater || screen == Screen.Rotate) { screen = Screen.Menu }
            // Only the matching branch is composed, so leaving a tool disposes that tool's
            // composition.
            when (screen) {
                Screen.Splash -> SplashScreen(onFinished = { screen = Screen.Menu })
                Screen.Menu -> HomeContent(onUpdater = { screen = Screen.Updater }, onRotate = { screen = Screen.Rotate })
                // With no explicit owner, `viewModel` takes the store owner that `setContent`
                // provides, which is this activity. The same `AppViewModel` is therefore returned
                // on each visit to the Updater during the activity's lifetime.
                Screen.Updater -> HomeScreen(viewModel<AppViewModel>())
                Screen.Rotate -> RotateScreen()
            }
        }
    }
}

/** Home screen: pick the Updater (USB flash) or the TV screen rotate tool. */
@Composable
fun HomeContent(onUpdater: () -> Unit, onRotate: () -> Unit) {
    // Fills the screen with the navy background and centers the column inside a 24dp inset.
    Box(
        modifier = Modifier.fillMaxSize().background(EdioColors.navy).padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // SmartClone logo, scaled to fit a fixed-height band.
            Image(
                painter = painterResource(R.drawable.smartclone_master),
                contentDescription = "SmartClone",
                modifier = Modifier.fillMaxWidth(0.82f).height(60.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(8.dp))
            Text("Choose what you'd like to do", color = EdioColors.textMuted, fontSize = 14.sp)

            Spacer(Modifier.height(34.dp))
            OptionCard("⚙", "SmartClone Updater", "Flash the latest TV firmware over USB", onUpdater)
            Spacer(Modifier.height(16.dp))
            OptionCard("↻", "TV Screen Rotate", "Rotate, lock or reboot a TV over WiFi", onRotate)
        }
    }
}

/**
 * Draws one full-width, tappable menu row: a glyph tile on the left, the title and subtitle, and a
 * chevron on the right.
 */
@Composable
private fun OptionCard(glyph: String, title: String, subtitle: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).clickable { onClick() },
        shape = RoundedCornerShape(20.dp),
        color = EdioColors.surface
    ) {
        Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(52.dp).clip(RoundedCornerShape(14.dp)).background(EdioColors.surfaceHi),
                contentAlignment = Alignment.Center
            ) { Text(glyph, color = EdioColors.cyan, fontSize = 24.sp) }
            Spacer(Modifier.width(16.dp))
            // `weight(1f)` gives the text column all the width the fixed-size tile and chevron
            // leave, which keeps the chevron at the right edge however long the title is.
            Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                Text(title, color = EdioColors.white, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(3.dp))
                Text(subtitle, color = EdioColors.textMuted, fontSize = 13.sp)
            }
            Text("›", color = EdioColors.textMuted, fontSize = 26.sp)
        }
    }
}
