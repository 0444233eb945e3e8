/*
 * Carries the version rules from the app status reply: required and latest version strings, two
 * update flags, and the update text and link.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class AppVersionStatus(
    val required: String = "",
    val latest: String = "",
    @SerializedName("forceUpdate") val forceUpdate: Boolean = false,
    @SerializedName("optionalUpdate") val optionalUpdate: Boolean = false,
    @SerializedName("updateContent") val updateContent: String = "",
    @SerializedName("updateLink") val updateLink: String = "",
)
