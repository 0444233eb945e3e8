/*
 * Ends the session and closes the hosting Activity; the repository logout runs only while a user
 * is held.
 */
package com.mz.game

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.AuthRepository

/** 退出并关闭 Activity */
internal suspend fun logoutAndFinish(
    authRepository: AuthRepository,
    context: Context,
    loggedInUser: MutableState<UserEntity?>,
) {
    // The holder is cleared either way, and a context that is not an Activity is left open.
    if (loggedInUser.value != null) {
        authRepository.logout()
    }
    loggedInUser.value = null
    (context as? Activity)?.finish()
}
