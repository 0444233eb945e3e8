/*
 * Turns a per-item content-type function into an index-based one by reading the item at that
 * index.
 */
package com.mz.game.feature.home

import com.mz.game.domain.model.SoftwareDisplayItem

internal class HomeGameRowContentType(
    private val contentType: (SoftwareDisplayItem) -> Any?,
    private val items: List<SoftwareDisplayItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
