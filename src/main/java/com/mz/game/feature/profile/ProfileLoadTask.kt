/*
 * Bundles the repository, user id and six state holders that a profile load needs, so a coroutine
 * can start the load with a single run call.
 */
package com.mz.game.feature.profile

import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.PublicUserProfileDto
import com.mz.game.data.remote.dto.UserProfileStatsDto
import com.mz.game.data.repository.UserRepository

internal class ProfileLoadTask(
    private val userRepository: UserRepository,
    private val userId: String,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val profile: MutableState<PublicUserProfileDto?>,
    private val stats: MutableState<UserProfileStatsDto?>,
    private val isSelf: MutableState<Boolean>,
    private val isFollowing: MutableState<Boolean>
) {
    /**
     * Suspending, so it must be called from a coroutine; it passes every field unchanged, in
     * declaration order, to loadProfile.
     */
    suspend fun run() {
        loadProfile(
            userRepository,
            userId,
            loading,
            errorMessage,
            profile,
            stats,
            isSelf,
            isFollowing
        )
    }
}
