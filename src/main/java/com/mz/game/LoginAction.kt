/*
 * Logs in with the account and password held in the login UI state. On success it saves the
 * returned user on the IO dispatcher, greets them and passes them to onLoginSuccess; on failure it
 * records an error message and a ban flag. Loading, error and ban fields are reset before each
 * attempt.
 */
package com.mz.game

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.local.persistLoggedInUser
import com.mz.game.data.repository.AuthException
import com.mz.game.data.repository.AuthRepository
import com.mz.game.feature.login.LoginUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginAndNavigate(
    authRepository: AuthRepository,
    loginUiState: MutableState<LoginUiState>,
    context: Context,
    onLoginSuccess: (UserEntity) -> Unit,
    userDao: UserDao
) {
    loginUiState.value = loginUiState.value.copy(
        isLoading = true,
        errorMessage = null,
        isBanned = false
    )

    val account = loginUiState.value.account.trim()
    val password = loginUiState.value.password
    Log.i("MzLogin", "login click account=$account")

    val result = authRepository.login(
        account = account,
        password = password
    )

    result.onSuccess { user ->
        Log.i("MzLogin", "login success user=${user.username}")
        // Saving finishes before the toast and callback, so the user is stored by the time
        // onLoginSuccess runs; withContext can be called here because onSuccess is inline.
        withContext(Dispatchers.IO) {
            persistLoggedInUser(userDao, user)
        }
        Toast.makeText(context, "欢迎回来，${user.username}！", Toast.LENGTH_SHORT).show()
        loginUiState.value = loginUiState.value.copy(
            isLoading = false
        )
        onLoginSuccess(user)
    }.onFailure { error ->
        Log.w("MzLogin", "login failed: ${error.message}")
        // isBanned becomes true only for an AuthException carrying banInfo; any other error leaves
        // it false.
        val authException = error as? AuthException
        loginUiState.value = loginUiState.value.copy(
            isLoading = false,
            errorMessage = error.toAuthMessage(),
            isBanned = authException?.banInfo != null
        )
    }
}
