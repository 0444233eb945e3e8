/*
 * Holds an auth reply; only success lacks a default, and every other field may be null.
 */
package com.mz.game.data.remote.dto

data class AuthResponse(
    val success: Boolean,
    val token: String? = null,
    val expiresAt: Long? = null,
    val user: UserDto? = null,
    val error: String? = null,
    val message: String? = null,
    val reason: String? = null,
    val unban_at: String? = null
)
