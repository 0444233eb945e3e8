/*
 * Shows the copy-comic results from the shared search state as one poster row. Each poster is
 * keyed "cc-" plus the item's pathWord, and a tapped key is looked up again so the callback gets
 * the matching item.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem

/** 拷贝漫画搜索结果 */
internal class SearchCopyComicsGridItem(
    private val onCopyComicClick: (CopyMangaWorkItem) -> Unit,
    private val media: MutableState<MediaSearchSections>,
) : LazyGridItemContent {

    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        val items = media.value.copyComics
        // The subtitle is the author, or updatedAt when the author is blank.
        val posters = items.map { item ->
            SearchPoster(
                id = "cc-${item.pathWord}",
                title = item.title,
                coverUrl = item.coverUrl,
                subtitle = item.author.ifBlank { item.updatedAt },
            )
        }
        // The callback is the only remember key. The lambda reads media.value at tap time, so it
        // searches the latest list, and a key that no longer matches does nothing.
        val onPosterClick = remember(onCopyComicClick) {
            { key: String ->
                val item = media.value.copyComics.find { "cc-${it.pathWord}" == key }
                if (item != null) onCopyComicClick(item)
            }
        }
        SearchMediaPosterRow(posters = posters, onPosterClick)
    }
}
