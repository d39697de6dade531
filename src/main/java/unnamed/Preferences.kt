package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import net.lanneza.ar.App
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

private fun SharedPreferences.boolean(key: String, default: Boolean) = object : ReadWriteProperty<Any, Boolean> {
    override fun getValue(thisRef: Any, property: KProperty<*>) = getBoolean(key, default)
    override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) = edit().putBoolean(key, value).apply()
}

private fun SharedPreferences.long(key: String) = object : ReadWriteProperty<Any, Long> {
    override fun getValue(thisRef: Any, property: KProperty<*>) = getLong(key, 0)
    override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) = edit().putLong(key, value).apply()
}

private fun preferences(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

/**
 * The app's saved state and the settings that App, the services and the purchases read.
 */
class PreferenceManager private constructor(context: Context) {
    private val prefs = preferences(context)
    var isDarkTheme by prefs.boolean("dark_theme", false)
    var appLaunchCount: Int
        get() = prefs.getInt("app_launch_count", 0)
        set(value) = prefs.edit().putInt("app_launch_count", value).apply()
    var floatingIconState by prefs.boolean("floating_icon", false)
    var copyToTranslateState by prefs.boolean("copy_to_translate", false)
    var isNotificationEnabled by prefs.boolean("notification", false)
    var lastCloseTime by prefs.long("last_close_time")
    var purchaseHistoryChecked by prefs.boolean("purchase_history_checked", false)
    var isEnglishDictionary by prefs.boolean("english_dictionary", false)
    var isLanguageDirectionManual by prefs.boolean("manual_direction", false)

    fun isAdEnabled(): Boolean = prefs.getBoolean("ads_enabled", true)

    /**
     * Returns whether the write was stored.
     */
    fun setAdsEnabled(enabled: Boolean): Boolean = prefs.edit().putBoolean("ads_enabled", enabled).commit()

    companion object {
        fun getInstance(context: Context) = PreferenceManager(context)
    }
}

/**
 * The floating panel's clipboard settings.
 */
class AppPreferences private constructor(context: Context) {
    private val prefs = preferences(context)
    var clipboardListenerEnabled by prefs.boolean("clipboard_listener", true)
    var instantSearchEnabled by prefs.boolean("instant_search", false)
    var keepVisibleEnabled by prefs.boolean("keep_visible", false)

    fun isClipboardListenerEnabled() = clipboardListenerEnabled
    fun isInstantSearchEnabled() = instantSearchEnabled
    fun isKeepVisibleEnabled() = keepVisibleEnabled

    companion object {
        fun getInstance(context: Context) = AppPreferences(context)
    }
}

/**
 * The dictionary's languages: English and Arabic, written right to left.
 */
object DictionarySettings {
    fun instance() = this

    fun languageCode() = "ar"

    fun englishLanguageLabel() = "English"

    fun otherLanguageLabel() = "Arabic"

    fun isLeftToRight() = false

    fun isIndicatorOnLeft() = isLeftToRight()

    /** The English-only dictionary mode. */
    fun isEnglishDictionary() = PreferenceManager.getInstance(App.context).isEnglishDictionary

    fun isEnglishSource() = isEnglishDictionary()

    fun isLanguageDirectionManual() = PreferenceManager.getInstance(App.context).isLanguageDirectionManual

    /**
     * The server the app downloads from and looks up online; the system property
     * net.lanneza.ar.host points it elsewhere, such as the stand-in server on 127.0.0.1.
     */
    fun networkHost(): String = System.getProperty("net.lanneza.ar.host") ?: "https://downloads.example"

    /**
     * The server of the learning media's images and podcasts; the system property
     * net.lanneza.ar.content points it elsewhere, such as the stand-in server on 127.0.0.1.
     */
    fun contentHost(): String = System.getProperty("net.lanneza.ar.content") ?: "http://content.example"
}

open class BaseApplication : Application()

/**
 * Tells its listeners when the first activity of the app starts and when the last one stops.
 */
object AppLifecycleTracker {
    interface Listener {
        fun onAppForeground(activity: Activity)
        fun onAppBackground(activity: Activity)
    }

    private val listeners = ArrayList<Listener>()
    private var started = 0

    fun init(app: Application) {
        listeners.clear()
        started = 0
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0) listeners.forEach { it.onAppForeground(activity) }
            }

            override fun onActivityStopped(activity: Activity) {
                if (--started == 0) listeners.forEach { it.onAppBackground(activity) }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }
}
