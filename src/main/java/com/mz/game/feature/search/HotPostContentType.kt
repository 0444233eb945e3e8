/*
 * Turns a grid index into a content type by applying the given function to that post.
 */
package com.mz.game.feature.search

import com.mz.game.data.remote.dto.HotPostDto

private class HotPostContentType(
    private val contentType: (HotPostDto) -> Any?,
    private val items: List<HotPostDto>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
