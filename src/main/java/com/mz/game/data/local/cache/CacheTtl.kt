/*
 * Holds cache lifetimes in milliseconds. Each one is written as a Long product of time units, for
 * example 24h = 24 × 60 × 60 × 1000 = 86,400,000.
 */
package com.mz.game.data.local.cache

/**
 * 缓存 TTL 常量（毫秒）。
 * 数据变化频率不同，TTL 不同：
 * - 服务端配置：1min
 * - 分类列表：24h
 * - 首页：24h
 * - 列表：10min，详情：30min
 * - 评论：5min
 */
object CacheTtl {
    /**
     * The 1L makes the whole product Long, which is 60,000 ms here.
     */
    const val APP_STATUS = 1L * 60 * 1000
    const val CATEGORIES = 24L * 60 * 60 * 1000
    const val SOFTWARE_HOME = 24L * 60 * 60 * 1000
    /** 首页扩展缓存 24h */
    const val HOME_EXTRAS = 24L * 60 * 60 * 1000
    /** 置顶热帖单独缓存 24h */
    const val HOME_PINNED_HOT = 24L * 60 * 60 * 1000
    const val SOFTWARE_LIST = 10L * 60 * 1000
    const val SOFTWARE_DETAIL = 30L * 60 * 1000
    /**
     * 2 × 60 × 1000 = 120,000 ms.
     */
    const val USER_STATE = 2L * 60 * 1000
    const val USER_FILES = 10L * 60 * 1000
    const val MY_SUBMISSIONS = 5L * 60 * 1000
    const val COMMENTS = 5L * 60 * 1000
    const val USER_PROFILE = 15L * 60 * 1000           // 用户主页
    const val USER_LIST = 10L * 60 * 1000              // 关注/粉丝列表
    const val UNREAD_COUNT = 1L * 60 * 1000            // 未读通知数
    const val NOTIFICATIONS = 3L * 60 * 1000            // 通知列表
    const val HOT_POSTS = 10L * 60 * 1000               // 热帖列表
}
