/*
 * Awaits the repository logout, then calls onLogout; a thrown exception skips the callback.
 */
package com.mz.game

import com.mz.game.data.repository.AuthRepository

suspend fun logoutAndNavigate(
    authRepository: AuthRepository,
    onLogout: () -> Unit
) {
    authRepository.logout()
    onLogout()
}
