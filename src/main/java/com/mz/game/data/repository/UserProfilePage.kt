/*
 * Pairs a public profile and its stats with flags for viewing one's own profile and following it.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.PublicUserProfileDto
import com.mz.game.data.remote.dto.UserProfileStatsDto

data class UserProfilePage(
    val user: PublicUserProfileDto,
    val stats: UserProfileStatsDto,
    val isSelf: Boolean,
    val isFollowing: Boolean,
)
