package com.mz.game.feature.main

import com.mz.game.feature.detail.GameDetailTab

/** 进入游戏详情时携带的目标 Tab 与可选评论定位。 */
data class PendingGameDetailNav(
    val initialTab: GameDetailTab = GameDetailTab.Info,
    val highlightCommentId: String? = null,
    val highlightReplyId: String? = null,
    val navigationHint: String? = null,
)
