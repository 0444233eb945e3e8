/*
 * Submits an email change with trimmed inputs and the stored password. On success it persists the
 * returned user and clears the code; on failure it records the error. The saving flag brackets the
 * call, and any old error is cleared first.
 */
package com.mz.game.feature.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitEmailChange(
    authRepository: AuthRepository,
    user: UserEntity,
    savingEmail: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    newEmail: MutableState<String>,
    emailCode: MutableState<String>,
    context: Context,
    scope: CoroutineScope,
    userDao: UserDao,
    onUserUpdated: (UserEntity) -> Unit,
) {
    savingEmail.value = true
    errorMessage.value = null
    authRepository.changeEmail(
        newEmail = newEmail.value.trim(),
        code = emailCode.value.trim(),
        currentPassword = user.password,
    ).onSuccess { updatedServer ->
        // Keep the locally stored password on the returned user.
        val updatedUser = updatedServer.copy(password = user.password)
        persistUser(scope, userDao, onUserUpdated, updatedUser)
        // The code is emptied only on success, so a failed attempt keeps it for a retry.
        emailCode.value = ""
        Toast.makeText(context, "邮箱已更新", Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        showError(errorMessage, error)
    }
    // Cleared after either branch so the button label leaves its saving text.
    savingEmail.value = false
}
