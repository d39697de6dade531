package net.lanneza.ar.services

import android.app.Service
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.provider.Settings
import android.widget.Toast

/**
 * Started when copy-to-translate is on and the floating icon is off: each copied text opens the
 * floating panel on it.
 */
class ClipBoardServices : Service() {
    private var clipboardManager: ClipboardManager? = null

    private val clipChangedListener = ClipboardManager.OnPrimaryClipChangedListener {
        val text = clipboardManager?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text
        if (!text.isNullOrBlank()) {
            startService(Intent(this, FloatingWindowServices::class.java).putExtra("clipboard_text_bundle", text.toString().trim()))
        }
    }

    override fun onCreate() {
        super.onCreate()
        clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager!!.addPrimaryClipChangedListener(clipChangedListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onDestroy() {
        clipboardManager?.removePrimaryClipChangedListener(clipChangedListener)
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder? = null
}

/**
 * Started when voice search lacks the microphone permission: it opens the app's settings page,
 * where the user can grant it, and stops.
 */
class SpeechService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Toast.makeText(this, "Allow the microphone to search by voice", Toast.LENGTH_LONG).show()
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        stopSelf()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? = null
}
