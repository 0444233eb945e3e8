package com.mz.game.feature.detail

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FabPosition
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.local.canReview
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.DownloadStatus
import com.mz.game.domain.model.SoftwareDisplayItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * 游戏详情页：顶栏（编辑 / 收藏 / 下载管理）、头部与「详情 / 评论」两个 Tab、底部下载按钮和评分对话框。
 *
 * The signed-in user (id, admin, reviewer, member) is read from the local user table, since the
 * shell passes no user. Favourite state and the user's own rating are loaded on open.
 *
 * Download hooks default to the download entry (GameDownloadEntry.kt): [downloadStatusOf] gives the
 * latest task status of a game, [completedDownloadAction] / [pausedDownloadAction] /
 * [requestDownload] are run by the download button, and [downloadPathDialog] is shown while its
 * flag is set.
 */
@Composable
fun GameDetailScreen(
    item: SoftwareDisplayItem,
    softwareRepository: SoftwareRepository,
    onBack: () -> Unit,
    onOpenUserProfile: (String, String) -> Unit,
    onOpenDownloads: () -> Unit,
    modifier: Modifier = Modifier,
    onGameUpdated: (SoftwareDisplayItem) -> Unit = {},
    onEditSubmission: ((String) -> Unit)? = null,
    onOpenHotDiscussion: () -> Unit = {},
    onTagClick: (String) -> Unit = {},
    initialTab: GameDetailTab = GameDetailTab.Info,
    highlightCommentId: String? = null,
    highlightReplyId: String? = null,
    navigationHint: String? = null,
    downloadStatusOf: (String) -> Flow<DownloadStatus?> = { gameDownloadStatus(it) },
    completedDownloadAction: suspend (Context, MutableState<SoftwareDisplayItem>, Boolean, MutableState<Boolean>, MutableState<DownloadStatus?>) -> Unit =
        { c, g, l, d, s -> com.mz.game.feature.detail.completedDownloadAction(c, g, l, d, s) },
    pausedDownloadAction: suspend (MutableState<SoftwareDisplayItem>, MutableState<DownloadStatus?>, Boolean, Context, MutableState<Boolean>) -> Unit =
        { g, s, l, c, d -> com.mz.game.feature.detail.pausedDownloadAction(g, s, l, c, d) },
    requestDownload: (Boolean, Context, MutableState<Boolean>) -> Unit =
        { l, c, d -> com.mz.game.feature.detail.requestDownload(l, c, d) },
    downloadPathDialog: @Composable (MutableState<SoftwareDisplayItem>, MutableState<Boolean>) -> Unit =
        { g, d -> GameDownloadPathDialog(g, d) },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val currentUser by produceState<UserEntity?>(initialValue = null) {
        value = UserDatabase.getInstance(context).userDao().getLoggedInUser()
    }
    val isLoggedIn = currentUser != null
    val isAdmin = currentUser?.isAdmin == true
    val canReview = currentUser?.canReview() == true
    val isMember = currentUser?.isMember == true

    val displayGame = remember(item.id) { mutableStateOf(item) }
    LaunchedEffect(item) { displayGame.value = item }
    val listState = rememberLazyListState()
    val selectedTab = remember(item.id) { mutableIntStateOf(DetailTab.valueOf(initialTab.name).ordinal) }
    val isFavorite = remember(item.id) { mutableStateOf(false) }
    val favoriteLoading = remember(item.id) { mutableStateOf(false) }
    val pendingRating = remember { mutableIntStateOf(5) }
    val showRatingDialog = remember { mutableStateOf(false) }
    val ratingSubmitting = remember { mutableStateOf(false) }
    val downloadStatus = remember(item.id) { mutableStateOf<DownloadStatus?>(null) }
    val downloadLoading = remember { mutableStateOf(false) }
    val showDownloadPathDialog = remember { mutableStateOf(false) }

    // Favourite flag and the user's own rating belong to the signed-in user, so they load once
    // the user is known.
    LaunchedEffect(item.id, isLoggedIn) {
        if (!isLoggedIn) return@LaunchedEffect
        softwareRepository.fetchMySoftwareFavorite(item.id).onSuccess { isFavorite.value = it }
        softwareRepository.fetchMySoftwareRating(item.id).onSuccess {
            displayGame.value = displayGame.value.withRatingState(it)
        }
    }
    LaunchedEffect(item.id) {
        downloadStatusOf(item.id).collect { downloadStatus.value = it }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            GameDetailScreenAppBarLambda(
                onBackClick = onBack,
                canEdit = canReview,
                onEditClick = onEditSubmission,
                game = item,
                isLoggedIn = isLoggedIn,
                context = context,
                scope = scope,
                softwareRepository = softwareRepository,
                displayGame = displayGame,
                onOpenDownloadManager = onOpenDownloads,
                favoriteLoading = favoriteLoading,
                isFavorite = isFavorite
            )()
        },
        floatingActionButton = {
            GameDetailDownloadButton(
                game = displayGame.value,
                isMember = isMember,
                downloadStatusState = downloadStatus,
                scope = scope,
                displayGameState = displayGame,
                isLoggedIn = isLoggedIn,
                context = context,
                downloadLoadingState = downloadLoading,
                showDownloadPathDialogState = showDownloadPathDialog,
                downloadButtonLabel = downloadButtonLabel(downloadStatus.value),
                completedDownloadAction = completedDownloadAction,
                pausedDownloadAction = pausedDownloadAction,
                requestDownload = requestDownload
            )()
        },
        floatingActionButtonPosition = FabPosition.Center
    ) { innerPadding ->
        GameDetailContent(
            innerPadding = innerPadding,
            listState = listState,
            displayGame = displayGame,
            isMember = isMember,
            onOpenDiscussion = onOpenHotDiscussion,
            tabs = DetailTab.entries,
            selectedTab = selectedTab,
            onUserClick = onOpenUserProfile,
            onTagClick = onTagClick,
            isAdmin = isAdmin,
            isLoggedIn = isLoggedIn,
            currentUserId = currentUser?.id,
            canReview = canReview,
            softwareRepository = softwareRepository,
            context = context,
            highlightCommentId = highlightCommentId,
            highlightReplyId = highlightReplyId,
            navigationHint = navigationHint,
            pendingRating = pendingRating,
            showRatingDialog = showRatingDialog
        )
    }

    if (showRatingDialog.value) {
        RatingDialog(
            scope = scope,
            softwareRepository = softwareRepository,
            ratingSubmitting = ratingSubmitting,
            displayGame = displayGame,
            pendingRating = pendingRating,
            onGameUpdated = onGameUpdated,
            context = context,
            showRatingDialog = showRatingDialog
        )
    }
    if (showDownloadPathDialog.value) {
        downloadPathDialog(displayGame, showDownloadPathDialog)
    }
}

/** The button text for the latest download status of the game. */
private fun downloadButtonLabel(status: DownloadStatus?): String = when (status) {
    DownloadStatus.Completed -> "打开"
    DownloadStatus.Paused -> "继续下载"
    DownloadStatus.Pending, DownloadStatus.Downloading -> "下载中…"
    else -> "下载"
}

/** Five stars to pick from; the submit button runs [SubmitRatingAction]. */
@Composable
private fun RatingDialog(
    scope: CoroutineScope,
    softwareRepository: SoftwareRepository,
    ratingSubmitting: MutableState<Boolean>,
    displayGame: MutableState<SoftwareDisplayItem>,
    pendingRating: MutableIntState,
    onGameUpdated: (SoftwareDisplayItem) -> Unit,
    context: Context,
    showRatingDialog: MutableState<Boolean>
) {
    AlertDialog(
        onDismissRequest = { if (!ratingSubmitting.value) showRatingDialog.value = false },
        title = { Text("为「${displayGame.value.name}」评分") },
        text = {
            Row {
                (1..5).forEach { star ->
                    IconButton(onClick = { pendingRating.intValue = star }) {
                        Icon(
                            imageVector = if (star <= pendingRating.intValue) Icons.Filled.Star else Icons.Filled.StarBorder,
                            contentDescription = "$star 星",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        SubmitRatingAction(
                            softwareRepository, ratingSubmitting, displayGame, pendingRating,
                            onGameUpdated, context, showRatingDialog
                        )
                    }
                },
                enabled = !ratingSubmitting.value
            ) { SubmitButtonLabel(ratingSubmitting) }
        },
        dismissButton = {
            TextButton(onClick = { showRatingDialog.value = false }, enabled = !ratingSubmitting.value) { Text("取消") }
        }
    )
}
