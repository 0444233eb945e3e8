/*
 * Each constant holds the display title, source label and accent value for one pick category.
 */
package com.mz.game.feature.home

enum class HomeMediaPickKind(
    val title: String,
    val sourceLabel: String,
    val accent: Long,
) {
    Anime("动漫优选", "日漫 · 动漫聚合", 0xFFE85D4C),
    Comic("漫画优选", "拷贝漫画", 0xFF4C8BF5),
    Novel("小说优选", "拷贝小说", 0xFF7B61FF),
}
