package unnamed

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.util.zip.ZipInputStream

object Logger {
    fun log(s: String) {
        Log.d("Logger", s)
    }
}

object DebugLog {
    fun log(s: String) {
        Log.d("DebugLog", s)
    }
}

fun log(s: String) {
    Log.d("log", s)
}

object Coroutines {
    fun io(work: suspend CoroutineScope.() -> Unit): Job = CoroutineScope(Dispatchers.IO).launch { work() }

    fun main(work: suspend CoroutineScope.() -> Unit): Job = CoroutineScope(Dispatchers.Main).launch { work() }
}

/**
 * Runs the block on the IO dispatcher; callers switch back to the main thread themselves.
 */
object CoroutineRunner {
    fun async(work: suspend CoroutineScope.() -> Unit): Job = Coroutines.io(work)
}

/**
 * Deletes a file, or a directory with all it holds.
 */
fun deleteFile(file: File) {
    file.deleteRecursively()
}

/**
 * Extracts every entry of the zip into outDir; false when the zip cannot be read or holds nothing.
 */
fun unzip(zip: File, outDir: File): Boolean {
    return try {
        var count = 0
        ZipInputStream(zip.inputStream()).use { input ->
            var entry = input.nextEntry
            while (entry != null) {
                val target = File(outDir, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    target.outputStream().use { input.copyTo(it) }
                    count++
                }
                entry = input.nextEntry
            }
        }
        count > 0
    } catch (e: Exception) {
        log("unzip failed: $e")
        false
    }
}

@Suppress("DEPRECATION")
fun Context.isServiceRunning(cls: Class<*>): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return manager.getRunningServices(Int.MAX_VALUE).any { it.service.className == cls.name }
}

/**
 * True when the text is made of English letters only, besides spaces, hyphens and apostrophes.
 */
fun isEnglishWord(text: String?): Boolean {
    return !text.isNullOrBlank() && text.all { it in 'a'..'z' || it in 'A'..'Z' || it == ' ' || it == '-' || it == '\'' }
}

@Suppress("DEPRECATION")
fun isNetworkAvailable(context: Context?): Boolean {
    val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
    return manager.activeNetworkInfo?.isConnected == true
}

fun showKeyboardOn(context: Context?, view: View?) {
    val manager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
    view?.requestFocus()
    manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

class JsonHelper {
    private val gson = Gson()

    fun <T> toJson(obj: T, cls: Class<T>): String = gson.toJson(obj, cls)

    fun <T> fromJson(json: String, cls: Class<T>): T = gson.fromJson(json, cls)
}

object Util {
    private val youtubeId = Regex("(?:v=|youtu\\.be/|embed/|shorts/)([A-Za-z0-9_-]{11})")

    /**
     * The 11-character video id of a YouTube address, or the text itself when it holds none.
     */
    fun getYoutubeId(url: String?): String {
        if (url == null) return ""
        return youtubeId.find(url)?.groupValues?.get(1) ?: url
    }
}

object ToastHelper {
    fun makeText(context: Context, text: CharSequence, duration: Int): Toast = Toast.makeText(context, text, duration)
}
