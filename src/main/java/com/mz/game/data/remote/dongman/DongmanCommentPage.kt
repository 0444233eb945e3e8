package com.mz.game.data.remote.dongman

/** 评论单页结果 */
data class DongmanCommentPage(
    val total: Int = 0,
    val items: List<DongmanCommentItem> = emptyList(),
)

/** 一条评论及其楼中楼回复。 */
data class DongmanCommentItem(
    val id: Long,
    val createdAt: String = "",
    val uid: Long = 0L,
    val avatar: String = "",
    val userName: String = "",
    val content: String = "",
    val hits: Int = 0,
    val isLiked: Boolean = false,
    val isTop: Boolean = false,
    val childrenTotal: Int = 0,
    val children: List<DongmanCommentItem> = emptyList(),
)
