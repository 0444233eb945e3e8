/*
 * Carries login credentials; installationId is optional and defaults to null.
 */
package com.mz.game.data.remote.dto

data class LuguLoginRequest(
    val userName: String,
    val password: String,
    val installationId: String? = null
)
