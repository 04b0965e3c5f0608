// Stand-in for the phone, and the README's start command: starts the stand-ins the app talks to,
// points Config at them, launches HomeActivity under Robolectric, follows the steps given in
// -Dsteps, and after each step prints the texts on screen and saves a PNG of it under target/phone.
// It is the phone's screen and finger, nothing more; not part of the normal test run.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.braleria.updater.Config
import com.braleria.updater.HomeActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.annotation.Config as Robolectric

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Robolectric(qualifiers = "w411dp-h891dp-xhdpi")
class Phone {
    @get:Rule val rule = createAndroidComposeRule<HomeActivity>()
    private val out = File("target/phone").apply { deleteRecursively(); mkdirs() }

    @Test fun run() {
        val steps = System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }

        // The acme.example firmware server, with a labelled firmware file.
        val app = ByteArray(48 * 1024) { (it * 13 + 7).toByte() }
        val firmware = FirmwarePacker.pack(app, 2, 1, "B20261212")
        File(out, "server").mkdirs()
        File(out, "server/SMARTCLONE.BIN").writeBytes(firmware)
        val server = FileServer(File(out, "server").toPath())
        Config.firmwareUrl = "${server.url}/SMARTCLONE.BIN"
        // Files on the phone for the file picker: a labelled firmware and a damaged copy.
        File(out, "files").mkdirs()
        File(out, "files/SMARTCLONE_V2_1.BIN").writeBytes(firmware)
        File(out, "files/DAMAGED.BIN").writeBytes(firmware.copyOf().also { it[20] = (it[20] + 1).toByte() })
        val ads = startAdServer(File(out, "ads").apply { mkdirs() }.toPath(), enabled = true)
        val tv = TvAdbDaemon(port = 5555)
        val device = DfuSeDevice()
        println("Firmware server: ${Config.firmwareUrl}")
        println("Ad server: ${Config.adServerUrl}")
        println("TV (ADB): ${tv.address}:${tv.port}")
        println("Files to pick: ${File(out, "files").listFiles()!!.sorted().joinToString { it.path }}")
        device.plugIn(rule.activity)
        println("USB: STM32 DfuSe bootloader plugged in")

        show(0, "start")
        steps.forEachIndexed { i, step ->
            val (verb, arg) = step.split(":", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> tap(arg)
                "type" -> rule.onNodeWithText(arg.substringBefore("=")).performTextReplacement(arg.substringAfter("="))
                "pick" -> SystemUi.pick(rule.activity, File(arg))
                "allow", "deny" -> SystemUi.answerUsbPermission(rule.activity, verb == "allow")
                "back" -> Espresso.pressBackUnconditionally()
                else -> error("unknown step '$step' (tap:TEXT, type:LABEL=VALUE, pick:PATH, allow, deny, back)")
            }
            show(i + 1, step)
        }
        println("TV now: ${tv.settings.toSortedMap()}, reboots ${tv.reboots}")
        println("USB device now: " + if (device.leftDfu) "left DFU, running the new firmware" else "in DFU mode")
        tv.close(); ads.close(); server.close()
    }

    /** Taps the element that shows [text] (the whole text, else a part of it), scrolled into view. */
    private fun tap(text: String) {
        val exact = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        check(exact || rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) {
            "nothing on the screen shows \"$text\""
        }
        val node = rule.onAllNodesWithText(text, substring = !exact)[0]
        try { node.performScrollTo() } catch (_: AssertionError) { /* not in a scrolling list */ }
        node.performClick()
    }

    /** Lets the screen settle (unchanged for 2 s, at most 60 s), prints its texts and saves a PNG. */
    private fun show(n: Int, step: String) {
        var last = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        val end = stableSince + 60_000
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 2000) {
            rule.mainClock.advanceTimeByFrame()
            rule.waitForIdle()
            val now = texts()
            if (now != last) { last = now; stableSince = System.currentTimeMillis() }
            Thread.sleep(50)
        }
        val png = File(out, "%02d-%s.png".format(n, step.replace(Regex("[^A-Za-z0-9]+"), "_").take(40)))
        screenshot(png)
        println("\n── step $n: $step  (screen: $png)")
        last.forEach { println("   $it") }
    }

    private fun texts(): List<String> =
        rule.onAllNodes(hasText("", substring = true) or hasSetTextAction() or
            SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription), useUnmergedTree = true)
            .fetchSemanticsNodes().mapNotNull { node ->
                val c = node.config
                if (SemanticsProperties.EditableText in c) "[${c[SemanticsProperties.EditableText].text}]"
                else if (SemanticsProperties.Text in c) c[SemanticsProperties.Text].joinToString(" ")
                else "(image: ${c[SemanticsProperties.ContentDescription].joinToString(" ")})"
            }

    /** Draws the activity's window, and a dialog's window dimmed and centred over it, into one PNG. */
    private fun screenshot(file: File) {
        val decor = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val roots = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
        rule.runOnUiThread {
            decor.draw(canvas)
            for (dialog in roots.filter { it.isShown && it !== decor }) {
                // Every other shown window gets the same dim and is centred, whatever its own
                // gravity and dim amount.
                canvas.drawColor(0x99000000.toInt())
                canvas.save()
                canvas.translate((decor.width - dialog.width) / 2f, (decor.height - dialog.height) / 2f)
                dialog.draw(canvas)
                canvas.restore()
            }
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
