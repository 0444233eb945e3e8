/*
 * Maps a public user profile onto the arguments of ProfileHeroSection, shown as one item of a lazy
 * list.
 */
package com.mz.game.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mz.game.data.remote.dto.PublicUserProfileDto
import com.mz.game.ui.component.isMemberFlag

internal class ProfileHeroItemContent(
    private val displayName: String,
    private val user: PublicUserProfileDto
) {
    /**
     * Declared as a LazyItemScope extension, so it can only be invoked inside a lazy list item
     * block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The DTO's backgroundUrl fills the banner slot.
        ProfileHeroSection(
            displayName = displayName,
            username = user.username,
            bio = displayBio(user.bio),
            avatarUrl = user.avatarUrl,
            bannerUrl = user.backgroundUrl,
            isMember = isMemberFlag(user.isMember)
        )
    }
}
