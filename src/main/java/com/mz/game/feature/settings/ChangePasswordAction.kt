/*
 * Runs the settings password change: the repository changes the password, and on success the new
 * password is saved locally, the three input fields are cleared and a relogin is requested.
 * Progress and errors go out through shared Compose state and callbacks.
 */
package com.mz.game.feature.settings

import androidx.compose.runtime.MutableState
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.AuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChangePasswordAction(
    private val authRepository: AuthRepository,
    private val savingPassword: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val oldPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val onRequireRelogin: (String) -> Unit,
    private val userDao: UserDao,
    private val user: UserEntity,
    private val confirmPassword: MutableState<String>,
    private val showError: (Throwable) -> Unit
) {
    suspend operator fun invoke() {
        savingPassword.value = true
        errorMessage.value = null
        val result = authRepository.changePassword(
            oldPassword = oldPassword.value,
            newPassword = newPassword.value
        )
        if (result.isSuccess) {
            // The local save runs on the IO dispatcher and finishes before the fields are cleared,
            // because the persist action reads newPassword.value; clearing first would store an
            // empty password.
            withContext(Dispatchers.IO) {
                ChangePasswordPersistAction(
                    userDao = userDao,
                    user = user,
                    newPassword = newPassword
                ).invoke()
            }
            oldPassword.value = ""
            newPassword.value = ""
            confirmPassword.value = ""
            onRequireRelogin("密码已更新，请重新登录")
        }
        // This is null on success, so showError fires only for a failed result.
        result.exceptionOrNull()?.let { throwable ->
            showError(throwable)
        }
        // The flag is reset on both the success and the failure path.
        savingPassword.value = false
    }
}
