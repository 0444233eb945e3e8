/*
 * A reusable click lambda bound to one hot post that passes only that post's id to onHotPostClick.
 */
package com.mz.game.feature.search

import com.mz.game.data.remote.dto.HotPostDto

/**
 * 热点帖子的点击回调；把 post.id 转发给 onHotPostClick。
 */
internal class HotPostClickAction(
    private val onHotPostClick: (String) -> Unit,
    private val post: HotPostDto
) : () -> Unit {

    override fun invoke() {
        onHotPostClick(post.id)
    }
}
