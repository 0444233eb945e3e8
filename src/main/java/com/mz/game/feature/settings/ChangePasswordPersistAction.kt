/*
 * Saves a copy of user whose password is the current newPassword value, through
 * persistUserAwaitingRelogin; the value is read at call time, so callers must invoke this before
 * clearing that state.
 */
package com.mz.game.feature.settings

import androidx.compose.runtime.MutableState
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.local.persistUserAwaitingRelogin

class ChangePasswordPersistAction(
    private val userDao: UserDao,
    private val user: UserEntity,
    private val newPassword: MutableState<String>
) {
    suspend operator fun invoke() {
        persistUserAwaitingRelogin(
            userDao = userDao,
            user = user.copy(password = newPassword.value)
        )
    }
}
