package com.mz.game.feature.detail

import com.mz.game.feature.main.PreviewGameItem

/**
 * 评论/评分预览数据生成器
 * 提供固定的占位数据
 */
object PreviewCommentData {

    /**
     * 返回固定的预览评论列表（与 gameId 无关）
     */
    fun commentsFor(gameId: Int): List<PreviewComment> =
        listOf(
            PreviewComment(
                id = 1,
                nickname = "夜行者",
                content = "画面很精致，操作也顺手，值得下载！",
                likeCount = 42,
                time = "2小时前"
            ),
            PreviewComment(
                id = 2,
                nickname = "小萌",
                content = "更新后流畅了很多，期待后续内容。",
                likeCount = 18,
                time = "昨天"
            ),
            PreviewComment(
                id = 3,
                nickname = "游戏达人",
                content = "剧情不错，就是前期引导稍微长了一点。",
                likeCount = 7,
                time = "3天前"
            )
        )

    /**
     * 基于游戏对象生成评分数据
     * 使用游戏自身的 rating / ratingCount
     */
    fun ratingFor(game: PreviewGameItem): PreviewRatingData =
        PreviewRatingData(avgRating = game.rating, totalCount = game.ratingCount)

    /**
     * 根据游戏ID生成评分数据（返回固定值）
     */
    fun ratingFor(gameId: Int): PreviewRatingData =
        PreviewRatingData(avgRating = 4.5f, totalCount = 128)
}
