/*
 * Shows the app bar title from the current profile, cut to one line with an ellipsis.
 */
package com.mz.game.feature.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import com.mz.game.data.remote.dto.PublicUserProfileDto

internal class ProfileTitleContent(
    private val profile: MutableState<PublicUserProfileDto?>
) {
    @Composable
    operator fun invoke() {
        // A blank nickname falls back to the username, but a null nickname, a null profile or a
        // null username shows the fixed default title.
        Text(
            profile.value?.let { dto -> dto.nickname?.ifBlank { profile.value?.username } }
                ?: "用户主页",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
