// Stand-in for the parts of the phone's system UI that the app hands work to: the file picker
// (GetContent) and the USB permission dialog. A test or the start command answers them, and the
// answer reaches the app the way the system sends it. Not the app's code.
package stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

object SystemUi {
    /** Answers the file picker that [activity] opened with [file]. */
    fun pick(activity: Activity, file: File) {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult ?: error("no file picker is open")
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Answers the open USB permission dialog: the system grants (or not) and broadcasts the result. */
    fun answerUsbPermission(context: Context, allow: Boolean) {
        val (device, reply) = ShadowUsbPermissionDialog.pending ?: error("no USB permission dialog is open")
        ShadowUsbPermissionDialog.pending = null
        if (allow) context.getSystemService(UsbManager::class.java)!!.grantPermission(device)
        reply.send(context, 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow))
    }
}

/** Robolectric's UsbManager, plus the permission dialog: a request stays open until answered. */
@Implements(UsbManager::class)
class ShadowUsbPermissionDialog : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) { pending = device to pi }

    companion object {
        @Volatile var pending: Pair<UsbDevice, PendingIntent>? = null
    }
}
