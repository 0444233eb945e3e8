/*
 * Renders a collapsible thinking-settings card for the assistant, pinned to the top of an
 * enclosing Box. ThinkingConfigCard reads its starting switch and effort values from
 * AiOnboardingStore and keeps them as local Compose state. On every user change it updates that
 * state and writes the new value back through the store. The expanded section is built from
 * ThinkingToggleRow and ThinkingSliderRow, which hold no state of their own and report taps to
 * callbacks. Any info icon sends its row key through aiTip into one shared nullable message, and
 * that message drives a single dialog.
 */
package com.mz.game.feature.assistant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.ui.AssistantShapes
import kotlin.math.roundToInt

/**
 * 思考配置卡内容：两级折叠。
 *
 * 摘要行（始终可见）：当前模型名 + 思考档位（禁用/高/中/低/最大）+ 模型管理🔗。
 * 展开区：思考总开关 / 思考力度 / 版本指引 / 最大模式 四行控件 + 折叠按钮。
 */
@Composable
fun BoxScope.ThinkingConfigCard(
    modelName: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onManage: () -> Unit,
) {
    val ctx = LocalContext.current
    // The store is created once per composition, and the values below are read from it only on
    // first composition. Changes made to the store elsewhere are not picked up while this card
    // stays composed.
    val store = remember { AiOnboardingStore(ctx) }
    var enabled by remember { mutableStateOf(store.thinkingEnabled()) }
    // Effort is kept as a Float because the Slider works in floats, and it is rounded to an Int
    // whenever it is saved or shown. The slider is enabled only while thinking is on and max mode
    // is off. Toggling max mode leaves this value untouched, so the earlier effort comes back when
    // max mode is switched off.
    var effort by remember { mutableFloatStateOf(store.thinkingEffort().toFloat()) }
    var guidance by remember { mutableStateOf(store.thinkingGuidance()) }
    var maxMode by remember { mutableStateOf(store.thinkingMaxMode()) }
    // Holds the text of the open info dialog, and null means no dialog. Every row's info icon
    // writes here, so at most one dialog shows at a time.
    var info by remember { mutableStateOf<String?>(null) }

    // A blank or whitespace-only model name falls back to the default assistant title.
    val headline = if (modelName.isBlank()) "萌宅助手" else modelName
    val primary = MaterialTheme.colorScheme.primary

    // align comes from the BoxScope receiver, so this card must be called inside a Box. It sits at
    // the top centre with a much wider right inset than left.
    Surface(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(start = 12.dp, top = 8.dp, end = 52.dp, bottom = 0.dp)
            .fillMaxWidth(),
        shape = AssistantShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.92f),
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // 思考档位摘要：禁用 / 高·中·低 / 最大思考（力度 3 显示「中」）
            val summary = when {
                // The checks run in order. A disabled switch wins over max mode, and max mode wins
                // over the effort value, so effort is only consulted when thinking is on and max
                // mode is off.
                !enabled -> "禁用思考"
                maxMode -> "最大思考"
                else -> when (effort.roundToInt().coerceIn(1, 5)) {
                    // The effort is rounded, then clamped to 1..5. For example, 3.4 rounds to 3
                    // and shows medium, a stored 0 is clamped to 1 and shows low, and 7 clamps to
                    // 5 and shows high.
                    5 -> "高思考"
                    4 -> "高思考"
                    3 -> "中思考"
                    2 -> "低思考"
                    else -> "低思考"
                }
            }

            // ——— 摘要行（始终可见）：模型名 · 思考状态摘要 · 模型管理🔗 ———
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // weight(1f) gives the model name the leftover width and lets it ellipsize, so the
                // summary and the settings icon are never pushed out of the row.
                Text(
                    text = headline,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The colour depends only on the master switch, so "max thinking" still shows in
                // the primary colour as long as thinking is enabled.
                Text(
                    text = summary,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (enabled) primary
                    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    maxLines = 1,
                )
                // Clipping to a circle before clickable keeps the touch ripple round around the
                // small icon.
                Icon(
                    Icons.Filled.Settings,
                    contentDescription = "模型管理",
                    modifier = Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onManage),
                )
            }

            // ——— 展开区（展开时可见）———
            if (expanded) {
                // 思考总开关
                ThinkingToggleRow(
                    icon = Icons.Filled.Psychology,
                    label = if (enabled) "思考：开" else "思考：关",
                    infoKey = "思考总开关",
                    checked = enabled,
                    onToggle = {
                        enabled = it
                        store.setThinkingEnabled(it)
                    },
                    onInfo = { info = aiTip(it) })

                // 思考力度 1–5（最大模式时禁用）
                ThinkingSliderRow(
                    icon = Icons.Filled.Tune,
                    label = "思考力度 ${effort.roundToInt()}",
                    infoKey = "思考力度",
                    value = effort,
                    enabled = enabled && !maxMode,
                    onChange = {
                        effort = it
                        store.saveThinkingEffort(it.roundToInt())
                    },
                    onInfo = { info = aiTip(it) })

                // 版本指引
                ThinkingToggleRow(
                    icon = Icons.Filled.NewReleases,
                    label = if (guidance) "版本指引：开" else "版本指引：关",
                    infoKey = "版本指引",
                    checked = guidance,
                    onToggle = {
                        guidance = it
                        store.setThinkingGuidance(it)
                    },
                    onInfo = { info = aiTip(it) })

                // 最大模式：开时禁用力度滑块
                ThinkingToggleRow(
                    icon = Icons.Filled.Bolt,
                    label = if (maxMode) "最大模式：开" else "最大模式：关",
                    infoKey = "最大模式",
                    checked = maxMode,
                    onToggle = {
                        maxMode = it
                        store.setThinkingMaxMode(it)
                    },
                    onInfo = { info = aiTip(it) })

                // 折叠
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onExpandedChange(false) },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This row only ever asks the caller to collapse. Opening the card is left
                    // entirely to the caller through the expanded parameter.
                    Icon(
                        Icons.Filled.ExpandLess,
                        contentDescription = "收起",
                        modifier = Modifier.size(14.dp),
                        tint = primary,
                    )
                    // The clickable is set on the whole centred Row, so tapping either the arrow
                    // or this label collapses the card.
                    Text(text = "收起", style = MaterialTheme.typography.labelSmall, color = primary)
                }
            }
        }
    }

    // The dialog sits outside the Surface, so it can show whether or not the card is expanded.
    // Both outside dismissal and the confirm button clear info, which closes it.
    info?.let { msg ->
        AlertDialog(
            onDismissRequest = { info = null },
            confirmButton = { TextButton(onClick = { info = null }) { Text("知道啦") } },
            text = { Text(msg) },
        )
    }
}

/**
 * A stateless switch row: checked comes from the caller and onToggle goes straight to Switch, so
 * the switch moves only once the caller updates its own state. The row passes its infoKey back
 * through onInfo, which lets one callback serve every row.
 */
@Composable
internal fun ThinkingToggleRow(
    icon: ImageVector,
    label: String,
    infoKey: String,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
    onInfo: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The null description marks the leading icon as decorative, because the label text beside
        // it carries the meaning.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Icon(
            Icons.Filled.Info,
            contentDescription = "说明",
            modifier = Modifier.size(14.dp).clickable { onInfo(infoKey) },
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // weight(1f) takes the remaining width and pushes the Switch to the right edge.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Switch(
            checked = checked,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                checkedTrackColor = MaterialTheme.colorScheme.primary,
            ),
        )
    }
}

/**
 * A stateless slider row for whole-number values from 1 to 5. The header line of icon, info icon,
 * label and current number sits above the slider.
 */
@Composable
internal fun ThinkingSliderRow(
    icon: ImageVector,
    label: String,
    infoKey: String,
    value: Float,
    enabled: Boolean,
    onChange: (Float) -> Unit,
    onInfo: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Icon(
                Icons.Filled.Info,
                contentDescription = "说明",
                modifier = Modifier.size(14.dp).clickable { onInfo(infoKey) },
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Shows the rounded value at the right end of the header; for example, a value of 3.6
            // would show as 4.
            Text(
                text = value.roundToInt().toString(),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The value is clamped into the slider range before display, so a stored value outside
        // 1..5 puts the thumb at the nearer end. With steps = 3, the track snaps to 1, 2, 3, 4 and
        // 5. onValueChange fires while dragging, not only on release, so the caller writes to the
        // store as the thumb moves.
        Slider(
            value = value.coerceIn(1f, 5f),
            onValueChange = onChange,
            valueRange = 1f..5f,
            steps = 3, // 1,2,3,4,5 → 3 个中间档位
            enabled = enabled,
            colors = SliderDefaults.colors(
                thumbColor = MaterialTheme.colorScheme.primary,
                activeTrackColor = MaterialTheme.colorScheme.primary,
            ),
        )
    }
}
