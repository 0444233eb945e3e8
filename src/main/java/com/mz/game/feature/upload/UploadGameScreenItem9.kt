/*
 * Renders the install-package field as a heading, a read-only text field and a hint line, all
 * driven by two shared states. The field text is derived from selectedFile. Tapping the field or
 * its trailing icon only sets showFilePickerDialog to true; showing a dialog and writing a choice
 * back into selectedFile happen wherever those states are observed.
 */
package com.mz.game.feature.upload

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.UserFileDto

/** 安装包文件选择输入框 */
internal class UploadGameScreenItem9(
    private val selectedFile: MutableState<UserFileDto?>,
    private val showFilePickerDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            "安装包（从网盘选择文件引用）",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        // With a null selectedFile this shows the placeholder. A positive fileSize appends the
        // formatted size, e.g. game.apk with 2048 gives "game.apk (" + formatBytes(2048) + ")". A
        // size of zero or less shows the bare name. onValueChange ignores input, so only
        // selectedFile changes this text.
        OutlinedTextField(
            value = selectedFile.value?.let { f -> if (f.fileSize > 0) "${f.fileName} (${formatBytes(f.fileSize)})" else f.fileName } ?: "点击选择网盘文件",
            onValueChange = { },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clickable { showFilePickerDialog.value = true },
            readOnly = true,
            label = { Text("网盘文件") },
            trailingIcon = {
                IconButton(onClick = { showFilePickerDialog.value = true }) {
                    // With a null description, accessibility services get no label for this
                    // button.
                    Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
                }
            }
        )
        Text(
            "支持搜索文件名与分页浏览，仅引用文件 ID",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
