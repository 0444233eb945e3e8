/*
 * Gives every index a null content type; items[i] still throws when out of range.
 */
package com.mz.game.feature.comic.aggregation

// LazyColumn contentType映射：不区分内容类型，始终返回 null
class IndexedItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
