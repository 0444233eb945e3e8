package com.mz.game.feature.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.ui.component.ProgressiveMzImage

/**
 * 详情 Tab：截图、简介、标签、基本信息与上传者。
 * Tapping a tag calls onTagClick; tapping the uploader calls onUserClick(uploaderId, name).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun GameDetailInfoContent(
    displayGame: SoftwareDisplayItem,
    onUserClick: (String, String) -> Unit,
    onTagClick: (String) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        GameDetailPreviewSection(displayGame)

        SectionTitle("简介")
        Text(
            text = displayGame.intro.ifBlank { displayGame.summary }.ifBlank { "暂无简介" },
            modifier = Modifier.padding(horizontal = 16.dp),
            style = MaterialTheme.typography.bodyMedium
        )

        val tags = displayGame.displayTags
        if (tags.isNotEmpty()) {
            SectionTitle("标签")
            FlowRow(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                tags.forEach { tag ->
                    AssistChip(onClick = { onTagClick(tag) }, label = { Text(tag) })
                }
            }
        }

        SectionTitle("信息")
        InfoRow("分类", displayGame.category)
        InfoRow("平台", displayGame.platformLabel)
        InfoRow("大小", displayGame.packageSize)
        InfoRow("文件", displayGame.packageFileName)
        InfoRow("发布日期", displayGame.publishDate)

        // Without an uploader id there is no profile to open, so the row is not shown.
        if (displayGame.uploaderId.isNotBlank()) {
            SectionTitle("上传者")
            val name = displayGame.uploaderName.ifBlank { displayGame.uploaderUsername }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        onUserClick(displayGame.uploaderId, displayGame.uploaderUsername.ifBlank { displayGame.uploaderName })
                    }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CommentAvatar(usertx = displayGame.uploaderAvatarUrl, isMember = false)
                Column(modifier = Modifier.padding(start = 12.dp)) {
                    Text(name.ifBlank { "用户" }, fontWeight = FontWeight.SemiBold)
                    if (displayGame.uploaderBio.isNotBlank()) {
                        Text(
                            displayGame.uploaderBio,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

/**
 * 截图预览：横向滚动的截图列表；没有截图时不显示。上传页也用它预览投稿草稿。
 */
@Composable
fun GameDetailPreviewSection(displayGame: SoftwareDisplayItem) {
    val screenshots = displayGame.displayScreenshots
    if (screenshots.isEmpty()) return
    Column(modifier = Modifier.fillMaxWidth()) {
        SectionTitle("截图")
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            items(screenshots) { url ->
                ProgressiveMzImage(
                    url = url,
                    contentDescription = "${displayGame.name} 截图",
                    modifier = Modifier
                        .width(220.dp)
                        .height(124.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                )
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold
    )
}

/** A blank value hides the row. */
@Composable
private fun InfoRow(label: String, value: String) {
    if (value.isBlank()) return
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Text(
            label,
            modifier = Modifier.width(72.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
