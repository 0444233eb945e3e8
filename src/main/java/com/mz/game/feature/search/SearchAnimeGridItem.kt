/*
 * Shows the anime results from the shared search state as one poster row. Each poster is keyed
 * "dm-" plus the item id, and a tapped key is mapped back to its item for the callback.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mz.game.data.remote.dongman.DongmanVideoItem

internal class SearchAnimeGridItem(
    private val onDongmanClick: (DongmanVideoItem) -> Unit,
    private val media: MutableState<MediaSearchSections>,
) : LazyGridItemContent {

    @Composable
    override fun invoke(scope: LazyGridItemScope) {
        val items = media.value.anime
        // The subtitle joins the non-blank values of continu and year with " · ". For example, "X"
        // and "Y" give "X · Y", a blank year gives "X", and both blank give "".
        val posters = items.map { item ->
            SearchPoster(
                id = "dm-${item.id}",
                title = item.name,
                coverUrl = item.pic,
                subtitle = listOf(item.continu, item.year).filter { it.isNotBlank() }.joinToString(" · "),
            )
        }
        // The lambda reads media.value when tapped, so the lookup uses the current list, and a key
        // with no match is ignored.
        val onPosterClick = remember(onDongmanClick) {
            { key: String ->
                val item = media.value.anime.find { "dm-${it.id}" == key }
                if (item != null) onDongmanClick(item)
            }
        }
        SearchMediaPosterRow(posters = posters, onPosterClick)
    }
}
