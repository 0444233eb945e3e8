/*
 * Shows one hot post with its replies, attachments and a reply composer, holding all screen state
 * in values remembered per postId so that opening another post starts fresh. Three effects drive
 * the data: the post loads once per postId, the replies reload whenever the sort key changes, and
 * a loop consumes the picked-image channel for the whole life of the screen. The image picker only
 * queues picks and counts them in uploadingImageCount. A tapped attachment moves from
 * pendingDownloadFile through the path dialog and the storage-permission launchers into
 * startPendingFileDownload. The loadPost and uploadUri helpers below are suspend functions that
 * report failures through toasts or null.
 */
package com.mz.game.feature.hot

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.remote.dto.HotPostFileDto
import com.mz.game.data.remote.dto.HotReplyDto
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.data.repository.SoftwareImageRepository
import com.mz.game.download.DownloadPathIds
import com.mz.game.download.HotPostFileDownloadHelper
import com.mz.game.feature.download.DownloadPathSelectDialog
import com.mz.game.feature.download.ensureStoragePermission
import com.mz.game.feature.hot.emoji.HotEmojiPickerSheet
import com.mz.game.utils.ImageUploadPreparer
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 一条回复最多附带的图片数。 */
private const val MAX_REPLY_IMAGES = 3

/**
 * 热点帖子详情：帖子正文、图片与附件、楼层式回复（排序、点赞、置顶、删除）、
 * 底部回复框（可带图片与表情），顶栏可置顶/编辑/删除帖子。
 *
 * [authorId] 是打开前已知的作者 id，帖子加载完成前用它判断是否为楼主；[isMember] 决定附件下载能否选会员线路。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HotPostDetailScreen(
    postId: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    currentUserId: String = "",
    isAdmin: Boolean = false,
    canReview: Boolean = false,
    isMember: Boolean = false,
    authorId: String? = null,
    onDeletedHotPost: () -> Unit = onBack,
    onEditHotPost: () -> Unit = {},
    onCenterDownloadManager: () -> Unit = {},
    onOpenUserProfile: (userId: String, username: String) -> Unit = { _, _ -> },
    onOpenSoftwareDetail: (softwareId: String) -> Unit = {},
    repository: HotPostRepository = remember { HotPostRepository() },
    imageRepository: SoftwareImageRepository = remember { SoftwareImageRepository() },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Keyed on postId, so a new postId throws away the previous post's replies, drafts and dialogs
    // instead of showing them for the new post.
    val post = remember(postId) { mutableStateOf<HotPostDto?>(null) }
    val loading = remember(postId) { mutableStateOf(true) }
    val replies = remember(postId) { mutableStateOf<List<HotReplyDto>>(emptyList()) }
    val repliesLoading = remember(postId) { mutableStateOf(false) }
    // The sort key is an opaque string that is handed to loadReplies; changing it restarts the
    // effect keyed on it.
    val replySortType = remember(postId) { mutableStateOf("1") }
    val expandedThreadIds = remember(postId) { mutableStateListOf<String>() }
    val replyTarget = remember(postId) { mutableStateOf<HotReplyDto?>(null) }
    val pendingDeleteReply = remember(postId) { mutableStateOf<HotReplyDto?>(null) }
    val showDeletePostConfirm = remember(postId) { mutableStateOf(false) }
    // Holds the ids of attachments with a download in flight. An id is added when a download
    // starts and removed in the helper's onFinished callback.
    val downloadingFileIds = remember(postId) { mutableStateListOf<String>() }
    val pendingDownloadFile = remember(postId) { mutableStateOf<HotPostFileDto?>(null) }
    val showDownloadPathDialog = remember(postId) { mutableStateOf(false) }

    val replyText = remember(postId) { mutableStateOf("") }
    val replyImages = remember(postId) { mutableStateListOf<ReplyComposerImage>() }
    val submittingReply = remember(postId) { mutableStateOf(false) }
    // Counts images that were picked but have not yet landed in replyImages, so the limit check
    // includes them.
    val uploadingImageCount = remember(postId) { mutableIntStateOf(0) }
    // UNLIMITED capacity: picking never waits for the upload loop.
    val imageUploadQueue = remember(postId) { Channel<Uri>(Channel.UNLIMITED) }
    // Not keyed on postId, unlike the state above, so it keeps its value across a postId change.
    val showEmojiPicker = remember { mutableStateOf(false) }
    // With partial expansion skipped, the sheet has only hidden and fully expanded states.
    val emojiSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    LaunchedEffect(postId) {
        // Runs once per postId; a new postId cancels the old load and starts another.
        loadPostOnce(repository, postId, loading, post, context)
    }
    // A sort change reloads every reply in the new order.
    LaunchedEffect(postId, replySortType.value) {
        loadReplies(repository, postId, repliesLoading, replySortType, replies, context)
    }
    LaunchedEffect(postId) {
        // The loop lives as long as this effect, so it is cancelled when the screen leaves
        // composition or postId changes.
        imageUploadLoop(imageUploadQueue, context, uploadingImageCount, imageRepository, replyImages)
    }

    val currentPost = post.value
    // Until the post arrives, the author id handed in by the opener decides ownership.
    val postAuthorId = currentPost?.author?.id?.takeIf { it.isNotBlank() } ?: authorId
    // The blank check keeps a logged-out user from matching a blank author id. For example,
    // currentUserId "" with authorId "" gives false.
    val isPostAuthor = currentUserId.isNotBlank() && postAuthorId == currentUserId
    // Editing and managing wait for the loaded post, but pinning replies (canPinReplies) only
    // needs author or admin status.
    val canEditPost = currentPost != null && isPostAuthor
    val canManagePost = currentPost != null && (isPostAuthor || isAdmin)
    val canPinReplies = isAdmin || isPostAuthor

    // maxItems caps a single pick at three, and the slot check below caps the running total.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = MAX_REPLY_IMAGES),
    ) { uris: List<Uri> ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // Images still uploading count against the limit as well as finished ones.
        val slotCount = MAX_REPLY_IMAGES - replyImages.size - uploadingImageCount.intValue
        if (slotCount <= 0) {
            Toast.makeText(context, "最多 $MAX_REPLY_IMAGES 张图片", Toast.LENGTH_SHORT).show()
            return@rememberLauncherForActivityResult
        }
        // Counted when picked, so a second pick sees the first one's images while they wait in
        // the queue; picks that could not be read are taken back off.
        val picked = minOf(uris.size, slotCount)
        uploadingImageCount.intValue += picked
        // Example: 3 URIs with 2 free slots count 2 up front. If queueImagePicks returns 1, then 2
        // - 1 = 1 is taken back off. If it returns 2, the count stays.
        scope.launch { uploadingImageCount.intValue -= picked - queueImagePicks(context, uris, slotCount, imageUploadQueue) }
    }

    if (showEmojiPicker.value) {
        HotEmojiPickerSheet(
            onDismiss = { scope.launch { hideEmojiSheet(emojiSheetState, showEmojiPicker) } },
            onEmojiClick = { emoji -> replyText.value += emoji },
            sheetState = emojiSheetState,
        )
    }

    // The dialog also needs a loaded post, because the confirm button acts on currentPost.
    if (showDeletePostConfirm.value && currentPost != null) {
        AlertDialog(
            onDismissRequest = { showDeletePostConfirm.value = false },
            title = { Text("删除帖子") },
            text = { Text("删除后帖子和全部回复都无法恢复，确定删除吗？") },
            confirmButton = {
                DeletePostConfirmButton(scope, repository, currentPost, context, onDeletedHotPost, showDeletePostConfirm)
            },
            dismissButton = { DeletePostDismissButton(showDeletePostConfirm) },
        )
    }

    // The dialog shows while a reply is pending deletion; clearing the value closes it.
    pendingDeleteReply.value?.let { reply ->
        AlertDialog(
            onDismissRequest = { pendingDeleteReply.value = null },
            title = { Text("删除回复") },
            text = { Text("确定删除这条回复吗？楼中楼回复会一并删除。") },
            confirmButton = {
                DeleteReplyButton(
                    reply, scope, repository, context, repliesLoading, postId,
                    replySortType, replies, loading, post, pendingDeleteReply,
                )
            },
            dismissButton = { DeleteConfirmButton(pendingDeleteReply) },
        )
    }
    // A tapped attachment waits in pendingDownloadFile until a path is chosen and storage access is
    // granted; a denied request leaves the helper's own permission toast.
    val pendingFilePath = remember(postId) { mutableStateOf<String?>(null) }
    // Both pending values are cleared before the download starts, so any further call finds
    // nothing and does nothing.
    val startPendingFileDownload: () -> Unit = {
        val file = pendingDownloadFile.value
        val path = pendingFilePath.value
        pendingDownloadFile.value = null
        pendingFilePath.value = null
        if (file != null && path != null) {
            // The guard keeps one entry per file id, so the single removal in onFinished clears
            // it.
            if (file.id !in downloadingFileIds) downloadingFileIds.add(file.id)
            HotPostFileDownloadHelper.start(
                context, file, path,
                onSuccess = { Toast.makeText(context, DownloadPathIds.displayLabel(path), Toast.LENGTH_SHORT).show() },
                onFinished = { downloadingFileIds.remove(file.id) },
            )
        }
    }
    val manageStorageLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { startPendingFileDownload() }
    val storagePermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { startPendingFileDownload() }
    // This snapshot lets onCopyLink keep the file after it clears pendingDownloadFile.
    val fileToDownload = pendingDownloadFile.value
    // The dialog needs both the flag and a pending file; closing it without a path drops the file.
    if (showDownloadPathDialog.value && fileToDownload != null) {
        DownloadPathSelectDialog(
            isMember = isMember,
            onDismiss = {
                showDownloadPathDialog.value = false
                pendingDownloadFile.value = null
            },
            onSelectPath = { path ->
                showDownloadPathDialog.value = false
                pendingFilePath.value = path
                ensureStoragePermission(context, manageStorageLauncher, storagePermissionLauncher, startPendingFileDownload)
            },
            onCopyLink = {
                showDownloadPathDialog.value = false
                pendingDownloadFile.value = null
                scope.launch { copyFileDownloadLink(downloadingFileIds, fileToDownload, context) }
            },
        )
    }

    Scaffold(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
        topBar = {
            HotPostDetailTopAppBar(
                onBackClick = onBack,
                currentPost = currentPost,
                onOpenDownloadManager = onCenterDownloadManager,
                isAdmin = isAdmin,
                scope = scope,
                repository = repository,
                context = context,
                loading = loading,
                postId = postId,
                post = post,
                canEditPost = canEditPost,
                onEditClick = onEditHotPost,
                canManagePost = canManagePost,
                showDeletePostConfirm = showDeletePostConfirm,
            )
        },
        bottomBar = {
            if (currentPost != null) {
                // The composer appears only after the post has loaded.
                HotReplyComposer(
                    replyText = replyText,
                    replyTarget = replyTarget,
                    replyImages = replyImages,
                    uploadingImageCount = uploadingImageCount.intValue,
                    submitting = submittingReply.value,
                    onPickImages = {
                        if (currentUserId.isBlank()) {
                            // Picking images needs a logged-in user, just like submitting.
                            Toast.makeText(context, "请先登录后再回复", Toast.LENGTH_SHORT).show()
                        } else {
                            imagePickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        }
                    },
                    onOpenEmoji = { showEmojiPicker.value = true },
                    onSubmit = {
                        if (currentUserId.isBlank()) {
                            Toast.makeText(context, "请先登录后再回复", Toast.LENGTH_SHORT).show()
                        } else {
                            // The submission runs in the composition's scope and is cancelled if
                            // the screen leaves.
                            scope.launch {
                                submitHotPostReply(
                                    repository, postId, replyImages, submittingReply, replyText, replyTarget,
                                    context, repliesLoading, replySortType, replies, loading, post,
                                )
                            }
                        }
                    },
                )
            }
        },
    ) { padding ->
        HotPostDetailContent(
            listState = listState,
            post = post,
            onSoftwareClick = onOpenSoftwareDetail,
            scope = scope,
            repository = repository,
            context = context,
            onUserClick = onOpenUserProfile,
            replySortType = replySortType,
            repliesLoading = repliesLoading,
            highlightReplyId = "",
            expandedThreadIds = expandedThreadIds,
            canPinReplies = canPinReplies,
            currentPost = currentPost,
            canReview = canReview,
            isAdmin = isAdmin,
            currentUserId = currentUserId,
            replyTarget = replyTarget,
            replies = replies,
            postId = postId,
            loading = loading,
            downloadingFileIds = downloadingFileIds,
            pendingDownloadFile = pendingDownloadFile,
            showDownloadPathDialog = showDownloadPathDialog,
            pendingDeleteReply = pendingDeleteReply,
        )(padding)
    }
}

/**
 * Fetches the post into [post] and clears [loading]. On failure the shown post stays as it was
 * (null on the first load, which shows "帖子不存在").
 */
internal suspend fun loadPost(
    repository: HotPostRepository,
    postId: String,
    loading: MutableState<Boolean>,
    post: MutableState<HotPostDto?>,
    context: Context,
) {
    // A success replaces the shown post. A failure only shows a toast and leaves the previous
    // value in place.
    repository.fetchPost(postId)
        .onSuccess { post.value = it }
        .onFailure { showErrorToast(context, it, "加载帖子失败") }
    // Loading is cleared after either outcome, so a failed load does not leave the spinner up.
    loading.value = false
}

// Image preparation runs off the calling coroutine's context.
private suspend fun prepareUpload(
    context: Context,
    uri: Uri
): ImageUploadPreparer.PreparedImage? = withContext(Dispatchers.IO) {
    // Reading and preparing the image run on the IO dispatcher. A null result tells uploadUri that
    // the image could not be read.
    ImageUploadPreparer.prepare(context, uri)
}

/**
 * Prepares and uploads one picked reply image. Null when it cannot be read, the upload fails or
 * the answer has no key; the prepared temporary file is deleted either way.
 */
internal suspend fun uploadUri(
    imageRepository: SoftwareImageRepository,
    context: Context,
    uri: Uri,
): ReplyComposerImage? {
    // This returns before the try block, because nothing was prepared and there is no file to
    // delete.
    val prepared = prepareUpload(context, uri) ?: return null
    try {
        // getOrNull turns a failed upload Result into null, which returns early.
        val uploaded = imageRepository.uploadImage(
            prepared.file,
            prepared.mimeType,
            prepared.preferredFileName("reply.jpg"),
        ).getOrNull() ?: return null
        // A missing key fails the image, while a missing url becomes an empty string.
        val key = uploaded.key ?: return null
        return ReplyComposerImage(key, uploaded.url.orEmpty())
    } finally {
        // The finally block deletes the temporary file on success, on each null return, and on an
        // exception or cancellation.
        prepared.file.delete()
    }
}
