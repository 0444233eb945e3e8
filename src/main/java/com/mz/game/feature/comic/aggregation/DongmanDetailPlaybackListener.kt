/*
 * Mirrors playback engine callbacks into shared Compose state. Buffering and playing flags are
 * copied straight through. Errors first walk through playCandidates in order, and only when the
 * list is exhausted do they turn into a displayed message. playCandidateIndex must point at the
 * URL currently playing for this advance to pick the right next entry.
 */
package com.mz.game.feature.comic.aggregation

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DongmanDetailPlaybackListener(
    private val buffering: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val player: DongmanPlaybackEngine,
    private val playCandidateIndex: MutableIntState,
    private val playCandidates: MutableState<List<String>>,
    private val activePlayUrl: MutableState<String?>,
    private val playError: MutableState<String?>
) : DongmanPlaybackEngine.Listener {
    override fun onBuffering(bufferingNow: Boolean) {
        buffering.value = bufferingNow
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onError(message: String) {
        buffering.value = false
        // Try the next candidate URL before reporting the failure.
        val nextIndex = playCandidateIndex.value + 1
        // With three candidates, an error at index 0 switches to index 1. At index 2, nextIndex is
        // 3, which is not below 3, so the error is reported.
        if (nextIndex < playCandidates.value.size) {
            playCandidateIndex.value = nextIndex
            val nextUrl = playCandidates.value[nextIndex]
            Log.w("DongmanPlay", "playback failed, try next candidate[$nextIndex]: $nextUrl ($message)")
            activePlayUrl.value = nextUrl
            // Clears the old error and raises buffering before setUrl, so the UI shows loading
            // rather than a failure during the retry.
            playError.value = null
            buffering.value = true
            player.setUrl(nextUrl, playWhenReady = true)
            return
        }
        // Maps engine message substrings to fixed user texts, case-insensitively, and the first
        // matching branch wins. Any other message is shown as is, with a default text when it is
        // blank.
        playError.value =
            when {
                message.contains("解码", ignoreCase = true) ||
                    message.contains("VLC", ignoreCase = true) -> "当前机型播放失败，请换集或换源"
                message.contains("Source error", ignoreCase = true) ||
                    message.contains("Unable to connect", ignoreCase = true) ||
                    message.contains("Response code", ignoreCase = true) -> "线路失效，请换集重试或稍后再试"
                else -> message.ifBlank { "播放失败" }
            }
    }
}
