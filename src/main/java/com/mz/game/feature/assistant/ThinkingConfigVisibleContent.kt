/*
 * Draws the assistant's thinking settings panel: three toggles, an effort slider, a read-only
 * model row, a reset button and a manage button. The state lives in MutableState holders passed in
 * by the caller, and invoke reads and writes them through property delegates, so the caller sees
 * each change. Each user change first updates the local state and then saves the same value to
 * AiOnboardingStore. Each row's info callback, and the model row's info icon, write into the
 * shared infoText state.
 */
package com.mz.game.feature.assistant

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DataObject
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.ui.AssistantShapes

import kotlin.math.roundToInt

/**
 * Holds no mutable state of its own; the settings stay in the caller's holders, so they last as
 * long as the caller keeps those holders.
 */
internal class ThinkingConfigVisibleContent(
    private val store: AiOnboardingStore,
    private val onManage: () -> Unit,
    private val enabledDelegate: MutableState<Boolean>,
    private val infoTextDelegate: MutableState<String>,
    private val maxModeDelegate: MutableState<Boolean>,
    private val effortDelegate: MutableFloatState,
    private val guidanceDelegate: MutableState<Boolean>,
    private val accent: Color,
    private val model: String,
) {

    /**
     * Recomposes whenever any of the five delegated states changes, because each one is read
     * during composition here.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Delegating to the passed-in holders means reads subscribe this composable and
        // assignments write straight into the caller's state.
        var enabled by enabledDelegate
        var infoText by infoTextDelegate
        var maxMode by maxModeDelegate
        var effort by effortDelegate
        var guidance by guidanceDelegate

        Column {
            ThinkingToggleRow(
                Icons.Default.Settings,
                "思考模式",
                "打开后它会先想想再说话。要是它老在那转圈不干活，就把这个关掉。",
                enabled,
                { it: Boolean ->
                    enabled = it
                    // The store write keeps the saved flag in step with the switch; assigning the
                    // local state alone would never reach the store.
                    store.setThinkingEnabled(it)
                },
                { it: String -> infoText = it },
            )
            // Max mode pins the slider at its top level and locks it.
            ThinkingSliderRow(
                Icons.Default.Speed,
                "思考程度",
                "数字越大想得越深，也越慢、越费额度。平时用中间几档就够。",
                if (maxMode) 5f else effort,
                enabled && !maxMode,
                { it: Float ->
                    effort = it
                    // The slider keeps a Float locally, but the store gets the nearest whole
                    // level: 2.6 is saved as 3 and 2.4 as 2.
                    store.saveThinkingEffort(it.roundToInt())
                },
                { it: String -> infoText = it },
            )
            ThinkingToggleRow(
                Icons.Default.Hub,
                "思考引导",
                "提醒它想完就动手，别自己跟自己抬杠。",
                guidance,
                { it: Boolean ->
                    guidance = it
                    // Same pattern as the thinking toggle: local state first, then the matching
                    // store setter.
                    store.setThinkingGuidance(it)
                },
                { it: String -> infoText = it },
            )
            ThinkingToggleRow(
                Icons.Default.Whatshot,
                "Max 模式",
                "用最认真的思考。难的题再用，平时别开，又慢又费。",
                maxMode,
                { it: Boolean ->
                    maxMode = it
                    // Turning max mode on leaves the saved effort alone, because the slider only
                    // displays 5 while it is on. Switching it off therefore shows the earlier
                    // level again.
                    store.setThinkingMaxMode(it)
                },
                { it: String -> infoText = it },
            )
            // Read-only row: the model name comes from the constructor, and nothing in this panel
            // edits it.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative icon with no content description; the info icon next to it carries
                // the only description in this row.
                Icon(
                    imageVector = Icons.Default.DataObject,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = accent,
                )
                // Tapping the small info icon sets the shared explanation text, the same state
                // that the rows' info callbacks write to.
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = "说明",
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .size(14.dp)
                        .clickable {
                            infoText = "现在用的是哪套脑子。这个是服务器定的，手机上改不了。"
                        },
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // weight(1f) gives the label all the leftover width, which pushes the model name
                // to the end of the row.
                Text(
                    text = "模型",
                    modifier = Modifier.padding(start = 8.dp).weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // A long model name is cut to one line with an ellipsis, so it cannot wrap the
                // row.
                Text(
                    text = model,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Restore the defaults in the store and in the local state.
            FilledTonalButton(
                onClick = {
                    store.resetThinkingOptions()
                    enabled = false
                    effort = 3f
                    guidance = false
                    maxMode = false
                },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                shape = AssistantShapes.tile,
            ) {
                // The button label repeats the model name and is also cut to a single line.
                Text(
                    text = "恢复默认 · $model",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Management is left to the caller's onManage callback; this panel does no navigation
            // itself.
            TextButton(
                onClick = onManage,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text("管理")
            }
        }
    }
}
