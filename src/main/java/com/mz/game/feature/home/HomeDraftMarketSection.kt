/*
 * Loads up to eight hot market drafts from the repository and shows them as a horizontal row of
 * cards, with separate loading, error-with-retry and empty states. The draft list starts from
 * AiMarketDraftCache.hotDrafts, so anything already there renders at once, and a LaunchedEffect
 * refetches whenever refreshKey or the internal retry counter changes, trying up to three times.
 * Cards only report the tapped draft's id through onDraftClick, and the header's "更多" link calls
 * onOpenMarket; the caller decides what either does.
 */
package com.mz.game.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mz.game.data.remote.dto.AiMarketDraftDto
import com.mz.game.data.repository.AiMarketDraftCache
import com.mz.game.data.repository.AiRepository
import kotlinx.coroutines.delay

/** 首页「半成品市场」区 —— 展示可导入的半成品对话记录。 */
@Composable
fun HomeDraftMarketSection(
    onOpenMarket: () -> Unit,
    onDraftClick: (String) -> Unit,
    refreshKey: Int = 0,
    repository: AiRepository = remember { AiRepository() },
    modifier: Modifier = Modifier
) {
    // The cache value is read once, when the section first enters composition; after that only the
    // effect below replaces the list.
    var drafts by remember { mutableStateOf(AiMarketDraftCache.hotDrafts) }
    // The spinner state starts true only when nothing is available to show yet.
    var loading by remember { mutableStateOf(drafts.isEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    // This counter is used only as an effect key: bumping it from the retry link restarts the
    // LaunchedEffect.
    var retry by remember { mutableIntStateOf(0) }

    // A change to either key cancels any load still running and starts a fresh one.
    LaunchedEffect(refreshKey, retry) {
        // When drafts are already shown, loading stays false, so a refresh keeps the current list
        // visible instead of swapping it for a spinner.
        loading = drafts.isEmpty()
        error = null
        // Overwritten on each failed attempt, so only the last attempt's message can reach the
        // screen.
        var lastError: String? = null
        // Up to three attempts, backing off a little more after each failure
        repeat(3) { attempt ->
            val result = repository.listMarketDrafts(hot = true, limit = 8)
            // A failed Result yields null here, which sends control to the retry branch.
            val page = result.getOrNull()
            if (page != null) {
                // The fetched page replaces the whole list; an empty page leads to the empty-state
                // text, not an error.
                drafts = page.drafts
                error = null
                loading = false
                // This returns from the whole effect, skipping the remaining attempts and the
                // failure handling after the loop.
                return@LaunchedEffect
            } else {
                // A fixed message is used when the exception carries no message of its own.
                lastError = result.exceptionOrNull()?.message ?: "半成品市场加载失败"
                // The waits are 400 ms after the first failure and 800 ms after the second; the
                // third failure does not wait and falls through to the code below.
                if (attempt < 2) delay((attempt + 1) * 400L)
            }
        }
        // An error is shown only when there is nothing else to show; if earlier drafts exist, the
        // failure is silent and the old list stays.
        if (drafts.isEmpty()) {
            error = lastError
        }
        // Cleared once every attempt has failed, so the UI leaves the spinner for the error or
        // empty state.
        loading = false
    }

    Column(modifier = modifier.fillMaxWidth().padding(top = 4.dp, bottom = 4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Forum,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "半成品市场",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "别人聊到一半的记录，导入就能接着写",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Text(
                "更多",
                modifier = Modifier.clickable(onClick = onOpenMarket),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium
            )
        }

        // Order matters here: the first three branches all require an empty list, so any non-empty
        // list goes to the LazyRow even while loading or after an error.
        if (loading && drafts.isEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("正在加载半成品…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
        } else if (error != null && drafts.isEmpty()) {
            Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)) {
                // error is a delegated var, so the null check above does not smart-cast it; the
                // elvis gives a non-null text.
                Text(
                    error ?: "暂时加载不出来",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    "点这里重试",
                    modifier = Modifier.padding(top = 6.dp, bottom = 8.dp).clickable { retry++ },
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        } else if (drafts.isEmpty()) {
            Text(
                "还没有公开的半成品。聊到一半觉得不错，去历史里点「发布半成品」。",
                modifier = Modifier.padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items are keyed by draft id so rows keep their identity across refreshes;
                // LazyRow requires these keys to be unique within the list.
                items(drafts, key = { it.id }) { d ->
                    HomeDraftCard(draft = d, onClick = { onDraftClick(d.id) })
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Draws a fixed 176 dp card for one draft that calls onClick when tapped. It shows an avatar or an
 * initial, then the title, a subtitle, a body text chosen from a fallback chain, and a line with
 * import and message counts.
 */
@Composable
internal fun HomeDraftCard(draft: AiMarketDraftDto, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = Modifier.width(176.dp),
        shape = RoundedCornerShape(16.dp),
        color = scheme.surface,
        shadowElevation = 2.dp
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no avatar URL, the circle shows the first character of characterName, or of
                // title when the name is blank; if both are blank, take(1) yields an empty string
                // and the circle is plain.
                if (draft.avatarUrl.isNotBlank()) {
                    AsyncImage(
                        model = draft.avatarUrl,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(scheme.primaryContainer),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            draft.characterName.ifBlank { draft.title }.take(1),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        draft.title,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The subtitle falls back to the message count, e.g. messageCount 12 gives "12
                    // 句".
                    Text(
                        draft.characterName.ifBlank { "${draft.messageCount} 句" },
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The body uses summary first, then excerpt, then "@" plus authorName, so a draft with
            // both blank still shows its author.
            Text(
                draft.summary.ifBlank { draft.excerpt.ifBlank { "@${draft.authorName}" } },
                modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                color = scheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Download,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = scheme.onSurfaceVariant
                )
                Spacer(Modifier.width(3.dp))
                // Imports come first, then messages, e.g. imports 5 and messageCount 12 give "5 ·
                // 12 句".
                Text(
                    "${draft.imports} · ${draft.messageCount} 句",
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
