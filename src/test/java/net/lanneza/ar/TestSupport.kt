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
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs main-thread work until the condition holds, giving background work time to finish.
 */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Starts the stand-in server and points the app at it. */
fun startServer(): StandInServer {
    val server = StandInServer().start()
    System.setProperty("net.lanneza.ar.host", server.url)
    System.setProperty("net.lanneza.ar.content", server.url)
    return server
}

/** Puts the stand-in's databases where the download dialog extracts them. */
fun installDatabases(server: StandInServer) {
    Database.reset()
    val zip = File.createTempFile("databases", ".zip")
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

/**
 * A Robolectric test with the stand-in server running and its databases installed.
 */
@RunWith(RobolectricTestRunner::class)
abstract class WithData {
    lateinit var server: StandInServer

    @Before
    fun startWithData() {
        server = startServer()
        installDatabases(server)
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
    }

    @After
    fun stopServer() {
        server.stop()
        Database.reset()
    }
}

/** The rows of a favourites table. */
fun favourites(table: String): List<Pair<String, String>> {
    val db = if (table == "favourites_word") Database.getInstanse().db else Database.getInstanse().database
    db.rawQuery("SELECT * FROM $table", null).use { c ->
        val rows = ArrayList<Pair<String, String>>()
        while (c.moveToNext()) rows.add(c.getString(0) to c.getString(1))
        return rows
    }
}

fun today(): String = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())

/** A private field of the object, read by reflection. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T {
    var type: Class<*>? = javaClass
    while (type != null) {
        runCatching { return type!!.getDeclaredField(name).apply { isAccessible = true }.get(this) as T }
        type = type.superclass
    }
    error("no field $name")
}

/** The first view under root of the given type whose text is the label. */
fun <T : TextView> labelled(root: View, label: String): T {
    if (root is TextView && root.text.toString() == label) @Suppress("UNCHECKED_CAST") return root as T
    if (root is ViewGroup) for (i in 0 until root.childCount) runCatching { return labelled(root.getChildAt(i), label) }
    error("no view labelled $label")
}

/** Lets the main thread run for the given time, so animations and delayed posts finish. */
fun runFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Turns the device's network off or on. */
fun setNetwork(on: Boolean) {
    val manager = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
    @Suppress("DEPRECATION")
    shadowOf(manager).setActiveNetworkInfo(if (on) org.robolectric.shadows.ShadowNetworkInfo.newInstance(
        android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) else null)
}

/** The addresses that online speech was asked to play, collected while the block runs; each player is released once done. */
fun onlineSpeech(block: () -> Unit): List<String> {
    val players = java.util.concurrent.CopyOnWriteArrayList<org.robolectric.shadows.ShadowMediaPlayer>()
    org.robolectric.shadows.ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0) }
    block()
    waitUntil { players.isNotEmpty() && players.all { it.dataSource != null } }
    waitUntil { players.all { it.state == org.robolectric.shadows.ShadowMediaPlayer.State.END } }
    return players.map { it.dataSource.field<String>("dataSource") }
}
