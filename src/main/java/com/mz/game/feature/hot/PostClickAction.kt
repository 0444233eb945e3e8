/*
 * Click handler that passes the bound post's id to onPostClick.
 */
package com.mz.game.feature.hot

import com.mz.game.data.remote.dto.HotPostDto

private class PostClickAction(
    private val onPostClick: (String) -> Unit,
    private val post: HotPostDto,
) : () -> Unit {
    override fun invoke() {
        onPostClick(post.id)
    }

}
