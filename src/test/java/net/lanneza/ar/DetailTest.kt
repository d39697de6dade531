/*
 * Drives the learning-media detail page under Robolectric and checks its texts, star, video,
 * podcast and creator link. The page is opened by media id, by a JSON extra, or from the main
 * screen's media list. Each test opens the page through open, which keeps the ActivityController
 * so later steps can pause and resume the same page. Views are read back through text, shown and
 * buttonImage. Video and audio behaviour is checked by reading private listeners and fields out of
 * the activities with field and calling them by hand with a RecordingPlayer or the page's own
 * MediaPlayer.
 */
package net.lanneza.ar

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import android.widget.SeekBar
import android.widget.TextView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackRate
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.varunest.sparkbutton.SparkButton
import net.lanneza.ar.activities.CreatorActivity
import net.lanneza.ar.activities.FullScreenVideoActivity
import net.lanneza.ar.activities.LearningMediaDetailActivity
import net.lanneza.ar.activities.MainActivity
import net.lanneza.ar.api.modle.Creator
import net.lanneza.ar.models.LearningMedia
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import unnamed.Database
import unnamed.JsonHelper

/** Records what the page asks of the YouTube player. */
class RecordingPlayer : YouTubePlayer {
    /**
     * Every load, cue, play, pause and seek is appended in call order as a string such as "load
     * <id> 12.0", so a test can compare the whole list at once; mute, volume and rate calls record
     * nothing.
     */
    val calls = ArrayList<String>()
    override fun loadVideo(videoId: String, startSeconds: Float) { calls.add("load $videoId $startSeconds") }
    override fun cueVideo(videoId: String, startSeconds: Float) { calls.add("cue $videoId $startSeconds") }
    override fun play() { calls.add("play") }
    override fun pause() { calls.add("pause") }
    override fun seekTo(time: Float) { calls.add("seek $time") }
    override fun mute() {}
    override fun unMute() {}
    override fun setVolume(volumePercent: Int) {}
    override fun setPlaybackRate(playbackRate: PlaybackRate) {}
    /**
     * Reports every listener as added or removed without keeping a reference to it.
     */
    override fun addListener(listener: YouTubePlayerListener) = true
    override fun removeListener(listener: YouTubePlayerListener) = true
}

class DetailTest : WithData() {
    /**
     * Kept so a test can pause and resume the page it opened; activity always reads from the
     * latest controller.
     */
    private lateinit var controller: ActivityController<LearningMediaDetailActivity>
    private val activity get() = controller.get()

    private fun open(intent: Intent): LearningMediaDetailActivity {
        // setup() runs create, start, resume and visible, so the page is on screen before any view
        // is read.
        controller = Robolectric.buildActivity(LearningMediaDetailActivity::class.java, intent).setup()
        return activity
    }

    /**
     * Opens by id and returns only once the title has text, since the title is not yet filled when
     * setup returns.
     */
    private fun openId(id: String) = open(Intent().putExtra("learning_media_id_key", id)).also { waitUntil { text(R.id.title).isNotEmpty() } }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Resource id that the podcast button's current drawable was created from, so play_btn and
     * pause_btn can be told apart.
     */
    private fun buttonImage() = shadowOf(activity.findViewById<ImageButton>(R.id.podcast_btn).drawable).createdFromResId

    @Test
    fun mainScreenListsTheMediaAndOpensEachWithItsStar() {
        // Marks media '2' as a favourite, with a fixed date, before the main screen starts, so the
        // star must come out checked when that media is opened.
        Database.getInstanse().database.execSQL("INSERT INTO favourites_media VALUES ('2', '2021-01-01')")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.media_btn).performClick()
        // The media button opens an AlertDialog; its list items are the media titles in the order
        // shown.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("Learn English greetings", "Daily podcast", "Fruit names"), (0 until list.count).map { list.getItemAtPosition(it) })
        // Position 1 is "Daily podcast"; the checked star below links it to the favourite row
        // inserted above.
        list.performItemClick(list, 1, 1)
        // Robolectric records the started intent without launching it, so a fresh detail page is
        // built from it here.
        open(shadowOf(main).nextStartedActivity)
        waitUntil { text(R.id.title) == "Daily podcast" }
        assertTrue(activity.findViewById<SparkButton>(R.id.star_btn).isChecked)
    }

    @Test
    fun openByIdFillsThePageAndPlaysTheVideoAcrossFullScreen() {
        open(Intent().putExtra("learning_media_id_key", "1").putExtra("learning_media_detail_starred", true))
        waitUntil { text(R.id.title).isNotEmpty() }
        assertEquals(listOf("Learn English greetings", "07 March 2020", "Saying hello and goodbye.", "English Hub", "V"),
            listOf(R.id.title, R.id.date_txv, R.id.description, R.id.channel_name, R.id.category_label).map { text(it) })
        assertTrue(activity.findViewById<SparkButton>(R.id.star_btn).isChecked)

        // The page's private YouTube listener is fetched by reflection and driven by hand with a
        // RecordingPlayer in place of a player view.
        val listener = activity.field<YouTubePlayerListener>("youTubeListener")
        val inline = RecordingPlayer()
        listener.onReady(inline)
        // Reports the inline video at 12 s, the position the full-screen page must start from.
        listener.onCurrentSecond(inline, 12f)
        // The library's own fullscreen button is clicked; the page answers by starting
        // FullScreenVideoActivity for a result.
        activity.findViewById<View>(com.pierfrancescosoffritti.androidyoutubeplayer.R.id.fullscreen_button).performClick()
        val fullScreenIntent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(FullScreenVideoActivity::class.java.name, fullScreenIntent.component!!.className)

        // The full-screen page is built from that same intent, so it receives the video id and the
        // 12 s position the detail page put there.
        val fullScreen = Robolectric.buildActivity(FullScreenVideoActivity::class.java, fullScreenIntent).setup().get()
        val fullPlayer = RecordingPlayer()
        fullScreen.field<YouTubePlayerListener>("playerListener").apply {
            onReady(fullPlayer)
            // Moving the full-screen player to 30 s gives the position that travels back in the
            // result.
            onCurrentSecond(fullPlayer, 30f)
        }
        // Full screen loads, rather than cues, the same video at the inline position, 12.0.
        assertEquals(listOf("load dQw4w9WgXcQ 12.0"), fullPlayer.calls)
        assertEquals(Activity.RESULT_OK, shadowOf(fullScreen).resultCode)
        // Robolectric does not return activity results on its own, so the full-screen result
        // intent is delivered to the detail page by hand.
        shadowOf(activity).receiveResult(fullScreenIntent, Activity.RESULT_OK, shadowOf(fullScreen).resultIntent)
        listener.onReady(inline)
        // The load at 0.0 comes from the first onReady; the load at 30.0 is the position carried
        // back from full screen.
        assertEquals(listOf("load dQw4w9WgXcQ 0.0", "load dQw4w9WgXcQ 30.0"), inline.calls)
    }

    @Test
    fun withoutAnIdTheMediaComesAsJsonOrThePageCloses() {
        // Built in the test, so the page has nothing to look up by id and must show exactly these
        // fields.
        val media = LearningMedia("7", 2, "From JSON", "2022-05-01", "Read from the extra.", "Image", "", "/images/7.png", "", Creator("Json Maker", "/c.png"))
        // The JSON travels under full_screen_video_id and the label under
        // learning_media_detail_label; there is no id extra, so the page reads both from the
        // intent.
        open(Intent().putExtra("full_screen_video_id", JsonHelper().toJson(media, LearningMedia::class.java)).putExtra("learning_media_detail_label", "I"))
        // The stored "2022-05-01" comes out as "01 May 2022": two-digit day, month name,
        // four-digit year.
        assertEquals(listOf("From JSON", "01 May 2022", "Json Maker", "I"), listOf(R.id.title, R.id.date_txv, R.id.channel_name, R.id.category_label).map { text(it) })
        // With neither an id nor JSON the page finishes itself.
        open(Intent())
        assertTrue(activity.isFinishing)
        // An id with no media leaves the title empty even after 500 ms of run time.
        open(Intent().putExtra("learning_media_id_key", "99"))
        runFor(500)
        assertEquals("", text(R.id.title))
    }

    @Test
    fun podcastPreparesPlaysPausesSeeksAndFollowsTheScreen() {
        openId("2")
        assertTrue(shown(R.id.podcast_holder))
        assertFalse(shown(R.id.full_youtube_view))
        // The page's own MediaPlayer, read by reflection so its state can be checked against the
        // button image.
        val player = activity.field<MediaPlayer>("mediaPlayer")
        // Unknown to the player at first: the load fails and nothing plays.
        activity.findViewById<View>(R.id.podcast_btn).performClick()
        waitUntil { shown(R.id.podcast_btn) }
        assertFalse(activity.field<Boolean>("isPrepared"))
        assertEquals(R.drawable.play_btn, buttonImage())
        // Registers the podcast URL with ShadowMediaPlayer as 125000 ms long with no preparation
        // delay, so the second click can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url + "/podcasts/2.mp3"), ShadowMediaPlayer.MediaInfo(125000, 0))
        activity.findViewById<View>(R.id.podcast_btn).performClick()
        waitUntil { activity.field<Boolean>("isPrepared") }
        assertTrue(player.isPlaying)
        // 125000 ms is 125 s, which is 2 min 5 s, shown as "02 : 05".
        assertEquals("02 : 05", text(R.id.full_time_txv))
        assertEquals(R.drawable.pause_btn, buttonImage())
        val seekBar = activity.findViewById<SeekBar>(R.id.podcast_seek_bar)
        // Progress above 0 shows the seek bar is advanced while the podcast plays.
        waitUntil { seekBar.progress > 0 }
        activity.findViewById<View>(R.id.podcast_btn).performClick()
        assertFalse(player.isPlaying)
        assertEquals(R.drawable.play_btn, buttonImage())
        // Pausing and resuming the page while playback is already paused must not start it.
        controller.pause().resume()
        assertFalse(player.isPlaying)
        activity.findViewById<View>(R.id.podcast_btn).performClick()
        assertTrue(player.isPlaying)

        // This time playback was running, so the pause stops it and the resume starts it again.
        controller.pause()
        assertFalse(player.isPlaying)
        Thread.sleep(300)
        controller.resume()
        assertTrue(player.isPlaying)
        // The seek bar's listener is called directly with fromUser true and 60000 ms, as a drag
        // would call it.
        seekBar.field<SeekBar.OnSeekBarChangeListener>("mOnSeekBarChangeListener").onProgressChanged(seekBar, 60000, true)
        // A user seek shows the podcast progress bar.
        assertTrue(shown(R.id.podcast_progress_bar))
        // The clock follows playback again after the resume.
        waitUntil { text(R.id.cur_time_txv).startsWith("01 : ") }
        // Leaving by the back button stops playback and finishes the page.
        activity.findViewById<View>(R.id.back_btn).performClick()
        assertFalse(player.isPlaying)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun imageMediaShowsTheImageAndNoPlayer() {
        openId("3")
        // The article image is not set when setup returns, so the test waits for a drawable on the
        // view.
        waitUntil { activity.findViewById<ImageView>(R.id.article_view).drawable != null }
        assertEquals(R.drawable.back_btn, shadowOf(activity.findViewById<ImageView>(R.id.back_btn).drawable).createdFromResId)
        assertFalse(shown(R.id.full_youtube_view))
        assertFalse(shown(R.id.podcast_holder))
    }

    @Test
    fun starAddsAndRemovesTheFavouriteMedia() {
        openId("3")
        val star = activity.findViewById<SparkButton>(R.id.star_btn)
        star.performClick()
        // Starring writes one favourites_media row with id "3" and today's date; unstarring
        // deletes it and unchecks the star.
        assertEquals(listOf("3" to today()), favourites("favourites_media"))
        star.performClick()
        assertTrue(favourites("favourites_media").isEmpty())
        assertFalse(star.isChecked)
    }

    @Test
    fun channelOpensTheCreatorPage() {
        openId("2")
        // Tapping the channel image starts CreatorActivity; built from that intent, its content
        // lists only the text "Talk Time".
        activity.findViewById<View>(R.id.channel_image).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(CreatorActivity::class.java.name, intent.component!!.className)
        val creator = Robolectric.buildActivity(CreatorActivity::class.java, intent).setup().get()
        assertEquals(listOf("Talk Time"), shownTexts(creator.findViewById(android.R.id.content)))
    }
}
