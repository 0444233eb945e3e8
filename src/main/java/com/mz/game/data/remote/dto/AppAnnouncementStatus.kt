package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * 公告状态。
 * forceShow / linkHint 通过 @SerializedName 固定为 camelCase 字段名。
 */
data class AppAnnouncementStatus(
    val title: String = "",
    val content: String = "",
    @SerializedName("forceShow") val forceShow: Boolean = false,
    val link: String = "",
    @SerializedName("linkHint") val linkHint: String = ""
)
