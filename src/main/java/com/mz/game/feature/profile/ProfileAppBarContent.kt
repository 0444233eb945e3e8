/*
 * Builds a centered top app bar whose title and back button come from ProfileTitleContent and
 * ProfileBackButtonContent, created anew on each composition.
 */
package com.mz.game.feature.profile

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.PublicUserProfileDto

/**
 * The profile is passed as state rather than a value, so the title reads the current profile
 * itself.
 */
internal class ProfileAppBarContent(
    private val profile: MutableState<PublicUserProfileDto?>,
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        CenterAlignedTopAppBar(
            title = { ProfileTitleContent(profile)() },
            navigationIcon = { ProfileBackButtonContent(onBack)() },
        )
    }
}
