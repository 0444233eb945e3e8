/*
 * Server reply carrying a success flag plus an optional id or error message.
 */
package com.mz.game.data.remote.dto

data class AiSimpleResponse(
    val success: Boolean = false,
    val id: String? = null,
    val error: String? = null
)
