package com.mz.game.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

import com.mz.game.data.remote.dto.AppSponsorConfig

/** 首页赞助卡：标题与说明，点击打开赞助对话框。 */
@Composable
internal fun SponsorHomeCard(config: AppSponsorConfig, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = colors.tertiaryContainer,
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Favorite, null, Modifier.size(20.dp), tint = colors.onTertiaryContainer)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    config.title.ifBlank { "支持我们" },
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                    color = colors.onTertiaryContainer,
                )
                if (config.message.isNotBlank()) {
                    Text(config.message, style = MaterialTheme.typography.bodySmall, color = colors.onTertiaryContainer, maxLines = 2)
                }
            }
            Text(config.linkLabel, color = colors.onTertiaryContainer, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * 赞助对话框（首页赞助卡与每 N 次下载后的提示共用）：配图、说明，有链接时「前往支持」用浏览器打开后关闭。
 */
@Composable
fun SponsorDialog(config: AppSponsorConfig, onDismiss: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(config.title.ifBlank { "支持我们" }) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (config.imageUrl.isNotBlank()) {
                    AsyncImage(
                        model = config.imageUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Fit,
                    )
                }
                if (config.message.isNotBlank()) Text(config.message)
            }
        },
        confirmButton = {
            if (config.link.isNotBlank()) {
                Button(onClick = {
                    runCatching { uriHandler.openUri(config.link) }
                    onDismiss()
                }) { Text(config.linkLabel) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("下次再说") } },
    )
}
