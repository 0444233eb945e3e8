/*
 * Draws the bottom part of the assistant chat screen: error banners, a credit banner, an optional
 * graph-memory suggestion and the chat input bar, stacked in one column. All values come in
 * through the constructor, and invoke() only reads them. Each callback writes back into objects
 * the caller owns: the chat session, the onboarding store and several MutableState holders. Most
 * callbacks are wrapped in remember, keyed on the objects they capture, so the same lambda
 * instances are reused across recompositions.
 */
package com.mz.game.feature.assistant

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.AiStatusDto
import com.mz.game.feature.assistant.floating.FloatingMode
import com.mz.game.feature.assistant.media.PendingAttachment
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.ContextSnapshot

/**
 * Holds one composition's worth of inputs, so the caller must build a new instance whenever input,
 * sending, status or the banner texts change.
 */
internal class AssistantHostScreen22(
    private val disabledReason: String?,
    private val attachError: String?,
    private val session: AssistantChatSession,
    private val graphHintVisible: Boolean,
    private val contextStats: ContextSnapshot,
    private val onboarding: AiOnboardingStore,
    private val input: String,
    private val sending: Boolean,
    private val status: AiStatusDto?,
    private val attachments: SnapshotStateList<PendingAttachment>,
    private val context: Context,
    private val micForFloatLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val overlaySettingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val rechargeOpen: MutableState<Boolean>,
    private val autoGraph: MutableState<Boolean>,
    private val graphHintDismissed: MutableState<Boolean>,
    private val floatingOn: MutableState<Boolean>,
    private val pendingFloatMode: MutableState<FloatingMode>,
) {
    @Composable
    operator fun invoke() {
            // union takes the larger inset on each side, so the column sits above the keyboard
            // while it is open and above the navigation bar otherwise.
            Column(modifier = Modifier.windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))) {
                // ── Banners ──
                if (!disabledReason.isNullOrBlank()) {
                    // The smart cast to String is valid because isNullOrBlank() ruled out null
                    // just above.
                    Text(disabledReason, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                if (!attachError.isNullOrBlank()) {
                    Text(attachError, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // The recharge callback only sets rechargeOpen to true, and whoever reads that
                // state is responsible for opening and closing the recharge UI.
                CreditBanner(
                    session.creditExhausted,
                    session.creditBalance,
                    session.creditUnlimited,
                    onRecharge = remember { { rechargeOpen.value = true } },
                )
                // 图谱建议通知（可跳过）
                GraphMemoryHint(
                    visible = graphHintVisible,
                    currentWindow = contextStats.currentWindow,
                    onConfirm = remember(onboarding) {
                        {
                            // Confirming first saves the preference and the shown flag in the
                            // store, then mirrors both into local state so this screen updates
                            // without reading the store again.
                            onboarding.setAutoGraphMemory(true)
                            onboarding.markGraphHintShown()
                            autoGraph.value = true
                            graphHintDismissed.value = true
                        }
                    },
                    onDismiss = remember(onboarding) {
                        {
                            // Dismissing records the hint as shown but leaves auto graph memory
                            // unchanged.
                            onboarding.markGraphHintShown()
                            graphHintDismissed.value = true
                        }
                    },
                )

                // ── Input ──
                val canSend = (status == null || status.enabled) && (status == null || status.configured)
                // canSend is true when status is null and false whenever status reports
                // enabled=false or configured=false. For example, enabled=true with
                // configured=false gives false.
                ChatInputBar(
                    input = input,
                    sending = sending,
                    canSend = canSend,
                    attachments = attachments,
                    onAttachmentsChange = remember(attachments, session) {
                        { next ->
                            attachments.clear()
                            // Clearing and refilling in place keeps the same SnapshotStateList
                            // instance that the parent observes, instead of replacing it.
                            attachments.addAll(next)
                            // A successful change of attachments clears any earlier attach error,
                            // which also removes its banner above.
                            session.attachError = null
                        }
                    },
                    onAttachError = remember(session) { { msg -> session.attachError = msg } },
                    onInputChange = remember(session) { { session.input = it } },
                    onSend = remember(session) { { sendMessage(session) } },
                    onLaunchFloating = remember(context, micForFloatLauncher, overlaySettingsLauncher) {
                        { launchFloating(context, micForFloatLauncher, overlaySettingsLauncher, floatingOn, pendingFloatMode, FloatingMode.FULLSCREEN) }
                    },
                )
            }
    }
}
