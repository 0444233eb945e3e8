/*
 * Draws the grid item shown when the list fails to load, with a retry action that reloads the list
 * for the captured tab, keyword and category. The message uses the hub state's list error first,
 * then the cached error message, and an empty string when both are null.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.mz.game.data.repository.CopyMangaRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CopyMangaHubListErrorItem(
    private val state: CopyMangaHubState,
    private val currentCache: CopyMangaListCache,
    private val scope: CoroutineScope,
    private val appliedKeyword: String,
    private val selectedTab: CopyMangaContentTab,
    private val repository: CopyMangaRepository,
    private val selectedCategory: String
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        CopyMangaInlineMessage(
            title = "加载失败",
            message = state.listError ?: currentCache.errorMessage.orEmpty(),
            onAction = {
                this.scope.launch {
                    // The explicit this.scope is the captured CoroutineScope, because a plain
                    // scope here would resolve to the LazyGridItemScope parameter.
                    reloadList(state, appliedKeyword, selectedTab, repository, selectedCategory, forceReload = true)
                }
            }
        )
    }
}
