/*
 * Request body carrying a new account's email, username, password and code.
 */
package com.mz.game.data.remote.dto

data class RegisterRequest(
    val email: String,
    val username: String,
    val password: String,
    val code: String
)
