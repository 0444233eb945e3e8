/*
 * Turns a flat list of hot replies into threads and draws each thread as a card whose direct
 * children sit in a collapsible footer. Callers run groupHotRepliesIntoThreads first and pass each
 * resulting HotReplyThread to HotReplyThreadCard. That card hands the root to HotReplyCard and
 * adds a footer only when the thread has children. No expansion state is kept here: the caller
 * supplies expanded and flips it through onToggleExpand. Every action goes back to the caller with
 * the exact HotReplyDto it concerns, and delete permission is asked per reply through
 * canDeleteFor.
 */
package com.mz.game.feature.hot

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.mz.game.data.remote.dto.HotReplyDto
import com.mz.game.ui.component.memberPremiumCardBorder

/**
 * Only one level of nesting is attached. A reply whose parent is itself nested becomes its own
 * childless thread, just like one whose parent is absent. For example, A (no parent), B (parent A,
 * later), C (parent A, earlier) and D (parent X, not a root) give [A with children C then B, D].
 * Root threads keep their input order, and orphan threads are appended after them, also in input
 * order.
 */
internal fun groupHotRepliesIntoThreads(replies: List<HotReplyDto>): List<HotReplyThread> {
    if (replies.isEmpty()) return emptyList()
    val topLevel = replies.filter { it.parentId.isNullOrBlank() }
    val nested = replies.filter { !it.parentId.isNullOrBlank() }
    // The non-null assertion holds because nested only keeps non-blank parent ids. sortedBy is
    // stable, so replies with equal createdAt keep their input order.
    val childrenByParentId = nested
        .groupBy { it.parentId!! }
        .mapValues { (_, childList) -> childList.sortedBy { it.createdAt } }
    // A root with no matching children gets an empty list. The result is mutable so orphans can be
    // appended below.
    val threads = topLevel.map { root ->
        HotReplyThread(root = root, children = childrenByParentId[root.id].orEmpty())
    }.toMutableList()

    // Replies whose parent is not a top-level reply become threads of their own.
    val topLevelIds = topLevel.map { it.id }.toSet()
    replies
        .filter { reply ->
            val parentId = reply.parentId
            // A blank parent id counts as top-level, matching the filter on topLevel, so a reply
            // is never both a root and an orphan.
            !parentId.isNullOrBlank() && parentId !in topLevelIds
        }
        .forEach { orphan ->
            threads.add(HotReplyThread(root = orphan, children = emptyList()))
        }

    return threads
}

/**
 * Callers receive the concrete reply for every callback, whether the root or a child, so one
 * handler set serves the whole thread. The root is highlighted only when its id equals
 * highlightReplyId.
 */
@Composable
internal fun HotReplyThreadCard(
    thread: HotReplyThread,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
    highlightReplyId: String?,
    canPin: Boolean,
    canDeleteFor: (HotReplyDto) -> Boolean,
    onReply: (HotReplyDto) -> Unit,
    onLike: (HotReplyDto) -> Unit,
    onPin: (HotReplyDto) -> Unit,
    onDelete: (HotReplyDto) -> Unit,
    modifier: Modifier = Modifier,
    onAuthorClick: (HotReplyDto) -> Unit = {},
) {
    val root = thread.root
    HotReplyCard(
        reply = root,
        isHighlighted = root.id == highlightReplyId,
        canPin = canPin,
        canDelete = canDeleteFor(root),
        onReply = { onReply(root) },
        onLike = { onLike(root) },
        onPin = { onPin(root) },
        onDelete = { onDelete(root) },
        onAuthorClick = { onAuthorClick(root) },
        modifier = modifier,
        bottomContent = if (thread.children.isEmpty()) {
            // Passing null rather than an empty lambda means a thread without children draws no
            // divider or toggle row.
            null
        } else {
            {
                HotReplyThreadFooter(
                    replyCount = thread.children.size,
                    expanded = expanded,
                    onToggleExpand = onToggleExpand,
                    children = thread.children,
                    highlightReplyId = highlightReplyId,
                    canPin = canPin,
                    canDeleteFor = canDeleteFor,
                    onReply = onReply,
                    onLike = onLike,
                    onPin = onPin,
                    onDelete = onDelete,
                    onAuthorClick = onAuthorClick,
                )
            }
        },
    )
}

/**
 * Draws a divider, a clickable toggle row and, only while expanded, a tinted panel listing the
 * children in the order given. From groupHotRepliesIntoThreads that order is oldest createdAt
 * first.
 */
@Composable
private fun HotReplyThreadFooter(
    replyCount: Int,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
    children: List<HotReplyDto>,
    highlightReplyId: String?,
    canPin: Boolean,
    canDeleteFor: (HotReplyDto) -> Boolean,
    onReply: (HotReplyDto) -> Unit,
    onLike: (HotReplyDto) -> Unit,
    onPin: (HotReplyDto) -> Unit,
    onDelete: (HotReplyDto) -> Unit,
    onAuthorClick: (HotReplyDto) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        HorizontalDivider(
            modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
            color = colorScheme.outlineVariant.copy(alpha = 0.35f),
        )
        // The clip comes before clickable so the ripple follows the 8dp rounded corners. The
        // padding comes after it, which keeps the vertical padding inside the touch area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onToggleExpand)
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label reads "collapse replies" when expanded and "expand N replies" when
            // collapsed. The count is shown only in the collapsed state.
            Text(
                text = if (expanded) {
                    "收起回复"
                } else {
                    "展开 $replyCount 条回复"
                },
                style = MaterialTheme.typography.labelSmall,
                color = colorScheme.primary,
                fontWeight = FontWeight.Medium,
            )
            // The icon is decorative, so contentDescription is null and the text alone carries the
            // meaning. The arrow points up while expanded.
            Icon(
                imageVector = if (expanded) {
                    Icons.Filled.KeyboardArrowUp
                } else {
                    Icons.Filled.KeyboardArrowDown
                },
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colorScheme.primary,
            )
        }
        // Children are not composed at all while collapsed, so their callbacks and canDeleteFor
        // are not evaluated for them.
        if (expanded) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                shape = RoundedCornerShape(10.dp),
                color = colorScheme.surfaceContainerHighest.copy(alpha = 0.45f),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Each child is wrapped in its own lambdas so the shared handlers receive that
                    // child rather than the root.
                    children.forEach { child ->
                        HotNestedReplyItem(
                            dto = child,
                            isHighlighted = child.id == highlightReplyId,
                            canPin = canPin,
                            canDelete = canDeleteFor(child),
                            onReply = { onReply(child) },
                            onLike = { onLike(child) },
                            onPin = { onPin(child) },
                            onDelete = { onDelete(child) },
                            onAuthorClick = { onAuthorClick(child) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Highlight and membership are independent, so a highlighted member reply gets both borders
 * stacked in that order.
 */
@Composable
private fun HotNestedReplyItem(
    dto: HotReplyDto,
    isHighlighted: Boolean,
    canPin: Boolean,
    canDelete: Boolean,
    onReply: () -> Unit,
    onLike: () -> Unit,
    onPin: () -> Unit,
    onDelete: () -> Unit,
    onAuthorClick: () -> Unit = {},
) {
    val colorScheme = MaterialTheme.colorScheme
    val isMember = dto.author.isMember
    val cardShape = RoundedCornerShape(8.dp)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isHighlighted) {
                    // The border uses cardShape so it follows the same 8dp corners as the Surface
                    // clip.
                    Modifier.border(
                        width = 1.5.dp,
                        color = colorScheme.primary.copy(alpha = 0.75f),
                        shape = cardShape,
                    )
                } else {
                    // The plain Modifier is a no-op in then, keeping the chain unchanged when the
                    // item is not highlighted.
                    Modifier
                },
            )
            .then(
                if (isMember) {
                    // The radius passed here is the same 8dp as cardShape, keeping the member
                    // border aligned with the card edge.
                    Modifier.memberPremiumCardBorder(true, 8.dp)
                } else {
                    Modifier
                },
            ),
        shape = cardShape,
        color = if (isHighlighted) {
            colorScheme.primaryContainer.copy(alpha = 0.55f)
        } else {
            colorScheme.surface.copy(alpha = 0.7f)
        },
    ) {
        // The already-read colorScheme and isMember are passed down so the content uses the same
        // values as the surrounding card.
        HotNestedReplyItemContent(
            isHighlighted = isHighlighted,
            colorScheme = colorScheme,
            dto = dto,
            isMember = isMember,
            onAuthorClick = onAuthorClick,
            onReply = onReply,
            onLike = onLike,
            canPin = canPin,
            onPin = onPin,
            canDelete = canDelete,
            onDelete = onDelete,
        )
    }
}
