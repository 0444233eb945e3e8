/*
 * Builds a screen for writing a new hot post or editing an existing one, then sends it through
 * HotPostRepository's createPost or updatePost. The editor's fields live in remembered Compose
 * state, most of it keyed on editPostId; when editing, a LaunchedEffect fetches the post and
 * applyPostToEditor copies it into that state through setter lambdas. Picked images go into an
 * unlimited Channel that a single effect drains one at a time through uploadEditorImageUri, while
 * uploadingCount rises when images are queued and falls as each one finishes. The publish button
 * stays disabled while anything is loading, uploading or submitting. It sends the uploaded image
 * keys, cloud file ids, topic id and software id along with the trimmed text.
 */
package com.mz.game.feature.hot

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.VideogameAsset
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.remote.dto.HotTopicDto
import com.mz.game.data.remote.dto.UserFileDto
import com.mz.game.data.repository.HotPostCreateResult
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.data.repository.SoftwareImageRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.domain.model.SoftwarePlatform
import com.mz.game.feature.hot.emoji.HotEmojiPickerSheet
import com.mz.game.feature.upload.CloudMultiFilePickerDialog
import com.mz.game.utils.ImageUploadPreparer
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Enforced in onTitleChange with take, so pasted text longer than this keeps only its first 80
 * characters.
 */
private const val MAX_TITLE_LENGTH = 80

/**
 * Typed or pasted content is cut to this length by take, while an emoji that would pass it is
 * ignored instead of being inserted.
 */
private const val MAX_CONTENT_LENGTH = 2000

/**
 * Shared by the system picker's maxItems, the remaining-slot check before queueing, and the image
 * section subtitle.
 */
private const val MAX_HOT_IMAGES = 7

private const val WEB_FILE_UPLOAD_URL = "https://upload.example"

/**
 * A null or blank editPostId means create mode. preselectSoftware sets both the starting software
 * and the starting type. The default repositories are wrapped in remember so one instance is kept
 * across recompositions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HotPostEditorScreen(
    onBackClick: () -> Unit,
    onPublished: (HotPostCreateResult) -> Unit,
    modifier: Modifier = Modifier,
    editPostId: String? = null,
    preselectSoftware: SoftwareDisplayItem? = null,
    repository: HotPostRepository = remember { HotPostRepository() },
    imageRepository: SoftwareImageRepository = remember { SoftwareImageRepository() },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // A blank id counts as no id here, and the load effect and the submit handler apply the same
    // check.
    val isEditing = !editPostId.isNullOrBlank()
    // Keyed on editPostId so a different id resets the form. Starting as true in edit mode shows
    // the spinner instead of an empty form before the fetch begins.
    var isLoadingPost by remember(editPostId) { mutableStateOf(isEditing) }
    var type by remember(editPostId) {
        mutableStateOf(if (preselectSoftware != null) "recommend_software" else "chat")
    }
    var title by remember(editPostId) { mutableStateOf("") }
    var content by remember(editPostId) { mutableStateOf("") }
    var selectedSoftware by remember(editPostId) { mutableStateOf(preselectSoftware) }
    var selectedTopicId by remember(editPostId) { mutableStateOf<String?>(null) }
    // Not keyed on editPostId, so topics, dialog flags and the submitting flag carry over when the
    // id changes.
    var topics: List<HotTopicDto> by remember { mutableStateOf(emptyList()) }
    var isSoftwarePickerOpen by remember { mutableStateOf(false) }
    var isCloudFilePickerOpen by remember { mutableStateOf(false) }
    var isEmojiSheetOpen by remember { mutableStateOf(false) }
    var isSubmitting by remember { mutableStateOf(false) }

    val emojiSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Not keyed on editPostId either; applyPostToEditor clears both lists before filling them, so
    // a loaded post replaces rather than appends.
    val images = remember { mutableStateListOf<EditorImage>() }
    val cloudFiles = remember { mutableStateListOf<UserFileDto>() }
    // 上传队列：逐张异步上传，uploadingCount 记录排队中及正在上传的数量
    var uploadingCount by remember(editPostId) { mutableIntStateOf(0) }
    // Recreated when editPostId changes, which also restarts the consumer effect keyed on it.
    // UNLIMITED capacity means send never has to wait for the consumer.
    val uploadQueue = remember(editPostId) { Channel<Uri>(Channel.UNLIMITED) }

    // Runs once per composition entry; on failure topics stays an empty list and no message is
    // shown.
    LaunchedEffect(Unit) {
        val topicResult = repository.fetchTopics()
        if (topicResult.isSuccess) {
            topics = topicResult.getOrThrow()
        }
    }

    // Returns early in create mode, leaving isLoadingPost at its initial false. On failure the
    // form stays empty and only a toast is shown, but the spinner is still cleared below.
    LaunchedEffect(editPostId) {
        val postId = editPostId?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        isLoadingPost = true
        val result = repository.fetchPost(postId)
        if (result.isSuccess) {
            val post = result.getOrThrow()
            // Setter lambdas let the helper write the delegated state variables, which cannot be
            // passed by reference.
            applyPostToEditor(
                images = images,
                cloudFiles = cloudFiles,
                type = { type = it },
                title = { title = it },
                content = { content = it },
                selectedSoftware = { selectedSoftware = it },
                selectedTopicId = { selectedTopicId = it },
                post = post,
            )
        } else {
            result.exceptionOrNull()?.let { showErrorToast(context, it, "加载帖子失败") }
        }
        isLoadingPost = false
    }

    // A single loop consumes the queue, so uploads run one after another in the order they were
    // sent, and images end up in pick order.
    LaunchedEffect(uploadQueue) {
        for (uri in uploadQueue) {
            try {
                val uploaded = uploadEditorImageUri(
                    imageRepository = imageRepository,
                    context = context,
                    uri = uri,
                )
                // A null result covers failed preparation, a failed upload and a missing key; the
                // image is then simply not added.
                if (uploaded != null) images.add(uploaded)
                else {
                    Toast.makeText(context, "图片上传失败", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs even when the upload throws or the effect is cancelled, so each image taken
                // from the queue comes off the counter and canPublish is not left disabled.
                uploadingCount -= 1
                // 非 content:// 的本地缓存文件在此处删除
                if (uri.scheme != "content") {
                    // runCatching keeps a failing delete from throwing out of the finally block
                    // and stopping the queue loop.
                    runCatching { File(uri.path ?: "").delete() }
                }
            }
        }
    }

    // The launcher may return up to MAX_HOT_IMAGES uris even when fewer slots remain, so the count
    // is trimmed again below.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = MAX_HOT_IMAGES),
    ) { uris: List<Uri> ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // The remaining slots count finished uploads in images plus queued or running uploads.
        // Example: with 5 images and 4 picked, remain is 2 and only the first 2 are queued; the
        // other 2 are dropped.
        val remain = MAX_HOT_IMAGES - images.size - uploadingCount
        if (remain <= 0) {
            Toast.makeText(context, "最多 $MAX_HOT_IMAGES 张图片", Toast.LENGTH_SHORT).show()
            return@rememberLauncherForActivityResult
        }
        // 只把剩余名额内的图片放入上传队列
        val queued = uris.take(remain)
        // Raised synchronously before any send, so canPublish turns false right away and a second
        // pick made before the first uploads finish already sees these slots as taken.
        uploadingCount += queued.size
        // send is a suspend call, so it needs a coroutine even though the unlimited channel never
        // makes it wait.
        scope.launch {
            queued.forEach { uploadQueue.send(it) }
        }
    }

    if (isSoftwarePickerOpen) {
        SoftwarePickerDialog(
            onDismiss = { isSoftwarePickerOpen = false },
            onPick = {
                selectedSoftware = it
                isSoftwarePickerOpen = false
            },
        )
    }

    if (isEmojiSheetOpen) {
        HotEmojiPickerSheet(
            onDismiss = {
                scope.launch {
                    // Hiding first lets the sheet animate out before the flag removes it from
                    // composition.
                    emojiSheetState.hide()
                    isEmojiSheetOpen = false
                }
            },
            onEmojiClick = { emoji ->
                if (content.length + emoji.length <= MAX_CONTENT_LENGTH) {
                    // Only reached when the whole emoji fits. For example, at 1999 characters a
                    // 2-character emoji is skipped rather than cut to 1.
                    content += emoji
                }
            },
            sheetState = emojiSheetState,
        )
    }

    // Always composed and shown through visible. Confirming adds only ids not already listed and
    // never removes existing files, so removal goes through onRemove.
    CloudMultiFilePickerDialog(
        visible = isCloudFilePickerOpen,
        selectedFileIds = cloudFiles.map { it.id }.toSet(),
        onDismiss = { isCloudFilePickerOpen = false },
        onConfirm = { picked ->
            val existingIds = cloudFiles.map { it.id }.toSet()
            picked.filter { it.id !in existingIds }.forEach { cloudFiles.add(it) }
        },
    )

    // Text rules use trimmed lengths. For example, a title of " a " trims to 1 character and keeps
    // the button disabled even though its raw length is 3.
    val canPublish = !isSubmitting &&
        !isLoadingPost &&
        uploadingCount == 0 &&
        title.trim().length >= 2 &&
        content.trim().length >= 2

    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
        topBar = {
            TopAppBar(
                title = { Text(if (isEditing) "编辑帖子" else "发帖") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(
                            imageVector = Icons.Filled.ArrowBack,
                            contentDescription = "返回",
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
        bottomBar = {
            Button(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                enabled = canPublish,
                onClick = {
                    val postId = editPostId?.takeIf { it.isNotBlank() }
                    val normalizedTitle = title.trim()
                    val normalizedContent = content.trim()
                    isSubmitting = true
                    scope.launch {
                        // The image keys and file ids are read at submit time in their current
                        // list order. A null postId selects createPost, and any non-blank id
                        // selects updatePost.
                        val result = if (postId == null) {
                            repository.createPost(
                                type = type,
                                title = normalizedTitle,
                                content = normalizedContent,
                                topicId = selectedTopicId,
                                softwareId = selectedSoftware?.id,
                                imageKeys = images.map { it.key },
                                fileIds = cloudFiles.map { it.id },
                            )
                        } else {
                            repository.updatePost(
                                postId,
                                type = type,
                                title = normalizedTitle,
                                content = normalizedContent,
                                topicId = selectedTopicId,
                                softwareId = selectedSoftware?.id,
                                imageKeys = images.map { it.key },
                                fileIds = cloudFiles.map { it.id },
                            )
                        }
                        // On success the caller receives the repository result through
                        // onPublished. On failure only an error toast is shown and the form keeps
                        // its contents.
                        result.fold(
                            onSuccess = {
                                Toast.makeText(context, if (isEditing) "保存成功" else "发布成功", Toast.LENGTH_SHORT).show()
                                onPublished(it)
                            },
                            onFailure = {
                                showErrorToast(context, it, if (isEditing) "保存失败" else "发布失败")
                            },
                        )
                        // Reached after both branches, so a failed submit re-enables the button
                        // for another try.
                        isSubmitting = false
                    }
                },
            ) {
                Text(
                    when {
                        // The label switches to the in-progress text while the request is running.
                        isSubmitting -> if (isEditing) "保存中…" else "发布中…"
                        else -> if (isEditing) "保存" else "发布"
                    },
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
    ) { innerPadding ->
        if (isLoadingPost) {
            Box(
                modifier = Modifier
                    .padding(innerPadding)
                    .fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
            // Skips the form entirely while the post is loading, so the fields cannot be edited
            // before applyPostToEditor fills them.
            return@Scaffold
        }

        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            HotEditorSectionCard(
                title = "帖子内容",
                subtitle = "选择类型并填写标题与正文",
                icon = Icons.Outlined.Edit,
            ) {
                // Length caps are applied in these change callbacks, not inside the fields
                // component.
                HotPostEditorTypeFields(
                    type = type,
                    onTypeChange = { type = it },
                    topics = topics,
                    selectedTopicId = selectedTopicId,
                    onTopicChange = { selectedTopicId = it },
                    title = title,
                    onTitleChange = { title = it.take(MAX_TITLE_LENGTH) },
                    content = content,
                    onContentChange = { content = it.take(MAX_CONTENT_LENGTH) },
                    onOpenEmoji = { isEmojiSheetOpen = true },
                )
            }

            HotEditorSectionCard(
                title = "图片",
                subtitle = "最多 $MAX_HOT_IMAGES 张，与上传页相同压缩规则",
                icon = Icons.Outlined.Image,
            ) {
                // Removal matches by key, so every entry with that key goes, and the freed slot is
                // counted at the next pick.
                HotEditorImagePickerRow(
                    images = images,
                    uploadingCount = uploadingCount,
                    onPickImages = {
                        imagePickerLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    onRemoveImage = { key ->
                        images.removeAll { it.key == key }
                    },
                )
            }

            HotEditorSectionCard(
                title = "附件文件",
                subtitle = "从网盘多选，读者可在帖子内下载",
                icon = Icons.Outlined.AttachFile,
            ) {
                // remove drops the first element equal to f.
                HotEditorCloudFilesSection(
                    files = cloudFiles,
                    onAdd = { isCloudFilePickerOpen = true },
                    onRemove = { f -> cloudFiles.remove(f) },
                )
            }

            HotEditorSectionCard(
                title = "关联软件",
                subtitle = "推荐或求助时可绑定软件，方便进入讨论组",
                icon = Icons.Outlined.VideogameAsset,
            ) {
                // selectedSoftware is a delegated var, so the null check does not smart-cast it
                // and !! is needed below.
                if (selectedSoftware != null) {
                    HotEditorSelectedSoftwareCard(
                        software = selectedSoftware!!,
                        onClear = { selectedSoftware = null },
                    )
                } else {
                    OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = { isSoftwarePickerOpen = true }) {
                        Icon(Icons.Filled.Search, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("选择关联软件")
                    }
                }
            }
        }
    }
}

/**
 * Returns null if preparation yields nothing, the upload result is a failure, or the response has
 * no key, and a missing url becomes an empty string. Only preparation is moved to the IO
 * dispatcher, and the upload call runs in the caller's context.
 */
private suspend fun uploadEditorImageUri(
    imageRepository: SoftwareImageRepository,
    context: Context,
    uri: Uri,
): EditorImage? {
    // 仅压缩准备在 IO 线程执行
    val prepared = withContext(Dispatchers.IO) {
        ImageUploadPreparer.prepare(context, uri)
    } ?: return null
    // The finally block deletes the prepared file whether the upload succeeds, returns null or
    // throws.
    try {
        val uploaded = imageRepository.uploadImage(
            prepared.file,
            prepared.mimeType,
            prepared.preferredFileName("hot.jpg"),
        ).getOrNull() ?: return null
        // The key is required because submission sends image keys, while the url is only for
        // display.
        val key = uploaded.key ?: return null
        return EditorImage(key, uploaded.url.orEmpty())
    } finally {
        prepared.file.delete()
    }
}

/**
 * Copies a fetched post into the editor. Both lists are replaced, and blank icon URLs and blank
 * topic ids become null.
 */
private fun applyPostToEditor(
    images: MutableList<EditorImage>,
    cloudFiles: MutableList<UserFileDto>,
    type: (String) -> Unit,
    title: (String) -> Unit,
    content: (String) -> Unit,
    selectedSoftware: (SoftwareDisplayItem?) -> Unit,
    selectedTopicId: (String?) -> Unit,
    post: HotPostDto,
) {
    type(post.type)
    title(post.title)
    content(post.content)
    images.clear()
    images.addAll(post.images.map { EditorImage(it.key, it.url) })
    cloudFiles.clear()
    cloudFiles.addAll(
        post.files.map {
            // Each attached file is rebuilt with the fixed value "ready" as its fourth constructor
            // argument, because the post's file entries carry only id, name and size.
            UserFileDto(
                it.id,
                it.fileName,
                it.fileSize,
                "ready",
            )
        },
    )
    selectedSoftware(
        post.software?.let { dto ->
            SoftwareDisplayItem(
                id = dto.id,
                name = dto.title,
                uploaderId = dto.uploaderId,
                iconUrl = dto.iconUrl.takeIf { it.isNotBlank() },
                platform = SoftwarePlatform.fromApiValue(dto.platform),
                platformLabel = SoftwarePlatform.fromApiValue(dto.platform).label,
            )
        },
    )
    // A blank topic id is stored as null, which is the same as having no topic selected.
    selectedTopicId(post.topic?.id?.takeIf { it.isNotBlank() })
}
