/*
 * Draws the current game list as one row of search posters and sends poster clicks back to the
 * game click handler. The games are read from shared state on each composition and mapped to
 * posters. The click lambda reads that state again when it fires.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mz.game.domain.model.SoftwareDisplayItem

internal class SearchGamePosterRowItem(
    private val onGameClick: (String) -> Unit,
    private val games: MutableState<List<SoftwareDisplayItem>>,
) : LazyGridItemContent {
    @Composable
    override fun invoke(p1: LazyGridItemScope) {
        val games = this.games.value
        // The subtitle falls back from the platform label to the category, then to the tag, as
        // each one is blank.
        val gamePosters =
            games.map { game ->
                SearchPoster(
                    id = "sw-${game.id}",
                    title = game.name,
                    coverUrl = game.iconUrl.orEmpty(),
                    subtitle = game.platformLabel.ifBlank { game.category.ifBlank { game.tag } },
                )
            }
        // Poster ids carry an "sw-" prefix; map them back to the current game list on click.
        val onGamePosterClick =
            remember(onGameClick) {
                { id: String ->
                    this.games.value.firstOrNull { "sw-${it.id}" == id }?.let { game -> onGameClick(game.id) }
                    // If no current game matches the clicked id, the click does nothing.
                    Unit
                }
            }
        SearchMediaPosterRow(
            posters = gamePosters,
            onPosterClick = onGamePosterClick,
        )
    }
}
