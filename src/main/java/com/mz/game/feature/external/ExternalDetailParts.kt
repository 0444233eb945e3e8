package com.mz.game.feature.external

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mz.game.domain.model.ExternalResourceDisplayItem
import com.mz.game.ui.component.ExternalResourceImage

/** The two tabs of the external resource page, in display order. */
internal enum class DetailTab(val label: String) {
    Info("详情"),
    Comments("评论"),
}

@Composable
internal fun DetailAppBarTitle(detail: ExternalResourceDisplayItem) {
    Text(detail.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun DetailBackButton(onBackClick: () -> Unit) {
    IconButton(onClick = onBackClick) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

@Composable
internal fun DetailDownloadAction(onOpenDownloadManager: () -> Unit) {
    IconButton(onClick = onOpenDownloadManager) {
        Icon(Icons.Outlined.Download, contentDescription = "下载管理")
    }
}

/** Description, previews, tags and file facts; blank parts are left out. */
@Composable
internal fun DetailInfoItem(detail: ExternalResourceDisplayItem) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val description = detail.intro.ifBlank { detail.summary }
        if (description.isNotBlank()) {
            Text(description, style = MaterialTheme.typography.bodyMedium)
        }
        if (detail.previewUrls.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(vertical = 4.dp)) {
                items(detail.previewUrls) { url ->
                    ExternalResourceImage(
                        url = url,
                        hubId = detail.sourceId,
                        contentDescription = null,
                        modifier = Modifier.width(120.dp).height(200.dp).clip(RoundedCornerShape(12.dp)),
                    )
                }
            }
        }
        if (detail.tags.isNotEmpty()) {
            Text(
                detail.tags.joinToString("  ") { "#$it" },
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        listOf(
            "版本" to detail.versionName,
            "大小" to detail.packageSize,
            "发布日期" to detail.publishDate,
            "文件名" to detail.packageFileName,
        ).filter { it.second.isNotBlank() }.forEach { (label, value) ->
            Text(
                "$label：$value",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
internal fun ReviewsLoadingItem() {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
internal fun NoReviewsItem() {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text("暂无评论", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
