/*
 * Keeps the Compose-visible state of a firmware updater and drives the whole update flow. Firmware
 * bytes arrive either from a server download or from a user-picked content URI, and both paths
 * pass through loadFirmware, where FirmwareLock.validate decides whether fwInfo is set.
 * startUpdate then takes the validated body and writes it to the first DFU-mode USB device through
 * DfuFlasher. The downloading and flashing flags keep entry points from overlapping.
 * pendingFlashAfterPermission links startUpdate to the broadcast receiver, so that a USB
 * permission grant resumes the flash.
 */
package com.braleria.updater

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.braleria.updater.core.FirmwareDownloader
import com.braleria.updater.core.FirmwareLock
import com.braleria.updater.usb.DfuFlasher
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checks the firmware server once on launch, downloads and verifies firmware
 * after confirmation, or imports a file manually, then flashes it over USB DFU.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Used for listing attached devices, checking and requesting permission, and opening the
     * connection used for flashing.
     */
    private val usbManager =
        app.getSystemService(Context.USB_SERVICE) as UsbManager

    // ── observable state ────────────────────────────────────────
    var statusText by mutableStateOf("Load a firmware file to begin")
        private set
    var statusIsError by mutableStateOf(false)
        private set
    var fwInfo by mutableStateOf<FirmwareLock.FwInfo?>(null)
        private set
    var fwSourceName by mutableStateOf("")
        private set
    var deviceConnected by mutableStateOf(false)
        private set
    var downloading by mutableStateOf(false)
        private set
    var downloadPct by mutableStateOf(0)
        private set

    // Size in bytes of the firmware found on the server; null while no
    // download prompt is pending.
    var serverFwSize by mutableStateOf<Long?>(null)

    /**
     * True from the moment startUpdate commits to flashing until the flash coroutine reports
     * success or failure; download, import and a second startUpdate all bail out while it is set.
     */
    var flashing by mutableStateOf(false)
        private set
    var flashPct by mutableStateOf(0f)
        private set
    var flashPhase by mutableStateOf("")
        private set
    var flashDone by mutableStateOf(false)
        private set
    /**
     * Newest entry first, trimmed by addLog to 60 lines.
     */
    val log = mutableStateListOf<String>()

    // 0 = no firmware, 1 = firmware loaded, 2 = flashing, 3 = done
    val currentStep: Int
        get() = when {
            // Checked in this order, so a finished flash reads as step 3 even though fwInfo is
            // still set, and an active flash reads as 2 rather than 1.
            flashDone -> 3
            flashing -> 2
            fwInfo != null -> 1
            else -> 0
        }

    /**
     * Set only when startUpdate had to ask for permission; the receiver clears it on a grant, so
     * one grant resumes exactly one pending flash.
     */
    private var pendingFlashAfterPermission = false
    /**
     * Makes autoCheckServerOnce a one-shot per ViewModel instance.
     */
    private var serverCheckedOnce = false

    // ── USB attach/detach + permission broadcasts ───────────────
    companion object {
        /**
         * Must match the action on the PendingIntent built in startUpdate and the one added to the
         * receiver's filter.
         */
        const val ACTION_USB_PERMISSION = "com.braleria.updater.USB_PERMISSION"
    }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED,
                UsbManager.ACTION_USB_DEVICE_DETACHED -> checkDevice()
                ACTION_USB_PERMISSION -> {
                    val granted = intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false
                    )
                    // A grant with nothing pending is ignored; a denial only reports status and
                    // leaves the flag as it was.
                    if (granted && pendingFlashAfterPermission) {
                        pendingFlashAfterPermission = false
                        startUpdate()
                    } else if (!granted) {
                        setStatus("USB permission denied — tap UPDATE to retry", true)
                    }
                }
            }
        }
    }

    init {
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }
        // From Android 13 an export flag is mandatory; the permission intent is addressed to this
        // package via setPackage, so a non-exported receiver still gets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            app.registerReceiver(usbReceiver, filter)
        }
        // Picks up a device that was already attached before the receiver was registered, since no
        // attach broadcast will come for it.
        checkDevice()
        // Probe the server once for available firmware.
        autoCheckServerOnce()
    }

    override fun onCleared() {
        // Unregistering can throw, for example if registration never happened; the error is
        // swallowed so clearing always reaches super.
        try { getApplication<Application>().unregisterReceiver(usbReceiver) } catch (_: Exception) {}
        super.onCleared()
    }

    // ── helpers ─────────────────────────────────────────────────
    private fun addLog(msg: String) {
        val t = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        // Inserted at index 0 so the list reads newest first; the next line drops the oldest from
        // the end, holding the list at 60 entries.
        log.add(0, "[$t]  $msg")
        if (log.size > 60) log.removeAt(log.size - 1)
    }

    private fun setStatus(text: String, error: Boolean = false) {
        statusText = text; statusIsError = error
    }

    // ── device detection ────────────────────────────────────────
    private fun findDfuDevice(): UsbDevice? =
        usbManager.deviceList.values.firstOrNull { DfuFlasher.isDfuDevice(it) }

    /**
     * Compares against the previous deviceConnected so only transitions are logged, not every
     * attach/detach broadcast or repeated call.
     */
    fun checkDevice() {
        val dev = findDfuDevice()
        val connected = dev != null
        val wasConnected = deviceConnected
        deviceConnected = connected
        if (connected && !wasConnected) {
            addLog("EDIO device detected in USB UPDATE mode")
        } else if (!connected && wasConnected && !flashDone) {
            // a device restarting after a successful flash is not reported
            addLog("Device disconnected")
        }
    }

    // ── firmware source: server auto-check / download ───────────
    // On launch, probe the server once so we know whether firmware is available there.
    private fun autoCheckServerOnce() {
        if (serverCheckedOnce) return
        serverCheckedOnce = true
        viewModelScope.launch {
            // checkServer yields the size in bytes or null; on launch a null is silent, unlike the
            // UPDATE button path.
            val size = FirmwareDownloader.checkServer()
            if (size != null) {
                addLog("Firmware available on server (${FirmwareDownloader.fmtSize(size)})")
                serverFwSize = size
            }
        }
    }

    // UPDATE button. Re-probes the server so the prompt reflects the
    // freshest availability.
    fun onAutoUpdateTapped() {
        // Taps during a download or flash are ignored outright.
        if (downloading || flashing) return
        viewModelScope.launch {
            setStatus("Checking server…")
            val size = FirmwareDownloader.checkServer()
            if (size == null) {
                setStatus("Server unreachable — load manually", true)
                addLog("Server check failed")
            } else {
                // A non-null size is what marks the download prompt as pending; the status text
                // stays at "Checking server…" here.
                serverFwSize = size
            }
        }
    }

    // Confirmed download → download + verify.
    fun confirmDownload() {
        // Cleared before the guard, so the prompt closes even if a download is already running.
        serverFwSize = null
        if (downloading) return
        downloading = true
        downloadPct = 0
        setStatus("Downloading…")
        viewModelScope.launch {
            try {
                // The callback reports a percentage and the total size, e.g. 42 and the byte
                // total, and both go straight into status.
                val bytes = FirmwareDownloader.download { pct, total ->
                    downloadPct = pct
                    setStatus("Downloading… $pct%  (${FirmwareDownloader.fmtSize(total)})")
                }
                loadFirmware(bytes, "Server download")
            } catch (e: Exception) {
                setStatus("Download failed — load manually", true)
                addLog("Download failed: ${e.message}")
            } finally {
                // Runs on success and failure alike, so the download flag never stays stuck.
                downloading = false
            }
        }
    }

    fun dismissDownloadDialog() { serverFwSize = null }

    fun importFromUri(uri: Uri) {
        if (downloading || flashing) return
        viewModelScope.launch {
            // File reading runs off the main thread; a null stream or any exception both become
            // null and are reported together below.
            val bytes = withContext(Dispatchers.IO) {
                try {
                    getApplication<Application>().contentResolver
                        .openInputStream(uri)?.use { it.readBytes() }
                } catch (_: Exception) { null }
            }
            if (bytes == null) {
                setStatus("Could not read the selected file", true)
            } else {
                loadFirmware(bytes, "Imported file")
            }
        }
    }

    private fun loadFirmware(bytes: ByteArray, source: String) {
        // Resets completion from any earlier flash so currentStep falls back to 1 or 0 for the new
        // image.
        flashDone = false; flashPct = 0f
        // validate returns a Result; on failure fwInfo is cleared, so startUpdate will refuse to
        // flash the rejected bytes.
        FirmwareLock.validate(bytes).onSuccess { info ->
            fwInfo = info
            fwSourceName = source
            setStatus("Verified — ready to flash  (${info.name}, ${info.appVerStr})")
            addLog("$source: ${info.name} ${info.appVerStr} verified " +
                "(${FirmwareDownloader.fmtSize(info.bodyLen)})")
            checkDevice()
        }.onFailure { err ->
            fwInfo = null
            setStatus(err.message ?: "Firmware rejected", true)
            addLog("Firmware REJECTED — ${err.message}")
        }
    }

    // ── update: request permission → open → flash → verify → reset ──
    fun startUpdate() {
        // Snapshot taken so the image flashed below stays the one checked here, even if fwInfo
        // changes during the flash.
        val info = fwInfo
        if (info == null) {
            setStatus("Load a firmware file first", true); return
        }
        if (flashing) return
        // Refreshes deviceConnected before the lookup so the UI matches what is found next.
        checkDevice()
        val device = findDfuDevice()
        if (device == null) {
            setStatus("Device not detected — enter USB UPDATE mode, connect OTG", true)
            return
        }
        if (!usbManager.hasPermission(device)) {
            // Ask the user once via the USB host permission dialog, then re-enter
            // startUpdate() from the permission BroadcastReceiver.
            pendingFlashAfterPermission = true
            // From Android 12 the PendingIntent must be mutable, because the system fills in the
            // permission result extras.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE
            else 0
            // setPackage makes the broadcast explicit to this app, which the non-exported receiver
            // needs.
            val pi = PendingIntent.getBroadcast(
                getApplication(), 0,
                Intent(ACTION_USB_PERMISSION).setPackage(getApplication<Application>().packageName),
                flags
            )
            usbManager.requestPermission(device, pi)
            setStatus("Allow USB access to continue…")
            return
        }

        // Flags are set on the calling thread before the coroutine starts, so a second tap is
        // already blocked by the flashing check.
        flashing = true; flashDone = false; flashPct = 0f
        addLog("Flashing ${info.name} to 0x08000000 …")
        // USB transfers block, so flashing runs on IO; every state write below is sent back to
        // Main.
        viewModelScope.launch(Dispatchers.IO) {
            // openDevice returns null when the device cannot be opened, e.g. after it was
            // unplugged since the lookup.
            val conn: UsbDeviceConnection? = usbManager.openDevice(device)
            if (conn == null) {
                withContext(Dispatchers.Main) {
                    flashing = false
                    setStatus("Could not open USB device — replug and retry", true)
                }
                return@launch
            }
            try {
                // Progress and log callbacks each launch their own Main coroutine rather than
                // waiting, so the flashing thread is not held up by UI updates.
                DfuFlasher.flash(
                    device, conn, info.body,
                    onPhase = { phase, pct ->
                        viewModelScope.launch(Dispatchers.Main) {
                            flashPhase = phase
                            flashPct = pct
                            // The "Done" phase is not shown as status because the success message
                            // set after flash returns replaces it.
                            if (phase != "Done") setStatus(phase)
                        }
                    },
                    onLog = { line ->
                        viewModelScope.launch(Dispatchers.Main) { addLog(line) }
                    }
                )
                withContext(Dispatchers.Main) {
                    flashing = false; flashDone = true; flashPct = 100f
                    setStatus("Update complete ✓ — device is restarting with the new firmware")
                    addLog("Firmware ${info.appVerStr} flashed, verified & started")
                    addLog("If the device stays in UPDATE mode, press RESET or replug it")
                    // Runs with flashDone already true, so the device dropping off while it
                    // restarts is not logged as a disconnect.
                    checkDevice()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // fwInfo is kept, so UPDATE can retry the same verified image.
                    flashing = false; flashPct = 0f
                    setStatus(e.message ?: "Update failed — try again", true)
                    addLog("Flash FAILED — ${e.message}")
                }
            } finally {
                // Reached only after a successful open, closing the connection whether flashing
                // succeeded or threw.
                try { conn.close() } catch (_: Exception) {}
            }
        }
    }
}
