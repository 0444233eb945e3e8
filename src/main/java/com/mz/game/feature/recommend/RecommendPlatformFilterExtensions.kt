/*
 * Filters items on the client by platform. ALL returns the same list untouched, and PC also keeps
 * items whose platform is OTHER.
 */
package com.mz.game.feature.recommend

import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.domain.model.SoftwarePlatform

internal fun List<SoftwareDisplayItem>.filterByRecommendPlatform(
    platform: RecommendPlatformFilter,
): List<SoftwareDisplayItem> = when (platform) {
    RecommendPlatformFilter.ALL -> this
    RecommendPlatformFilter.ANDROID -> filter { it.platform == SoftwarePlatform.ANDROID }
    RecommendPlatformFilter.PC -> filter { it.platform == SoftwarePlatform.PC || it.platform == SoftwarePlatform.OTHER }
}
