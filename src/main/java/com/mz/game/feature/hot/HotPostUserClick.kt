/*
 * A click callback that passes the post author's id and username on, and does nothing when the id
 * is blank.
 */
package com.mz.game.feature.hot

import com.mz.game.data.remote.dto.HotPostDto

/**
 * 用户详情点击
 */
internal class HotPostUserClick(
    private val post: HotPostDto,
    private val onUserClick: (userId: String, username: String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        post.author.id.takeIf { it.isNotBlank() }?.let { userId ->
            onUserClick(userId, post.author.username)
        }
    }
}
