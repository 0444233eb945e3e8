/*
 * Shows the jinman results from the shared search state as one poster row. Each poster is keyed
 * "jm-" plus the item id, and a tapped key is mapped back to the matching item for the callback.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mz.game.data.remote.dto.ComicWorkDto

internal class SearchJinmanGridItem(
    private val onJinmanClick: (ComicWorkDto) -> Unit,
    private val media: MutableState<MediaSearchSections>,
) : LazyGridItemContent {

    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        val items = media.value.jinman
        // The subtitle is the author, or categoryTitle when the author is blank.
        val posters = items.map { item ->
            SearchPoster(
                id = "jm-${item.id}",
                title = item.title,
                coverUrl = item.coverUrl,
                subtitle = item.author.ifBlank { item.categoryTitle },
            )
        }
        // The lambda reads media.value when tapped rather than capturing this composition's list,
        // so the lookup sees current results, and a missing key does nothing.
        val onPosterClick = remember(onJinmanClick) {
            { key: String ->
                val item = media.value.jinman.find { "jm-${it.id}" == key }
                if (item != null) onJinmanClick(item)
            }
        }
        SearchMediaPosterRow(posters = posters, onPosterClick)
    }
}
