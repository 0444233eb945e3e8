/*
 * Reacts to each session-expiry signal from a Flow of Unit by clearing the held user, switching to
 * the login screen and showing a toast.
 */
package com.mz.game

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mz.game.data.local.entity.UserEntity
import kotlinx.coroutines.flow.FlowCollector

/** 会话过期：清理登录态并跳转登录页 */
internal class SessionExpiredCollector(
    private val context: Context,
    private val loggedInUser: MutableState<UserEntity?>,
    private val currentScreen: MutableState<AppScreen>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Unlike the logout paths in AppScreenContent, this does not reset
        // homeAnnouncementDismissed.
        loggedInUser.value = null
        currentScreen.value = AppScreen.Login
        Toast.makeText(context, "登录已过期，请重新登录。", Toast.LENGTH_SHORT).show()
    }
}
