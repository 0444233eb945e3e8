/*
 * Two dialogs let the user pick completed cloud files from SoftwareRepository.fetchCompletedFiles.
 * One returns a single file and the other a set, and both request 20 items at a time by server
 * offset. Each dialog keeps its list, total, flags and offset in MutableState holders and hands
 * them to a top-level suspend loader, which writes straight into the state that drives the UI. A
 * debounced search text, the platform and a retry counter restart the list from offset 0. A
 * snapshotFlow on scroll position and a "Load next page" button ask for further pages. Rows are
 * drawn by CloudFilePickerItem, which the multi picker wraps with a checkbox.
 */
package com.mz.game.feature.upload

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.mz.game.data.remote.dto.UserFileDto
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwarePlatform
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.coroutines.coroutineContext

/**
 * Cloud file picker (completed files only). Loads 20 files per page; the platform filter matches by file name.
 */
@Composable
fun CloudFilePickerDialog(
    visible: Boolean,
    selectedFileId: String?,
    platform: SoftwarePlatform? = null,
    onDismiss: () -> Unit,
    onSelect: (UserFileDto) -> Unit,
    repository: SoftwareRepository = remember { SoftwareRepository() }
) {
    // The content, and with it every remembered state, exists only while visible is true. Hiding
    // and reshowing the dialog therefore starts again with an empty search and a fresh first-page
    // load.
    if (visible) {
        CloudFilePickerDialogContent(selectedFileId, platform, onDismiss, onSelect, repository)
    }
}

/**
 * Single-select body: tapping a row reports that file and closes the dialog. Each state is held as
 * a named MutableState so that loadFilePage and the scroll collector read and write the same
 * holders that drive this composition.
 */
@Composable
private fun CloudFilePickerDialogContent(
    selectedFileId: String?,
    platform: SoftwarePlatform?,
    onDismiss: () -> Unit,
    onSelect: (UserFileDto) -> Unit,
    repository: SoftwareRepository
) {
    // searchInput follows every keystroke, while appliedQuery is the trimmed, debounced copy that
    // is sent to the server.
    var searchInput by remember { mutableStateOf("") }
    val appliedQueryState = remember { mutableStateOf("") }
    var appliedQuery by appliedQueryState
    val filesState = remember { mutableStateOf<List<UserFileDto>>(emptyList()) }
    var files by filesState
    val totalState = remember { mutableIntStateOf(0) }
    var total by totalState
    // Starts true, so the first composition shows the spinner before the first load has begun.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val hasMoreState = remember { mutableStateOf(false) }
    var hasMore by hasMoreState
    val loadingMoreState = remember { mutableStateOf(false) }
    var loadingMore by loadingMoreState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    // Offset of the next request, counted in raw server items rather than in rows left after the
    // platform filter.
    val nextServerOffsetState = remember { mutableIntStateOf(0) }
    var nextServerOffset by nextServerOffsetState
    // Only buttons bump these counters. Their value matters only as an effect key, and 0 means the
    // button has never been pressed.
    var manualLoadMoreTrigger by remember { mutableIntStateOf(0) }
    var retryTrigger by remember { mutableIntStateOf(0) }

    val listState = rememberLazyListState()

    fun applySearch() {
        appliedQuery = searchInput.trim()
    }

    // Each keystroke changes the key and cancels the pending delay, so a query is applied only
    // after input has rested for 350 ms. For example, typing "ab " quickly applies "ab" once.
    // Adding or removing only trailing spaces trims to the same string, so the state does not
    // change and no reload starts.
    LaunchedEffect(searchInput) {
        delay(350)
        applySearch()
    }

    // Local wrapper so the effects below pass only the flag. refresh = true starts over at offset
    // 0, and false appends from nextServerOffset.
    suspend fun loadPage(initial: Boolean) = loadFilePage(
        repository, platform, loadingState, errorMessageState, loadingMoreState, hasMoreState,
        nextServerOffsetState, appliedQueryState, filesState, totalState, refresh = initial,
    )

    // A new query, platform or retry press cancels the running effect. It then clears the list,
    // total, hasMore and offset before fetching page 1, so the spinner branch and the empty-state
    // text never show rows from the old filter.
    LaunchedEffect(appliedQuery, platform, retryTrigger) {
        files = emptyList()
        total = 0
        hasMore = false
        nextServerOffset = 0
        loadPage(initial = true)
    }

    // These keys restart the collector whenever the first load ends or the list grows, so
    // distinctUntilChanged starts fresh. loadingMore is read inside, not a key: a key would restart
    // the effect as its own page load begins, cancelling that load. If the user is still near the end after a page lands, the
    // next page is requested.
    LaunchedEffect(listState, files.size, hasMore, loading) {
        // Emits true when another page should be requested. The single picker also emits true when
        // a load ended with no visible rows while the server still reports more, which the
        // platform filter can cause.
        snapshotFlow {
            when {
                loading || loadingMore || !hasMore -> false
                files.isEmpty() -> true
                else -> {
                    val layout = listState.layoutInfo
                    val lastVisible = layout.visibleItemsInfo.lastOrNull()?.index ?: return@snapshotFlow false
                    // totalItemsCount includes the footer item. With 20 files there are 21 items,
                    // so 21 - 3 = 18 and a request fires once index 18 or later is visible.
                    lastVisible >= layout.totalItemsCount - 3
                }
            }
        }
            .distinctUntilChanged()
            .collect(
                CloudFilePickerLoadPageCollector(
                    repository, platform, loadingState, errorMessageState, loadingMoreState, hasMoreState,
                    nextServerOffsetState, appliedQueryState, filesState, totalState,
                ),
            )
    }

    // Does nothing while the counter is 0, which includes the first composition. Because the query
    // and platform are also keys, changing the filter after a press calls loadPage(false) again.
    // That call returns at once if any load is running or hasMore is false.
    LaunchedEffect(manualLoadMoreTrigger, appliedQuery, platform) {
        if (manualLoadMoreTrigger > 0) {
            loadPage(initial = false)
        }
    }

    // Back press or a tap outside goes to onDismiss, and the dialog itself keeps no result.
    Dialog(onDismissRequest = onDismiss) {
        Card(shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Text(text = "Select cloud file", fontWeight = FontWeight.Bold)
                HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))

                // Disabled only during a first-page load, so the query cannot change under a
                // running refresh. It stays enabled while a further page loads.
                OutlinedTextField(
                    value = searchInput,
                    onValueChange = { searchInput = it },
                    label = { Text("Search file name") },
                    singleLine = true,
                    enabled = !loading,
                    modifier = Modifier.fillMaxWidth()
                )

                // Shown only when a platform is given, using its label and apiValue.
                if (platform != null) {
                    Text(
                        text = "Platform: ${platform.label} (${platform.apiValue}) — list and search match file type for this platform.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }

                Text(
                    text = "Statuses: completed only",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp)
                )
                // total is the server's count before any platform filter. With a platform set,
                // files.size can therefore stay below it after the last page. Example text:
                // "Loaded 20 of 57 (20 per page)." When total is 0, the hint text is shown
                // instead.
                Text(
                    text = if (total > 0) {
                        "Loaded ${files.size} of $total (20 per page)."
                    } else {
                        "First page: 20 items per request. Scroll to load more."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 2.dp)
                )

                // Branch order matters. The spinner shows only while no rows exist, and the error
                // panel only when there are no rows. Once rows exist, an error from a later page
                // appears in the footer and the list stays visible.
                when {
                    loading && files.isEmpty() -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 220.dp, max = 420.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    }

                    // loadFilePage sets errorMessage only when a load got no successful page at
                    // all.
                    errorMessage != null && files.isEmpty() -> {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 220.dp, max = 420.dp)
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                text = errorMessage ?: "Load failed",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // Bumping retryTrigger restarts the reset effect, which clears state
                            // and reloads page 1 with the current query and platform.
                            TextButton(
                                enabled = !loading,
                                onClick = {
                                    retryTrigger++
                                }
                            ) {
                                Text("Retry load page 1")
                            }
                        }
                    }

                    // Reached after a finished load with no rows and no error. The text says
                    // whether a query, a platform or neither narrowed the list.
                    files.isEmpty() -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 220.dp, max = 420.dp)
                                .padding(24.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = if (appliedQuery.isEmpty() && platform == null) {
                                    "No completed files"
                                } else if (appliedQuery.isEmpty() && platform != null) {
                                    "No completed files for this platform"
                                } else {
                                    "No matches"
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }

                    else -> {
                        LazyColumn(
                            state = listState,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 220.dp, max = 420.dp)
                        ) {
                            // Keys by file id, as LazyColumn needs unique keys. The loaders skip
                            // ids already in the list when they append.
                            items(files, key = { it.id }) { file ->
                                CloudFilePickerItem(
                                    file = file,
                                    selected = file.id == selectedFileId,
                                    onClick = {
                                        onSelect(file)
                                        onDismiss()
                                    }
                                )
                            }
                            // The footer is always added as the last item, so it counts in the
                            // totalItemsCount used by the scroll check.
                            item {
                                when {
                                    loadingMore -> {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(horizontal = 12.dp, vertical = 16.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.padding(vertical = 4.dp),
                                                strokeWidth = 2.dp
                                            )
                                        }
                                    }
                                    // The manual button backs up the scroll trigger, for example
                                    // when the list is too short to scroll.
                                    hasMore && !loading -> {
                                        Column(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(horizontal = 12.dp, vertical = 12.dp),
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                            verticalArrangement = Arrangement.spacedBy(6.dp)
                                        ) {
                                            Text(
                                                text = "Scroll to load more",
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                            // A failed later page shows its message here, next to
                                            // the button that retries it. The message stays until
                                            // a page succeeds.
                                            errorMessage?.let { err ->
                                                Text(
                                                    text = err,
                                                    color = MaterialTheme.colorScheme.error,
                                                    style = MaterialTheme.typography.bodySmall
                                                )
                                            }
                                            TextButton(
                                                enabled = !loadingMore && !loading,
                                                onClick = { manualLoadMoreTrigger++ }
                                            ) {
                                                Text("Load next page")
                                            }
                                        }
                                    }
                                    else -> {
                                        // "No files" appears only when the server reported total
                                        // 0. Otherwise the footer marks the end of the loaded
                                        // list.
                                        Text(
                                            text = if (total == 0) "No files" else "End of list",
                                            textAlign = TextAlign.Center,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(12.dp)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    Spacer(modifier = Modifier.weight(1f))
                    // Cancel is disabled during a first-page load. Dismissing through
                    // onDismissRequest still works.
                    TextButton(onClick = onDismiss, enabled = !loading) {
                        Text("Cancel")
                    }
                }
            }
        }
    }
}

/**
 * Multi-select cloud file picker (completed only). Keeps selected IDs across pagination.
 */
@Composable
fun CloudMultiFilePickerDialog(
    visible: Boolean,
    selectedFileIds: Set<String>,
    onDismiss: () -> Unit,
    onConfirm: (List<UserFileDto>) -> Unit,
    repository: SoftwareRepository = remember { SoftwareRepository() }
) {
    if (visible) {
        CloudMultiFilePickerDialogContent(selectedFileIds, onDismiss, onConfirm, repository)
    }
}

/**
 * Multi-select body: toggling rows edits a local selection, which is handed back only on Confirm.
 * Unlike the single picker, it has no platform and loads exactly one page per request.
 */
@Composable
private fun CloudMultiFilePickerDialogContent(
    selectedFileIds: Set<String>,
    onDismiss: () -> Unit,
    onConfirm: (List<UserFileDto>) -> Unit,
    repository: SoftwareRepository
) {
    var searchInput by remember { mutableStateOf("") }
    val appliedQueryState = remember { mutableStateOf("") }
    var appliedQuery by appliedQueryState
    val filesState = remember { mutableStateOf<List<UserFileDto>>(emptyList()) }
    var files by filesState
    val totalState = remember { mutableIntStateOf(0) }
    var total by totalState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val hasMoreState = remember { mutableStateOf(false) }
    var hasMore by hasMoreState
    val loadingMoreState = remember { mutableStateOf(false) }
    var loadingMore by loadingMoreState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val nextServerOffsetState = remember { mutableIntStateOf(0) }
    var nextServerOffset by nextServerOffsetState
    var manualLoadMoreTrigger by remember { mutableIntStateOf(0) }
    var retryTrigger by remember { mutableIntStateOf(0) }
    // Both selection holders use selectedFileIds as their remember key, so a new set from the
    // parent discards local edits. The map starts empty, so a preset id gains its UserFileDto only
    // when a loaded page contains that file.
    val selectedFileByIdState = remember(selectedFileIds) { mutableStateOf<Map<String, UserFileDto>>(emptyMap()) }
    var selectedFileById by selectedFileByIdState
    val localSelectedIdsState = remember(selectedFileIds) { mutableStateOf(selectedFileIds) }
    var localSelectedIds by localSelectedIdsState

    val listState = rememberLazyListState()

    fun applySearch() {
        appliedQuery = searchInput.trim()
    }

    LaunchedEffect(searchInput) {
        delay(350)
        applySearch()
    }


    // Same wrapper idea as the single picker. The extra selection holders let the loader store the
    // DTOs of selected files it sees.
    suspend fun loadPage(initial: Boolean) = loadMultiFilePage(
        repository, loadingState, errorMessageState, loadingMoreState, hasMoreState, nextServerOffsetState,
        appliedQueryState, filesState, selectedFileByIdState, localSelectedIdsState, totalState, refresh = initial,
    )

    // Same reset as the single picker, but keyed only on the query and retry counter.
    LaunchedEffect(appliedQuery, retryTrigger) {
        files = emptyList()
        total = 0
        hasMore = false
        nextServerOffset = 0
        loadPage(initial = true)
    }

    // Unlike the single picker, an empty list emits false here. This loader never removes rows
    // from a page, so an empty list after a load means the server had nothing.
    LaunchedEffect(listState, files.size, hasMore, loading) {
        snapshotFlow {
            when {
                loading || loadingMore || !hasMore -> false
                files.isEmpty() -> false
                else -> {
                    val layout = listState.layoutInfo
                    val lastVisible = layout.visibleItemsInfo.lastOrNull()?.index ?: return@snapshotFlow false
                    lastVisible >= layout.totalItemsCount - 3
                }
            }
        }
            .distinctUntilChanged()
            .collect(
                CloudMultiFilePickerLoadPageCollector(
                    repository, loadingState, errorMessageState, loadingMoreState, hasMoreState, nextServerOffsetState,
                    appliedQueryState, filesState, selectedFileByIdState, localSelectedIdsState, totalState,
                ),
            )
    }

    // Skipped while the counter is 0. The loader's guard turns away calls made while another load
    // runs or when hasMore is false.
    LaunchedEffect(manualLoadMoreTrigger, appliedQuery) {
        if (manualLoadMoreTrigger > 0) {
            loadPage(initial = false)
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(shape = RoundedCornerShape(16.dp)) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                Text(text = "Select cloud files", fontWeight = FontWeight.Bold)
                HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))

                OutlinedTextField(
                    value = searchInput,
                    onValueChange = { searchInput = it },
                    label = { Text("Search file name") },
                    singleLine = true,
                    enabled = !loading,
                    modifier = Modifier.fillMaxWidth()
                )

                Text(
                    text = "Statuses: completed only",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp)
                )
                // The selected count covers ids, including preset ids whose files have not been
                // loaded yet.
                Text(
                    text = if (total > 0) {
                        "Loaded ${files.size} of $total (20 per page). Selected: ${localSelectedIds.size}"
                    } else {
                        "First page: 20 items per request. Scroll to load more. Selected: ${localSelectedIds.size}"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 2.dp)
                )

                when {
                    loading && files.isEmpty() -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 220.dp, max = 420.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    }

                    errorMessage != null && files.isEmpty() -> {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 220.dp, max = 420.dp)
                                .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                text = errorMessage ?: "Load failed",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            TextButton(
                                enabled = !loading,
                                onClick = { retryTrigger++ }
                            ) {
                                Text("Retry load page 1")
                            }
                        }
                    }

                    files.isEmpty() -> {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 220.dp, max = 420.dp)
                                .padding(24.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // No platform applies here, so only the query decides between the two
                            // texts.
                            Text(
                                text = if (appliedQuery.isEmpty()) "No completed files" else "No matches",
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }

                    else -> {
                        LazyColumn(
                            state = listState,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 220.dp, max = 420.dp)
                        ) {
                            items(files, key = { it.id }) { file ->
                                val selected = file.id in localSelectedIds
                                // The callback ignores its Boolean and flips the selected value
                                // read in this composition. It updates the id set and the
                                // id-to-file map together, so Confirm can turn each picked id into
                                // a file.
                                CloudFileItem(
                                    file = file,
                                    checked = selected,
                                    onCheckedChange = {
                                        val next = localSelectedIds.toMutableSet()
                                        if (selected) next.remove(file.id) else next.add(file.id)
                                        localSelectedIds = next
                                        selectedFileById = if (selected) {
                                            selectedFileById - file.id
                                        } else {
                                            selectedFileById + (file.id to file)
                                        }
                                    }
                                )
                            }
                            item {
                                when {
                                    loadingMore -> {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(horizontal = 12.dp, vertical = 16.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.padding(vertical = 4.dp),
                                                strokeWidth = 2.dp
                                            )
                                        }
                                    }
                                    hasMore && !loading -> {
                                        Column(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(horizontal = 12.dp, vertical = 12.dp),
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                            verticalArrangement = Arrangement.spacedBy(6.dp)
                                        ) {
                                            Text(
                                                text = "Scroll to load more",
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                            errorMessage?.let { err ->
                                                Text(
                                                    text = err,
                                                    color = MaterialTheme.colorScheme.error,
                                                    style = MaterialTheme.typography.bodySmall
                                                )
                                            }
                                            TextButton(
                                                enabled = !loadingMore && !loading,
                                                onClick = { manualLoadMoreTrigger++ }
                                            ) {
                                                Text("Load next page")
                                            }
                                        }
                                    }
                                    else -> {
                                        Text(
                                            text = if (total == 0) "No files" else "End of list",
                                            textAlign = TextAlign.Center,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(12.dp)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Clears both the ids and the stored files, so Confirm right after reports an
                    // empty list.
                    TextButton(
                        onClick = {
                            localSelectedIds = emptySet()
                            selectedFileById = emptyMap()
                        },
                        enabled = !loading && localSelectedIds.isNotEmpty()
                    ) {
                        Text("Reset")
                    }
                    Spacer(modifier = Modifier.weight(1f))
                    TextButton(onClick = onDismiss, enabled = !loading) {
                        Text("Cancel")
                    }
                    TextButton(
                        onClick = {
                            val selection = localSelectedIds.mapNotNull { selectedFileById[it] }
                            onConfirm(selection)
                            onDismiss()
                        },
                        enabled = !loading
                    ) {
                        Text("Confirm")
                    }
                }
            }
        }
    }
}

/**
 * Loads the next visible batch for the single picker. refresh = true always runs and starts at
 * offset 0. refresh = false is a load-more that returns without a request while any load runs or
 * hasMore is false. With a platform filter, it keeps requesting until a row is visible, the server
 * runs out, a request fails or 30 pages succeed, which is up to 30 × 20 = 600 server items per
 * call.
 */
internal suspend fun loadFilePage(
    repository: SoftwareRepository,
    platform: SoftwarePlatform?,
    loadingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    loadingMoreState: MutableState<Boolean>,
    hasMoreState: MutableState<Boolean>,
    nextServerOffsetState: MutableIntState,
    appliedQueryState: MutableState<String>,
    filesState: MutableState<List<UserFileDto>>,
    totalState: MutableIntState,
    refresh: Boolean,
) {
    var loading by loadingState
    var errorMessage by errorMessageState
    var loadingMore by loadingMoreState
    var hasMore by hasMoreState
    var nextServerOffset by nextServerOffsetState
    val appliedQuery by appliedQueryState
    var files by filesState
    var total by totalState
    val initial = refresh
    // A refresh clears the old error first. A load-more keeps the error until a page succeeds, so
    // the footer still shows it during the request.
    if (initial) {
        loading = true
        errorMessage = null
    } else {
        if (loadingMore || loading || !hasMore) return
        loadingMore = true
    }
    // finally clears both flags on success, on failure and on cancellation alike.
    try {
        var pageOffset = if (initial) 0 else nextServerOffset
        var failure: String? = null
        var attempts = 0
        var loadedAny = false
        var keepLoading = true
        // The platform filter can leave the list empty, so keep fetching (up to 30 pages) while more exist.
        while (keepLoading && attempts < 30) {
            val result = repository.fetchCompletedFiles(
                query = appliedQuery,
                platform = platform?.apiValue,
                limit = 20,
                offset = pageOffset
            )
            // If the effect that started this load was cancelled while the request was in flight,
            // this throws before any state is written. A stale page for an old query therefore
            // never reaches the list.
            coroutineContext.ensureActive()
            // A failed Result stores its message and leaves the loop. attempts counts only
            // successful pages.
            val page = result.getOrElse { e ->
                failure = e.message
                null
            } ?: break
            attempts++

            val visibleSlice = if (platform != null) {
                // The filter applies to the rows only. pageOffset still advances by the unfiltered
                // page size. Example: 20 server items of which 3 match add 3 rows, and the offset
                // moves from 0 to 20.
                page.files.filter { dto -> SoftwarePlatform.matchesFileName(platform, dto.fileName) }
            } else {
                page.files
            }
            // The list is replaced only for the first page of a refresh. Later pages in the same
            // call (offset above 0) and every load-more append, skipping ids already present.
            files = if (!initial || pageOffset != 0) {
                val existing = files.map { it.id }.toSet()
                files + visibleSlice.filter { it.id !in existing }
            } else {
                visibleSlice
            }
            pageOffset += page.files.size
            nextServerOffset = pageOffset
            total = page.total
            // An empty page ends the loop even if the server claims more, so the same offset is
            // never requested again.
            keepLoading = page.hasMore && page.files.isNotEmpty()
            hasMore = keepLoading
            errorMessage = null
            loadedAny = true

            // The loop goes on only while nothing is visible. Once one row exists, the call stops
            // and leaves later pages to the scroll trigger or the button.
            if (files.isEmpty() && keepLoading) {
                continue
            }
            break
        }
        // The error is set only if no page succeeded. If a later page in the loop fails after an
        // earlier success, the failure is dropped and hasMore keeps the last page's value. A
        // failure with a null message sets nothing, so a failed refresh then shows the empty-state
        // text.
        if (!loadedAny && failure != null) {
            // Only a refresh wipes the list. A failed load-more keeps the rows already shown.
            if (initial) {
                files = emptyList()
                total = 0
                hasMore = false
                nextServerOffset = 0
            }
            errorMessage = failure
        }
    } finally {
        loading = false
        loadingMore = false
    }
}

/**
 * Loads one page of 20 per call for the multi picker, with no platform and no retry loop. It uses
 * the same guard, flags and cancellation check as loadFilePage. Each successful page also
 * refreshes the stored DTOs of files that are currently selected.
 */
internal suspend fun loadMultiFilePage(
    repository: SoftwareRepository,
    loadingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    loadingMoreState: MutableState<Boolean>,
    hasMoreState: MutableState<Boolean>,
    nextServerOffsetState: MutableIntState,
    appliedQueryState: MutableState<String>,
    filesState: MutableState<List<UserFileDto>>,
    selectedFileByIdState: MutableState<Map<String, UserFileDto>>,
    localSelectedIdsState: MutableState<Set<String>>,
    totalState: MutableIntState,
    refresh: Boolean,
) {
    var loading by loadingState
    var errorMessage by errorMessageState
    var loadingMore by loadingMoreState
    var hasMore by hasMoreState
    var nextServerOffset by nextServerOffsetState
    val appliedQuery by appliedQueryState
    var files by filesState
    var selectedFileById by selectedFileByIdState
    val localSelectedIds by localSelectedIdsState
    var total by totalState
    val initial = refresh

    // Copies DTOs only for ids that are selected when it runs, which is after the fetch returns.
    // It overwrites older copies, so the map holds the most recently loaded version of each picked
    // file.
    fun mergeSelectedFiles(list: List<UserFileDto>) {
        if (list.isEmpty()) return
        val merged = selectedFileById.toMutableMap()
        list.forEach { dto ->
            if (dto.id in localSelectedIds) merged[dto.id] = dto
        }
        selectedFileById = merged
    }

    if (initial) {
        loading = true
        errorMessage = null
    } else {
        if (loadingMore || loading || !hasMore) return
        loadingMore = true
    }
    try {
        val pageOffset = if (initial) 0 else nextServerOffset
        val result = repository.fetchCompletedFiles(
            query = appliedQuery,
            platform = null,
            limit = 20,
            offset = pageOffset
        )
        coroutineContext.ensureActive()
        result.onSuccess { page ->
            val visibleSlice = page.files
            // A refresh replaces the list, and a load-more appends while skipping ids already
            // listed.
            files = if (initial) {
                visibleSlice
            } else {
                val existing = files.map { it.id }.toSet()
                files + visibleSlice.filter { it.id !in existing }
            }
            mergeSelectedFiles(visibleSlice)
            // Counts raw server items. Example: a load-more from offset 20 that returns 20 files
            // sets the offset to 40.
            nextServerOffset = pageOffset + page.files.size
            total = page.total
            hasMore = page.hasMore && page.files.isNotEmpty()
            errorMessage = null
        }.onFailure { e ->
            if (initial) {
                files = emptyList()
                total = 0
                hasMore = false
                nextServerOffset = 0
            }
            errorMessage = e.message
        }
    } finally {
        loading = false
        loadingMore = false
    }
}

/**
 * Row for the multi picker: tapping the row reports the flipped check state; the caller keeps the
 * selection. The checkbox only displays the state; the whole row's click does the toggling.
 */
@Composable
internal fun CloudFileItem(
    file: UserFileDto,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) = CloudFilePickerItem(file, checked, onClick = { onCheckedChange(!checked) }) {
    // With onCheckedChange = null the Checkbox does not handle taps itself. A tap reaches only the
    // row's clickable, so it toggles once.
    Checkbox(checked = checked, onCheckedChange = null)
}

/**
 * Row layout shared by both pickers. It shows the name on up to two lines, the formatted size
 * below it, and a trailing slot at the end. The default slot shows a check icon when selected, and
 * the row's clickable also covers the trailing content.
 */
@Composable
internal fun CloudFilePickerItem(
    file: UserFileDto,
    selected: Boolean,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit = {
        if (selected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        color = if (selected) {
            // Selected rows get a primaryContainer tint at 35% alpha, and other rows use the plain
            // surface color.
            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
        } else {
            MaterialTheme.colorScheme.surface
        }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all the free width, so the trailing slot keeps its natural
            // size at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = file.fileName,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = formatFileBytes(file.fileSize),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            trailing()
        }
    }
}

/**
 * Uses binary units: KB is 1024 bytes and MB is 1,048,576 bytes. Examples: 512 gives "512 B", 1536
 * gives "1.5 KB", and 3,145,728 gives "3.00 MB". String.format uses the default locale, so the
 * decimal separator follows the device setting.
 */
private fun formatFileBytes(bytes: Long): String {
    return when {
        bytes >= 1024 * 1024 -> String.format("%.2f MB", bytes / (1024.0 * 1024.0))
        bytes >= 1024 -> String.format("%.1f KB", bytes / 1024.0)
        else -> "$bytes B"
    }
}
