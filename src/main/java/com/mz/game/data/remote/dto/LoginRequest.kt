package com.mz.game.data.remote.dto

/**
 * account is a username or an e-mail address; the server accepts either.
 */
data class LoginRequest(
    val account: String,
    val password: String
)
