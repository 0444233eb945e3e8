/*
 * Lists the comic aggregation sources in a fixed order, which is the order of their cards on the
 * selection screen, where id keys each list item.
 */
package com.mz.game.feature.comic.aggregation

/**
 * Every entry supports comics, and only COPY_MANGA also supports novels.
 */
enum class ComicAggregationSource(
    val id: String,
    val title: String,
    val subtitle: String,
    val supportsComic: Boolean,
    val supportsNovel: Boolean,
) {
    JMAN(
        id = "jman",
        title = "禁漫天堂",
        subtitle = "原有聚合资源，需选线路后浏览漫画",
        supportsComic = true,
        supportsNovel = false,
    ),
    COPY_MANGA(
        id = "copymanga",
        title = "拷贝漫画",
        subtitle = "官方 APP 接口，支持漫画与小说",
        supportsComic = true,
        supportsNovel = true,
    ),

    DONGMAN(
        id = "dongman",
        title = "动漫聚合",
        subtitle = "全网动漫结合",
        supportsComic = true,
        supportsNovel = false,
    ),
}
