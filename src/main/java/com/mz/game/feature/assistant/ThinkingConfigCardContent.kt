/*
 * Draws a collapsible card for the thinking settings: a header row that sums up the current state
 * and an animated body with the editable controls. All state is hoisted, so the caller owns the
 * expanded flag and every MutableState holder. The holders pass unchanged into the detail
 * controls, so the header summary and the controls read and write the same values. Tapping the
 * header asks the caller to toggle expansion, and tapping the info icon writes an explanation into
 * the shared infoText.
 */
package com.mz.game.feature.assistant

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import kotlin.math.roundToInt

/**
 * This never flips expanded itself: it only reports the negated value through onExpandedChange, so
 * the card opens only when the caller passes the new value back.
 */
@Composable
private fun ThinkingConfigCardContent(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    infoText: MutableState<String>,
    enabled: MutableState<Boolean>,
    maxMode: MutableState<Boolean>,
    effort: MutableFloatState,
    guidance: MutableState<Boolean>,
    store: AiOnboardingStore,
    model: String,
    accent: Color,
    onManage: () -> Unit
) {
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        // The whole header row is the tap target for expand and collapse.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { onExpandedChange(!expanded) }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has its own clickable nested inside the row's clickable, so a tap on it is
            // consumed here and sets infoText without toggling the card.
            Icon(
                Icons.Filled.Info,
                contentDescription = "说明",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .size(16.dp)
                    .clickable {
                        // This overwrites whatever explanation infoText held before.
                        infoText.value = "这是思考开关。关掉以后，它会直接回答或去干活，不会先在心里叨叨半天。"
                    }
            )
            Icon(Icons.Filled.Lightbulb, contentDescription = null, tint = accent, modifier = Modifier.padding(start = 8.dp).size(18.dp))
            // Order of precedence: disabled beats Max mode, and Max mode beats the numeric effort.
            // For example, with enabled true, maxMode false and effort 2.6, roundToInt gives the
            // label "思考: 3".
            val restThinkingLabel = if (!enabled.value) "思考: 关"
                else if (maxMode.value) "思考: Max"
                else "思考: ${effort.floatValue.roundToInt()}"
            // weight(1f) takes up the spare width, which pushes the arrow icon to the end of the
            // row.
            Text(
                restThinkingLabel,
                modifier = Modifier.padding(start = 8.dp).weight(1f),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold
            )
            Icon(
                if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = if (expanded) "收缩" else "展开",
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // AnimatedVisibility supplies the AnimatedVisibilityScope receiver that
        // ThinkingConfigDetails needs.
        AnimatedVisibility(expanded) {
            ThinkingConfigDetails(
                enabled = enabled,
                infoText = infoText,
                maxMode = maxMode,
                effort = effort,
                guidance = guidance,
                store = store,
                model = model,
                accent = accent,
                onManage = onManage
            )
        }
    }
}

/** The expanded rows of the card: the settings controls ([ThinkingConfigVisibleContent]). */
@Composable
private fun AnimatedVisibilityScope.ThinkingConfigDetails(
    enabled: MutableState<Boolean>,
    infoText: MutableState<String>,
    maxMode: MutableState<Boolean>,
    effort: MutableFloatState,
    guidance: MutableState<Boolean>,
    store: AiOnboardingStore,
    model: String,
    accent: Color,
    onManage: () -> Unit,
) {
    // The call returns a function that is applied to this scope. Its argument order differs from
    // this function's parameters: store and onManage come first and model comes last, so a change
    // to either signature must keep the positions matched.
    ThinkingConfigVisibleContent(store, onManage, enabled, infoText, maxMode, effort, guidance, accent, model)(this)
}
