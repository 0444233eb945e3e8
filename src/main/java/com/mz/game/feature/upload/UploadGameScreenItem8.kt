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
import com.mz.game.domain.model.SoftwareOrientation

/** 内容分级：默认按名称、介绍、标签与分类自动判断，手动选择后不再自动改动 */
internal class UploadGameScreenItem8(
    private val selectedOrientation: MutableState<SoftwareOrientation>,
    private val orientationManual: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Text("内容分级", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SoftwareOrientation.entries.forEach { orientation ->
                FilterChip(
                    selected = selectedOrientation.value == orientation,
                    onClick = {
                        selectedOrientation.value = orientation
                        orientationManual.value = true
                    },
                    label = { Text(orientation.label) },
                )
            }
        }
        Text(
            text = if (orientationManual.value) "已手动选择" else "已根据填写内容自动判断",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
