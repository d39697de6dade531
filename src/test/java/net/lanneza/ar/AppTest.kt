/*
 * Robolectric tests of the app's start-up and settings. They cover the App object's theme, launch
 * count and ads, and which service starts when the app comes to the foreground or stops when it
 * leaves. They also check each settings switch against its stored value, that the dark theme
 * persists, what the notification's tap opens, and the flow from clipboard to panel. Preferences
 * are read through fresh PreferenceManager instances, and started or stopped services are taken
 * from the shadow application's queues.
 */
package net.lanneza.ar

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.ads.MobileAds
import net.lanneza.ar.activities.MainActivity
import net.lanneza.ar.notifications.MainNotifManager
import net.lanneza.ar.activities.SettingActivity
import net.lanneza.ar.services.ClipBoardServices
import net.lanneza.ar.services.FloatingWindowServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import unnamed.AppPreferences
import unnamed.PreferenceManager
import unnamed.DictionarySettings

class AppTest : WithData() {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use builds a new PreferenceManager over the same shared
     * preferences and sees the latest writes.
     */
    private val preferences get() = PreferenceManager.getInstance(app)

    @Test
    fun appStartStoresContextAppliesThemeCountsLaunchAndStartsAds() {
        // The App instance created by the test runner has already run onCreate once, so the launch
        // count starts at 1 and the light theme is the default.
        assertEquals(app, App.context)
        assertEquals(R.style.AppThemeLight, App.getCurrentThemeResId())
        assertEquals(1, preferences.appLaunchCount)
        assertTrue(MobileAds.isInitialized)
        preferences.isDarkTheme = true
        (app as App).onCreate()
        // A second onCreate reads the stored dark flag and counts a second launch.
        assertEquals(R.style.AppThemeDark, App.getCurrentThemeResId())
        assertEquals(2, preferences.appLaunchCount)
    }

    /**
     * Takes the next started service off the shadow's queue, or null when none is left, so each
     * call sees a new start.
     */
    private fun nextService(): Intent? = shadowOf(app).nextStartedService

    @Test
    fun foregroundStartsThePanelOrTheClipboardServiceAndBackgroundStopsThePanel() {
        preferences.floatingIconState = true
        preferences.copyToTranslateState = true
        ShadowSettings.setCanDrawOverlays(true)
        val controller = Robolectric.buildActivity(SettingActivity::class.java).setup()
        // With both the floating icon and copy to translate on, and the overlay permission
        // granted, the panel service is the one started on foreground.
        assertEquals(FloatingWindowServices::class.java.name, nextService()!!.component!!.className)
        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app, FloatingWindowServices::class.java)
        // Reports the panel as running to the activity manager before the activity stops.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
        controller.pause().stop()
        assertEquals(FloatingWindowServices::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(preferences.lastCloseTime > 0)

        // Without the overlay permission the panel is not started.
        ShadowSettings.setCanDrawOverlays(false)
        // Restarting the activity brings the app back to the foreground.
        controller.restart()
        assertNull(nextService())
        controller.stop()
        preferences.floatingIconState = false
        controller.restart()
        // With the floating icon off, copy to translate alone starts the clipboard service.
        assertEquals(ClipBoardServices::class.java.name, nextService()!!.component!!.className)
    }

    @Test
    fun settingsScreenIsReachedAndEachSwitchIsReadBack() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.settings_btn).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // A shown notification lets the test check that switching notifications off removes it.
        MainNotifManager().showNotification("notif", app)
        val appPreferences = AppPreferences.getInstance(app)
        val readers = mapOf<String, () -> Boolean>(
            "Floating icon" to { preferences.floatingIconState },
            "Copy to translate" to { preferences.copyToTranslateState },
            "Notification" to { preferences.isNotificationEnabled },
            "Clipboard listener" to { appPreferences.isClipboardListenerEnabled() },
            "Instant search" to { appPreferences.isInstantSearchEnabled() },
            "Keep visible" to { appPreferences.isKeepVisibleEnabled() },
            "Manual language direction" to { DictionarySettings.isLanguageDirectionManual() },
            "English-only dictionary" to { DictionarySettings.isEnglishDictionary() && DictionarySettings.isEnglishSource() }
        )
        for ((label, read) in readers) {
            // Each switch is found by its label. Its first click must flip the stored value and
            // its second click must restore it.
            val switch = labelled<SwitchCompat>(settings.window.decorView, label)
            val before = read()
            switch.performClick()
            assertEquals(label, !before, read())
            switch.performClick()
            assertEquals(label, before, read())
        }
        // The floating icon and copy to translate ask for the overlay permission, the notification
        // for its own; turning the notification off removes it.
        assertEquals(2, generateSequence { shadowOf(settings).nextStartedActivity }.count { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION })
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(settings).lastRequestedPermission.requestedPermissions.single())
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun darkThemeSwitchChangesTheThemeAndKeepsIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        labelled<SwitchCompat>(settings.window.decorView, "Dark theme").performClick()
        assertEquals(R.style.AppThemeDark, App.getCurrentThemeResId())
        assertTrue(preferences.isDarkTheme)
        main.restart()
        runFor(10)
        // The restarted main activity must carry the dark theme, not the light one it was created
        // with.
        assertEquals(R.style.AppThemeDark, main.get().field<Int>("themeResId"))
        App.setDarkTheme(false)
        (app as App).onCreate()
        // After App.setDarkTheme(false), a new onCreate is expected to bring back the dark theme
        // stored by the switch.
        assertEquals(R.style.AppThemeDark, App.getCurrentThemeResId())
    }

    @Test
    fun notificationTapOpensThePanelExpanded() {
        val controller = Robolectric.buildActivity(SettingActivity::class.java).setup().pause().stop()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(notifications.allNotifications.isEmpty())
        preferences.isNotificationEnabled = true
        // The notification is posted when the app returns to the foreground with notifications
        // enabled.
        controller.restart()
        // The shadow of the tap's PendingIntent gives the Intent it wraps.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertTrue(tap.getBooleanExtra("arrived_from_notif_bundle", false))
        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        val panel = Robolectric.buildService(FloatingWindowServices::class.java, tap).create().startCommand(0, 1).get()
        assertEquals(View.VISIBLE, panel.field<View>("expandedView").visibility)
    }

    @Test
    fun copiedTextOpensThePanelOnIt() {
        AppPreferences.getInstance(app).instantSearchEnabled = true
        Robolectric.buildService(ClipBoardServices::class.java).create()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("", "  book "))
        val started = nextService()!!
        // The copied text reaches the panel with its surrounding spaces trimmed.
        assertEquals("book", started.getStringExtra("clipboard_text_bundle"))
        val service = Robolectric.buildService(FloatingWindowServices::class.java, started).create().startCommand(0, 1)
        val panel = service.get()
        waitUntil { panel.field<View>("resultLayout").visibility == View.VISIBLE }
        assertEquals("كتاب", panel.field<android.widget.TextView>("meanText").text.toString())
        // A second copy starts the running panel again: still one panel window, with the new text.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "water"))
        // The second start uses start id 2 on the same service instance.
        service.withIntent(nextService()).startCommand(0, 2)
        waitUntil { panel.field<android.widget.TextView>("meanText").text.toString() == "ماء" }
        val windows = Shadow.extract<ShadowWindowManagerImpl>(panel.field("windowManager"))
        // After two starts the panel has added only one window view, and destroying the service
        // removes it.
        assertEquals(1, windows.views.size)
        service.destroy()
        assertTrue(windows.views.isEmpty())
        clipboard.setPrimaryClip(ClipData.newPlainText("", " "))
        // A blank copy opens nothing.
        assertNull(nextService())
    }
}
