/*
 * Builds the episode-list item and wires up its play callback. When it runs, it reads the selected
 * episode and the part being resolved, then gives EpisodeSection a callback. That callback stores
 * the chosen episode index and passes the part, along with every playback state holder, to
 * startPlay. The state holders belong to the caller. This item only reads selectedEpisode and
 * resolvingPart, writes selectedEpisode, and passes the rest on unchanged.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.mz.game.data.remote.dongman.DongmanDanmakuItem
import com.mz.game.data.remote.dongman.DongmanPart
import com.mz.game.data.remote.dongman.DongmanVideoDetail
import com.mz.game.data.repository.DongmanRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Reading intValue and value inside the lambda makes the item recompose when the selected episode
 * or the resolving part changes. The onPlay callback is remembered with the collaborators and
 * state holders as keys, so a new callback is built only when one of those keys changes.
 */
internal fun DongmanEpisodeItem(
    detail: DongmanVideoDetail,
    selectedEpisode: MutableIntState,
    scope: CoroutineScope,
    repository: DongmanRepository,
    context: Context,
    videoId: Long,
    activePlayKey: MutableState<String?>,
    activePlaySource: MutableState<String?>,
    activePlayPart: MutableState<String?>,
    danmakuItems: MutableState<List<DongmanDanmakuItem>>,
    loadedDanmakuMinutes: MutableState<Set<Int>>,
    activePlayUrl: MutableState<String?>,
    player: DongmanPlaybackEngine,
    resolvingPart: MutableState<String?>,
    playError: MutableState<String?>,
    playCandidates: MutableState<List<String>>,
    playCandidateIndex: MutableIntState,
    buffering: MutableState<Boolean>,
    playbackSpeed: MutableFloatState,
): @Composable LazyItemScope.() -> Unit = {
    val episode = selectedEpisode.intValue
    val resolving = resolvingPart.value
    val onPlay = remember(
        selectedEpisode,
        scope,
        repository,
        context,
        videoId,
        activePlayKey,
        activePlaySource,
        activePlayPart,
        danmakuItems,
        loadedDanmakuMinutes,
        activePlayUrl,
        player,
    ) {
        { episodeIndex: Int, part: DongmanPart ->
            selectedEpisode.intValue = episodeIndex
            // The index is stored before startPlay is called, so the next recomposition passes the
            // new episode to EpisodeSection whatever startPlay then does.
            startPlay(
                scope, resolvingPart, repository, context, videoId, player, playError,
                activePlayKey, activePlaySource, activePlayPart, danmakuItems,
                loadedDanmakuMinutes, activePlayUrl, playCandidates, playCandidateIndex,
                buffering, playbackSpeed, part,
            )
        }
    }
    EpisodeSection(detail, episode, resolving, onPlay)
}
