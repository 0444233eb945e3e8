/*
 * Turns a per-item span function into the index-based form a lazy grid takes, passing the scope
 * along with the item at that index.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.mz.game.domain.model.SoftwareDisplayItem

private class SearchResultSpan(
  private val span: (LazyGridItemSpanScope, SoftwareDisplayItem) -> GridItemSpan,
  private val items: List<SoftwareDisplayItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * The index must fall within items, or the list lookup throws.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
