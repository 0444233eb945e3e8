package com.mz.game.feature.search

import com.mz.game.domain.model.SoftwareDisplayItem

// Default content type: every item maps to null.
private object SearchResultNullKey : (SoftwareDisplayItem) -> Any? {
  /**
   * Every item returns null, so all items share one content type.
   */
  override fun invoke(value: SoftwareDisplayItem): Any? = null
}
