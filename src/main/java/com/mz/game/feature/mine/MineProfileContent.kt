/*
 * Renders the body of the "mine" profile screen: a bio card, a four-item stats card, a membership
 * redeem banner, a help link, a menu card and a logout button, stacked top to bottom. It keeps no
 * state of its own. The caller passes MutableState holders and callbacks. It reads the stats
 * values and loading flag, and writes only the bio draft and the bio dialog flag. Every other
 * click is forwarded to a callback.
 */
package com.mz.game.feature.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.local.displayBio
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.feature.profile.UserStatsTarget

/**
 * Recomposes whenever any MutableState it reads changes, such as statsLoading or one of the four
 * count holders. The caller's state objects are therefore the single source of truth for what is
 * shown.
 */
@Composable
internal fun MineProfileContent(
    user: UserEntity,
    bioDraft: MutableState<String>,
    onStatsClick: (UserStatsTarget) -> Unit,
    onLuguHelpClick: () -> Unit,
    onLogoutClick: () -> Unit,
    showBioDialog: MutableState<Boolean>,
    statsLoading: MutableState<Boolean>,
    softwareCount: MutableState<String>,
    hotPostCount: MutableState<String>,
    followingCount: MutableState<String>,
    followerCount: MutableState<String>,
    openRedeemDialog: () -> Unit,
    menuItems: List<MineMenuItem>,
    onAssistantClick: () -> Unit,
    onReviewClick: () -> Unit,
    onDownloadManagerClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onFavoriteGamesClick: () -> Unit,
    onUploadGameClick: () -> Unit,
    onMyUploadsClick: () -> Unit,
) {
    // Top padding is ProfileAvatarLift plus 8.dp, so changing that shared value shifts where this
    // whole column starts.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(
                    top = ProfileAvatarLift + 8.dp,
                    bottom = 32.dp,
                ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The click copies the raw user.bio, not the displayBio() text shown on the card, into the
        // draft before opening the dialog. The editor therefore starts from the stored value.
        ProfileInfoCard(
            label = "个性签名",
            value = user.displayBio(),
            hint = "点击编辑个性签名",
            onClick = {
                bioDraft.value = user.bio
                showBioDialog.value = true
            },
        )

        Spacer(Modifier.height(16.dp))

        // While statsLoading is true, all four values show an ellipsis instead of the counts. The
        // label strings in each pair also serve as keys in onItemClick, so renaming a label here
        // without changing the when below silently stops that item from navigating. Unmatched
        // labels do nothing.
        StatsCard(
            items =
                listOf(
                    "应用" to if (statsLoading.value) "…" else softwareCount.value,
                    "帖子" to if (statsLoading.value) "…" else hotPostCount.value,
                    "关注" to if (statsLoading.value) "…" else followingCount.value,
                    "粉丝" to if (statsLoading.value) "…" else followerCount.value,
                ),
            onItemClick = { label ->
                when (label) {
                    "应用" -> onStatsClick(UserStatsTarget.Apps)
                    "帖子" -> onStatsClick(UserStatsTarget.Posts)
                    "关注" -> onStatsClick(UserStatsTarget.Following)
                    "粉丝" -> onStatsClick(UserStatsTarget.Followers)
                }
            },
        )

        Spacer(Modifier.height(16.dp))

        // The same openRedeemDialog callback is also handed to the menu below, so the banner and
        // the menu open the same dialog.
        MemberRedeemBanner(
            isMember = user.isMember,
            memberExpiresAt = user.memberExpiresAt,
            onRedeemClick = { openRedeemDialog() },
        )

        Spacer(Modifier.height(16.dp))

        // Aligned to End inside a column that otherwise aligns children to Start, so only this
        // link sits on the right edge.
        Text(
            text = "Lugu问题点我(没有不用理)",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.72f),
            modifier =
                Modifier
                    .align(Alignment.End)
                    .clickable(onClick = onLuguHelpClick)
                    .padding(vertical = 2.dp),
        )

        Spacer(Modifier.height(8.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        ) {
            // Every callback is passed through unchanged; this composable adds no handling of its
            // own to menu actions.
            MineMenuColumnContent(
                menuItems = menuItems,
                onAssistantClick = onAssistantClick,
                onReviewClick = onReviewClick,
                openRedeemDialog = openRedeemDialog,
                onDownloadManagerClick = onDownloadManagerClick,
                onSettingsClick = onSettingsClick,
                onFavoriteGamesClick = onFavoriteGamesClick,
                onUploadGameClick = onUploadGameClick,
                onMyUploadsClick = onMyUploadsClick,
            )
        }

        Spacer(Modifier.height(24.dp))

        OutlinedButton(
            onClick = onLogoutClick,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
        ) {
            Text("退出登录")
        }
    }
}
