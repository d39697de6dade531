package net.lanneza.ar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.inputmethod.EditorInfo
import com.squareup.picasso.PicassoProvider
import net.lanneza.ar.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.Database
import unnamed.DatabasePaths
import java.io.File

/**
 * The start example (README): starts the app as Android does, lets the first start download the
 * databases from the stand-in server, searches -Dword=... and prints and screenshots the result.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = startServer()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Database.reset()
        File(DatabasePaths.databasesDir).deleteRecursively()
        var activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("First start: downloading the databases from ${server.url}")
        // The dialog restarts the activity once the databases are in place.
        waitUntil(30000) { activity.isFinishing }
        val restart = shadowOf(activity).nextStartedActivity
        activity = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        val word = System.getProperty("word", "book")
        println("Searching: $word")
        activity.searchView.queryBox.setText(word)
        activity.searchView.queryBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val content = activity.findViewById<View>(android.R.id.content)
        // The result is in once the screen stops changing.
        var last = emptyList<String>()
        waitUntil { shownTexts(content).let { now -> (now == last && now.size > 3).also { last = now; Thread.sleep(300) } } }
        println("The screen shows:")
        shownTexts(content).forEach { println("  $it") }
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screenshot.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        server.stop()
    }
}
