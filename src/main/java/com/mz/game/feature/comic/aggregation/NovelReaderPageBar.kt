/*
 * Draws a reader's bottom page bar and its quick-jump sheet. NovelReaderPageBar clamps the
 * incoming page into 1..totalPages and derives the remaining count and progress from it. It shows
 * a thin progress line, previous and next buttons, a centered page label and a jump button. The
 * jump button sets local showSheet state, which composes NovelPageJumpSheet; confirming in the
 * sheet closes it and then passes the chosen page to onJumpToPage. Inside the sheet, the slider
 * and text field both write shared local state, and a LaunchedEffect copies slider moves back into
 * the text.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetState
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * 阅读器底部页码栏。
 *
 * - 顶部细进度条，中间显示「当前页/总页数 · 剩余页数」；
 * - 左右按钮翻页，末页且有下一章时右侧按钮进入下一章；
 * - 点右侧「跳页」可展开滑块 + 数字输入，快速跳页。
 */
@Composable
fun NovelReaderPageBar(
    currentPage: Int,
    totalPages: Int,
    onJumpToPage: (Int) -> Unit,
    modifier: Modifier = Modifier,
    translucent: Boolean = true,
    hasNextChapter: Boolean = false,
    onNextChapter: (() -> Unit)? = null,
    onPrevPage: (() -> Unit)? = null,
    onNextPage: (() -> Unit)? = null,
) {
    // Draws nothing when there are no pages; this also keeps the later coerceIn(1, totalPages)
    // calls from getting an empty range, which would throw, and keeps progress from dividing by
    // zero.
    if (totalPages <= 0) return
    // With 10 pages, currentPage 0 shows as 1 and currentPage 15 shows as 10.
    val safeCurrent = currentPage.coerceIn(1, totalPages)
    // Page 3 of 10 leaves 7; the last page leaves 0.
    val remainingCurrentChapter = (totalPages - safeCurrent).coerceAtLeast(0)
    // Page 3 of 10 gives 0.3, so the line is full only on the last page, and a single-page chapter
    // is always full.
    val progress = safeCurrent.toFloat() / totalPages.toFloat()
    // Sheet visibility lives only in this composable; remember keeps it across recompositions.
    var showSheet by remember { mutableStateOf(false) }
    // skipPartiallyExpanded opens the sheet straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        shape = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp),
        color = if (translucent) {
            // The translucent bar is slightly more see-through than the opaque variant at 0.96.
            MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
        } else {
            MaterialTheme.colorScheme.surface.copy(alpha = 0.96f)
        },
        tonalElevation = 1.dp,
        shadowElevation = 2.dp,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled on page 1; otherwise prefers the onPrevPage callback and falls back to
                // onJumpToPage(page - 1).
                IconButton(
                    onClick = {
                        if (safeCurrent > 1) {
                            if (onPrevPage != null) onPrevPage.invoke()
                            else onJumpToPage(safeCurrent - 1)
                        }
                    },
                    modifier = Modifier.size(32.dp),
                    enabled = safeCurrent > 1,
                    colors = IconButtonDefaults.iconButtonColors(
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                ) {
                    Icon(Icons.Rounded.ChevronLeft, contentDescription = "上一页")
                }
                Text(
                    text = "$safeCurrent/$totalPages · 剩 $remainingCurrentChapter",
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
                // On the last page with hasNextChapter it calls onNextChapter, doing nothing if
                // that is null; before the last page it prefers onNextPage and falls back to
                // onJumpToPage(page + 1). It is enabled unless this is the last page with no next
                // chapter, e.g. 10/10 with hasNextChapter false.
                IconButton(
                    onClick = {
                        if (safeCurrent >= totalPages && hasNextChapter) {
                            onNextChapter?.invoke()
                        } else {
                            if (safeCurrent < totalPages) {
                                if (onNextPage != null) onNextPage.invoke()
                                else onJumpToPage(safeCurrent + 1)
                            }
                        }
                    },
                    modifier = Modifier.size(32.dp),
                    enabled = safeCurrent < totalPages || hasNextChapter,
                    colors = IconButtonDefaults.iconButtonColors(
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                ) {
                    Icon(Icons.Rounded.ChevronRight, contentDescription = "下一页")
                }
                // Only raises showSheet; the sheet itself is composed after the Surface.
                TextButton(
                    onClick = { showSheet = true },
                    modifier = Modifier.height(32.dp),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                ) {
                    Icon(Icons.Rounded.Tune, contentDescription = "跳页", modifier = Modifier.padding(end = 4.dp).size(18.dp))
                    Text("跳页", style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }

    // The sheet receives the clamped page, and its confirm hides the sheet before calling
    // onJumpToPage.
    if (showSheet) {
        NovelPageJumpSheet(
            state = sheetState,
            currentPage = safeCurrent,
            totalPages = totalPages,
            remainingPages = remainingCurrentChapter,
            onDismiss = { showSheet = false },
            onConfirm = { page ->
                showSheet = false
                onJumpToPage(page)
            },
        )
    }
}

/**
 * 跳页面板：滑块与数字输入互相同步，确认时页码限制在 1..totalPages。
 */
@Composable
private fun NovelPageJumpSheet(
    state: SheetState,
    currentPage: Int,
    totalPages: Int,
    remainingPages: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
) {
    // Keyed on currentPage and totalPages, so a page or page-count change resets the slider to the
    // current page and drops any unconfirmed drag.
    var sliderValue by remember(currentPage, totalPages) {
        mutableFloatStateOf(currentPage.toFloat())
    }
    // Keyed only on currentPage, so a page-count change alone keeps the typed text.
    var inputText by remember(currentPage) {
        mutableStateOf(currentPage.toString())
    }
    // Runs on first composition and after every slider change; it rounds and clamps the value and
    // rewrites the text only when the numbers differ, so typed "07" that moved the slider to 7 is
    // left as typed.
    LaunchedEffect(sliderValue) {
        val p = sliderValue.roundToInt().coerceIn(1, totalPages)
        if (inputText.toIntOrNull() != p) inputText = p.toString()
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
        ) {
            Text(
                "快速跳页",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(4.dp))
            // The rounded value is not clamped; each figure clamps on its own, so the remaining
            // count never shows below 0.
            val preview = sliderValue.roundToInt()
            Text(
                "第 ${preview.coerceIn(1, totalPages)} 页 · 剩 ${(totalPages - preview).coerceAtLeast(0)} 页 · 共 $totalPages 页",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(16.dp))
            // steps = totalPages - 2 puts a stop on every whole page, e.g. 10 pages give 8 inner
            // steps and stops 1 through 10; a single page gives the range 1f..1f with no steps.
            Slider(
                value = sliderValue,
                onValueChange = { sliderValue = it },
                valueRange = 1f..totalPages.toFloat().coerceAtLeast(1f),
                steps = (totalPages - 2).coerceAtLeast(0),
                colors = SliderDefaults.colors(
                    thumbColor = MaterialTheme.colorScheme.primary,
                    activeTrackColor = MaterialTheme.colorScheme.primary,
                ),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text("1", style = MaterialTheme.typography.labelSmall)
                // This count comes from the page at the time the sheet opened, not from the
                // slider.
                Text("剩 $remainingPages", style = MaterialTheme.typography.labelSmall)
                Text(totalPages.toString(), style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = inputText,
                onValueChange = { raw ->
                    inputText = raw.filter { it.isDigit() }.take(6)
                    raw.toIntOrNull()?.let { p ->
                        if (p in 1..totalPages) sliderValue = p.toFloat()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("页码") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(
                    onGo = {
                        inputText.toIntOrNull()?.let { onConfirm(it.coerceIn(1, totalPages)) }
                    },
                ),
                shape = RoundedCornerShape(12.dp),
            )
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel only closes the sheet through onDismiss and never calls onJumpToPage.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                ) { Text("取消") }
                // The typed page wins when it parses, clamped to range; otherwise the rounded
                // slider value is used, e.g. an empty field with the slider at 4.6 jumps to 5.
                TextButton(
                    onClick = {
                        onConfirm(
                            inputText.toIntOrNull()?.coerceIn(1, totalPages)
                                ?: sliderValue.roundToInt().coerceIn(1, totalPages),
                        )
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("跳转") }
            }
        }
    }
}
