package com.mz.game.feature.assistant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddComment
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.data.remote.dto.AiCreditResponse
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date
import java.util.Locale

/** 顶栏标题。 */
@Composable
internal fun AssistantHostTopBarTitle() {
    Text("AI 助手", fontWeight = FontWeight.SemiBold)
}

/**
 * 顶栏返回键：有面板开着时先收起面板，否则离开助手页。
 */
@Composable
internal fun AssistantHostTopBarNavigationIcon(
    onBack: () -> Unit,
    overlayPane: MutableState<AssistantPane>,
    overlayCollapsed: MutableState<Boolean>,
    thinkingExpanded: MutableState<Boolean>,
    railExpanded: MutableState<Boolean>,
) {
    IconButton(onClick = {
        if (overlayPane.value != AssistantPane.Chat) {
            overlayPane.hideOverlay(overlayCollapsed)
        } else {
            thinkingExpanded.value = false
            railExpanded.value = false
            onBack()
        }
    }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}

/** 悬浮窗按钮图标：悬浮窗开着时用主色。 */
@Composable
internal fun FloatingToggleIcon(floatingOn: MutableState<Boolean>) {
    Icon(
        Icons.Filled.PictureInPicture,
        contentDescription = if (floatingOn.value) "悬浮窗已开" else "悬浮窗",
        tint = if (floatingOn.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
    )
}

@Composable
internal fun ResetChatIcon() {
    Icon(Icons.Filled.AddComment, contentDescription = "新对话")
}

@Composable
internal fun MenuToggleIcon() {
    Icon(Icons.Filled.History, contentDescription = "对话记录")
}

/** 历史菜单里一条对话：标题和最后更新时间。 */
@Composable
internal fun ConversationItemLabel(summary: AiConversationSummaryDto) {
    Column {
        Text(summary.title.ifBlank { "未命名对话" }, maxLines = 1)
        if (summary.updatedAt > 0) {
            Text(
                SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(summary.updatedAt)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * 上下文用量环：环的进度是已用 / 上限；点开看输入输出估算，并可改上下文上限与自动图谱记忆。
 */
@Composable
internal fun ContextStatsRing(
    window: Int,
    maxWindow: Int,
    inputTokens: Int,
    outputTokens: Int,
    autoGraphChecked: Boolean,
    onContextLimitChange: (Int) -> Unit,
    onAutoGraphChange: (Boolean) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val progress = if (maxWindow <= 0) 0f else (window.toFloat() / maxWindow).coerceIn(0f, 1f)
    Box {
        IconButton(onClick = { open = true }) {
            Box(contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 3.dp,
                    trackColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                )
                Text("${(progress * 100).toInt()}", style = MaterialTheme.typography.labelSmall)
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
                Text("上下文 ${kTokens(window)} / ${kTokens(maxWindow)}", fontWeight = FontWeight.Medium)
                Text(
                    "输入 ${kTokens(inputTokens)} · 输出 ${kTokens(outputTokens)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            HorizontalDivider()
            AiOnboardingStore.CONTEXT_CHOICES_K.forEach { k ->
                DropdownMenuItem(
                    text = { Text(if (k * 1024 == maxWindow) "上限 ${k}K ✓" else "上限 ${k}K") },
                    onClick = { onContextLimitChange(k); open = false },
                )
            }
            HorizontalDivider()
            Row(
                Modifier.padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("自动图谱记忆", modifier = Modifier.weight(1f, fill = false))
                Spacer(Modifier.size(8.dp))
                Switch(checked = autoGraphChecked, onCheckedChange = onAutoGraphChange)
            }
        }
    }
}

private fun kTokens(tokens: Int): String = if (tokens < 1024) tokens.toString() else "${tokens / 1024}K"

/** 积分横幅：额度用完时提示，点「查看积分」打开积分详情。 */
@Composable
internal fun CreditBanner(
    exhausted: Boolean,
    balance: Double?,
    unlimited: Boolean,
    onRecharge: () -> Unit,
) {
    if (!exhausted || unlimited) return
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
    ) {
        Row(Modifier.padding(start = 14.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "AI 积分已用完" + (balance?.let { "（余额 " + String.format(Locale.ROOT, "%.2f", it) + "）" } ?: ""),
                color = MaterialTheme.colorScheme.onErrorContainer,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onRecharge) { Text("查看积分") }
        }
    }
}

/** 图谱记忆建议：上下文快满时提示打开自动图谱记忆。 */
@Composable
internal fun GraphMemoryHint(
    visible: Boolean,
    currentWindow: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    if (!visible) return
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            Text(
                "上下文已用 ${kTokens(currentWindow)}。打开自动图谱记忆后，旧对话会整理进记忆，聊得再久也记得住。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("跳过") }
                TextButton(onClick = onConfirm) { Text("打开") }
            }
        }
    }
}

/** 积分详情（GET api/ai/credit）：余额、赠送与充值部分、规则和最近扣费。 */
@Composable
internal fun CreditDialog(repository: AiRepository, onDismiss: () -> Unit) {
    var credit by remember { mutableStateOf<AiCreditResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(repository) {
        val result = repository.credit()
        // The dialog's state is written on the UI thread, whatever thread the call resumed on.
        withContext(Dispatchers.Main) {
            result.onSuccess { credit = it }.onFailure { error = it.message ?: "加载失败" }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
        title = { Text("AI 积分") },
        text = {
            val c = credit
            when {
                error != null -> Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                c == null -> CircularProgressIndicator(Modifier.size(24.dp))
                else -> Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    val info = c.credit
                    if (info == null || info.unlimited) {
                        Text("无限额度")
                    } else {
                        Text("余额 " + money(info.balance), fontWeight = FontWeight.SemiBold)
                        Text("赠送 " + money(info.grant) + " · 充值 " + money(info.topup) + " · 累计消耗 " + money(info.spentTotal))
                        if (info.resetAt > 0) {
                            Text("赠送额度重置：" + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(info.resetAt)))
                        }
                    }
                    c.policy?.let { p ->
                        Text(
                            "普通用户每月赠送 " + money(p.userMonth) + "，会员每周赠送 " + money(p.memberWeek),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    if (c.usage.isNotEmpty()) {
                        Text("最近扣费", fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 6.dp))
                        c.usage.take(20).forEach { u ->
                            Text(
                                SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(u.createdAt)) +
                                    "  " + u.model + "  -" + money(u.charged) + (if (u.estimated) "（估算）" else ""),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        },
    )
}

private fun money(value: Double): String = String.format(Locale.ROOT, "%.4f", value)

/** 系统提示词预览。 */
@Composable
internal fun SystemPromptDialog(prompt: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("系统提示词") },
        text = {
            Text(
                prompt.ifBlank { "（空）" },
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
            )
        },
    )
}

/** 对话记录面板：打开、发布、删除。 */
@Composable
internal fun HistoryPane(
    conversations: List<AiConversationSummaryDto>,
    loading: Boolean,
    onOpen: (AiConversationSummaryDto) -> Unit,
    onDelete: (AiConversationSummaryDto) -> Unit,
    onPublish: (AiConversationSummaryDto) -> Unit,
) {
    when {
        loading && conversations.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        conversations.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("还没有对话记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        else -> {
            val row = HistoryItemContent(conversations, onOpen, onPublish, onDelete)
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(
                    count = conversations.size,
                    key = ItemKeyLookup({ it.id }, conversations),
                    contentType = ContentTypeLookup(NullContentType, conversations),
                ) { index -> with(row) { invoke(index) } }
            }
        }
    }
}

/** 思考卡各开关的说明。 */
internal fun aiTip(key: String): String = when (key) {
    "思考总开关" -> "打开后模型会先想一想再回答，答案更稳，但会慢一些、多耗一点积分。"
    "思考力度" -> "1–5 档，越高想得越久越细。简单问答用低档就够了。"
    "版本指引" -> "让助手每一步先用一两句想清下一步就动手，少绕弯子。"
    "最大模式" -> "不计成本地深入思考，适合难题；打开后力度滑块不再生效。"
    else -> key
}
