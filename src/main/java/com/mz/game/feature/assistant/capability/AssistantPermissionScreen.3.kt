package com.mz.game.feature.assistant.capability

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.mz.game.feature.assistant.floating.AssistantRuntimeService
import com.mz.game.feature.assistant.lan.LanApiServer
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.AiPermissionLevel
import com.mz.game.feature.assistant.onboarding.AiPersona
import com.mz.game.feature.assistant.onboarding.ToolCategory
import com.mz.game.feature.assistant.onboarding.ToolPolicy
import com.mz.game.feature.assistant.ui.AssistantGlassCard
import com.mz.game.feature.assistant.ui.AssistantStatusDot

/**
 * Updates the on-screen state first, then saves the phrase so it is kept across restarts. The
 * other change handlers follow the same order.
 */
private fun onWakePhraseChanged(store: AiOnboardingStore, wakePhrase: MutableState<String>, v: String) {
    wakePhrase.writeWakePhrase(v)
    store.saveWakePhrase(v)
}

private fun onWakeCreateNewChatChanged(store: AiOnboardingStore, wakeNewChat: MutableState<Boolean>, v: Boolean) {
    wakeNewChat.writeWakeCreateNewChat(v)
    store.setWakeCreateNewChat(v)
}

/**
 * These accessors only read or write the state's value and save nothing. The names just mark which
 * setting each state holds.
 */
private fun MutableState<Boolean>.readAutoSpeakReplies(): Boolean = value
private fun MutableState<Boolean>.writeAutoSpeakReplies(v: Boolean) { value = v }
private fun MutableState<Boolean>.readVoiceContinuous(): Boolean = value
private fun MutableState<Boolean>.writeVoiceContinuous(v: Boolean) { value = v }
private fun MutableState<Boolean>.readInjectScreenContext(): Boolean = value
private fun MutableState<Boolean>.writeInjectScreenContext(v: Boolean) { value = v }
private fun MutableState<Boolean>.readInjectRecentApps(): Boolean = value
private fun MutableState<Boolean>.writeInjectRecentApps(v: Boolean) { value = v }
private fun MutableState<Boolean>.readLanApiEnabled(): Boolean = value
private fun MutableState<Boolean>.writeLanApiEnabled(v: Boolean) { value = v }
private fun MutableState<String>.readPhraseInput(): String = value
private fun MutableState<String>.writePhraseInput(s: String) { value = s }
private fun MutableState<String>.readWakeTextDraft(): String = value
private fun MutableState<String>.writeWakeTextDraft(s: String) { value = s }
private fun MutableState<String>.writeWakePhrase(s: String) { value = s }
private fun onAutoSpeakRepliesChanged(store: AiOnboardingStore, autoSpeak: MutableState<Boolean>, v: Boolean) {
    autoSpeak.writeAutoSpeakReplies(v)
    store.setAutoSpeakReplies(v)
}

private fun onVoiceContinuousChanged(store: AiOnboardingStore, continuous: MutableState<Boolean>, v: Boolean) {
    continuous.writeVoiceContinuous(v)
    store.setVoiceContinuous(v)
}

private fun onInjectScreenContextChanged(store: AiOnboardingStore, on: MutableState<Boolean>, v: Boolean) {
    on.writeInjectScreenContext(v)
    store.setInjectScreenContext(v)
}

/**
 * Turning the option off only clears the flag. The usage-access settings screen opens only when it
 * is turned on.
 */
private fun onInjectRecentAppsChanged(
    store: AiOnboardingStore,
    on: MutableState<Boolean>,
    usageLauncher: ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    pendingSetting: MutableState<String>,
    v: Boolean
) {
    on.writeInjectRecentApps(v)
    store.setInjectRecentApps(v)
    // Recent-app context needs usage access, so send the user to grant it.
    if (v) {
        openSettings(usageLauncher, pendingSetting, Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
    }
}

private fun onLanApiEnabledChanged(
    store: AiOnboardingStore,
    context: android.content.Context,
    on: MutableState<Boolean>,
    v: Boolean
) {
    on.writeLanApiEnabled(v)
    store.setLanApiEnabled(v)
    // The flag is saved before the service is started or synced, so both calls run after the new
    // value is stored.
    if (v) {
        AssistantRuntimeService.start(context)
    } else {
        // Disabling syncs the service rather than starting it. The LAN server is synced on both
        // paths.
        AssistantRuntimeService.sync(context)
    }
    LanApiServer.get(context).sync()
}

private fun onPersonaSelected(
    store: AiOnboardingStore,
    refreshPost: () -> Unit,
    persona: MutableState<AiPersona>,
    selected: AiPersona
) {
    // The persona is saved before refreshPost runs, so the refresh happens after the new choice is
    // stored.
    persona.writePersona(selected)
    store.savePersona(selected)
    refreshPost()
}

/**
 * Shows one permission as a card whose selected look and status dot both follow ok. The action is
 * passed to the card as its onClick and may be null.
 */
@Composable
private fun GrantRow(
    title: String,
    ok: Boolean,
    hint: String,
    action: (() -> Unit)? = null
) {
    AssistantGlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        selected = ok,
        onClick = action
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text column takes the leftover width, which keeps the status dot at the right
            // edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Medium)
                Text(
                    hint,
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            AssistantStatusDot(enabled = ok)
        }
    }
}

/**
 * Like the accessors above, these only set the state's value and persist nothing.
 */
private fun MutableState<AiPermissionLevel>.writeAccessLevel(v: AiPermissionLevel) { value = v }
private fun MutableState<AssistantCapabilities>.writeCapabilities(v: AssistantCapabilities) { value = v }
private fun MutableState<Map<ToolCategory, ToolPolicy>>.writePolicies(v: Map<ToolCategory, ToolPolicy>) { value = v }
private fun MutableState<String>.writeSearchText(s: String) { value = s }
private fun MutableState<String>.writeNameText(s: String) { value = s }
private fun MutableState<AiPersona>.writePersona(v: AiPersona) { value = v }
private fun MutableState<AiPermissionLevel>.writePermissionLevel(v: AiPermissionLevel) { value = v }
