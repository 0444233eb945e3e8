/*
 * Renders one game card of a lazy row by looking up the item at index, and reports that game's id
 * when the card is tapped.
 */
package com.mz.game.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.ui.component.GamePreviewCard

@Composable
internal fun LazyItemScope.GameItemContent(
    index: Int,
    items: List<SoftwareDisplayItem>,
    onGameClick: (String) -> Unit,
) {
    // Throws if index falls outside items.
    val game = items[index]
    GamePreviewCard(game = game, onClick = { onGameClick(game.id) })
}
