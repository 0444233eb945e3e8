/*
 * Renders the profile stats row as a lazy list item and turns its four taps into actions. The apps
 * and posts counts switch the selected tab, while the following and followers taps report this
 * profile's user id.
 */
package com.mz.game.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.UserProfileStatsDto

internal class ProfileStatsItemContent(
    private val profileStats: UserProfileStatsDto,
    private val selectedTab: MutableState<UserProfileTab>,
    private val onFollowingClick: (String) -> Unit,
    private val userId: String,
    private val onFollowersClick: (String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Tab taps only write selectedTab, and anything reading that state recomposes with the new
        // tab.
        ProfileStatsRow(
            stats = profileStats,
            onAppsClick = { selectedTab.value = UserProfileTab.Apps },
            onPostsClick = { selectedTab.value = UserProfileTab.Posts },
            onFollowingClick = { onFollowingClick(userId) },
            onFollowersClick = { onFollowersClick(userId) }
        )
    }
}
