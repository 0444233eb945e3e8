/*
 * Draws one row of the single-select file list for a lazy list, looked up by index. Each row is a
 * CloudFilePickerItem followed by a faint, inset divider. Clicking a row reports that file to
 * onSelect and then calls onDismiss.
 */
package com.mz.game.feature.upload

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.UserFileDto

class FileItemContent(
    private val items: List<UserFileDto>,
    private val selectedFileId: String?,
    private val onSelect: (UserFileDto) -> Unit,
    private val onDismiss: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, and an out-of-range index throws.
        val dto = items[index]
        // Exactly matching ids mark the row, for example selectedFileId "a1" highlights only the
        // file whose id is "a1".
        val isSelected = dto.id == selectedFileId
        // Keyed on onSelect, dto and onDismiss, so the click lambda is reused across
        // recompositions until one of them changes.
        val onClick = remember(onSelect, dto, onDismiss) {
            {
                // The file is reported before the dismissal runs.
                onSelect(dto)
                onDismiss()
            }
        }
        CloudFilePickerItem(
            file = dto,
            selected = isSelected,
            onClick = onClick,
        )
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 8.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
        )
    }
}
