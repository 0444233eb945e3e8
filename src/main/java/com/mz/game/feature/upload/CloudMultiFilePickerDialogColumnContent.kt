/*
 * Renders the body of a multi-select picker over cloud files: a title, a search row, a status
 * line, a result area and cancel and confirm buttons. All state lives in the MutableState holders
 * passed into the class, so this code only reads and writes them, and whoever owns those holders
 * drives loading, paging and errors. The result area picks one of four views in order: spinner,
 * error, empty message, or a lazy list with an optional load-more footer. Ticking a row updates
 * the id set and the id-to-file map together, and confirming turns the id set back into files
 * before calling onConfirm and then onDismiss.
 */
package com.mz.game.feature.upload

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.UserFileDto

/**
 * Holds no state of its own; each field is a shared holder, so changes made here reach the caller
 * that created it and the reverse. localSelectedIds and selectedFileById must stay in step,
 * because confirmation looks each selected id up in the map.
 */
private class CloudMultiFilePickerDialogColumnContent(
    private val searchInput: MutableState<String>,
    private val appliedQuery: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val total: MutableIntState,
    private val localSelectedIds: MutableState<Set<String>>,
    private val listState: LazyListState,
    private val selectedFileById: MutableState<Map<String, UserFileDto>>,
    private val errorMessage: MutableState<String?>,
    private val files: MutableState<List<UserFileDto>>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val manualLoadMoreTrigger: MutableIntState,
    private val onDismiss: () -> Unit,
    private val onConfirm: (List<UserFileDto>) -> Unit
) {

    /**
     * Reads the state holders during composition, so a change to any of them recomposes the parts
     * that read it.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            Text(
                text = "选择附件文件",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "可多选，仅可选择已上传完成的文件",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp, bottom = 12.dp)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field edits only searchInput; appliedQuery changes only through applySearch,
                // which the keyboard Search action and the icon button both call with the same two
                // holders.
                OutlinedTextField(
                    value = searchInput.value,
                    onValueChange = { searchInput.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = {
                        Text("搜索文件名")
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        applySearch (searchInput, appliedQuery)
                    } )
                )
                IconButton(onClick = {
                    applySearch (searchInput, appliedQuery)
                }) {
                    Icon(Icons.Default.Search, contentDescription = "搜索")
                }
            }
            // The count line is hidden while loading and when total is zero. For example, total 35
            // with two ids selected shows 35 files and 2 selected. The selected count comes from
            // the id set, not from the loaded list.
            if (!loading.value && total.intValue > 0) {
                Text(
                    text = "共 ${total.intValue} 个文件，已选 ${localSelectedIds.value.size} 个",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
                )
            }
            // Clamps the result area between 120 and 420 dp, so the dialog stays within that
            // height range whether it shows a spinner, a message or a long list.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 120.dp, max = 420.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Branch order matters: loading wins over an error, and an error wins over an
                // empty list. The list is therefore hidden whenever loading is true, even if files
                // still holds earlier results.
                when {
                    loading.value -> {
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(28.dp))
                        }
                    }
                    errorMessage.value != null -> {
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = errorMessage.value ?: "加载失败",
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                    files.value.isEmpty() -> {
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            // The message depends on the applied query, not on the text being
                            // typed. A blank applied query means there are no files at all;
                            // otherwise the search matched nothing.
                            Text(
                                text = if (appliedQuery.value.isBlank()) "暂无已完成文件" else "未找到匹配文件",
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    else -> {
                        // The content lambda is remembered with the two selection holders as keys.
                        // Those holder objects keep their identity, so the same lambda is reused
                        // across recompositions and reads files, selection and paging flags each
                        // time the list runs it.
                        LazyColumn(
                            state = listState,
                            content = remember<LazyListScope.() -> Unit>(localSelectedIds, selectedFileById) {
                                {
                                    // Rows are keyed by file id, so ids must be unique within
                                    // files, since Compose rejects a repeated key in one lazy
                                    // list. Checking a row adds the id to the set and the file to
                                    // the map, and unchecking removes both. Adding an id that is
                                    // already present leaves the set unchanged.
                                    items(files.value, key = { file -> file.id }) { file ->
                                        CloudFileItem(
                                            file = file,
                                            checked = localSelectedIds.value.contains(file.id),
                                            onCheckedChange = { checked ->
                                                val id = file.id
                                                if (checked) {
                                                    localSelectedIds.value =
                                                        localSelectedIds.value + id
                                                    selectedFileById.value =
                                                        selectedFileById.value + (id to file)
                                                } else {
                                                    localSelectedIds.value =
                                                        localSelectedIds.value - id
                                                    selectedFileById.value =
                                                        selectedFileById.value - id
                                                }
                                            }
                                        )
                                    }
                                    // The footer shows while a page is loading or while more pages
                                    // remain. Its manual action only increments
                                    // manualLoadMoreTrigger; no page request is made here.
                                    if (loadingMore.value || hasMore.value) {
                                        item(key = "cloud_multi_file_picker_load_more") {
                                            CloudLoadMoreFooter(
                                                loadingMore = loadingMore.value,
                                                onManualLoad = {
                                                    manualLoadMoreTrigger.intValue++
                                                }
                                            )
                                        }
                                    }
                                }
                            }
                        )
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = onDismiss) { Text("取消") }

                // The handler is remembered on the holders and callbacks, so it reads the
                // selection at tap time rather than when it was created. The button is enabled
                // only while at least one id is selected.
                Button(
                    onClick = remember(localSelectedIds, selectedFileById, onConfirm, onDismiss) {
                        {
                            // mapNotNull drops any selected id that has no entry in
                            // selectedFileById, and the result follows the iteration order of the
                            // id set. The lambda parameter named localSelectedIds is a single id
                            // and shadows the field.
                            onConfirm(
                                localSelectedIds.value.mapNotNull { localSelectedIds ->
                                    selectedFileById.value[localSelectedIds]
                                }
                            )
                            // onDismiss runs after onConfirm, so the caller receives the chosen
                            // files before the close callback fires.
                            onDismiss()
                        }
                    },
                    enabled = localSelectedIds.value.isNotEmpty(),
                    modifier = Modifier.padding(start = 8.dp)
                ) {
                    Text("添加附件")
                }
            }
        }
    }

}
