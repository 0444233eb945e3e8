/*
 * Defines a video playback engine that supplies its own View, loads a URL, controls and reports
 * playback, and pushes buffering, playing and error events to registered listeners.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context
import android.view.View

/**
 * 动漫内嵌播放引擎抽象。
 * 当前实现：Media3 ExoPlayer。
 */
interface DongmanPlaybackEngine {
    /**
     * Default empty bodies let implementers override only the events they care about.
     */
    interface Listener {
        fun onBuffering(buffering: Boolean) {}
        fun onIsPlayingChanged(playing: Boolean) {}
        fun onError(message: String) {}
    }

    fun createVideoView(context: Context): View
    fun bindVideoView(view: View)

    fun setUrl(url: String, playWhenReady: Boolean)
    fun play()
    fun pause()
    fun stopAndClear()

    fun seekTo(positionMs: Long)
    fun setSpeed(speed: Float)

    fun isPlaying(): Boolean
    fun getCurrentPositionMs(): Long
    fun getDurationMs(): Long

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    fun release()
}
