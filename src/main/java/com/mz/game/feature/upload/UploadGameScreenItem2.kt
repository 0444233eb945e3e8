package com.mz.game.feature.upload

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.SoftwareCategoryDto

/** 应用名称输入框与分类下拉 */
internal class UploadGameScreenItem2(
    private val title: MutableState<String>,
    private val categoryExpanded: MutableState<Boolean>,
    private val categories: MutableState<List<SoftwareCategoryDto>>,
    private val selectedCategoryId: MutableState<String>,
) {
    /**
     * The category field is read-only; a category changes only through the menu, which lists the
     * categories the screen loaded.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        Text("基本信息", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = title.value,
            onValueChange = { title.value = it },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("应用名称") },
            singleLine = true,
        )
        val selectedName = categories.value.firstOrNull { it.id == selectedCategoryId.value }?.name.orEmpty()
        ExposedDropdownMenuBox(
            expanded = categoryExpanded.value,
            onExpandedChange = { categoryExpanded.value = it },
            modifier = Modifier.padding(top = 8.dp),
        ) {
            OutlinedTextField(
                value = selectedName,
                onValueChange = { },
                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
                readOnly = true,
                label = { Text("分类") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = categoryExpanded.value) },
            )
            ExposedDropdownMenu(
                expanded = categoryExpanded.value,
                onDismissRequest = { categoryExpanded.value = false },
            ) {
                categories.value.forEach { category ->
                    DropdownMenuItem(
                        text = { Text(category.name) },
                        onClick = {
                            selectedCategoryId.value = category.id
                            categoryExpanded.value = false
                        },
                    )
                }
            }
        }
    }
}
