package com.mz.game.feature.download

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.mz.game.download.AppDownloadManager
import com.mz.game.download.DownloadPathIds

/**
 * 选择下载方式：普通（多线程 / 稳定单线程）与赞赏会员（超速 / 稳定）。会员项仅对会员可选，其副标题列出
 * 服务器下发的会员线路。[onCopyLink] 不为空时显示「复制链接」。
 */
@Composable
fun DownloadPathSelectDialog(
    isMember: Boolean,
    onDismiss: () -> Unit,
    onSelectPath: (String) -> Unit,
    onCopyLink: (() -> Unit)? = null,
) {
    var routeNames by remember { mutableStateOf("") }
    LaunchedEffect(isMember) {
        if (!isMember) return@LaunchedEffect
        AppDownloadManager.fetchMemberDownloadRoutes()
            .onSuccess { routes -> routeNames = routes.joinToString(" / ") { it.name } }
    }
    val gold = Color(0xFFC9A227)
    val memberNote = if (isMember) routeNames.ifBlank { "会员专属加速线路" } else "仅赞赏会员可用"
    val rows = listOf(
        DownloadDialogRow.Section("普通下载"),
        DownloadDialogRow.Option(
            DownloadPathOption(
                DownloadPathIds.STANDARD, "普通超速下载", "多线程下载，速度更快", Icons.Outlined.Bolt,
                MaterialTheme.colorScheme.primary, recommended = true, section = "普通下载",
            )
        ),
        DownloadDialogRow.Option(
            DownloadPathOption(
                DownloadPathIds.STANDARD_STABLE, "稳定单线程下载", "网络不稳定时使用", Icons.Outlined.Timeline,
                MaterialTheme.colorScheme.secondary, section = "普通下载",
            )
        ),
        DownloadDialogRow.Section("赞赏会员"),
        DownloadDialogRow.Option(
            DownloadPathOption(
                DownloadPathIds.MEMBER, "赞赏超速下载", memberNote, Icons.Outlined.Speed, gold,
                enabled = isMember, premium = true, section = "赞赏会员",
            )
        ),
        DownloadDialogRow.Option(
            DownloadPathOption(
                DownloadPathIds.MEMBER_STABLE, "赞赏稳定下载", memberNote, Icons.Outlined.WorkspacePremium, gold,
                enabled = isMember, premium = true, section = "赞赏会员",
            )
        ),
    )
    val rowContent = remember(rows, onSelectPath) { DownloadPathRowsContent(rows, onSelectPath) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.extraLarge, tonalElevation = 6.dp) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "选择下载方式",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = onDismiss, content = DownloadPathSelectDialogButtons.closeIcon)
                }
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    items(rows.size) { index -> rowContent(this, index) }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    if (onCopyLink != null) {
                        TextButton(onClick = onCopyLink, content = DownloadPathSelectDialogButtons.copyLinkContent)
                    }
                    TextButton(onClick = onDismiss, content = DownloadPathSelectDialogButtons.cancelContent)
                }
            }
        }
    }
}

/** One selectable path: tinted icon, title with a 推荐 / 会员 mark, subtitle; dimmed when disabled. */
@Composable
internal fun DownloadCompactOptionRow(
    option: DownloadPathOption,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = option.enabled, onClick = onClick)
            .alpha(if (option.enabled) 1f else 0.45f)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(option.icon, contentDescription = null, tint = option.iconTint, modifier = Modifier.size(24.dp))
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(option.title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                val mark = when {
                    option.recommended -> "推荐"
                    option.premium -> "会员"
                    else -> null
                }
                if (mark != null) {
                    Text(
                        mark,
                        style = MaterialTheme.typography.labelSmall,
                        color = option.iconTint,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
            }
            Text(
                option.subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
