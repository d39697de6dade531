package net.lanneza.ar

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import unnamed.Database
import unnamed.DatabasePaths
import unnamed.unzip
import java.io.File
import java.net.URL

/**
 * Runs main-thread work until the condition holds, giving background work time to finish.
 */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Starts the stand-in server and points the app at it. */
fun startServer(): StandInServer {
    val server = StandInServer().start()
    System.setProperty("net.lanneza.ar.host", server.url)
    return server
}

/** Puts the stand-in's databases where the download dialog extracts them. */
fun installDatabases(server: StandInServer) {
    Database.reset()
    val zip = File.createTempFile("db", ".zip")
    zip.writeBytes(URL(server.url + "/media/database/en_ar.zip").readBytes())
    File(DatabasePaths.databasesDir).apply { deleteRecursively(); mkdirs() }
    check(unzip(zip, File(DatabasePaths.databasesDir)))
}

/** Every shown text under the view, in screen order. */
fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}
