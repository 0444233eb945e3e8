package com.mz.game.feature.profile

import com.mz.game.domain.model.SoftwareDisplayItem

/**
 * Key of the item at a given index.
 */
class `ItemKeyA`(
    private val key: (SoftwareDisplayItem) -> Any,
    private val items: List<SoftwareDisplayItem>,
) : Function1<Int, Any> {
    /**
     * index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
