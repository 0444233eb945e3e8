package com.mz.game.feature.main

import com.mz.game.feature.profile.UserProfileTab

/** 用户资料页导航参数 */
data class UserProfileNav(
    val userId: String,
    val initialTab: UserProfileTab = UserProfileTab.Apps,
)
