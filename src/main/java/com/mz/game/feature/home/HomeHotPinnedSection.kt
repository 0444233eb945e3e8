package com.mz.game.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mz.game.data.remote.dto.HotPostDto

/**
 * 首页「置顶热帖」：每帖一行（类型、标题、作者、关联软件、赞与回复数），点「更多」去热点页。
 * 没有置顶帖时不显示。
 */
@Composable
internal fun HomeHotPinnedSection(
    pinnedHotPosts: List<HotPostDto>,
    onHotPostClick: (id: String) -> Unit,
    onHotAuthorClick: (userId: String, username: String) -> Unit,
    onHotSoftwareClick: (id: String) -> Unit,
    onOpenHotTab: () -> Unit,
) {
    if (pinnedHotPosts.isEmpty()) return
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.PushPin, null, Modifier.size(18.dp), tint = colors.primary)
            Spacer(Modifier.width(8.dp))
            Text("置顶热帖", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(
                "更多",
                modifier = Modifier.clickable(onClick = onOpenHotTab),
                color = colors.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            pinnedHotPosts.forEach { post ->
                Surface(
                    onClick = { onHotPostClick(post.id) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = colors.surface,
                    shadowElevation = 1.dp,
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                post.typeLabel,
                                color = colors.primary,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                post.title.ifBlank { post.content },
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        Row(
                            Modifier.padding(top = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                post.author.nickname.ifBlank { post.author.username },
                                modifier = Modifier.clickable { onHotAuthorClick(post.author.id, post.author.username) },
                                color = colors.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            post.software?.let { software ->
                                Text(
                                    "#${software.title}",
                                    modifier = Modifier.clickable { onHotSoftwareClick(software.id) },
                                    color = colors.primary,
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            Spacer(Modifier.weight(1f))
                            Text(
                                "${post.likeCount} 赞 · ${post.replyCount} 回复",
                                color = colors.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
