/*
 * Carries credentials for a hub login, with an optional installation id.
 */
package com.mz.game.data.remote.dto

data class ExternalHubLoginRequest(
    val userName: String,
    val password: String,
    val installationId: String? = null
)
