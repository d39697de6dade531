/*
 * Small helpers for the dictionary screens: online speech through MediaPlayer, copying to the
 * clipboard, a share chooser, a favourites lookup in the dictionary database and a view-visibility
 * check.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.view.View

object TTSHelper {
    /**
     * Speaks the text online in the given language, off the main thread; failures are only logged.
     */
    fun speak(context: Context?, text: String?, lang: String) {
        if (context == null || text.isNullOrEmpty()) return
        // prepare() blocks while the stream is fetched, so the player is set up on its own thread.
        Thread {
            val uri = Uri.parse("https://translate.google.com/translate_tts?ie=UTF-8&q=" + Uri.encode(text) + "&tl=$lang&client=tw-ob")
            val player = MediaPlayer()
            try {
                player.setDataSource(context, uri)
                player.prepare()
                // The player frees itself once playback ends; on failure, the catch block frees it
                // instead.
                player.setOnCompletionListener { it.release() }
                player.start()
            } catch (e: Exception) {
                player.release()
                log("speak failed: $e")
            }
        }.start()
    }

    fun isNetworkAvailable(context: Context?): Boolean = unnamed.isNetworkAvailable(context)

    fun copyText(context: Context?, label: String?, text: String) {
        // A null context, or a missing clipboard service, returns without copying.
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager? ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    fun shareText(context: Context?, title: String?, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as a service, start
        // the chooser.
        context?.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun isFavouriteWord(word: String?): Boolean {
        if (word == null) return false
        // The match ignores case. The result is true when at least one row exists, and a null word
        // is never reported as saved.
        Database.getInstanse().db.rawQuery("SELECT 1 FROM favourites_word WHERE word = ? COLLATE NOCASE", arrayOf(word)).use {
            return it.moveToFirst()
        }
    }

    /**
     * True when the view is shown and some of it is on the screen.
     */
    fun isViewVisible(view: View?): Boolean = view != null && view.isShown && view.getGlobalVisibleRect(Rect())
}
