/*
 * Each filter pairs a display label with an optional type string, and All carries null.
 */
package com.mz.game.feature.notifications

/** 通知分类筛选 */
enum class NotificationFilter(val label: String, val apiType: String?) {
    All("全部", null),
    Official("官方", "official"),
    Review("审核", "review"),
    Reply("回复", "reply"),
    Like("点赞", "like"),
}
