/*
 * Supplies hard-coded sample game data in a singleton object: three themed lists, a merged list
 * and a fixed set of label strings. The merged list is the three lists joined in hot, high-score,
 * new order, and lookup by id scans only that merged list. Kotlin initializes object properties
 * from top to bottom, so the merged list must stay declared after the three lists it joins, or it
 * would read them before they exist. Ids run from 1 to 13 with no repeats across the lists, so
 * each id matches at most one item.
 */
package com.mz.game.feature.main

import androidx.compose.ui.graphics.Color

/**
 * As an object, it builds every list once on first access, and all callers share the same
 * read-only lists.
 */
object PreviewGameData {

    /**
     * Five entries with ids 1 to 5, the only list where every item sets both size and createdAt.
     * Only ids 1 and 2 set devName and devId, and the rest fall back to the item's defaults. The
     * list is sorted by neither heat nor rating: heat goes 12_800, then 9_600, then 15_200. Each
     * entry repeats its category string as its tag, and its richDescription ends in bracketed
     * segments.
     */
    val hotGames: List<PreviewGameItem> = listOf(
        PreviewGameItem(
            id = 1,
            name = "\u661f\u9732\u8c37\u7269\u8bed",
            rating = 4.8f,
            heat = 12_800,
            category = "\u6a21\u62df\u7ecf\u8425",
            colorValue = Color(0xFF6B9080),
            size = "156MB",
            createdAt = "2025-05-18",
            tag = "\u6a21\u62df\u7ecf\u8425",
            richDescription = "\u7ecf\u5178\u519c\u573a\u6a21\u62df\u6e38\u620f\uff0c\u79cd\u690d\u3001\u9493\u9c7c\u3001\u793e\u4ea4\u4e00\u5e94\u4ff1\u5168\u3002[\u6a21\u62df][\u6cbb\u6108][\u9ad8\u5206]",
            devName = "\u519c\u573a\u7231\u597d\u8005",
            devId = "farmfan",
        ),
        PreviewGameItem(
            id = 2,
            name = "\u7a7a\u6d1e\u9a91\u58eb",
            rating = 4.9f,
            heat = 9_600,
            category = "\u52a8\u4f5c\u5192\u9669",
            colorValue = Color(0xFF5C6BC0),
            size = "980MB",
            createdAt = "2025-04-02",
            tag = "\u52a8\u4f5c\u5192\u9669",
            richDescription = "\u63a2\u7d22\u5730\u4e0b\u738b\u56fd\uff0c\u6311\u6218\u5f3a\u5927 Boss\u3002[\u52a8\u4f5c][\u72ec\u7acb][\u63a8\u8350]",
            devName = "\u9a91\u58eb\u56e2",
            devId = "knight",
        ),
        PreviewGameItem(
            id = 3,
            name = "\u6cf0\u62c9\u745e\u4e9a",
            rating = 4.7f,
            heat = 15_200,
            category = "\u6c99\u76d2",
            colorValue = Color(0xFF8D6E63),
            size = "210MB",
            createdAt = "2025-03-11",
            tag = "\u6c99\u76d2",
            richDescription = "2D \u6c99\u76d2\u5192\u9669\uff0c\u81ea\u7531\u5efa\u9020\u4e0e\u63a2\u7d22\u3002[\u6c99\u76d2][\u8054\u673a]",
        ),
        PreviewGameItem(
            id = 4,
            name = "\u7eaa\u5ff5\u7891\u8c37",
            rating = 4.6f,
            heat = 7_300,
            category = "\u89e3\u8c1c",
            colorValue = Color(0xFF26A69A),
            size = "89MB",
            createdAt = "2025-02-20",
            tag = "\u89e3\u8c1c",
            richDescription = "\u89c6\u89c9\u9519\u89c9\u89e3\u8c1c\uff0c\u6bcf\u4e00\u5173\u90fd\u662f\u827a\u672f\u54c1\u3002[\u89e3\u8c1c][\u827a\u672f]",
        ),
        PreviewGameItem(
            id = 5,
            name = "\u5143\u6c14\u9a91\u58eb",
            rating = 4.5f,
            heat = 21_000,
            category = "Roguelike",
            colorValue = Color(0xFFEF5350),
            size = "320MB",
            createdAt = "2025-01-08",
            tag = "Roguelike",
            richDescription = "\u50cf\u7d20 Roguelike \u5c04\u51fb\uff0c\u5730\u7262\u63a2\u9669\u6c38\u4e0d\u505c\u6b47\u3002[Roguelike][\u50cf\u7d20]",
        ),
    )

    /**
     * Four entries with ids 6 to 9, listed in falling rating order (4.95, 4.92, 4.88, 4.85). They
     * set size but leave createdAt and the developer fields at their defaults. Ratings are Float
     * literals, so 4.95f is stored as the nearest float, not exactly 4.95.
     */
    val highScoreGames: List<PreviewGameItem> = listOf(
        PreviewGameItem(
            id = 6,
            name = "\u585e\u5c14\u8fbe\u4f20\u8bf4",
            rating = 4.95f,
            heat = 5_400,
            category = "\u5f00\u653e\u4e16\u754c",
            colorValue = Color(0xFF43A047),
            size = "1.2GB",
            tag = "\u5f00\u653e\u4e16\u754c",
            richDescription = "\u5f00\u653e\u4e16\u754c\u5192\u9669\u5178\u8303\u4e4b\u4f5c\u3002[\u5f00\u653e\u4e16\u754c][\u5192\u9669]",
        ),
        PreviewGameItem(
            id = 7,
            name = "\u851a\u84dd",
            rating = 4.92f,
            heat = 3_200,
            category = "\u5e73\u53f0\u8df3\u8dc3",
            colorValue = Color(0xFF42A5F5),
            size = "1.1GB",
            tag = "\u5e73\u53f0\u8df3\u8dc3",
            richDescription = "\u9ad8\u96be\u5ea6\u5e73\u53f0\u8df3\u8dc3\uff0c\u6311\u6218\u4f60\u7684\u64cd\u4f5c\u6781\u9650\u3002[\u5e73\u53f0][\u72ec\u7acb]",
        ),
        PreviewGameItem(
            id = 8,
            name = "\u5965\u65e5\u7cfb\u5217",
            rating = 4.88f,
            heat = 4_100,
            category = "\u72ec\u7acb\u7cbe\u54c1",
            colorValue = Color(0xFF7E57C2),
            size = "850MB",
            tag = "\u72ec\u7acb\u7cbe\u54c1",
            richDescription = "\u552f\u7f8e\u753b\u9762\u4e0e\u52a8\u4eba\u6545\u4e8b\u5b8c\u7f8e\u7ed3\u5408\u3002[\u72ec\u7acb][\u53d9\u4e8b]",
        ),
        PreviewGameItem(
            id = 9,
            name = "\u6b7b\u4ea1\u7ec6\u80de",
            rating = 4.85f,
            heat = 8_900,
            category = "\u52a8\u4f5c",
            colorValue = Color(0xFFFF7043),
            size = "560MB",
            tag = "\u52a8\u4f5c",
            richDescription = "\u5feb\u8282\u594f Roguelike \u52a8\u4f5c\uff0c\u767e\u73a9\u4e0d\u538c\u3002[\u52a8\u4f5c][Roguelike]",
        ),
    )

    /**
     * Four entries with ids 10 to 13 that share one category and tag string. They set createdAt
     * but leave size and the developer fields unset. Their heat values, from 980 to 2_100, are all
     * below every heat value in the other two lists, whose lowest is 3_200.
     */
    val newGames: List<PreviewGameItem> = listOf(
        PreviewGameItem(
            id = 10,
            name = "\u50cf\u7d20\u519c\u573a",
            rating = 4.3f,
            heat = 1_200,
            category = "\u65b0\u4f5c",
            colorValue = Color(0xFFAB47BC),
            createdAt = "2025-06-10",
            tag = "\u65b0\u4f5c",
            richDescription = "\u5168\u65b0\u50cf\u7d20\u98ce\u519c\u573a\u7ecf\u8425\u6e38\u620f\u3002[\u65b0\u4f5c][\u6a21\u62df]",
        ),
        PreviewGameItem(
            id = 11,
            name = "\u4e91\u7aef\u5192\u9669",
            rating = 4.4f,
            heat = 980,
            category = "\u65b0\u4f5c",
            colorValue = Color(0xFF26C6DA),
            createdAt = "2025-06-08",
            tag = "\u65b0\u4f5c",
            richDescription = "\u4e91\u7aef\u4e4b\u4e0a\u7684\u5947\u5e7b\u5192\u9669\u65c5\u7a0b\u3002[\u65b0\u4f5c][\u5192\u9669]",
        ),
        PreviewGameItem(
            id = 12,
            name = "\u840c\u5ba0\u65e5\u8bb0",
            rating = 4.2f,
            heat = 1_560,
            category = "\u65b0\u4f5c",
            colorValue = Color(0xFFEC407A),
            createdAt = "2025-06-05",
            tag = "\u65b0\u4f5c",
            richDescription = "\u6cbb\u6108\u7cfb\u840c\u5ba0\u517b\u6210\u65e5\u8bb0\u3002[\u65b0\u4f5c][\u6cbb\u6108]",
        ),
        PreviewGameItem(
            id = 13,
            name = "\u673a\u68b0\u7eaa\u5143",
            rating = 4.5f,
            heat = 2_100,
            category = "\u65b0\u4f5c",
            colorValue = Color(0xFF78909C),
            createdAt = "2025-06-01",
            tag = "\u65b0\u4f5c",
            richDescription = "\u79d1\u5e7b\u673a\u7532\u9898\u6750\u52a8\u4f5c RPG\u3002[\u65b0\u4f5c][\u79d1\u5e7b]",
        ),
    )

    /** 热门、高分与新作合并后的完整列表。 */
    val recommendGames: List<PreviewGameItem> =
        hotGames + highScoreGames + newGames

    /**
     * Six fixed labels. Nothing in this object compares them with an item's category or tag, so
     * changing them alters no list here.
     */
    val categories: List<String> = listOf(
        "\u5168\u90e8", "\u52a8\u4f5c", "\u5192\u9669", "\u6a21\u62df", "\u89e3\u8c1c", "\u72ec\u7acb",
    )

    /**
     * Scans the merged list in order and returns the first item whose id equals the argument, or
     * null when none matches. For example, findById(7) passes the five hot entries and returns the
     * second high-score entry, while findById(0) or findById(14) returns null. Each call takes at
     * most 13 comparisons.
     */
    fun findById(id: Int): PreviewGameItem? =
        recommendGames.find { it.id == id }
}
