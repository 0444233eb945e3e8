/*
 * Builds the top hero item of a lazy detail list and passes derived flags and click callbacks to
 * InlineVideoHero. It reads caller-owned Compose state holders during composition, so any change
 * to them recomposes the item. Its callbacks write back into those same holders. Starting playback
 * hands every holder plus the current part to startPlay, which shares them with the rest of the
 * playback flow. Favoriting launches a coroutine on the supplied scope.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.mz.game.data.remote.dongman.DongmanDanmakuItem
import com.mz.game.data.remote.dongman.DongmanPart
import com.mz.game.data.remote.dongman.DongmanVideoDetail
import com.mz.game.data.repository.DongmanFavoriteRepository
import com.mz.game.data.repository.DongmanRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DongmanDetailHeroItem(
    private val detail: DongmanVideoDetail,
    private val player: DongmanPlaybackEngine,
    private val currentPart: DongmanPart?,
    private val onBackClick: () -> Unit,
    private val favoriteRepository: DongmanFavoriteRepository?,
    private val scope: CoroutineScope,
    private val isFavorite: State<Boolean>,
    private val activePlayUrl: MutableState<String?>,
    private val fullscreen: MutableState<Boolean>,
    private val resolvingPart: MutableState<String?>,
    private val buffering: MutableState<Boolean>,
    private val playError: MutableState<String?>,
    private val isPlaying: MutableState<Boolean>,
    private val danmakuItems: MutableState<List<DongmanDanmakuItem>>,
    private val danmakuSettings: MutableState<DanmakuSettings>,
    private val repository: DongmanRepository,
    private val context: Context,
    private val videoId: Long,
    private val activePlayKey: MutableState<String?>,
    private val activePlaySource: MutableState<String?>,
    private val activePlayPart: MutableState<String?>,
    private val loadedDanmakuMinutes: MutableState<Set<Int>>,
    private val playCandidates: MutableState<List<String>>,
    private val playCandidateIndex: MutableIntState,
    private val playbackSpeed: MutableFloatState,
    private val showDanmakuSettings: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val hasUrl = activePlayUrl.value != null
        // Showing the video inline needs a URL and no fullscreen, so the inline view is hidden
        // while fullscreen is set even when a URL is loaded.
        val showInline = activePlayUrl.value != null && !fullscreen.value
        // The current part is still being resolved into a playable URL.
        val resolving = currentPart != null && resolvingPart.value == partKey(currentPart)
        // The buffering indicator follows the same URL-and-not-fullscreen rule as showInline, so
        // it never appears over a hidden inline player.
        val showBuffering = buffering.value && activePlayUrl.value != null && !fullscreen.value

        // Keyed on all four inputs so the lambda is rebuilt when any of them changes. isFavorite
        // is read when the user clicks, not when the lambda is created.
        val onFavorite = remember(favoriteRepository, scope, detail, isFavorite) {
            { onFavoriteClick(favoriteRepository, scope, detail, isFavorite) }
        }
        // Keyed only on currentPart, so the lambda keeps the holders it captured until the part
        // changes.
        val onPlayPart = remember(currentPart) {
            {
                // With no current part, the play tap does nothing.
                if (currentPart != null) {
                    startPlay(
                        scope, resolvingPart, repository, context, videoId, player, playError,
                        activePlayKey, activePlaySource, activePlayPart, danmakuItems, loadedDanmakuMinutes,
                        activePlayUrl, playCandidates, playCandidateIndex, buffering, playbackSpeed, currentPart
                    )
                }
            }
        }
        val onTogglePlay = remember(player) {
            {
                // Asks the engine for its live state at tap time instead of reading the isPlaying
                // holder, which lags behind until the engine calls back.
                if (player.isPlaying()) {
                    player.pause()
                } else {
                    player.play()
                }
            }
        }
        // Needs no keys because the lambda only writes to a holder that is fixed for this
        // instance.
        val onFullscreen = remember { { fullscreen.value = true } }
        val onDanmakuSettings = remember { { showDanmakuSettings.value = true } }

        InlineVideoHero(
            detail,
            player,
            hasUrl,
            showInline,
            resolving,
            showBuffering,
            playError.value,
            isPlaying.value,
            danmakuItems.value,
            danmakuSettings.value,
            isFavorite.value,
            onBackClick,
            onFavorite,
            onPlayPart,
            onTogglePlay,
            onFullscreen,
            onDanmakuSettings
        )
    }

    private fun onFavoriteClick(
        repository: DongmanFavoriteRepository?,
        scope: CoroutineScope,
        detail: DongmanVideoDetail,
        isFavorite: State<Boolean>
    ) {
        // A null repository turns the favorite tap into a no-op. Otherwise the current flag is
        // passed so the repository can decide whether to add or remove.
        repository ?: return
        scope.launch { repository.toggleFavorite(detail, isFavorite.value) }
    }
}
