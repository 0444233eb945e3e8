/*
 * Runs one registration attempt and reflects its progress in a Compose-held UI state. Email,
 * username and verification code are trimmed before sending, while the password is sent as typed.
 * On success the user is persisted on the IO dispatcher, a toast is shown, loading is cleared and
 * the success callback runs. On failure only loading is cleared and the error message is set from
 * toAuthMessage.
 */
package com.mz.game

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.local.persistLoggedInUser
import com.mz.game.data.repository.AuthRepository
import com.mz.game.feature.register.RegisterUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 提交注册：成功后写库、Toast 并回调，失败时显示错误信息 */
internal suspend fun submitRegister(
    authRepository: AuthRepository,
    registerUiState: MutableState<RegisterUiState>,
    context: Context,
    onRegisterSuccess: (UserEntity) -> Unit,
    userDao: UserDao,
) {
    // Loading is set and any old error is cleared before the suspending call, so the screen shows
    // progress rather than a stale message while waiting.
    registerUiState.value = registerUiState.value.copy(isLoading = true, errorMessage = null)
    val m = registerUiState.value
    authRepository.register(m.email.trim(), m.username.trim(), m.password, m.verificationCode.trim())
        .onSuccess { user ->
            withContext(Dispatchers.IO) { persistLoggedInUser(userDao, user) }
            Toast.makeText(context, "注册成功，欢迎加入，${user.username}！", Toast.LENGTH_SHORT).show()
            // Loading is reset after the write and the toast but before the callback, so the
            // callback sees a settled state.
            registerUiState.value = registerUiState.value.copy(isLoading = false)
            onRegisterSuccess(user)
        }
        .onFailure { e ->
            registerUiState.value = registerUiState.value.copy(
                isLoading = false,
                errorMessage = e.toAuthMessage(),
            )
        }
}
