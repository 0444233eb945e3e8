package com.mz.game.feature.mine

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.displayName
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.AuthRepository
import com.mz.game.data.repository.MemberRepository
import com.mz.game.data.repository.UserRepository
import com.mz.game.feature.profile.UserStatsTarget
import kotlinx.coroutines.launch

/**
 * 「我的」标签页：资料头图与头像（点按更换、长按恢复默认）、个性签名、统计、会员兑换、功能菜单和退出登录。
 * 统计数字来自当前用户的公开主页。
 */
@Composable
internal fun MineTabScreen(
    currentUser: UserEntity,
    authRepository: AuthRepository,
    userDao: UserDao,
    onUserUpdate: (UserEntity) -> Unit,
    onSettingsClick: () -> Unit,
    onUploadGameClick: () -> Unit,
    onMyUploadsClick: () -> Unit,
    onFavoriteGamesClick: () -> Unit,
    onDownloadsClick: () -> Unit,
    onLuguHelpClick: () -> Unit,
    onAssistantClick: () -> Unit,
    onReviewCenterClick: () -> Unit,
    reviewAvailable: Boolean,
    onUserStatsTarget: (UserStatsTarget) -> Unit,
    onLogoutClick: () -> Unit,
    unreadNotificationCount: Int,
    modifier: Modifier = Modifier,
    userRepository: UserRepository = remember { UserRepository() },
    memberRepository: MemberRepository = remember { MemberRepository() },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pageBackground = MaterialTheme.colorScheme.surfaceContainerLow

    val uploadingAvatar = remember { mutableStateOf(false) }
    val uploadingBackground = remember { mutableStateOf(false) }
    val bioDraft = remember { mutableStateOf(currentUser.bio) }
    val savingBio = remember { mutableStateOf(false) }
    val showBioDialog = remember { mutableStateOf(false) }
    val showRedeemDialog = remember { mutableStateOf(false) }
    val redeemCode = remember { mutableStateOf("") }
    val redeeming = remember { mutableStateOf(false) }

    val statsLoading = remember { mutableStateOf(true) }
    val softwareCount = remember { mutableStateOf("0") }
    val hotPostCount = remember { mutableStateOf("0") }
    val followingCount = remember { mutableStateOf("0") }
    val followerCount = remember { mutableStateOf("0") }

    // Own counts come from the user's public profile; on failure the last numbers stay.
    LaunchedEffect(currentUser.id) {
        statsLoading.value = true
        userRepository.fetchUserProfile(currentUser.id).onSuccess { page ->
            softwareCount.value = page.stats.softwareCount.toString()
            hotPostCount.value = page.stats.hotPostCount.toString()
            followingCount.value = page.stats.followingCount.toString()
            followerCount.value = page.stats.followerCount.toString()
        }
        statsLoading.value = false
    }

    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                handleAvatarPick(context, userDao, currentUser, uri, authRepository, onUserUpdate, uploadingAvatar)
            }
        }
    }
    val backgroundPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                handleBackgroundPick(context, userDao, currentUser, uri, authRepository, onUserUpdate, uploadingBackground)
            }
        }
    }

    val header = MineTabItemContent(
        pageBackground = pageBackground,
        user = currentUser,
        backgroundPicker = backgroundPicker,
        scope = scope,
        authRepository = authRepository,
        userDao = userDao,
        onUserUpdated = onUserUpdate,
        context = context,
        resolvedDisplayName = currentUser.displayName(),
        unreadNotificationCount = unreadNotificationCount,
        avatarPicker = avatarPicker,
        uploadingBackgroundState = uploadingBackground,
        bioDraftState = bioDraft,
        onStatsClick = onUserStatsTarget,
        onLuguHelpClick = onLuguHelpClick,
        onLogoutClick = onLogoutClick,
        showBioDialogState = showBioDialog,
        statsLoadingState = statsLoading,
        softwareCountState = softwareCount,
        hotPostCountState = hotPostCount,
        followingCountState = followingCount,
        followerCountState = followerCount,
        openRedeemDialog = { showRedeemDialog.value = true },
        menuItems = mineMenuItems(reviewAvailable),
        onAssistantClick = onAssistantClick,
        onReviewClick = onReviewCenterClick,
        onDownloadManagerClick = onDownloadsClick,
        onSettingsClick = onSettingsClick,
        onFavoriteGamesClick = onFavoriteGamesClick,
        onUploadGameClick = onUploadGameClick,
        onMyUploadsClick = onMyUploadsClick,
        uploadingAvatarState = uploadingAvatar,
    )

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(pageBackground),
    ) {
        item(key = "mine_header") {
            with(header) { Content() }
        }
    }

    if (showBioDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!savingBio.value) showBioDialog.value = false },
            title = { Text("编辑个性签名") },
            text = {
                OutlinedTextField(
                    value = bioDraft.value,
                    onValueChange = { bioDraft.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("个性签名") },
                )
            },
            confirmButton = {
                MineTabScreen12(
                    user = currentUser,
                    authRepository = authRepository,
                    userDao = userDao,
                    onUserUpdated = onUserUpdate,
                    bioDraft = bioDraft,
                    savingBio = savingBio,
                    showBioDialog = showBioDialog,
                    scope = scope,
                    context = context,
                )
            },
            dismissButton = {
                TextButton(onClick = { showBioDialog.value = false }) { Text("取消") }
            },
        )
    }

    if (showRedeemDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!redeeming.value) showRedeemDialog.value = false },
            title = { Text("会员兑换") },
            text = {
                OutlinedTextField(
                    value = redeemCode.value,
                    onValueChange = { redeemCode.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("卡密") },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !redeeming.value,
                    onClick = {
                        scope.launch {
                            redeemMemberCardAndRefresh(
                                memberRepository = memberRepository,
                                redeeming = redeeming,
                                redeemCode = redeemCode,
                                authRepository = authRepository,
                                user = currentUser,
                                context = context,
                                userDao = userDao,
                                onUserUpdated = onUserUpdate,
                                showRedeemDialog = showRedeemDialog,
                            )
                        }
                    },
                ) {
                    Text(if (redeeming.value) "兑换中..." else "兑换")
                }
            },
            dismissButton = {
                TextButton(onClick = { showRedeemDialog.value = false }) { Text("取消") }
            },
        )
    }
}
