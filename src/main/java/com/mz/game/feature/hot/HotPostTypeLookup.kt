/*
 * Maps a list index to the content type that the given function computes for the post at that
 * index.
 */
package com.mz.game.feature.hot

import com.mz.game.data.remote.dto.HotPostDto

/**
 * 元素内容类型查询（基于底层 items 列表）
 */
internal class HotPostTypeLookup(
    private val contentType: (HotPostDto) -> Any?,
    private val items: List<HotPostDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
