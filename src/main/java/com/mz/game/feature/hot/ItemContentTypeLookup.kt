package com.mz.game.feature.hot

/**
 * 按下标取列表项 contentType（捕获 [contentType] lambda 与原 [items]）。
 */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must fall within items, otherwise the list lookup throws; contentType receives the
     * item itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
