package com.mz.game.feature.detail

/**
 * 详情页 Tab（带标题）
 */
enum class DetailTab(val title: String) {
    /**
     * Entries follow declaration order; the title is display text, not a key.
     */
    Info("详情"),     // 游戏详情 Tab
    Comments("评论")  // 评论 Tab
}
