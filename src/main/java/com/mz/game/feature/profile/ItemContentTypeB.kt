package com.mz.game.feature.profile

import com.mz.game.domain.model.SoftwareDisplayItem

/**
 * Content type of the item at a given index.
 */
class `ItemContentTypeB`(
    private val contentType: (SoftwareDisplayItem) -> Any?,
    private val items: List<SoftwareDisplayItem>,
) : Function1<Int, Any?> {
    /**
     * index must fit items; a null content type passes through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
