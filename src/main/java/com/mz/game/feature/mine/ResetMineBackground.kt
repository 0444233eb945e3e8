/*
 * Restores the default profile background by calling the auth repository with the user's stored
 * password, then saves the updated user locally and passes it to the caller.
 */
package com.mz.game.feature.mine

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.local.persistLoggedInUser
import com.mz.game.data.repository.AuthRepository
import com.mz.game.utils.showErrorToast

suspend fun resetMineBackground(
    authRepository: AuthRepository,
    user: UserEntity,
    uploadingBackground: MutableState<Boolean>,
    userDao: UserDao,
    onUserUpdated: (UserEntity) -> Unit,
    context: Context
) {
    // The flag is raised before the request and lowered only after both result handlers have run.
    uploadingBackground.value = true
    val result = authRepository.resetBackground(user.password)
    // The returned entity is persisted before onUserUpdated, so local storage already holds it
    // when the caller reacts.
    result.onSuccess { updated ->
        persistLoggedInUser(userDao, updated)
        onUserUpdated(updated)
        Toast.makeText(context, "已恢复默认背景", Toast.LENGTH_SHORT).show()
    }
    result.onFailure { e -> showErrorToast(context, e, "操作失败") }
    uploadingBackground.value = false
}
