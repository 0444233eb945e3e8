/*
 * Shows the copy-novel results from the shared search state as one poster row. Each poster is
 * keyed "cn-" plus the item's pathWord, and a tapped key is mapped back to its item before the
 * callback runs.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem

internal class SearchCopyNovelsGridItem(
    private val onCopyNovelClick: (CopyMangaWorkItem) -> Unit,
    private val media: MutableState<MediaSearchSections>,
) : LazyGridItemContent {

    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        val items = media.value.copyNovels
        // The subtitle is the author, or updatedAt if the author is blank.
        val posters = items.map { item ->
            SearchPoster(
                id = "cn-${item.pathWord}",
                title = item.title,
                coverUrl = item.coverUrl,
                subtitle = item.author.ifBlank { item.updatedAt },
            )
        }
        // The lookup runs against media.value at tap time. find returns the first match, so two
        // items sharing a pathWord both resolve to the earlier one, and an unmatched key is
        // ignored.
        val onPosterClick = remember(onCopyNovelClick) {
            { key: String ->
                val item = media.value.copyNovels.find { "cn-${it.pathWord}" == key }
                if (item != null) onCopyNovelClick(item)
            }
        }
        SearchMediaPosterRow(posters = posters, onPosterClick)
    }
}
