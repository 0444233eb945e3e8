/*
 * Holds one hub's metadata as read by Gson, with defaults for absent fields. Either flag is also
 * true on an id match alone, even when hubType is missing or different.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/** 远程 hub 元数据 */
data class ExternalHubDto(
    val id: String = "",
    val label: String = "",
    @SerializedName("hubType") val hubType: String? = null,
    @SerializedName("sortOptions") val sortOptions: List<ExternalSortOptionDto>? = null,
    @SerializedName("assetReferer") val assetReferer: String? = null
) {
    val isComicHub: Boolean
        get() = hubType == "comic" || id == ExternalHubCatalog.HUB_COMIC

    val isTutorialHub: Boolean
        get() = hubType == "tutorial" || id == ExternalHubCatalog.HUB_LUGU
}
