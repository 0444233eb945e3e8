package com.mz.game.feature.main

import com.mz.game.feature.profile.UserRelationMode

/** 用户关系列表页导航参数 */
data class UserRelationNav(
    val userId: String,
    val mode: UserRelationMode,
)
