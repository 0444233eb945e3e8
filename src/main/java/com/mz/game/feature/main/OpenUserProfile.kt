package com.mz.game.feature.main

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mz.game.data.repository.UserRepository
import com.mz.game.feature.profile.UserProfileTab
import com.mz.game.utils.showErrorToast

internal suspend fun openUserProfile(
    userRepository: UserRepository,
    normalizedUsername: String,
    initialTab: UserProfileTab,
    navOverlayStack: MutableState<List<String>>,
    userProfileNav: MutableState<UserProfileNav?>,
    context: Context,
    resolvingUserProfile: MutableState<Boolean>,
) {
    try {
        val result = userRepository.fetchUserProfileByUsername(normalizedUsername)
        if (result.isSuccess) {
            val page = result.getOrThrow()
            navOverlayStack.value = navOverlayStack.value.filterNot { it == "profile" } + "profile"
            userProfileNav.value = UserProfileNav(
                userId = page.user.id,
                initialTab = initialTab,
            )
        } else {
            result.exceptionOrNull()?.let { ex -> showErrorToast(context, ex, "无法打开用户主页") }
        }
    } finally {
        resolvingUserProfile.value = false
    }
}
