/*
 * Turns a key function for one item into one that looks the item up by index.
 */
package com.mz.game.feature.favorite

/**
 * 按下标取出列表项，并交给 [key] 计算该项的 key。
 */
class FavoriteGamesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
