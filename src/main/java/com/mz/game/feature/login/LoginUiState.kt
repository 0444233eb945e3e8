/*
 * Immutable login form state: entered credentials, a loading flag, error text and a ban flag.
 */
package com.mz.game.feature.login

data class LoginUiState(
    val account: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isBanned: Boolean = false,
)
