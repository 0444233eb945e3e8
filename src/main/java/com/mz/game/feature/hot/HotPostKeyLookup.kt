/*
 * Maps a list index to the key of the post at that position in items.
 */
package com.mz.game.feature.hot

import com.mz.game.data.remote.dto.HotPostDto

/**
 * 元素 key 查询（基于底层 items 列表）
 */
internal class HotPostKeyLookup(
    private val key: (HotPostDto) -> String,
    private val items: List<HotPostDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
