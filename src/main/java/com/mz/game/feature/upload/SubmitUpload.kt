/*
 * Validates the upload form held in Compose state and turns it into a submission request. It then
 * sends the request through the repository, either as an update or as a new submission. Validation
 * writes the first problem it finds into the shared error state and stops. A save toggles the
 * submitting flag around the repository call, then shows a toast and calls the completion callback
 * on success, or stores the failure message.
 */
package com.mz.game.feature.upload

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.mz.game.data.remote.dto.CreateSoftwareSubmissionRequest
import com.mz.game.data.remote.dto.UserFileDto
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareOrientation
import com.mz.game.domain.model.SoftwarePlatform

internal suspend fun submitUpload(
    previewImages: SnapshotStateList<UploadedImage>,
    tags: SnapshotStateList<String>,
    isEditMode: Boolean,
    softwareRepository: SoftwareRepository,
    editSubmissionId: String?,
    errorMessage: MutableState<String?>,
    title: MutableState<String>,
    iconImage: MutableState<UploadedImage?>,
    selectedCategoryId: MutableState<String>,
    selectedFile: MutableState<UserFileDto?>,
    selectedPlatform: MutableState<SoftwarePlatform>,
    description: MutableState<String>,
    submitting: MutableState<Boolean>,
    selectedOrientation: MutableState<SoftwareOrientation>,
    context: Context,
    onSubmitted: () -> Unit
) {
    // Clears any earlier message so a passing submit leaves no stale error on screen.
    errorMessage.value = null
    if (title.value.isBlank()) {
        errorMessage.value = "请填写应用名称"
        return
    }
    if (iconImage.value == null) {
        errorMessage.value = "请上传应用图标"
        return
    }
    // A list of exactly one image fails this check, and two or more pass.
    if (previewImages.size < 2) {
        errorMessage.value = "请至少上传 2 张预览图"
        return
    }
    if (selectedCategoryId.value.isBlank()) {
        errorMessage.value = "请选择分类"
        return
    }
    if (selectedFile.value == null) {
        errorMessage.value = "请从网盘选择安装包文件"
        return
    }
    // validateFile returns a message when the file name does not suit the selected platform, and
    // null when it does.
    SoftwarePlatform.validateFile(selectedPlatform.value, selectedFile.value!!.fileName)?.let { fileError ->
        errorMessage.value = fileError
        return
    }
    if (description.value.isBlank()) {
        errorMessage.value = "请填写应用介绍"
        return
    }
    submitting.value = true
    // Title and description are trimmed here, after the blank checks above have rejected input
    // that is empty or whitespace only.
    val request = CreateSoftwareSubmissionRequest(
        title = title.value.trim(),
        categoryId = selectedCategoryId.value,
        tags = tags.toList(),
        iconKey = iconImage.value!!.key,
        previewImageKeys = previewImages.map { it.key },
        fileId = selectedFile.value!!.id,
        description = description.value.trim(),
        platform = selectedPlatform.value.apiValue,
        contentOrientation = selectedOrientation.value.apiValue
    )
    val result = if (isEditMode) {
        // In edit mode editSubmissionId must be non-null, or the !! throws before any request is
        // sent.
        softwareRepository.updateSoftware(editSubmissionId!!, request)
    } else {
        softwareRepository.submitSoftware(request)
    }
    // The flag is lowered before the result is handled, on both success and failure.
    submitting.value = false
    result.onSuccess {
        // The success value, a message from the repository, is shown as a long toast before
        // control leaves the screen via onSubmitted.
        Toast.makeText(context, it, Toast.LENGTH_LONG).show()
        onSubmitted()
    }
    result.onFailure { error ->
        errorMessage.value = error.message
    }
}
