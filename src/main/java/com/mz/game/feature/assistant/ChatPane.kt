package com.mz.game.feature.assistant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.ToolCollapseMode
import com.mz.game.feature.assistant.ui.AssistantShapes
import java.io.File
import java.util.Locale

/**
 * 聊天区：对话行按轮分块（用户一句一块，助手一轮的思考、工具和回复合成一块），
 * 发送中的一轮在最后一块里实时追加思考与正文。[collapseMode] 为空时读设置。
 */
@Composable
fun ChatPane(
    lines: List<ChatLine>,
    streaming: String,
    thinking: String,
    sending: Boolean,
    avatarUrl: String,
    compactBubble: Boolean = false,
    queueHint: String = "",
    modifier: Modifier = Modifier,
    emptyHint: String? = null,
    collapseMode: ToolCollapseMode? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
) {
    val context = LocalContext.current
    val store = remember { AiOnboardingStore(context) }
    val storedMode = remember { store.toolCollapseMode() }
    val mode = collapseMode ?: storedMode
    val look = chatLook(store)
    val blocks = buildChatBlocks(lines, streaming, thinking, sending)
    val listState = rememberLazyListState()
    // Follows the newest content: a new block, or more streamed text in the live one.
    LaunchedEffect(blocks.size, streaming.length, thinking.length) {
        if (blocks.isNotEmpty()) listState.scrollToItem(blocks.lastIndex)
    }
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxSize(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(if (compactBubble) 6.dp else 10.dp),
    ) {
        if (blocks.isEmpty()) {
            item(key = "empty") {
                if (emptyHint == null) with(ChatPaneEmptyItem(compactBubble, avatarUrl)) { invoke() }
                else ChatEmptyState(compactBubble, characterAvatarUrl = avatarUrl, hint = emptyHint)
            }
        }
        val keyOf = ChatPaneItemKey({ (it as ChatBlock).id }, blocks)
        items(
            count = blocks.size,
            key = { index -> keyOf(index) ?: index },
            contentType = ChatPaneItemContentType(ChatPaneNullContentType, blocks),
        ) { index ->
            val block = blocks[index]
            if (block.turn) {
                TurnBlock(block, look, avatarUrl, mode, compactBubble, if (block.live) queueHint else "")
            } else {
                SingleLine(block.lines.first(), look, compactBubble)
            }
        }
    }
}

/** 悬浮窗用的聊天区：直接读会话状态。 */
@Composable
fun ChatThread(
    session: AssistantChatSession,
    modifier: Modifier = Modifier,
    emptyHint: String? = null,
) {
    ChatPane(
        lines = session.lines,
        streaming = session.streaming,
        thinking = session.thinking,
        sending = session.sending,
        avatarUrl = session.boundCharacter?.avatarUrl.orEmpty(),
        compactBubble = true,
        queueHint = session.queueHint,
        modifier = modifier,
        emptyHint = emptyHint,
    )
}

/** 空对话时的占位：头像 + 一句引导。 */
@Composable
fun ChatEmptyState(compact: Boolean, characterAvatarUrl: String = "", hint: String? = null) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (compact) 24.dp else 72.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        AiAvatar(characterAvatarUrl, if (compact) 40 else 64)
        Text(
            hint ?: "有什么想问的？直接说，或让我帮你找游戏、整理文件。",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** 对话行分块；发送中或仍有流式内容时，末尾的一轮是实时块。 */
internal fun buildChatBlocks(lines: List<ChatLine>, streaming: String, thinking: String, sending: Boolean): List<ChatBlock> {
    val blocks = mutableListOf<ChatBlock>()
    var turn = mutableListOf<ChatLine>()
    fun closeTurn() {
        if (turn.isNotEmpty()) blocks += ChatBlock(turn.first().id, turn.toList(), turn = true)
        turn = mutableListOf()
    }
    for (line in lines) {
        val own = line.role == "user" || line.role == "event" || line.role == "error" || line.standalone
        if (own) {
            closeTurn()
            blocks += ChatBlock(line.id, listOf(line), turn = false, standalone = line.standalone)
        } else {
            turn += line
        }
    }
    if (sending || streaming.isNotBlank() || thinking.isNotBlank()) {
        blocks += ChatBlock(
            turn.firstOrNull()?.id ?: "live", turn.toList(), turn = true,
            liveThinking = thinking, liveText = streaming, live = sending,
        )
    } else {
        closeTurn()
    }
    return blocks
}

@Composable
private fun chatLook(store: AiOnboardingStore): ChatLook {
    val colors = MaterialTheme.colorScheme
    val style = remember { store.bubbleStyle() }
    val (bubble, text) = when (style) {
        "soft" -> colors.primaryContainer to colors.onPrimaryContainer
        "mono" -> colors.surfaceVariant to colors.onSurfaceVariant
        else -> colors.primary to colors.onPrimary
    }
    return ChatLook(bubble, text, colors.surfaceContainerHigh, remember { store.fontScale() }, remember { store.avatarPath() })
}

/** 用户句、事件行、错误行。 */
@Composable
private fun SingleLine(line: ChatLine, look: ChatLook, compact: Boolean) {
    val colors = MaterialTheme.colorScheme
    when (line.role) {
        "user" -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (line.previews.isNotEmpty()) {
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        line.previews.forEach { path ->
                            AsyncImage(
                                model = File(path), contentDescription = "图片附件",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.size(if (compact) 56.dp else 88.dp).clip(AssistantShapes.tile),
                            )
                        }
                    }
                }
                Surface(color = look.userBubble, shape = AssistantShapes.userBubble, modifier = Modifier.widthIn(max = 300.dp)) {
                    Text(
                        line.text, color = look.userText, fontSize = (15 * look.fontScale).sp,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
            if (look.avatarPath.isNotBlank() && !compact) {
                Spacer(Modifier.size(6.dp))
                AsyncImage(
                    model = File(look.avatarPath), contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.size(28.dp).clip(CircleShape),
                )
            }
        }
        "error" -> Text(
            line.text, color = colors.error, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        )
        else -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Surface(shape = AssistantShapes.pill, color = colors.secondaryContainer) {
                Text(
                    line.text, style = MaterialTheme.typography.labelMedium, color = colors.onSecondaryContainer,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }
        }
    }
}

/**
 * 助手的一轮：头像 + 气泡。思考与工具按 [mode] 收进「过程」区（实时块默认展开），
 * 回复正文按 Markdown 代码块拆开显示，末尾标注本轮扣费。
 */
@Composable
private fun TurnBlock(block: ChatBlock, look: ChatLook, avatarUrl: String, mode: ToolCollapseMode, compact: Boolean, queueHint: String) {
    val colors = MaterialTheme.colorScheme
    val process = block.lines.filter { it.thinking || it.tool }
    val folded = process.filter { mode == ToolCollapseMode.ALL || mode == ToolCollapseMode.TOOLS && it.tool }
    var expanded by rememberSaveable(block.id) { mutableStateOf(false) }
    val showFolded = expanded || block.live
    val stamp = block.lines.lastOrNull { it.role == "assistant" && !it.thinking && !it.tool }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        if (!compact) {
            AiAvatar(avatarUrl, 30)
            Spacer(Modifier.size(6.dp))
        }
        Surface(color = look.aiBubble, shape = AssistantShapes.aiBubble, modifier = Modifier.weight(1f, fill = false)) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (folded.isNotEmpty()) {
                    Row(
                        Modifier.clickable { expanded = !expanded },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Icon(
                            if (showFolded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                            contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.primary,
                        )
                        Text("过程 · ${folded.size} 步", style = MaterialTheme.typography.labelMedium, color = colors.primary)
                    }
                }
                block.lines.forEach { line ->
                    when {
                        line in folded -> if (showFolded) ProcessLine(line, look)
                        line.thinking || line.tool -> ProcessLine(line, look)
                        else -> MarkdownText(line.text, look)
                    }
                }
                if (block.liveThinking.isNotBlank()) {
                    ProcessLine(ChatLine("live-think", "assistant", block.liveThinking, thinking = true), look)
                }
                if (block.liveText.isNotBlank()) MarkdownText(block.liveText, look)
                if (block.live && block.liveText.isBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                        Text(
                            queueHint.ifBlank { "正在思考…" },
                            style = MaterialTheme.typography.labelMedium, color = colors.onSurfaceVariant,
                        )
                    }
                }
                stamp?.let { CostStamp(it) }
            }
        }
    }
}

/** 一条思考或工具调用。 */
@Composable
private fun ProcessLine(line: ChatLine, look: ChatLook) {
    val colors = MaterialTheme.colorScheme
    Surface(shape = AssistantShapes.tile, color = colors.surfaceContainerHighest.copy(alpha = 0.7f)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(
                    if (line.tool) Icons.Filled.Build else Icons.Filled.Psychology,
                    contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.primary,
                )
                Text(
                    if (line.tool) line.toolName.ifBlank { "工具" } + if (line.toolRunning) " · 运行中" else "" else "思考",
                    style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium,
                )
                if (line.toolRunning) CircularProgressIndicator(Modifier.size(12.dp), strokeWidth = 1.5.dp)
            }
            if (line.text.isNotBlank()) {
                Text(
                    line.text, style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant,
                    fontSize = (12 * look.fontScale).sp, maxLines = if (line.tool) 8 else 30,
                )
            }
        }
    }
}

/** 回复正文：``` 代码块用等宽底色显示，其余为普通文字。 */
@Composable
private fun MarkdownText(text: String, look: ChatLook) {
    val colors = MaterialTheme.colorScheme
    markdownBlocks(text).forEach { block ->
        if (block.code) {
            Surface(shape = AssistantShapes.tile, color = colors.surfaceContainerHighest) {
                Text(
                    block.text, fontFamily = FontFamily.Monospace, fontSize = (13 * look.fontScale).sp,
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
                )
            }
        } else if (block.text.isNotBlank()) {
            Text(block.text, fontSize = (15 * look.fontScale).sp, color = colors.onSurface)
        }
    }
}

/** 按 ``` 围栏拆成文字块与代码块；未闭合的围栏把余下内容都算作代码。 */
internal fun markdownBlocks(text: String): List<MarkdownBlock> {
    val parts = text.split("```")
    return parts.mapIndexedNotNull { index, part ->
        if (index % 2 == 1) {
            // The first line after an opening fence is the language name.
            MarkdownBlock(part.substringAfter('\n', part).trimEnd(), code = true)
        } else {
            part.trim().takeIf { it.isNotEmpty() }?.let { MarkdownBlock(it, code = false) }
        }
    }
}

/** 本轮扣费与余额（无限额度只写「无限额度」）。 */
@Composable
private fun CostStamp(line: ChatLine) {
    val text = when {
        line.unlimited -> "无限额度"
        line.balanceAfter != null ->
            "本轮 " + String.format(Locale.ROOT, "%.4f", line.charged ?: 0.0) +
                " · 余额 " + String.format(Locale.ROOT, "%.4f", line.balanceAfter)
        else -> return
    }
    Text(text, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f))
}

/** 助手头像：角色有头像用头像，否则是一个星标。 */
@Composable
private fun AiAvatar(url: String, sizeDp: Int) {
    if (url.isNotBlank()) {
        AsyncImage(
            model = url, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.size(sizeDp.dp).clip(CircleShape),
        )
    } else {
        Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.size(sizeDp.dp)) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Filled.AutoAwesome, contentDescription = null,
                    tint = MaterialTheme.colorScheme.onPrimaryContainer, modifier = Modifier.size((sizeDp * 0.55f).dp),
                )
            }
        }
    }
}
