/*
 * Passes each index and its item to key, giving LazyColumn one key per position.
 */
package com.mz.game.feature.comic.aggregation

// LazyColumn key映射：按索引取出列表项后交给 key 函数
class IndexedItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
