package com.mz.game.feature.assistant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 助手各面板共用的半透明卡片；[selected] 时描一圈主色边，给了 [onClick] 时整张可点。
 */
@Composable
fun AssistantGlassCard(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val bordered = if (selected) modifier.border(1.5.dp, colors.primary, AssistantShapes.card) else modifier
    Surface(
        modifier = if (onClick != null) bordered.clip(AssistantShapes.card).clickable(onClick = onClick) else bordered,
        shape = AssistantShapes.card,
        color = colors.surfaceContainerHigh.copy(alpha = 0.86f),
        tonalElevation = 1.dp,
    ) {
        content()
    }
}

/** 面板内容列：铺满、可滚动、统一内边距。 */
@Composable
fun AssistantPaneColumn(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 10.dp),
        content = content,
    )
}

/** 分节标题，可带一行灰色说明。 */
@Composable
fun AssistantSectionTitle(title: String, subtitle: String? = null) {
    Column {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        if (!subtitle.isNullOrBlank()) {
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** 状态圆点：可用为绿色，不可用为灰色。 */
@Composable
fun AssistantStatusDot(enabled: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(10.dp)
            .background(if (enabled) Color(0xFF22C55E) else MaterialTheme.colorScheme.outline, CircleShape),
    )
}

/** 助手面板里 FilterChip 的配色：选中用主色容器。 */
@Composable
fun assistantChipColors(): SelectableChipColors = FilterChipDefaults.filterChipColors(
    selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
    selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
    selectedLeadingIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
)
