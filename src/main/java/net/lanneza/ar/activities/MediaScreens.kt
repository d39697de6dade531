package net.lanneza.ar.activities

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import net.lanneza.ar.App
import net.lanneza.ar.api.modle.Creator
import unnamed.DictionarySettings
import unnamed.JsonHelper
import unnamed.loadOrCueVideo

/**
 * The creator passed as JSON in creator_model_key: name and image.
 */
class CreatorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(App.getCurrentThemeResId())
        super.onCreate(savedInstanceState)
        val creator = JsonHelper().fromJson(intent.getStringExtra("creator_model_key") ?: "{}", Creator::class.java)
        val image = CircleImageView(this)
        val name = TextView(this)
        name.text = creator.name
        name.textSize = 20f
        val page = LinearLayout(this)
        page.orientation = LinearLayout.VERTICAL
        page.addView(image, LinearLayout.LayoutParams(240, 240))
        page.addView(name)
        setContentView(page)
        Picasso.get().load(DictionarySettings.contentHost() + creator.imageUrl).into(image)
    }
}

/**
 * Plays full_screen_video_id from the second full_screen_video_time_line, and returns RESULT_OK
 * with the second reached under the same key.
 */
class FullScreenVideoActivity : AppCompatActivity() {
    private var second = 0f

    private val playerListener = object : AbstractYouTubePlayerListener() {
        override fun onReady(youTubePlayer: YouTubePlayer) {
            youTubePlayer.loadOrCueVideo(true, intent.getStringExtra("full_screen_video_id") ?: "", second)
        }

        override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
            this@FullScreenVideoActivity.second = second
            returnSecond()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(App.getCurrentThemeResId())
        super.onCreate(savedInstanceState)
        val playerView = YouTubePlayerView(this)
        setContentView(playerView)
        lifecycle.addObserver(playerView)
        second = intent.getFloatExtra("full_screen_video_time_line", 0f)
        returnSecond()
        playerView.addYouTubePlayerListener(playerListener)
    }

    private fun returnSecond() {
        setResult(RESULT_OK, Intent().putExtra("full_screen_video_time_line", second))
    }
}
