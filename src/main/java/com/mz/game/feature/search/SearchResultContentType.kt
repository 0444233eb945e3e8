/*
 * Turns a per-item content-type function into an index-based one by reading the item at that index
 * from the captured list.
 */
package com.mz.game.feature.search

import com.mz.game.domain.model.SoftwareDisplayItem

private class SearchResultContentType(
  private val contentType: (SoftwareDisplayItem) -> Any?,
  private val items: List<SoftwareDisplayItem>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
