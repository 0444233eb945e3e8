/*
 * Reserves two category ids for platform filters and tests whether a given id matches either one.
 */
package com.mz.game.feature.recommend

object SoftwarePlatformCategories {
    const val FILTER_ANDROID = "__mz_platform_android__"
    const val FILTER_PC = "__mz_platform_pc__"

    fun isVirtualPlatformCategory(id: String?): Boolean =
        id == FILTER_ANDROID || id == FILTER_PC
}
