/*
 * Builds the form for submitting or editing a software listing: title, description, category,
 * tags, icon, up to five preview images, a chosen package file, platform and orientation. Each
 * field lives in a remembered state holder. The holders themselves, not their values, are handed
 * to UploadGameScreenContent, so the content composable reads and writes the same state this
 * screen owns. Image picks take one of two paths. An icon pick goes through the keyed effect on
 * pendingIconUri. Preview picks are sent into a channel that one long-lived effect drains one by
 * one, in pick order. Both paths upload through uploadUri and uploadPreparedImage, and a
 * SoftwareDisplayItem is rebuilt from the fields whenever they change.
 */
package com.mz.game.feature.upload

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.SoftwareCategoryDto
import com.mz.game.data.remote.dto.UserFileDto
import com.mz.game.data.repository.SoftwareImageRepository
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.domain.model.SoftwareOrientation
import com.mz.game.domain.model.SoftwarePlatform
import com.mz.game.feature.recommend.SoftwarePlatformCategories
import com.mz.game.utils.ImageUploadPreparer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val WEB_UPLOAD_URL = "https://portal.example"

/**
 * Drops the categories that SoftwarePlatformCategories flags as virtual platform categories and
 * keeps the rest in their original order.
 */
private fun uploadableCategories(categories: List<SoftwareCategoryDto>): List<SoftwareCategoryDto> {
    return categories.filterNot { SoftwarePlatformCategories.isVirtualPlatformCategory(it.id) }
}

/**
 * Keeps preferredId only when it is non-blank and present in the list; otherwise falls back to the
 * first category, or to an empty string when the list is empty. For example, preferredId "7"
 * against ids [3, 5] yields "3".
 */
private fun resolveUploadCategoryId(
    preferredId: String,
    categories: List<SoftwareCategoryDto>,
): String {
    return when {
        preferredId.isNotBlank() && categories.any { it.id == preferredId } -> preferredId
        else -> categories.firstOrNull()?.id ?: ""
    }
}

/**
 * Owns every piece of form state and the upload queues, then loads categories and, in edit mode,
 * the existing submission before rendering the scaffold.
 */
@Composable
fun UploadGameScreen(
    uploaderBio: String,
    uploaderName: String,
    onBack: () -> Unit,
    onSubmitted: () -> Unit,
    editSubmissionId: String? = null,
    modifier: Modifier = Modifier,
    softwareRepository: SoftwareRepository = remember { SoftwareRepository() },
    imageRepository: SoftwareImageRepository = remember { SoftwareImageRepository() },
) {
    // A blank id counts as create mode, the same as null.
    val isEditMode = !editSubmissionId.isNullOrBlank()
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Each holder is kept alongside its delegated var so the holder object can be passed down and
    // mutated by UploadGameScreenContent.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState
    val uploadingIconState = remember { mutableStateOf(false) }
    var uploadingIcon by uploadingIconState
    val uploadingPreviewCountState = remember { mutableIntStateOf(0) }
    var uploadingPreviewCount by uploadingPreviewCountState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val categoriesState = remember { mutableStateOf<List<SoftwareCategoryDto>>(emptyList()) }
    var categories by categoriesState
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    val descriptionState = remember { mutableStateOf("") }
    var description by descriptionState
    val selectedCategoryIdState = remember { mutableStateOf("") }
    var selectedCategoryId by selectedCategoryIdState
    var showValidation by remember { mutableStateOf(false) }
    val tagInputState = remember { mutableStateOf("") }
    var tagInput by tagInputState
    val showCategoryMenuState = remember { mutableStateOf(false) }
    var showCategoryMenu by showCategoryMenuState
    val showTagPickerState = remember { mutableStateOf(false) }
    val tags = remember { mutableStateListOf<String>() }
    val iconImageState = remember { mutableStateOf<UploadedImage?>(null) }
    var iconImage by iconImageState
    val previewImages = remember { mutableStateListOf<UploadedImage>() }
    val selectedFileState = remember { mutableStateOf<UserFileDto?>(null) }
    var selectedFile by selectedFileState
    val platformState = remember { mutableStateOf(SoftwarePlatform.PC) }
    var platform by platformState
    val orientationState = remember { mutableStateOf(SoftwareOrientation.ADULT) }
    var orientation by orientationState
    // While this stays false, the effect keyed on the form fields keeps reclassifying orientation;
    // loading a submission for edit sets it to true.
    val orientationManualState = remember { mutableStateOf(false) }
    var orientationManual by orientationManualState
    val cloudPickerOpenState = remember { mutableStateOf(false) }
    var cloudPickerOpen by cloudPickerOpenState

    // Setting a new URI restarts the icon upload effect and cancels any upload still running for
    // the previous URI.
    var pendingIconUri by remember { mutableStateOf<Uri?>(null) }
    // Unlimited capacity means send never suspends, so every accepted pick is queued at once,
    // whatever the upload speed.
    val previewUploadQueue = remember { Channel<Uri>(Channel.UNLIMITED) }
    // Picks that are queued or uploading and not yet added to previewImages.
    var queuedPreviewCount by remember { mutableIntStateOf(0) }

    // Compose cancels this block when pendingIconUri changes, and the finally block still runs for
    // the cancelled URI. Resetting pendingIconUri to null restarts the effect with null, which
    // returns at once.
    LaunchedEffect(pendingIconUri) {
        val uri = pendingIconUri ?: return@LaunchedEffect
        uploadingIcon = true
        try {
            val image = withContext(Dispatchers.IO) {
                uploadUri(context, imageRepository, uri, "icon")
            }
            if (image != null) {
                iconImage = image
            } else {
                errorMessage = "图标上传失败，请换一张图片后重试"
            }
        } finally {
            // Only the run whose URI is still current clears the flags; a cancelled run leaves
            // uploadingIcon to the newer run that replaced it.
            if (pendingIconUri == uri) {
                uploadingIcon = false
                pendingIconUri = null
            }
            // Non-content URIs point at local temporary copies
            if (uri.scheme != "content") {
                // runCatching keeps a failed delete from throwing out of the finally block; a null
                // path is simply skipped.
                runCatching { uri.path?.let { File(it).delete() } }
            }
        }
    }

    // Keyed on Unit, so one consumer loop lives as long as the screen and suspends while the
    // channel is empty. Uploads run one at a time, so uploadingPreviewCount is at most 1 here.
    LaunchedEffect(Unit) {
        for (uri in previewUploadQueue) {
            uploadingPreviewCount += 1
            try {
                val image = withContext(Dispatchers.IO) {
                    uploadUri(context, imageRepository, uri, "preview")
                }
                if (image != null) {
                    previewImages.add(image)
                } else {
                    errorMessage = "预览图上传失败，请换一张或稍后重试"
                }
            } finally {
                uploadingPreviewCount -= 1
                // Decremented on success and on failure alike; after a failure no image is added,
                // so the reserved slot under the five-image limit becomes free again.
                queuedPreviewCount -= 1
                if (uri.scheme != "content") {
                    runCatching { uri.path?.let { File(it).delete() } }
                }
            }
        }
    }

    // GetContent yields null when the user cancels. Picking the same URI while it is still pending
    // leaves the state unchanged, so the effect does not restart.
    val iconPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        coroutineScope.launch {
            // Clears a previous failure message before the new upload begins.
            errorMessage = null
            pendingIconUri = uri
        }
    }

    // Slots already filled and slots reserved by queued uploads both count against five. For
    // example, 3 images plus 1 queued and a pick of 4 gives remaining 1: the first URI is taken
    // and the toast reports the cut.
    val previewPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val remaining = (5 - previewImages.size - queuedPreviewCount).coerceAtLeast(0)
        when {
            uris.isEmpty() -> Unit
            remaining <= 0 -> {
                Toast.makeText(context, "最多 5 张预览图", Toast.LENGTH_SHORT).show()
            }
            else -> {
                val picked = uris.take(remaining)
                // Reserved right away, outside the coroutine, so a second pick made at once
                // already sees these slots as taken.
                queuedPreviewCount += picked.size
                if (uris.size > remaining) {
                    Toast.makeText(context, "最多 5 张，已选取前 $remaining 张", Toast.LENGTH_SHORT).show()
                }
                coroutineScope.launch {
                    errorMessage = null
                    picked.forEach { previewUploadQueue.send(it) }
                }
            }
        }
    }

    // Categories load first because the edit mapping below resolves a category by name against
    // this list. A failed category fetch leaves an empty list.
    LaunchedEffect(editSubmissionId) {
        loading = true
        errorMessage = null
        val categoriesResult = softwareRepository.fetchCategories()
        categories = uploadableCategories(categoriesResult.getOrNull().orEmpty())
        if (!isEditMode) {
            selectedCategoryId = resolveUploadCategoryId("", categories)
        } else {
            // isEditMode being true implies editSubmissionId is non-null and non-blank here.
            val editResult = softwareRepository.fetchSubmissionForEdit(editSubmissionId!!)
            editResult.onSuccess { item ->
                title = item.name
                description = item.intro
                // Prefers the stored categoryId, then a category whose name matches;
                // resolveUploadCategoryId then replaces an id missing from the list with the first
                // category.
                selectedCategoryId = resolveUploadCategoryId(
                    item.categoryId.takeIf { it.isNotBlank() }
                        ?: categories.firstOrNull { it.name == item.category }?.id.orEmpty(),
                    categories,
                )
                tags.clear()
                tags.addAll(item.tags)
                // The icon is restored only when a key exists, and its URL may end up empty.
                iconImage = item.iconKey.takeIf { it.isNotBlank() }?.let {
                    UploadedImage(it, item.iconUrl.orEmpty())
                }
                previewImages.clear()
                // URLs are paired with keys by index. A URL without a non-blank key at the same
                // index is skipped, and keys beyond the URL count are ignored.
                item.previewUrls.forEachIndexed { index, url ->
                    val key = item.previewImageKeys.getOrElse(index) { "" }
                    if (key.isNotBlank()) {
                        previewImages.add(UploadedImage(key, url))
                    }
                }
                // Placeholder file with size 0, so the preview shows its size as "0 B"; a blank
                // stored file name falls back to a fixed label.
                item.fileId?.let { fileId ->
                    selectedFile = UserFileDto(
                        id = fileId,
                        fileName = item.packageFileName.ifBlank { "当前安装包" },
                        fileSize = 0L,
                        status = "completed",
                    )
                }
                platform = item.platform
                orientation = item.orientation
                // Marks orientation as chosen so automatic classification won't overwrite the
                // loaded value.
                orientationManual = true
            }
            editResult.onFailure { errorMessage = it.message }
        }
        // Covers create mode, a failed edit fetch and a result whose category could not be
        // resolved.
        if (selectedCategoryId.isBlank()) {
            selectedCategoryId = resolveUploadCategoryId("", categories)
        }
        loading = false
        // An edit-load error takes precedence; the category error shows only when no other message
        // is set.
        if (categoriesResult.isFailure && errorMessage == null) {
            errorMessage = categoriesResult.exceptionOrNull()?.message
        }
    }

    // Arguments are positional: the open flag, the current file id, the platform, a dismiss lambda
    // that closes the dialog, a selection lambda that stores the file, and the repository.
    CloudFilePickerDialog(
        cloudPickerOpen,
        selectedFile?.id,
        platform,
        { cloudPickerOpen = false },
        { file -> selectedFile = file },
        softwareRepository,
    )

    // tags.joinToString() is used as the key because the state list object never changes identity;
    // the joined string changes whenever its contents do.
    LaunchedEffect(title, description, tags.joinToString(), selectedCategoryId, categories, orientationManual) {
        if (!orientationManual) {
            val category = categories.firstOrNull { it.id == selectedCategoryId }
            // Classification uses the selected category's name, or an empty string when no
            // category matches selectedCategoryId.
            orientation = SoftwareOrientation.classify(
                title,
                description,
                tags.toList(),
                category?.name.orEmpty(),
            )
        }
    }

    // The lists are keyed as toList() copies for the same reason, so any added or removed image or
    // tag rebuilds the item.
    val pendingPreviewItem = remember(
        title,
        description,
        uploaderBio,
        uploaderName,
        iconImage,
        selectedCategoryId,
        categories,
        platform,
        orientation,
        selectedFile,
        previewImages.toList(),
        tags.toList(),
    ) {
        val categoryName = categories.firstOrNull { it.id == selectedCategoryId }?.name.orEmpty()
        // A blank title shows placeholder text, and packageSize stays empty until a file is
        // selected.
        SoftwareDisplayItem(
            id = "preview",
            name = title.ifBlank { "应用名称预览" },
            category = categoryName,
            packageSize = selectedFile?.let { formatBytes(it.fileSize) }.orEmpty(),
            tag = categoryName,
            intro = description,
            uploaderName = uploaderName,
            uploaderBio = uploaderBio,
            iconUrl = iconImage?.url,
            previewUrls = previewImages.map { it.url },
            tags = tags.toList(),
            platform = platform,
            platformLabel = platform.label,
            orientation = orientation,
        )
    }

    // UploadGameScreenContent returns a function, which is invoked with the scaffold's inner
    // padding.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            UploadGameScreenTopBar(
                isEditMode = isEditMode,
                onBack = onBack,
            )
        },
    ) { padding ->
        UploadGameScreenContent(
            isEditMode = isEditMode,
            context = context,
            iconPicker = iconPicker,
            previewPicker = previewPicker,
            previewItem = pendingPreviewItem,
            scope = coroutineScope,
            softwareRepository = softwareRepository,
            editSubmissionId = editSubmissionId,
            onSubmitted = onSubmitted,
            onBack = onBack,
            loading = loadingState,
            title = titleState,
            categoryExpanded = showCategoryMenuState,
            categories = categoriesState,
            selectedCategoryId = selectedCategoryIdState,
            iconImage = iconImageState,
            uploadingPreviewCount = uploadingPreviewCountState,
            previewImages = previewImages,
            tags = tags,
            showTagPicker = showTagPickerState,
            tagInput = tagInputState,
            description = descriptionState,
            selectedPlatform = platformState,
            selectedFile = selectedFileState,
            selectedOrientation = orientationState,
            orientationManual = orientationManualState,
            showFilePickerDialog = cloudPickerOpenState,
            errorMessage = errorMessageState,
            uploadingImage = uploadingIconState,
            submitting = isSubmittingState,
        )(padding)
    }
}

/**
 * Card explaining the two-step flow, with a button that calls onOpenWebUpload and a caption
 * showing WEB_UPLOAD_URL.
 */
@Composable
internal fun WebUploadGuideCard(
    onOpenWebUpload: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(20.dp)
    // The shadow is applied before clip so it falls outside the rounded shape. The gradient comes
    // after clip so it stays inside it, and the container is transparent so the gradient shows
    // through.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 10.dp,
                shape = shape,
                spotColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.28f),
            )
            .clip(shape)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.65f),
                        MaterialTheme.colorScheme.surface,
                    ),
                ),
            ),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.UploadFile,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(10.dp),
                    )
                }
                Column(modifier = Modifier.padding(start = 14.dp)) {
                    Text(
                        text = "分步上传，更快过审",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "游戏文件与详情分开提交，流程更清晰",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            UploadFlowStepRow(
                icon = Icons.Outlined.UploadFile,
                badge = "1",
                title = "网页端",
                description = "前往 portal.example 上传安装包、APK 等游戏文件",
                accentColor = MaterialTheme.colorScheme.primary,
            )
            Spacer(modifier = Modifier.height(10.dp))
            UploadFlowStepRow(
                icon = Icons.Outlined.Description,
                badge = "2",
                title = "安卓端",
                description = "在本页填写应用名称、图标、预览图、分类与介绍等详情",
                accentColor = MaterialTheme.colorScheme.tertiary,
            )
            Spacer(modifier = Modifier.height(18.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.18f))
            Spacer(modifier = Modifier.height(18.dp))
            Button(
                onClick = onOpenWebUpload,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("网页上传")
            }
            Text(
                text = WEB_UPLOAD_URL.removePrefix("https://"),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
            )
        }
    }
}

/**
 * One numbered step: a circular badge, an icon and two text lines, with the badge and icon tinted
 * by accentColor.
 */
@Composable
private fun UploadFlowStepRow(
    icon: ImageVector,
    badge: String,
    title: String,
    description: String,
    accentColor: Color,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                shape = CircleShape,
                color = accentColor.copy(alpha = 0.14f),
            ) {
                Text(
                    text = badge,
                    color = accentColor,
                    fontWeight = FontWeight.Bold,
                )
            }
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 10.dp, top = 2.dp)
                    .size(20.dp),
                tint = accentColor,
            )
            Column(modifier = Modifier.padding(start = 10.dp)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

/**
 * Returns null when the repository result is a failure or carries no key; a missing URL becomes an
 * empty string. Exceptions are not caught here, but the prepared file is deleted in every case,
 * including cancellation.
 */
private suspend fun uploadPreparedImage(
    repository: SoftwareImageRepository,
    image: ImageUploadPreparer.PreparedImage,
    fileName: String,
): UploadedImage? {
    return try {
        val uploaded = repository.uploadImage(image.file, image.mimeType, fileName).getOrNull() ?: return null
        UploadedImage(key = uploaded.key ?: return null, url = uploaded.url.orEmpty())
    } finally {
        image.file.delete()
    }
}

/**
 * Returns null when ImageUploadPreparer.prepare yields nothing. Otherwise the preparer picks the
 * upload file name, with fallbackBaseName ("icon" or "preview" at the call sites) passed to it as
 * the base.
 */
private suspend fun uploadUri(
    context: Context,
    repository: SoftwareImageRepository,
    uri: Uri,
    fallbackBaseName: String,
): UploadedImage? {
    val prepared = ImageUploadPreparer.prepare(context, uri) ?: return null
    return uploadPreparedImage(repository, prepared, prepared.preferredFileName(fallbackBaseName))
}

/**
 * The key is always non-blank when built by this screen, because uploads and edit entries without
 * a key are dropped; the URL may be empty.
 */
internal data class UploadedImage(
    val key: String,
    val url: String,
)

/**
 * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context. Any failure, including no
 * activity to handle the intent, is caught and reported with a toast.
 */
internal fun openWebUploadPortal(context: Context) {
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(WEB_UPLOAD_URL)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }.onFailure {
        Toast.makeText(context, "无法打开浏览器", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Uses binary thresholds and the default locale's number formatting. For example, 1_572_864 gives
 * "1.50 MB", 1536 gives "1.5 KB", and 1023 or 0 stay as plain byte counts.
 */
internal fun formatBytes(bytes: Long): String {
    return when {
        bytes >= 1_048_576 -> "%.2f MB".format(bytes / 1_048_576.0)
        bytes >= 1024 -> "%.1f KB".format(bytes / 1024.0)
        else -> "$bytes B"
    }
}
