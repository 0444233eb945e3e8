package com.mz.game.feature.profile

import com.mz.game.domain.model.SoftwareDisplayItem

/**
 * Key of the item at a given index.
 */
class `ItemKeyB`(
    private val key: (SoftwareDisplayItem) -> Any,
    private val items: List<SoftwareDisplayItem>,
) : Function1<Int, Any> {
    /**
     * index must be inside items' bounds, or List.get throws.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
