package unnamed

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener

/** A function whose result is of type R. */
interface BaseFunction<out R>

/** Base of AbstractCacheEntry. */
open class ImplResourceCache

/** Base of AbstractJobHolder. */
open class CoroutineQueueingTaskHolder

/** The element of ProcessorPool. */
class QueuedTask(val task: Runnable)

/** Something shown in a list by its title. */
interface TitledItem {
    val title: String
}

typealias YouTubePlayer = com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
typealias VideoPlayer = com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
typealias YouTubePlayerCallback = com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback
typealias PlayerState = PlayerConstants.PlayerState
typealias PlaybackRate = PlayerConstants.PlaybackRate
typealias PlaybackQuality = PlayerConstants.PlaybackQuality
typealias PlayerError = PlayerConstants.PlayerError

/**
 * The YouTube player's listener under the names the app writes.
 */
interface PlayerListener : YouTubePlayerListener {
    fun onPlaybackRate(youTubePlayer: YouTubePlayer, playbackRate: PlaybackRate)
    fun onStarted(youTubePlayer: YouTubePlayer)
    fun onLoadProgress(youTubePlayer: YouTubePlayer, loadedFraction: Float)
    fun onQuality(youTubePlayer: YouTubePlayer, playbackQuality: PlaybackQuality)

    override fun onPlaybackRateChange(youTubePlayer: YouTubePlayer, playbackRate: PlaybackRate) = onPlaybackRate(youTubePlayer, playbackRate)
    override fun onApiChange(youTubePlayer: YouTubePlayer) = onStarted(youTubePlayer)
    override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, loadedFraction: Float) = onLoadProgress(youTubePlayer, loadedFraction)
    override fun onPlaybackQualityChange(youTubePlayer: YouTubePlayer, playbackQuality: PlaybackQuality) = onQuality(youTubePlayer, playbackQuality)
}

/**
 * The YouTube player's full-screen listener under the names the app writes.
 */
interface FullscreenListener : YouTubePlayerFullScreenListener {
    fun onEnterFullscreen()
    fun onExitFullscreen()

    override fun onYouTubePlayerEnterFullScreen() = onEnterFullscreen()
    override fun onYouTubePlayerExitFullScreen() = onExitFullscreen()
}
