package net.lanneza.ar.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import net.lanneza.ar.R
import net.lanneza.ar.services.FloatingWindowServices

/**
 * The app's standing notification; a tap opens the floating panel expanded.
 */
class MainNotifManager {
    fun showNotification(text: String, context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        }
        val intent = Intent(context, FloatingWindowServices::class.java).putExtra("arrived_from_notif_bundle", true)
        val pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_circle_12dp)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(pending)
            .setOngoing(true)
            .build()
        manager.notify(ID, notification)
    }

    companion object {
        const val CHANNEL = "main"
        const val ID = 1
    }
}
