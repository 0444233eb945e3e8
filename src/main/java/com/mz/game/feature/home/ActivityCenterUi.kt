package com.mz.game.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

import com.mz.game.data.remote.dto.ActivityDto

/** 首页「活动中心」：标题行 + 横滑活动卡片，点卡片打开详情。 */
@Composable
internal fun ActivityCenterSection(
    activities: List<ActivityDto>,
    onOpenActivity: (ActivityDto) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.EmojiEvents, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Column {
                Text("活动中心", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(
                    "完成活动目标领取奖励",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(
                count = activities.size,
                contentType = ActivityCenterItemsContentType(ActivityCenterItemsKeyDefault, activities),
            ) { index ->
                ActivityCenterItemsContent(index, activities, onOpenActivity)
            }
        }
    }
}

/** 活动卡片（定宽 220dp）：图标、标题、目标与进度条，已参与时标注。 */
@Composable
internal fun ActivityCompactCard(activity: ActivityDto, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = Modifier.width(220.dp),
        shape = RoundedCornerShape(16.dp),
        color = colors.surface,
        shadowElevation = 2.dp,
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ActivityIcon(activity, Modifier.size(36.dp))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        activity.title,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        if (activity.joined) "已参与" else activity.goalTypeLabel,
                        color = if (activity.joined) colors.primary else colors.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                    )
                }
            }
            LinearProgressIndicator(
                progress = { activityProgressFraction(activity) },
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            )
            Text(
                activity.progressHint,
                modifier = Modifier.padding(top = 6.dp),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * 活动详情：配图、说明、各项目标进度；未参与时可点「参与活动」，提交中按钮不可点。
 */
@Composable
internal fun ActivityDetailDialog(
    activity: ActivityDto,
    joining: Boolean,
    onJoin: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(activity.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (activity.popupImageUrl.isNotBlank()) {
                    AsyncImage(
                        model = activity.popupImageUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                Text(activity.description, style = MaterialTheme.typography.bodyMedium)
                if (activity.goalTopicName.isNotBlank()) {
                    Text("指定话题：${activity.goalTopicName}", style = MaterialTheme.typography.bodySmall)
                }
                activity.progressDetails.forEach { item ->
                    Text("${item.label}：${item.current}/${item.goal}", style = MaterialTheme.typography.bodySmall)
                }
                if (activity.progressHint.isNotBlank()) {
                    Text(activity.progressHint, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            if (activity.joined) {
                TextButton(onClick = onDismiss) { Text("已参与") }
            } else {
                Button(onClick = onJoin, enabled = !joining) { ActivityDetailButtonLabel(joining) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

@Composable
private fun ActivityIcon(activity: ActivityDto, modifier: Modifier) {
    if (activity.iconUrl.isNotBlank()) {
        AsyncImage(
            model = activity.iconUrl,
            contentDescription = null,
            modifier = modifier.clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            modifier.clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.EmojiEvents, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}

/** 进度占比：有分项时按分项合计，否则按总进度与上传目标。 */
private fun activityProgressFraction(activity: ActivityDto): Float {
    val details = activity.progressDetails
    val current = if (details.isEmpty()) activity.progress else details.sumOf { it.current }
    val goal = if (details.isEmpty()) activity.goalCount else details.sumOf { it.goal }
    return if (goal <= 0) 0f else (current.toFloat() / goal).coerceIn(0f, 1f)
}
