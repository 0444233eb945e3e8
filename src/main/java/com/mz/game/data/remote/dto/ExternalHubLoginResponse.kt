/*
 * Result of a hub login read from JSON. Every field has a default, so success stays false unless
 * it is set.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ExternalHubLoginResponse(
    val success: Boolean = false,
    @SerializedName("hubId") val hubId: String? = null,
    val token: String? = null,
    val refreshToken: String? = null,
    val installationId: String? = null,
    val user: ExternalHubAuthUserDto? = null,
    val error: String? = null
)
