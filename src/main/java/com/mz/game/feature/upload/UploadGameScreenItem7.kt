package com.mz.game.feature.upload

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.UserFileDto
import com.mz.game.domain.model.SoftwarePlatform

/** 平台类型选择；安装包须与平台相符 */
internal class UploadGameScreenItem7(
    private val selectedPlatform: MutableState<SoftwarePlatform>,
    private val selectedFile: MutableState<UserFileDto?>,
) {
    /**
     * Switching the platform drops a chosen file that does not fit the new platform (an APK only
     * fits 安卓游戏), so the package field and the picker, which lists files of that platform, agree.
     */
    @Composable
    operator fun invoke() {
        Text("平台类型", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SoftwarePlatform.entries.forEach { platform ->
                FilterChip(
                    selected = selectedPlatform.value == platform,
                    onClick = {
                        selectedPlatform.value = platform
                        val file = selectedFile.value
                        if (file != null && !SoftwarePlatform.matchesFileName(platform, file.fileName)) {
                            selectedFile.value = null
                        }
                    },
                    label = { Text(platform.label) },
                )
            }
        }
    }
}
