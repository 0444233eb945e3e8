/*
 * Draws two assistant overlays inside a parent Box: a slim tool rail pinned to the top-right
 * corner that offers every non-chat pane, and a bottom sheet that hosts the chosen pane's content.
 * Both composables hold no state of their own. The expanded flag, collapsed flag and selected pane
 * all come from the caller. Taps only report through callbacks, so nothing on screen changes until
 * the caller passes new values back in. The rail reports a choice through onSelect, and the sheet
 * draws only while it is given a non-null pane.
 */
package com.mz.game.feature.assistant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mz.game.feature.assistant.ui.AssistantShapes

/**
 * Holds each AssistantPane entry except Chat, in declaration order. It is built once, when the
 * file is first loaded, and it supplies the rail's icons.
 */
internal val AssistantOverlayPanes = AssistantPane.entries.filter { it != AssistantPane.Chat }

@Composable
internal fun BoxScope.AssistantToolRail(
    expanded: Boolean,
    selected: AssistantPane?,
    onExpandedChange: (Boolean) -> Unit,
    onSelect: (AssistantPane) -> Unit
) {
    Surface(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(top = 8.dp, end = 4.dp),
        shape = AssistantShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.94f),
        tonalElevation = 4.dp,
        shadowElevation = 2.dp
    ) {
        // The column is 48dp wide when expanded so the 40dp pane buttons fit. It is 32dp wide when
        // collapsed, just enough for the 32dp toggle button.
        Column(
            modifier = Modifier
                .width(if (expanded) 48.dp else 32.dp)
                .padding(vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The toggle sends the negated current flag to the caller. The chevron only flips once
            // the caller recomposes with that new value.
            IconButton(
                onClick = { onExpandedChange(!expanded) },
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    imageVector = if (expanded) Icons.Default.ChevronRight else Icons.Default.ChevronLeft,
                    contentDescription = if (expanded) "收起工具栏" else "展开工具栏",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            // The pane buttons are composed only while the rail is expanded. They sit in a
            // scrolling column, so a list taller than the space left below the toggle can still be
            // scrolled through.
            if (expanded) {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AssistantOverlayPanes.forEach { pane ->
                        val active = selected == pane
                        IconButton(
                            onClick = { onSelect(pane) },
                            modifier = Modifier.size(40.dp)
                        ) {
                            Icon(
                                pane.icon,
                                contentDescription = pane.label,
                                modifier = Modifier.size(20.dp),
                                tint = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun BoxScope.AssistantStudioOverlay(
    pane: AssistantPane?,
    collapsed: Boolean,
    onCollapsedChange: (Boolean) -> Unit,
    onHide: () -> Unit,
    content: @Composable () -> Unit
) {
    // A null pane draws nothing at all, not even the tap area above the sheet.
    if (pane == null) return

    // Tapping the area above the expanded sheet collapses it.
    if (!collapsed) {
        // This box is declared before the sheet, so it draws underneath it. It covers the top 28%
        // of the parent, and the expanded sheet covers the bottom 72%, so together the two span
        // the full height without overlapping.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .fillMaxHeight(0.28f)
                .clickable { onCollapsedChange(true) }
        )
    }

    Surface(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .then(
                if (collapsed) {
                    // At 48dp the collapsed sheet shows only its header row.
                    Modifier.height(48.dp)
                } else {
                    Modifier.fillMaxHeight(0.72f)
                }
            ),
        shape = AssistantShapes.sheet,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        tonalElevation = 6.dp,
        shadowElevation = 10.dp
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.Start
        ) {
            // The whole header row toggles the collapsed state, so a tap anywhere on the title
            // also expands or collapses the sheet.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onCollapsedChange(!collapsed) }
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Icon(
                    pane.icon,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .size(18.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Text(
                    text = pane.label,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // This button performs the same toggle as the row. It handles its own tap, and
                // that tap does the same thing.
                IconButton(onClick = { onCollapsedChange(!collapsed) }) {
                    Icon(
                        if (collapsed) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        contentDescription = if (collapsed) "展开" else "收缩"
                    )
                }
                // Closing only calls onHide. The sheet disappears only once the caller stops
                // passing a pane.
                IconButton(onClick = onHide) {
                    Icon(Icons.Default.Close, contentDescription = "关闭工具")
                }
            }

            // When collapsed, the content box gets zero height instead of being removed, so
            // content() stays in the composition. When expanded, weight(1f) gives it all the
            // height left below the header.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (collapsed) Modifier.height(0.dp) else Modifier.weight(1f))
            ) {
                content()
            }
        }
    }
}
