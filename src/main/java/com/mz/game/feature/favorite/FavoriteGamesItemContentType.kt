/*
 * Turns a content-type function for one item into one that looks the item up by index.
 */
package com.mz.game.feature.favorite

/**
 * 按下标取出列表项，并交给 [contentType] 计算该项的内容类型。
 */
class FavoriteGamesItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        this.contentType.invoke(items[index])
}
