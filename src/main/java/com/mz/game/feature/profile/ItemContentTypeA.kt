package com.mz.game.feature.profile

import com.mz.game.domain.model.SoftwareDisplayItem

/**
 * Content type of the item at a given index.
 */
class `ItemContentTypeA`(
    private val contentType: (SoftwareDisplayItem) -> Any?,
    private val items: List<SoftwareDisplayItem>,
) : Function1<Int, Any?> {
    /**
     * A null content type is passed through; index must fit items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
