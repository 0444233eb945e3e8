/*
 * Turns a platform filter plus an optional category into a pair of tag and platform value, and
 * turns the two platform tokens back into a filter. With no usable category, a platform choice
 * rides in the tag slot as a token.
 */
package com.mz.game.feature.recommend

enum class RecommendPlatformFilter(val label: String, val apiValue: String?) {
    ALL("全部", null),
    ANDROID("安卓", "android"),
    PC("PC", "pc"),
}

internal fun resolveRecommendListQuery(
    platform: RecommendPlatformFilter,
    categoryId: String?,
): Pair<String?, String?> {
    val tag = categoryId?.takeIf { it.isNotBlank() }
    if (platform == RecommendPlatformFilter.ALL) return tag to null
    // Blank category ids count as none, so (PC, "rpg") gives ("rpg", "pc") but (PC, " ") falls
    // through to the PC token.
    if (tag != null) return tag to platform.apiValue
    return when (platform) {
        RecommendPlatformFilter.ANDROID -> "__mz_platform_android__" to null
        RecommendPlatformFilter.PC -> "__mz_platform_pc__" to null
        RecommendPlatformFilter.ALL -> null to null
    }
}

/** 将 categoryId 中的平台 token 转换为平台筛选 */
internal fun migrateLegacyPlatformCategorySelection(
    categoryId: String?,
): Pair<RecommendPlatformFilter, String?> = when (categoryId) {
    "__mz_platform_android__" -> RecommendPlatformFilter.ANDROID to null
    "__mz_platform_pc__" -> RecommendPlatformFilter.PC to null
    else -> RecommendPlatformFilter.ALL to categoryId
}
