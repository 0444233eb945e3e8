/*
 * Draws one grid cell by index: it reads the item at that index from the captured list and shows
 * it as a card.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.mz.game.domain.model.SoftwareDisplayItem

private class SearchResultItemContent(
  private val items: List<SoftwareDisplayItem>,
  private val onGameClick: (SoftwareDisplayItem) -> Unit,
) {
  @Composable
  private fun LazyGridItemScope.Content(index: Int) {
    val item = items[index]
    // The lambda captures this item, so a click hands the handler the item that was drawn here.
    SearchResultGridCard(item = item, onClick = { onGameClick(item) })
  }
}
