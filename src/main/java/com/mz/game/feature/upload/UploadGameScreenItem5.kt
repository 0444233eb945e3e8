package com.mz.game.feature.upload

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** 标签：已加标签（点按移除）与添加标签对话框 */
internal class UploadGameScreenItem5(
    private val tags: SnapshotStateList<String>,
    private val showTagPicker: MutableState<Boolean>,
    private val context: Context,
    private val tagInput: MutableState<String>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke() {
        Text("标签", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            tags.forEach { tag ->
                InputChip(
                    selected = false,
                    onClick = { tags.remove(tag) },
                    label = { Text(tag) },
                    trailingIcon = { Icon(Icons.Filled.Close, contentDescription = "移除标签 $tag") },
                )
            }
            AssistChip(
                onClick = { showTagPicker.value = true },
                label = { Text("添加标签") },
                leadingIcon = { Icon(Icons.Filled.Add, contentDescription = null) },
            )
        }
        if (showTagPicker.value) {
            AlertDialog(
                onDismissRequest = { showTagPicker.value = false },
                title = { Text("添加标签") },
                text = {
                    OutlinedTextField(
                        value = tagInput.value,
                        onValueChange = { tagInput.value = it },
                        label = { Text("标签名") },
                        singleLine = true,
                    )
                },
                confirmButton = {
                    TextButton(onClick = { addTag() }) { Text("添加") }
                },
                dismissButton = {
                    TextButton(onClick = { showTagPicker.value = false }) { Text("取消") }
                },
            )
        }
    }

    /** A blank input keeps the dialog open; a tag already in the list is not added twice. */
    private fun addTag() {
        val tag = tagInput.value.trim()
        if (tag.isEmpty()) return
        if (tag in tags) {
            Toast.makeText(context, "标签已存在", Toast.LENGTH_SHORT).show()
        } else {
            tags.add(tag)
        }
        tagInput.value = ""
        showTagPicker.value = false
    }
}
