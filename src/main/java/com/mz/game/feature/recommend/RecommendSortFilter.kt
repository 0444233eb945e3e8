/*
 * Sort options, each tied to the home section that supplies its list, plus a cache key per
 * platform and sort pair such as "PC:Latest".
 */
package com.mz.game.feature.recommend

import com.mz.game.feature.home.HomeSection

enum class RecommendSortFilter(val label: String, val section: HomeSection) {
    Latest("最新", HomeSection.Latest),
    Hottest("最热", HomeSection.MostLiked),
    WeekDownloads("周榜", HomeSection.WeekDownloads),
    TopRated("高分", HomeSection.TopRated),
}

internal fun recommendCacheKey(platform: RecommendPlatformFilter, sort: RecommendSortFilter): String =
    "${platform.name}:${sort.name}"
