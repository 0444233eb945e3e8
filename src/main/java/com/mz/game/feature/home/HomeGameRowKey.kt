/*
 * Turns a per-item key function into an index-based one that reads the item at that index.
 */
package com.mz.game.feature.home

import com.mz.game.domain.model.SoftwareDisplayItem

internal class HomeGameRowKey(
    private val key: (SoftwareDisplayItem) -> Any,
    private val items: List<SoftwareDisplayItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
