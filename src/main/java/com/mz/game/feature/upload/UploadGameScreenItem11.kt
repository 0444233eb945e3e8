package com.mz.game.feature.upload

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.UserFileDto
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareOrientation
import com.mz.game.domain.model.SoftwarePlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 错误提示、提交（或保存修改）与取消按钮 */
internal class UploadGameScreenItem11(
    private val scope: CoroutineScope,
    private val isEditMode: Boolean,
    private val softwareRepository: SoftwareRepository,
    private val editSubmissionId: String?,
    private val context: Context,
    private val onSubmitted: () -> Unit,
    private val onBack: () -> Unit,
    private val errorMessage: MutableState<String?>,
    private val uploadingImage: MutableState<Boolean>,
    private val uploadingPreviewCount: MutableIntState,
    private val previewImages: SnapshotStateList<UploadedImage>,
    private val tags: SnapshotStateList<String>,
    private val title: MutableState<String>,
    private val iconImage: MutableState<UploadedImage?>,
    private val selectedCategoryId: MutableState<String>,
    private val selectedFile: MutableState<UserFileDto?>,
    private val selectedPlatform: MutableState<SoftwarePlatform>,
    private val description: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val selectedOrientation: MutableState<SoftwareOrientation>,
) {
    /**
     * Submitting waits until no icon or preview upload is running, so the request never carries a
     * half-finished image list.
     */
    @Composable
    operator fun invoke() {
        val imagesBusy = uploadingImage.value || uploadingPreviewCount.intValue > 0
        Column(modifier = Modifier.fillMaxWidth()) {
            errorMessage.value?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            if (imagesBusy) {
                Text(
                    text = "图片上传中，请稍候",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onBack, enabled = !submitting.value, modifier = Modifier.weight(1f)) {
                    Text("取消")
                }
                Button(
                    onClick = {
                        scope.launch {
                            submitUpload(
                                previewImages, tags, isEditMode, softwareRepository, editSubmissionId, errorMessage,
                                title, iconImage, selectedCategoryId, selectedFile, selectedPlatform, description,
                                submitting, selectedOrientation, context, onSubmitted,
                            )
                        }
                    },
                    enabled = !submitting.value && !imagesBusy,
                    modifier = Modifier.weight(1f),
                ) {
                    SubmitButtonLabel(isEditMode, submitting.value)
                }
            }
        }
    }
}
