/*
 * Draws one row of a multi-select file list: the file at the given index, marked selected if its
 * id is in localSelectedIds, then a faint divider. Tapping a row toggles it in both shared states
 * together, the id set and the id-to-file map, so the two stay in step.
 */
package com.mz.game.feature.upload

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.UserFileDto

/** 文件条目：可点击多选 */
class SelectableFileItem(
    private val items: List<UserFileDto>,
    private val localSelectedIds: MutableState<Set<String>>,
    private val selectedFileById: MutableState<Map<String, UserFileDto>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val dto = items[index]
        val selected = dto.id in localSelectedIds.value
        CloudFilePickerItem(
            file = dto,
            selected = selected,
            onClick = {
                val isSel = dto.id in localSelectedIds.value
                localSelectedIds.value = if (isSel) localSelectedIds.value - dto.id else localSelectedIds.value + dto.id
                selectedFileById.value = if (isSel) selectedFileById.value - dto.id else selectedFileById.value + (dto.id to dto)
            }
        )
        HorizontalDivider(
            modifier  = Modifier.padding(horizontal = 8.dp),
            color     = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
    }
}
