/*
 * Builds the body of the upload/edit screen from state holders owned by the caller. While loading
 * is true it shows only a centred spinner; otherwise it shows a padded LazyColumn of form
 * sections. Each section is a small class built inside its list item and given only the state it
 * needs, so several sections share the same MutableState objects. For example, title, iconImage,
 * tags, description, selectedFile, selectedOrientation, previewImages and uploadingPreviewCount go
 * to an input section and again to the final section, together with the repository, scope and
 * callbacks.
 */
package com.mz.game.feature.upload

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.SoftwareCategoryDto
import com.mz.game.data.remote.dto.UserFileDto
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.domain.model.SoftwareOrientation
import com.mz.game.domain.model.SoftwarePlatform
import kotlinx.coroutines.CoroutineScope

/** 主内容 LazyColumn 与各区块调用 */
internal class UploadGameScreenContent(
    private val isEditMode: Boolean,
    private val context: Context,
    private val iconPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val previewPicker: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
    private val previewItem: SoftwareDisplayItem,
    private val scope: CoroutineScope,
    private val softwareRepository: SoftwareRepository,
    private val editSubmissionId: String?,
    private val onSubmitted: () -> Unit,
    private val onBack: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val categoryExpanded: MutableState<Boolean>,
    private val categories: MutableState<List<SoftwareCategoryDto>>,
    private val selectedCategoryId: MutableState<String>,
    private val iconImage: MutableState<UploadedImage?>,
    private val uploadingPreviewCount: MutableIntState,
    private val previewImages: SnapshotStateList<UploadedImage>,
    private val tags: SnapshotStateList<String>,
    private val showTagPicker: MutableState<Boolean>,
    private val tagInput: MutableState<String>,
    private val description: MutableState<String>,
    private val selectedPlatform: MutableState<SoftwarePlatform>,
    private val selectedFile: MutableState<UserFileDto?>,
    private val selectedOrientation: MutableState<SoftwareOrientation>,
    private val orientationManual: MutableState<Boolean>,
    private val showFilePickerDialog: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val uploadingImage: MutableState<Boolean>,
    private val submitting: MutableState<Boolean>
) {
    // Reading loading.value here subscribes this composition to it, so changing that flag
    // recomposes between the spinner and the form.
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        if (loading.value) {
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // The early return keeps the form out of the tree while loading; nothing below runs in
            // that pass.
            return
        }
        // The same innerPadding as the spinner keeps both states in the same area, and the 16.dp
        // content padding plus 16.dp spacing separates every entry.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The guide entry is added only when creating, so in edit mode the list starts with
            // the title and category section.
            if (!isEditMode) {
                item { WebUploadGuideItem(context) }
            }
            // Section objects are recreated whenever their item recomposes, but they receive only
            // the caller's state holders, so the entered values survive that recreation.
            item { UploadGameScreenItem2(title, categoryExpanded, categories, selectedCategoryId).invoke() }
            item { UploadIconItem(iconPicker, context, iconImage).invoke(this) }
            // previewImages and uploadingPreviewCount given here are the same objects passed to
            // the submit section at the end.
            item { with(PreviewHeader(previewPicker, uploadingPreviewCount, previewImages)) { Content() } }
            item { UploadGameScreenItem5(tags, showTagPicker, context, tagInput).invoke() }
            item { UploadGameScreenItem6(description).invoke() }
            // selectedFile is shared with the file field two entries below, so both sections see
            // the same chosen file.
            item { UploadGameScreenItem7(selectedPlatform, selectedFile).invoke() }
            item { UploadGameScreenItem8(selectedOrientation, orientationManual).invoke() }
            item { UploadGameScreenItem9(selectedFile, showFilePickerDialog).invoke(this) }
            // This is called directly in the list builder rather than wrapped in item, so it adds
            // its own entries to the list.
            PreviewSectionItem(previewItem)
            // The final section receives nearly all the form state plus the repository, scope,
            // edit id and callbacks; errorMessage, uploadingImage and submitting are passed to no
            // other section here.
            item { UploadGameScreenItem11(
                scope = scope,
                isEditMode = isEditMode,
                softwareRepository = softwareRepository,
                editSubmissionId = editSubmissionId,
                context = context,
                onSubmitted = onSubmitted,
                onBack = onBack,
                errorMessage = errorMessage,
                uploadingImage = uploadingImage,
                uploadingPreviewCount = uploadingPreviewCount,
                previewImages = previewImages,
                tags = tags,
                title = title,
                iconImage = iconImage,
                selectedCategoryId = selectedCategoryId,
                selectedFile = selectedFile,
                selectedPlatform = selectedPlatform,
                description = description,
                submitting = submitting,
                selectedOrientation = selectedOrientation
            ).invoke() }
        }
    }
}
