/*
 * Builds the header item at the top of the mine tab's lazy list by stacking three layers in one
 * Box: a hero background, a rounded sheet that overlaps the hero's lower edge, and an identity row
 * that sits above both. Everything it shows comes in through the constructor, and the MutableState
 * holders are shared with the composables it calls, so they read and update the caller's state.
 * The two upload flags gate their pickers and resets. Each reset runs as a coroutine in the given
 * scope, receiving the repository, DAO, flag holder and the onUserUpdated callback.
 */
package com.mz.game.feature.mine

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.AuthRepository
import com.mz.game.feature.profile.UserStatsTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Header item of the mine tab: hero background, profile sheet and the overlapping identity row.
internal class MineTabItemContent(
    private val pageBackground: Color,
    private val user: UserEntity,
    private val backgroundPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val authRepository: AuthRepository,
    private val userDao: UserDao,
    private val onUserUpdated: (UserEntity) -> Unit,
    private val context: Context,
    private val resolvedDisplayName: String,
    private val unreadNotificationCount: Int,
    private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val uploadingBackgroundState: MutableState<Boolean>,
    private val bioDraftState: MutableState<String>,
    private val onStatsClick: (UserStatsTarget) -> Unit,
    private val onLuguHelpClick: () -> Unit,
    private val onLogoutClick: () -> Unit,
    private val showBioDialogState: MutableState<Boolean>,
    private val statsLoadingState: MutableState<Boolean>,
    private val softwareCountState: MutableState<String>,
    private val hotPostCountState: MutableState<String>,
    private val followingCountState: MutableState<String>,
    private val followerCountState: MutableState<String>,
    private val openRedeemDialog: () -> Unit,
    private val menuItems: List<MineMenuItem>,
    private val onAssistantClick: () -> Unit,
    private val onReviewClick: () -> Unit,
    private val onDownloadManagerClick: () -> Unit,
    private val onSettingsClick: () -> Unit,
    private val onFavoriteGamesClick: () -> Unit,
    private val onUploadGameClick: () -> Unit,
    private val onMyUploadsClick: () -> Unit,
    private val uploadingAvatarState: MutableState<Boolean>,
) {
    // Because it extends LazyItemScope, it can only be called from an item block of a lazy list.
    // Reading the upload flags' .value during composition makes the item recompose when either
    // flag flips.
    @Composable
    fun LazyItemScope.Content() {
        // Box draws its children in declaration order, and the zIndex values below keep the sheet
        // over the hero and the identity row over the sheet.
        Box(modifier = Modifier.fillMaxWidth()) {
            // The hero stays at the default zIndex of 0, so the sheet's overlap covers its bottom
            // strip.
            MineProfileHeroBackground(
                pageBackground = pageBackground,
                backgroundUrl = user.backgroundUrl,
                isVip = user.isMember,
                isUploading = uploadingBackgroundState.value,
                onAvatarClick = {
                    if (!uploadingBackgroundState.value) {
                        // The String is the MIME filter for the picker. The chosen Uri goes to the
                        // callback the launcher was registered with, not to this class.
                        backgroundPicker.launch("image/*")
                    }
                },
                onResetClick = {
                    if (user.backgroundUrl.isNotBlank() && !uploadingBackgroundState.value) {
                        // Runs only when a background URL is set and no upload is in progress, so
                        // repeated taps can't start overlapping uploads. Unlike the picker path,
                        // it resets to the default background.
                        scope.launch {
                            // The flag's holder is passed rather than its current value, so the
                            // reset routine reads and writes the same state this item observes.
                            resetMineBackground(
                                authRepository = authRepository,
                                user = user,
                                uploadingBackground = uploadingBackgroundState,
                                userDao = userDao,
                                onUserUpdated = onUserUpdated,
                                context = context,
                            )
                        }
                    }
                },
            )
            // The top padding starts the sheet ProfileSheetOverlap above the hero's bottom edge.
            // For example, a hero of 240.dp with an overlap of 24.dp would put the sheet's top at
            // 216.dp.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = ProfileHeroHeight - ProfileSheetOverlap)
                        .zIndex(1f),
            ) {
                // Only the top corners are rounded, so the sheet reads as a card lifted over the
                // hero. The 6.dp shadow falls onto the hero behind it.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(topStart = ProfileSheetTopRadius, topEnd = ProfileSheetTopRadius),
                    color = pageBackground,
                    tonalElevation = 1.dp,
                    shadowElevation = 6.dp,
                ) {
                    // The bio, stats and count values go down as state holders, not plain values,
                    // so edits and loads inside the sheet land in the caller's state. The stats
                    // target is forwarded unchanged.
                    MineProfileContent(
                        user = user,
                        bioDraft = bioDraftState,
                        onStatsClick = { target -> onStatsClick(target) },
                        onLuguHelpClick = onLuguHelpClick,
                        onLogoutClick = onLogoutClick,
                        showBioDialog = showBioDialogState,
                        statsLoading = statsLoadingState,
                        softwareCount = softwareCountState,
                        hotPostCount = hotPostCountState,
                        followingCount = followingCountState,
                        followerCount = followerCountState,
                        openRedeemDialog = openRedeemDialog,
                        menuItems = menuItems,
                        onAssistantClick = onAssistantClick,
                        onReviewClick = onReviewClick,
                        onDownloadManagerClick = onDownloadManagerClick,
                        onSettingsClick = onSettingsClick,
                        onFavoriteGamesClick = onFavoriteGamesClick,
                        onUploadGameClick = onUploadGameClick,
                        onMyUploadsClick = onMyUploadsClick,
                    )
                }
            }
            // Its top offset is ProfileAvatarLift above the sheet's top edge, so the avatar
            // straddles the border between hero and sheet. A zIndex of 2 keeps it above the
            // sheet's shadow.
            MineProfileIdentityRow(
                displayName = resolvedDisplayName,
                username = user.username,
                email = user.email,
                avatarUrl = user.avatarUrl,
                isVip = user.isMember,
                isUploadingAvatar = uploadingAvatarState.value,
                unreadNotificationCount = unreadNotificationCount,
                onAvatarClick = {
                    if (!uploadingAvatarState.value) {
                        // The avatar picker is guarded by its own flag, separate from the
                        // background flag, so an avatar can be picked while a background upload is
                        // running.
                        avatarPicker.launch("image/*")
                    }
                },
                onResetClick = {
                    if (user.avatarUrl.isNotBlank() && !uploadingAvatarState.value) {
                        // Same guard as the background reset: only with an avatar URL set and no
                        // avatar upload running. It restores the default avatar instead of a picked
                        // image.
                        scope.launch {
                            // As with the background, the holder itself is handed to the reset
                            // routine, and the update is reported back through onUserUpdated.
                            resetDefaultAvatar(
                                authRepository = authRepository,
                                user = user,
                                uploadingAvatar = uploadingAvatarState,
                                userDao = userDao,
                                onUserUpdated = onUserUpdated,
                                context = context,
                            )
                        }
                    }
                },
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(
                            start = 20.dp,
                            top = ProfileHeroHeight - ProfileSheetOverlap - ProfileAvatarLift,
                        ).zIndex(2f),
            )
        }
    }
}
