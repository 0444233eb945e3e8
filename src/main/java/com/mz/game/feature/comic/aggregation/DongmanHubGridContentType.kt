/*
 * Turns an item-based content-type lambda into an index-based one by looking up items[index].
 */
package com.mz.game.feature.comic.aggregation

private class DongmanHubGridContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
