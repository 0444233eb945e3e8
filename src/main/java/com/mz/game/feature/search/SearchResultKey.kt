/*
 * Turns a per-item key function into an index-based one by reading the item at that index.
 */
package com.mz.game.feature.search

import com.mz.game.domain.model.SoftwareDisplayItem

private class SearchResultKey(
  private val key: (SoftwareDisplayItem) -> Any,
  private val items: List<SoftwareDisplayItem>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
