/*
 * Cacheable snapshot of a user's public profile, their stats and the isSelf and isFollowing flags;
 * toPage rebuilds UserProfilePage from the four fields in order.
 */
package com.mz.game.data.local.cache

import com.mz.game.data.remote.dto.PublicUserProfileDto
import com.mz.game.data.remote.dto.UserProfileStatsDto
import com.mz.game.data.repository.UserProfilePage

data class CachedUserProfilePayload(
    val user: PublicUserProfileDto,
    val stats: UserProfileStatsDto,
    val isSelf: Boolean,
    val isFollowing: Boolean
) {
    fun toPage(): UserProfilePage = UserProfilePage(user, stats, isSelf, isFollowing)
}
