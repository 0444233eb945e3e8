/*
 * Request body that resets an account password using email and code.
 */
package com.mz.game.data.remote.dto

data class ResetPasswordRequest(
    val email: String,
    val code: String,
    val newPassword: String
)
