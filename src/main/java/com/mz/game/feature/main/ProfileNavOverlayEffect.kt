package com.mz.game.feature.main

import androidx.compose.runtime.MutableState

internal fun profileNavOverlayEffect(
    userProfileNav: MutableState<UserProfileNav?>,
    userRelationNav: MutableState<UserRelationNav?>,
    profileHotPostId: MutableState<String?>,
    resolvingUserProfile: MutableState<Boolean>,
    navOverlayStack: MutableState<List<String>>,
) {
    if (userProfileNav.value == null &&
        userRelationNav.value == null &&
        profileHotPostId.value == null &&
        !resolvingUserProfile.value
    ) {
        navOverlayStack.value = navOverlayStack.value.filterNot { it == "profile" }
    } else {
        // Move the profile overlay to the top of the stack
        navOverlayStack.value = navOverlayStack.value.filterNot { it == "profile" } + "profile"
    }
}
