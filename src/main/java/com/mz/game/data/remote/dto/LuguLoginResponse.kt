/*
 * Carries a login outcome: success flag, tokens, installation id, user and error text; success
 * defaults to false.
 */
package com.mz.game.data.remote.dto

data class LuguLoginResponse(
    val success: Boolean = false,
    val token: String? = null,
    val refreshToken: String? = null,
    val installationId: String? = null,
    val user: LuguAuthUserDto? = null,
    val error: String? = null
)
