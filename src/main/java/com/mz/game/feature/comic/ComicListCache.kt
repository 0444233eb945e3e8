package com.mz.game.feature.comic

import com.mz.game.data.remote.dto.ComicWorkDto

/**
 * 一个「分类 + 排序 + 搜索词」组合的已加载列表。默认值表示尚未拉取：空列表、第 0 页。
 * 字段顺序即构造顺序，ComicHubScreen 按位置 copy。
 */
data class ComicListCache(
    val items: List<ComicWorkDto> = emptyList(),
    val currentPage: Int = 0,
    val total: Int = 0,
    val hasMore: Boolean = true,
    val loaded: Boolean = false,
    val errorMessage: String? = null,
)

/**
 * 搜索时不按分类过滤，所以有搜索词的键只含排序与搜索词；例如 ("c", "mv", " x ") 得 "search:mv:x"，
 * ("c", "mv", "") 得 "cat:c:mv"。
 */
internal fun comicListCacheKey(categoryId: String, sortId: String, keyword: String): String {
    val kw = keyword.trim()
    if (kw.isNotBlank()) return "search:$sortId:$kw"
    return "cat:${categoryId.trim()}:$sortId"
}
