package com.mz.game.feature.hot

/**
 * 按下标取列表项 key（捕获 [key] lambda 与原 [items]）。
 */
internal class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * The index must fall within items, otherwise the list lookup throws; key receives the item
     * itself.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
