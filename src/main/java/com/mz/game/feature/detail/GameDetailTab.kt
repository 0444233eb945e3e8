package com.mz.game.feature.detail

/**
 * 游戏详情页 Tab 类型
 */
enum class GameDetailTab {
    /**
     * Same entries and order as DetailTab, but with no display title.
     */
    Info,       // 游戏详情 Tab
    Comments    // 评论 Tab
}
