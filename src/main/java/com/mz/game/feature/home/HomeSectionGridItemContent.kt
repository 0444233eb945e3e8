package com.mz.game.feature.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mz.game.domain.model.SoftwareDisplayItem

/**
 * Item content for the home section grid: renders the card at the given
 * index and forwards its click to [onGameClick].
 */
internal class HomeSectionGridItemContent(
    private val items: List<SoftwareDisplayItem>,
    private val onGameClick: (SoftwareDisplayItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index]
        // Keyed on callback and item, so recompositions reuse one lambda instance and rebuild it
        // only when either changes.
        val onClick = remember(onGameClick, item) {
            { onGameClick(item) }
        }
        HomeSectionGridCard(game = item, onClick = onClick)
    }
}
