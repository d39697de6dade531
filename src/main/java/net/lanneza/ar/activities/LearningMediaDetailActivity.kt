/*
 * Shows one learning media item as a YouTube video, a streamed podcast or an image, along with its
 * title, date, description, creator and a favourite star. onCreate either fetches the item through
 * MediaLoader by id or parses it from a JSON extra, and then populateViews fills the text views
 * and picks the player from the item's type. On the podcast path, one MediaPlayer is shared by the
 * play button, the seek bar, an AsyncTask that sets the URL and prepares it off the UI thread, and
 * a polling Runnable that updates progress from a background thread. The flags isPrepared,
 * pausedByUser and resumed decide when the lifecycle callbacks may start that player again. On the
 * video path, the current second is kept in videoTimeline, so playback can be handed to a
 * full-screen activity and continue from the second it returns.
 */
package net.lanneza.ar.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Bundle
import android.text.format.DateFormat
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackQuality
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackRate
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.DefaultPlayerUiController
import com.squareup.picasso.Picasso
import com.varunest.sparkbutton.SparkButton

import de.hdodenhof.circleimageview.CircleImageView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import net.lanneza.ar.App
import net.lanneza.ar.R
import net.lanneza.ar.api.modle.Creator
import net.lanneza.ar.models.LearningMedia
import net.lanneza.ar.views.SelectableTextView

import unnamed.Database
import unnamed.DictionarySettings
import unnamed.JsonHelper
import unnamed.MediaLoader
import unnamed.TranslateListener
import unnamed.Util

/**
 * The view fields are nullable and filled by findViews in onCreate, so every later use goes
 * through !! and needs findViews to have run first. learningMedia is null until one of the two
 * loading paths sets it, and populateViews and the player setup read it without checking.
 */
class LearningMediaDetailActivity : AppCompatActivity() {
    /**
     * Created only on the podcast path, so the video and image paths leave it null; onBackPressed,
     * onPause and onDestroy allow for that.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * True only after AudioPlayerTask's prepare() succeeded, and until the completion listener
     * clears it. While it is false, the play button prepares again and seek bar drags are ignored.
     */
    private var isPrepared = false
    /**
     * Tracks whether the activity is between onResume and onPause. AudioPlayerTask.onPostExecute
     * reads it to decide whether to start playback at once.
     */
    private var resumed = false
    /**
     * Set when the user pauses with the button and cleared when the button starts playback, so
     * onResume does not restart audio the user paused.
     */
    private var pausedByUser = false
    private var audioTask: AudioPlayerTask? = null
    /**
     * Built in the prepared listener; a new Thread is started from it each time playback starts.
     */
    private var poller: Runnable? = null
    private var context: Context? = null
    private var learningMedia: LearningMedia? = null
    /**
     * Position of the video in seconds. onCurrentSecond keeps it current, onReady uses it as the
     * start point, and it is passed to and back from the full-screen activity.
     */
    private var videoTimeline: Float = 0.00f
    private var podcastHolder: FrameLayout? = null
    private var youtubePlayerView: YouTubePlayerView? = null
    private var articleImageView: ImageView? = null
    private var podcastImageView: ImageView? = null
    private var podcastButton: ImageButton? = null
    private var podcastSeekBar: SeekBar? = null
    private var fullTimeView: TextView? = null
    private var currentTimeView: TextView? = null
    private var podcastProgressBar: ProgressBar? = null
    private var dateView: TextView? = null
    private var titleView: TextView? = null
    private var categoryView: TextView? = null
    private var descriptionView: SelectableTextView? = null
    private var starButton: SparkButton? = null
    private var backButton: SparkButton? = null
    private var channelNameView: TextView? = null
    private var channelImageView: CircleImageView? = null
    /**
     * Only onCurrentSecond and onReady do any work; the other callbacks are required by the
     * interface and are left empty.
     */
    private val youTubeListener: YouTubePlayerListener = object : YouTubePlayerListener {
        override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
            videoTimeline = second
        }

        override fun onReady(youTubePlayer: YouTubePlayer) {
            // The library's own controls, whose full-screen button calls the full-screen listener.
            youtubePlayerView!!.setCustomPlayerUi(DefaultPlayerUiController(youtubePlayerView!!, youTubePlayer).rootView)
            if (learningMedia != null) {
                val videoId = Util.getYoutubeId(learningMedia!!.youtubeUrl)
                // Loads at videoTimeline, which stays 0 unless onCurrentSecond or a full-screen
                // result has already moved it.
                youTubePlayer.loadVideo(videoId, videoTimeline)
            }
        }

        override fun onPlaybackRateChange(youTubePlayer: YouTubePlayer, playbackRate: PlaybackRate) {}
        override fun onApiChange(youTubePlayer: YouTubePlayer) {}
        override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {}
        override fun onStateChange(youTubePlayer: YouTubePlayer, playerState: PlayerState) {}
        override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {}
        override fun onError(youTubePlayer: YouTubePlayer, playerError: PlayerError) {}
        override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, loadedFraction: Float) {}
        override fun onPlaybackQualityChange(youTubePlayer: YouTubePlayer, playbackQuality: PlaybackQuality) {}
    }

    /**
     * Shows pretty date in the view
     */
    private fun showDate(dateString: String) {
        // Expects a yyyy-MM-dd string; on a ParseException the stack trace is printed and date
        // stays null.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        var date: Date? = null
        try {
            date = dateFormat.parse(dateString)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        //extract date
        val day = DateFormat.format("dd", date)
        val monthName = DateFormat.format("MMMM", date)
        val year = DateFormat.format("yyyy", date)
        // Shows the day number, the full month name, then the four-digit year, separated by
        // spaces.
        dateView!!.text = String.format("%s %s %s", day, monthName, year)
    }

    /**
     * Find All views
     */
    private fun findViews() {
        // All these ids come from activity_media_detail, so this must run after setContentView.
        youtubePlayerView = findViewById(R.id.full_youtube_view)
        articleImageView = findViewById(R.id.article_view)
        podcastHolder = findViewById(R.id.podcast_holder)
        podcastImageView = findViewById(R.id.podcast_image_view)
        podcastButton = findViewById(R.id.podcast_btn)
        podcastSeekBar = findViewById(R.id.podcast_seek_bar)
        fullTimeView = findViewById(R.id.full_time_txv)
        currentTimeView = findViewById(R.id.cur_time_txv)
        podcastProgressBar = findViewById(R.id.podcast_progress_bar)
        dateView = findViewById(R.id.date_txv)
        titleView = findViewById(R.id.title)
        descriptionView = findViewById(R.id.description)
        categoryView = findViewById(R.id.category_label)
        starButton = findViewById(R.id.star_btn)
        backButton = findViewById(R.id.back_btn)
        channelImageView = findViewById(R.id.channel_image)
        channelNameView = findViewById(R.id.channel_name)
    }

    /**
     * Loads image inside the media
     */
    private fun showImageMedia() {
        youtubePlayerView!!.visibility = View.GONE
        articleImageView!!.visibility = View.VISIBLE
        // File paths in the media are relative and are prefixed with the content host. The
        // podcast, podcast image and creator image paths are built the same way.
        val imageUrl = DictionarySettings.contentHost() + learningMedia!!.imageFile
        Picasso.get().load(imageUrl).into(articleImageView)
    }

    /**
     * Sets up the podcast player
     */
    private fun playPodcast() {
        youtubePlayerView!!.visibility = View.GONE
        articleImageView!!.visibility = View.GONE
        podcastHolder!!.visibility = View.VISIBLE

        //Load image
        val imageUrl = DictionarySettings.contentHost() + learningMedia!!.imageFile
        Picasso.get().load(imageUrl).into(podcastImageView)
        // Only the player is created here; AudioPlayerTask sets its data source later, when the
        // user first presses play.
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)

        //Prepared Listener
        mediaPlayer!!.setOnPreparedListener { mp ->
            val duration = mp.duration
            // The seek bar range is the duration in milliseconds, so progress values and seekTo
            // positions share one unit.
            podcastSeekBar!!.max = duration
            // Shows minutes and leftover seconds: a 185000 ms duration gives 3 minutes and 185 -
            // 180 = 5 seconds, shown as "03 : 05".
            fullTimeView!!.text = String.format("%02d : %02d",
                    TimeUnit.MILLISECONDS.toMinutes(duration.toLong()),
                    TimeUnit.MILLISECONDS.toSeconds(duration.toLong()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration.toLong())))
            // The poller runs only while the player is playing; a new one is started each time
            // playback starts or resumes, and updates the seek bar and time label once about
            // every 100 ms until playback pauses or reaches the end.
            poller = Runnable {
                // The loop condition is checked on every pass, so pausing, stopping or reaching
                // the duration ends the thread. The next start creates a new Thread from the same
                // Runnable.
                while (mp.isPlaying && mp.currentPosition < mp.duration) {
                    val currentPosition = mp.currentPosition
                    // Views may only be changed on the UI thread, so each update is posted there;
                    // the label uses the position captured before posting.
                    runOnUiThread {
                        podcastSeekBar!!.progress = mp.currentPosition
                        currentTimeView!!.text = String.format("%02d : %02d",
                                TimeUnit.MILLISECONDS.toMinutes(currentPosition.toLong()),
                                TimeUnit.MILLISECONDS.toSeconds(currentPosition.toLong()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition.toLong())))
                    }
                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        //Buffering Listener
        mediaPlayer!!.setOnBufferingUpdateListener { mp, percent ->
            podcastProgressBar!!.secondaryProgress = percent
            // Playback position as a percentage of the duration, so it can be compared with the
            // buffer percent. For example, 30000 ms of 120000 ms gives 25.0.
            val mediaPercent = mp.currentPosition * 100 / mp.duration.toFloat()
            Log.i("tag", "buffer percent: $percent")
            Log.i("tag", "media player percent: $mediaPercent")
            if (podcastProgressBar!!.visibility == View.VISIBLE) {
                // Once the buffered share passes the playback share, such as 40 against 25.0,
                // enough is loaded ahead. The spinner shown after a seek is then replaced by the
                // button again.
                if (percent > mediaPercent) {
                    podcastProgressBar!!.visibility = View.GONE
                    podcastButton!!.visibility = View.VISIBLE
                }
            }
        }

        //Button click Listener
        podcastButton!!.setOnClickListener {
            // Three cases: not prepared starts preparation, prepared but not playing starts or
            // resumes, and playing pauses.
            if (!mediaPlayer!!.isPlaying) {
                when (isPrepared) {
                    false -> {
                        // A new task is made each time because an AsyncTask instance can run only
                        // once. This also happens after the completion listener has reset the
                        // player and cleared isPrepared.
                        audioTask = AudioPlayerTask()
                        audioTask!!.execute(DictionarySettings.contentHost() + learningMedia!!.podcastFile)
                    }
                    true -> {
                        mediaPlayer!!.start()
                        podcastButton!!.setImageResource(R.drawable.pause_btn)
                        // Starts a fresh poller thread, because the previous one ended when
                        // playback paused.
                        Thread(poller).start()
                        pausedByUser = false
                    }
                }
            } else {
                // Pausing ends the poller loop on its next check.
                mediaPlayer!!.pause()
                pausedByUser = true
                podcastButton!!.setImageResource(R.drawable.play_btn)
            }
        }

        //SeekBar changeListener
        podcastSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    when (isPrepared) {
                        true -> {
                            // Seeks in milliseconds and shows the spinner until the buffering
                            // listener sees enough data past the new position.
                            mediaPlayer!!.seekTo(progress)
                            podcastProgressBar!!.visibility = View.VISIBLE
                            podcastButton!!.visibility = View.INVISIBLE
                        }
                        false -> Unit
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Shows a Youtube Video
     */
    private fun showVideo() {
        // Registering the view as a lifecycle observer lets the library follow this activity's
        // lifecycle.
        lifecycle.addObserver(youtubePlayerView!!)
        // Without YouTube's web controls (controls 0), which have no full-screen button.
        youtubePlayerView!!.initialize(youTubeListener, IFramePlayerOptions.Builder().controls(0).build())
        // Full screen is handled by a separate activity. Request code 915 ties its result to
        // onActivityResult, and exitFullScreen returns this view to its normal size at once.
        youtubePlayerView!!.addFullScreenListener(object : YouTubePlayerFullScreenListener {
            override fun onYouTubePlayerEnterFullScreen() {
                val intent = Intent(applicationContext, FullScreenVideoActivity::class.java)
                intent.putExtra("full_screen_video_id", Util.getYoutubeId(learningMedia!!.youtubeUrl))
                intent.putExtra("full_screen_video_time_line", videoTimeline)
                startActivityForResult(intent, 915)
                youtubePlayerView!!.exitFullScreen()
            }

            override fun onYouTubePlayerExitFullScreen() {}
        })
    }

    /**
     * Fills the page with the media data
     */
    private fun populateViews() {
        titleView!!.text = learningMedia!!.title
        showDate(learningMedia!!.date)
        descriptionView!!.movementMethod = ScrollingMovementMethod()
        descriptionView!!.setNewText(learningMedia!!.description)
        channelNameView!!.text = learningMedia!!.creator.name
        Picasso.get().load(DictionarySettings.contentHost() + learningMedia!!.creator.imageUrl).into(channelImageView)
        channelNameView!!.setOnClickListener { openCreatorPage(learningMedia!!.creator) }
        channelImageView!!.setOnClickListener { openCreatorPage(learningMedia!!.creator) }
        // The star's starting state comes only from the intent extra and defaults to unchecked;
        // the database is not read here.
        starButton!!.isChecked = intent.getBooleanExtra("learning_media_detail_starred", false)

        //decide player type
        when {
            // Type 0 is a YouTube video, 1 a podcast and 2 an image. Any other value sets up no
            // player and leaves the media views as the layout declares them.
            learningMedia!!.type == 0 -> showVideo()
            learningMedia!!.type == 1 -> playPodcast()
            learningMedia!!.type == 2 -> showImageMedia()
        }

        //Add button click listener
        starButton!!.setOnClickListener {
            // The checked state is flipped by hand after each database change, so the button and
            // the favourites_media row stay in step.
            if (!starButton!!.isChecked) {
                //add to database
                val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                val contentValues = ContentValues()
                contentValues.put("id", learningMedia!!.id)
                contentValues.put("date", currentDate)
                // Stores the media id together with today's date in yyyy-MM-dd form.
                Database.getInstanse().database.insert("favourites_media", null, contentValues)
                starButton!!.isChecked = true
                starButton!!.playAnimation()
            } else {
                //remove from database
                Database.getInstanse().database.delete("favourites_media", "id = ?", arrayOf(learningMedia!!.id))
                starButton!!.isChecked = false
            }
        }
        backButton!!.setOnClickListener { onBackPressed() }
    }

    /**
     * Opens creator page
     */
    private fun openCreatorPage(creator: Creator) {
        val intent = Intent(this, CreatorActivity::class.java)
        // The creator is passed to CreatorActivity as JSON under creator_model_key.
        intent.putExtra("creator_model_key", JsonHelper().toJson(creator, Creator::class.java))
        startActivity(intent)
    }

    /**
     * Handles FullScreen Video result
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a full-screen result that ended with RESULT_OK is used; any other result keeps the
        // current position.
        if (requestCode == 915 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                videoTimeline = data.getFloatExtra("full_screen_video_time_line", 0f)
                // The callback runs once the player is ready, so the seek still applies if the
                // result arrives before the player has loaded.
                youtubePlayerView!!.getYouTubePlayerWhenReady(object : YouTubePlayerCallback {
                    override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
                        youTubePlayer.seekTo(videoTimeline)
                        youTubePlayer.play()
                    }
                })
            }
        }
    }

    override fun onBackPressed() {
        // Stopping and resetting before leaving ends playback; it also ends the poller loop, since
        // isPlaying turns false.
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.reset()
        }
        Log.i("tag", "onBackPressed")
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so the layout is inflated
        // with it.
        setTheme(App.getCurrentThemeResId())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_detail)
        context = this
        findViews()
        //Get media item from mediaID
        val mediaID = intent.getStringExtra("learning_media_id_key")
        if (mediaID != null) {
            Log.i("tag", "mediaID: $mediaID")
            MediaLoader(object : TranslateListener.Callback {
                override fun onMediaLoaded(media: LearningMedia) {
                    learningMedia = media
                    // Only the first character of the category is shown.
                    categoryView!!.text = learningMedia!!.category.substring(0, 1)
                    populateViews()
                }

                override fun onError(cause: String) {}
            }).load(mediaID)
        } else {
            categoryView!!.text = intent.getStringExtra("learning_media_detail_label")
            // Without an id, the whole item is read as JSON under this key, and the category label
            // comes from a separate extra.
            val mediaJson = intent.getStringExtra("full_screen_video_id")
            if (mediaJson != null) {
                learningMedia = JsonHelper().fromJson(mediaJson, LearningMedia::class.java)
                populateViews()
            } else {
                // With neither an id nor JSON there is nothing to show, so the activity closes.
                onBackPressed()
            }
        }
    }

    /**
     * Timely destroy the resources to prevent the memory leaks
     */
    override fun onDestroy() {
        super.onDestroy()
        // The video view is released here even on the podcast and image paths; the podcast player
        // is released only if it was created.
        youtubePlayerView!!.release()
        mediaPlayer?.release()
    }

    override fun onPause() {
        Log.i("tag", "onBackPressed")
        // Pausing here leaves pausedByUser false, which is how onResume knows to restart playback.
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer!!.pause()
            podcastButton!!.setImageResource(R.drawable.play_btn)
        }
        super.onPause()
        // Cleared so that a preparation finishing in the background does not start audio while the
        // activity is not in the foreground.
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        // Resumes a podcast that was prepared but paused by onPause, so audio continues when the
        // user returns; one that the user paused stays paused.
        if (isPrepared && !pausedByUser) {
            mediaPlayer!!.start()
            podcastButton!!.setImageResource(R.drawable.pause_btn)
            Thread(poller).start()
        }
        // Set after the restart check; AudioPlayerTask reads it to decide whether to start
        // playback itself.
        resumed = true
    }

    @SuppressLint("StaticFieldLeak")
    inner class AudioPlayerTask : AsyncTask<String, Void?, Void?>() {
        /**
         * Records whether this task's prepare() returned without throwing; onPostExecute copies it
         * into isPrepared.
         */
        private var prepared = false

        /**
         * The data source is a URL, and prepare() blocks while it connects and buffers, so it runs
         * off the UI thread; any failure is only logged, and the player is not started.
         */
        override fun doInBackground(vararg strings: String): Void? {
            try {
                mediaPlayer!!.setDataSource(strings[0])
                // On completion the player is stopped, reset to idle and isPrepared is cleared.
                // The next press of play then runs a new task that sets the data source again.
                mediaPlayer!!.setOnCompletionListener {
                    isPrepared = false
                    it.stop()
                    it.reset()
                }
                mediaPlayer!!.prepare()
                prepared = true
            } catch (ex: Exception) {
                Log.e("tag", "AudioPlayerAsync: $ex")
            }
            return null
        }

        override fun onPostExecute(v: Void?) {
            super.onPostExecute(v)
            podcastProgressBar!!.visibility = View.GONE
            podcastButton!!.visibility = View.VISIBLE
            // Playback starts here only while the activity is in the foreground; if the task
            // finishes after onPause, isPrepared is still set below so onResume starts it instead.
            if (resumed && prepared) {
                mediaPlayer!!.start()
                podcastButton!!.setImageResource(R.drawable.pause_btn)
                Thread(poller).start()
            }
            // Set last, after the views are switched, so onResume and the seek listener only touch
            // the player once prepare() has returned, and only when it succeeded.
            isPrepared = prepared
        }

        /**
         * Runs on the UI thread before doInBackground and hides the button, so it cannot be
         * pressed again while preparing.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            podcastProgressBar!!.visibility = View.VISIBLE
            podcastButton!!.visibility = View.INVISIBLE
        }
    }
}
