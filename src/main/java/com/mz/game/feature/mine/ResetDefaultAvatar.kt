/*
 * Resets the user's avatar to the default through the repository, authenticating with the stored
 * password. It raises uploadingAvatar for the duration of the call. On success it saves the
 * returned user locally, hands it to the caller and shows a toast. On failure it shows an error
 * toast.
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

internal suspend fun resetDefaultAvatar(
    authRepository: AuthRepository,
    user: UserEntity,
    uploadingAvatar: MutableState<Boolean>,
    userDao: UserDao,
    onUserUpdated: (UserEntity) -> Unit,
    context: Context,
) {
    uploadingAvatar.value = true
    authRepository.resetAvatar(user.password)
        .onSuccess { updated ->
            persistLoggedInUser(userDao, updated)
            onUserUpdated(updated)
            Toast.makeText(context, "已恢复默认头像", Toast.LENGTH_SHORT).show()
        }.onFailure { showErrorToast(context, it, "操作失败") }
    // This runs after either outcome, clearing the flag.
    uploadingAvatar.value = false
}
