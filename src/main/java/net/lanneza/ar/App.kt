/*
 * Application class that sets up shared state at process start and reacts as the whole app moves
 * between foreground and background. In onCreate it stores the application context, registers
 * itself with AppLifecycleTracker, restores the theme choice from preferences, counts the launch
 * and initializes AdMob. Each time the app comes to the foreground, it restarts either the
 * floating window service or the clipboard service, depending on preference flags, and may show a
 * notification. Going to the background stops the floating service and records the close time. The
 * companion object holds the static context and the theme resource id derived from the dark-theme
 * flag.
 */
package net.lanneza.ar

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

import com.google.android.gms.ads.MobileAds

import net.lanneza.ar.notifications.MainNotifManager
import net.lanneza.ar.services.ClipBoardServices
import net.lanneza.ar.services.FloatingWindowServices

import unnamed.AppLifecycleTracker
import unnamed.BaseApplication
import unnamed.Logger
import unnamed.PreferenceManager
import unnamed.isServiceRunning

class App : BaseApplication(), AppLifecycleTracker.Listener {
    /**
     * Assigned in onCreate; the lifecycle callbacks below read it, so they rely on onCreate having
     * run first, or they throw UninitializedPropertyAccessException.
     */
    private lateinit var preferenceManager: PreferenceManager

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so that code reading App.context, such as
        // PurchaseManager.disableAds, finds it initialized.
        context = applicationContext
        AppLifecycleTracker.init(this)
        AppLifecycleTracker.addListener(this)
        preferenceManager = PreferenceManager.getInstance(this)
        // applyDarkTheme sets isDarkTheme again and also picks themeResId, which stays 0 until
        // this call.
        isDarkTheme = preferenceManager.isDarkTheme
        applyDarkTheme(isDarkTheme)

        /*
        count app launches
         */
        preferenceManager.appLaunchCount = preferenceManager.appLaunchCount + 1
        /*
        init AdMob
         */
        MobileAds.initialize(this)
    }


    override fun onAppForeground(activity: Activity) {
        Logger.log("preferenceManager.floatingIconState: ${preferenceManager.floatingIconState}")
        Logger.log("preferenceManager.copyToTranslateState: ${preferenceManager.copyToTranslateState}")
        // The floating icon takes precedence: when both flags are true, only the floating service
        // is restarted, and the clipboard service is started only when the floating icon is off.
        if (preferenceManager.floatingIconState) {
            val intent = Intent(baseContext, FloatingWindowServices::class.java)
            //if version 6.0 (marshmallow) or newer then check if user allow show above another apps
            // otherwise show it directly
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //check allow appear above other app
                if (Settings.canDrawOverlays(applicationContext)) {
                    // Stops any running instance before starting it again. On API 23+ without
                    // overlay permission nothing is started and the user is not prompted.
                    stopService(intent)
                    startService(intent)
                }
            } else {
                stopService(intent)
                startService(intent)
            }
        } else if (preferenceManager.copyToTranslateState) {
            Logger.log("start clipboard service")
            val intent = Intent(baseContext, ClipBoardServices::class.java)
            stopService(intent)
            startService(intent)
        }
        // Runs on every foreground transition while enabled, independent of which service branch
        // ran.
        if (preferenceManager.isNotificationEnabled) {
            MainNotifManager().showNotification("notif", applicationContext)
        }
    }

    /**
     * Only the floating window service is stopped here; a running clipboard service is left alone.
     */
    override fun onAppBackground(activity: Activity) {
        // app is closed
        if (isServiceRunning(FloatingWindowServices::class.java)) {
            stopService(Intent(applicationContext, FloatingWindowServices::class.java))
        }
        // set the time of finished use app
        preferenceManager.lastCloseTime = System.currentTimeMillis()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context

        /**
         * 0 until applyDarkTheme runs; the private setter leaves applyThemeResId as the only
         * writer.
         */
        var themeResId = 0
            private set

        /**
         * Exposed as a plain static field for Java callers; applyDarkTheme keeps it in step with
         * themeResId.
         */
        @JvmField
        var isDarkTheme = false

        /**
         * Static accessor so Java code can read themeResId without going through Companion.
         */
        @JvmStatic
        fun getCurrentThemeResId(): Int {
            return themeResId
        }

        private fun applyThemeResId(resId: Int) {
            themeResId = resId
        }

        /**
         * Example: true stores true and selects R.style.AppThemeDark; false selects
         * R.style.AppThemeLight.
         */
        fun applyDarkTheme(isDarkTheme: Boolean) {
            App.isDarkTheme = isDarkTheme
            if (isDarkTheme) {
                applyThemeResId(R.style.AppThemeDark)
            } else {
                applyThemeResId(R.style.AppThemeLight)
            }
        }

        /**
         * Java-callable static wrapper with the same effect as applyDarkTheme.
         */
        @JvmStatic
        fun setDarkTheme(isDarkTheme: Boolean) {
            applyDarkTheme(isDarkTheme)
        }
    }
}
