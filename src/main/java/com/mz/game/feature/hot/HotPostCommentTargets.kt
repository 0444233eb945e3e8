/*
 * Builds post comment target ids by prepending a constant prefix.
 */
package com.mz.game.feature.hot

/**
 * 帖子评论使用的 target_id，带固定前缀。
 */
internal object HotPostCommentTargets {
    private const val PREFIX = "hotpost:"

    /**
     * Example: post id 42 becomes hotpost:42.
     */
    fun targetId(postId: String): String = PREFIX + postId
}
