/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.mz.game.feature.review

class ItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
