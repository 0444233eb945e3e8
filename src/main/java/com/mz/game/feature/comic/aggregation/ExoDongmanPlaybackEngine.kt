/*
 * Implements the playback engine on Media3 ExoPlayer, loading streams over HTTP with
 * cross-protocol redirects and fixed connect and read timeouts. One player is built per engine,
 * and its internal listener turns ExoPlayer state, playing and error callbacks into engine
 * Listener calls sent to every registered listener. A view from createVideoView shows nothing
 * until it is passed to bindVideoView. setUrl replaces the media item and prepares it. Positions
 * and durations are clamped at zero, and release frees the player.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

internal class ExoDongmanPlaybackEngine(
    context: Context,
) : DongmanPlaybackEngine {
    /**
     * Insertion-ordered set: listeners are notified in registration order, and adding the same
     * listener twice has no effect.
     */
    private val listeners = linkedSetOf<DongmanPlaybackEngine.Listener>()

    private val httpFactory = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(20_000)
        .setUserAgent("")

    private val player = ExoPlayer.Builder(context)
        .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
        .build()
        .apply {
            addListener(
                object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // Every state other than buffering, including ready, ended and idle,
                        // reports false, so listeners see buffering end on the next state change.
                        val buffering = playbackState == Player.STATE_BUFFERING
                        listeners.forEach { it.onBuffering(buffering) }
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        listeners.forEach { it.onIsPlayingChanged(isPlaying) }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // Messages are truncated before matching. Source, connect or response-code
                        // failures map to one line-failure text, a decoding match maps to a device
                        // text, and other errors pass the raw message through, or a generic text
                        // when it is blank.
                        val msg = error.message?.take(160).orEmpty()
                        val name = error.cause?.message?.take(120).orEmpty()
                        val friendly = when {
                            msg.contains("Source error", true) ||
                                name.contains("Unable to connect", true) ||
                                name.contains("Response code", true) ->
                                "线路失效，请换集重试或稍后再试"
                            msg.contains("解码", true) ->
                                "当前机型播放失败，请换集或换源"
                            else -> msg.ifBlank { "播放失败" }
                        }
                        listeners.forEach { it.onError(friendly) }
                    }
                },
            )
        }

    override fun createVideoView(context: Context): View {
        return PlayerView(context).apply {
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
    }

    /**
     * A view that is not a PlayerView is silently ignored.
     */
    override fun bindVideoView(view: View) {
        (view as? PlayerView)?.player = player
        (view as? PlayerView)?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    override fun setUrl(url: String, playWhenReady: Boolean) {
        // Replaces any current item. prepare starts loading, and playWhenReady decides whether
        // playback begins once the item is ready.
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = playWhenReady
    }

    override fun play() = player.play()

    override fun pause() = player.pause()

    override fun stopAndClear() {
        player.stop()
        player.clearMediaItems()
    }

    override fun seekTo(positionMs: Long) {
        // Negative positions are clamped, so seekTo(-500) seeks to 0.
        player.seekTo(positionMs.coerceAtLeast(0L))
    }

    override fun setSpeed(speed: Float) {
        // withSpeed keeps the current pitch and changes only the speed.
        player.setPlaybackParameters(player.playbackParameters.withSpeed(speed))
    }

    override fun isPlaying(): Boolean = player.isPlaying

    override fun getCurrentPositionMs(): Long = player.currentPosition.coerceAtLeast(0L)

    /**
     * ExoPlayer reports an unknown duration as a negative value, which is clamped to 0 here.
     */
    override fun getDurationMs(): Long = player.duration.coerceAtLeast(0L)

    override fun addListener(listener: DongmanPlaybackEngine.Listener) {
        listeners += listener
    }

    override fun removeListener(listener: DongmanPlaybackEngine.Listener) {
        listeners -= listener
    }

    override fun release() {
        player.release()
    }
}
