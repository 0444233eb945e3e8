/*
 * Turns a grid index into an item key by applying the key function to that post.
 */
package com.mz.game.feature.search

import com.mz.game.data.remote.dto.HotPostDto

private class HotPostItemKey(
    private val key: (HotPostDto) -> Any,
    private val items: List<HotPostDto>,
) : (Int) -> Any {
    override fun invoke(p1: Int) = key(items[p1])
}
