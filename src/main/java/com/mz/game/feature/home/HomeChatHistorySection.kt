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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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

import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.data.repository.AiConversationHomeCache
import com.mz.game.data.repository.AiRepository

import kotlinx.coroutines.coroutineScope

/**
 * 首页「最近对话」：横滑展示助手对话记录（先显示进程内缓存），点一条接着聊，点「更多」进历史。
 * 没有对话且加载失败时显示原因。[refreshKey] 变化时重新加载。
 */
@Composable
internal fun HomeChatHistorySection(
    onOpenHistory: () -> Unit,
    onConversationClick: (String) -> Unit,
    refreshKey: Int,
    repository: AiRepository = remember { AiRepository() },
) {
    var conversations by remember { mutableStateOf(AiConversationHomeCache.conversations) }
    var characters by remember { mutableStateOf(AiConversationHomeCache.characters) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(refreshKey) {
        val (conversationResult, characterResult) = coroutineScope { loadChatHistory(repository) }
        conversationResult
            .onSuccess {
                conversations = it
                AiConversationHomeCache.put(it)
                error = null
            }
            .onFailure { if (conversations.isEmpty()) error = it.message ?: "对话记录加载失败" }
        characterResult.onSuccess {
            characters = it
            AiConversationHomeCache.putCharacters(it)
        }
    }

    val characterById = remember(characters) { characters.associateBy { it.id } }
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.History, null, Modifier.size(18.dp), tint = colors.primary)
            Spacer(Modifier.width(8.dp))
            Text(
                "最近对话",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "更多",
                modifier = Modifier.clickable(onClick = onOpenHistory),
                color = colors.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        when {
            conversations.isNotEmpty() -> LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val items = conversations
                val content = ChatConversationItemContent(items, characterById, onConversationClick)
                items(
                    count = items.size,
                    key = ChatHistoryItemKey({ it.id }, items),
                    contentType = ChatHistoryItemContentType(ChatHistoryNullContentType, items),
                ) { index -> content(this, index) }
            }
            else -> Text(
                error ?: "还没有对话，点上方入口和助手聊聊吧。",
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
                color = if (error != null) colors.error else colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** 一条对话记录卡片（定宽 176dp）：角色头像与名称、对话标题。 */
@Composable
internal fun HomeHistoryCard(
    conversation: AiConversationSummaryDto,
    character: AiCharacterDto?,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val characterName = character?.name?.ifBlank { null } ?: "智能助手"
    Surface(
        onClick = onClick,
        modifier = Modifier.width(176.dp),
        shape = RoundedCornerShape(16.dp),
        color = colors.surface,
        shadowElevation = 2.dp,
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (!character?.avatarUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = character?.avatarUrl,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(
                        Modifier.size(28.dp).clip(CircleShape).background(colors.primaryContainer),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(characterName.take(1), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                    }
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    characterName,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                conversation.title.ifBlank { "未命名对话" },
                modifier = Modifier.padding(top = 8.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
