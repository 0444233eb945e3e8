/*
 * Chooses what the comic tab shows: the node picker when the tab is visible and the state asks for
 * it, otherwise the comic hub. Picking a node or the member proxy first records the choice on the
 * state and then resets the state for the new node. Retry relaunches node probing in the given
 * scope.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.mz.game.data.remote.dto.ComicWorkDto
import com.mz.game.data.remote.dto.ExternalSortOptionDto
import com.mz.game.data.repository.ComicFavoriteRepository
import com.mz.game.data.repository.ComicRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ComicTabScreenBody(
    tabVisible: Boolean,
    state: ComicHubState,
    scope: CoroutineScope,
    comicRepository: ComicRepository,
    onComicWorkClick: (ComicWorkDto) -> Unit,
    onOpenDownloadsClick: () -> Unit,
    comicFavoriteRepository: ComicFavoriteRepository?,
    sortOptionsState: MutableState<List<ExternalSortOptionDto>>,
) {
    val sortOptions = sortOptionsState.value
    // A hidden tab never shows the picker, even when showNodePicker is set; it falls through to
    // the hub, which is then told it is not visible.
    if (tabVisible && state.showNodePicker) {
        ComicNodeSelectScreen(
            nodeResults = state.nodeProbeResults,
            isProbing = state.nodesProbing,
            loadError = state.nodesLoadError,
            onRetry = {
                scope.launch {
                    restartNodeProbing(state, comicRepository)
                }
            },
            onNodeClick = { node ->
                state.selectNode(node.candidate.host, node.candidate.label)
                state.resetForNewNode()
            },
            modifier = Modifier.fillMaxSize(),
            showMemberProxy = state.memberProxyEligible,
            memberProxyStatus = state.memberProxyProbeResult,
            onMemberProxyClick = {
                state.selectMemberProxy()
                state.resetForNewNode()
            },
        )
    } else {
        // The hub counts as visible only once a node has been selected, so a visible tab with no
        // node still reports itself as invisible.
        ComicHubScreen(
            state = state,
            sortOptions = sortOptions,
            tabVisible = tabVisible && state.comicNodeSelected,
            onWorkClick = onComicWorkClick,
            modifier = Modifier.fillMaxSize(),
            onLineBadgeClick = { state.openNodePicker() },
            onOpenDownloadsClick = onOpenDownloadsClick,
            favoriteRepository = comicFavoriteRepository,
        )
    }
}
