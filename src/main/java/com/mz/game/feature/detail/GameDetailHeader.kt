package com.mz.game.feature.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.ui.component.ProgressiveMzImage
import com.mz.game.ui.component.SoftwareBadgesRow
import kotlin.enums.EnumEntries

/**
 * 详情页头部：图标、名称、平台/取向徽章与分类。
 */
@Composable
internal fun GameDetailHeader(displayGame: SoftwareDisplayItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The accent colour fills the icon slot until (or unless) the icon loads.
        ProgressiveMzImage(
            url = displayGame.iconUrl,
            contentDescription = displayGame.name,
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(displayGame.accentColor.copy(alpha = 0.25f))
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(displayGame.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            SoftwareBadgesRow(displayGame.platformLabel, displayGame.orientation)
            if (displayGame.category.isNotBlank()) {
                Text(
                    displayGame.category,
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * 审核状态提示：仅对未通过审核（审核中或被驳回）的投稿显示；已上架的条目不显示。
 */
@Composable
internal fun GameDetailReviewBanner(displayGame: SoftwareDisplayItem) {
    val status = displayGame.reviewStatus
    if (status == null || status == "approved") return
    val rejected = status == "rejected"
    val text = if (rejected) {
        "审核未通过" + (displayGame.rejectReason?.let { "：$it" } ?: "")
    } else {
        "审核中，通过后将公开展示"
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = if (rejected) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = if (rejected) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * 评分、下载量与包大小三栏统计。
 */
@Composable
internal fun GameDetailStatsRow(displayGame: SoftwareDisplayItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        StatColumn(label = "${displayGame.ratingCount}人评分") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Rounded.Star,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Text("%.1f".format(displayGame.rating), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
        }
        StatColumn(label = "下载") {
            Text("${displayGame.downloadCount}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
        StatColumn(label = "大小") {
            Text(displayGame.packageSize.ifBlank { "-" }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun StatColumn(label: String, value: @Composable () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        value()
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * 详情标签栏（详情 / 评论），选中下标由调用方持有。
 */
@Composable
internal fun DetailTabRow(
    tabs: EnumEntries<DetailTab>,
    selectedTabIndex: Int,
    onTabSelected: (Int) -> Unit
) {
    TabRow(selectedTabIndex = selectedTabIndex) {
        tabs.forEachIndexed { index, tab ->
            Tab(
                selected = index == selectedTabIndex,
                onClick = { onTabSelected(index) },
                text = { Text(tab.title) }
            )
        }
    }
}
