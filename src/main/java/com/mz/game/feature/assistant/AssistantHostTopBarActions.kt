/*
 * Renders the assistant host's top-bar row: a character badge, a context-usage ring, a
 * floating-window toggle, a chat reset button and a history dropdown. The class keeps no state of
 * its own. Every control reads or writes the MutableState holders, store and session passed to the
 * constructor, so changes appear wherever the host screen reads those same holders. The dropdown
 * passes most of these holders to AssistantHostDropdownContent, which draws the menu entries.
 */
package com.mz.game.feature.assistant

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.character.CharacterBadge
import com.mz.game.feature.assistant.floating.FloatingMode
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.ContextSnapshot

/** Top bar actions of the assistant host screen, drawn by [Content]. */
internal class AssistantHostTopBarActions(
    private val character: com.mz.game.data.remote.dto.AiCharacterDto?,
    private val contextStats: ContextSnapshot,
    private val onboarding: AiOnboardingStore,
    private val context: android.content.Context,
    private val micForFloatLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val overlaySettingsLauncher: androidx.activity.compose.ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    private val session: AssistantChatSession,
    private val characterHubOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val autoGraph: androidx.compose.runtime.MutableState<Boolean>,
    private val contextLimitK: androidx.compose.runtime.MutableState<Int>,
    private val floatingOn: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingFloatMode: androidx.compose.runtime.MutableState<com.mz.game.feature.assistant.floating.FloatingMode>,
    private val overlayPane: androidx.compose.runtime.MutableState<AssistantPane>,
    private val overlayCollapsed: androidx.compose.runtime.MutableState<Boolean>,
    private val historyOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val railExpanded: androidx.compose.runtime.MutableState<Boolean>,
    private val conversations: List<com.mz.game.data.remote.dto.AiConversationSummaryDto>,
    private val conversationsLoading: Boolean,
    private val showSystemPrompt: androidx.compose.runtime.MutableState<Boolean>,
    private val publishingConversation: androidx.compose.runtime.MutableState<com.mz.game.data.remote.dto.AiConversationSummaryDto?>,
    private val publishDraftError: androidx.compose.runtime.MutableState<String?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repository: AiRepository,
    private val memories: androidx.compose.runtime.MutableState<List<com.mz.game.data.remote.dto.AiMemoryNodeDto>>,
) {

    // Content is a RowScope extension, so it can only be called inside a Row, and its children are
    // placed left to right in call order.
    @Composable
    fun androidx.compose.foundation.layout.RowScope.Content() {
        // Tapping the badge only sets characterHubOpen to true. Showing the hub is left to
        // whatever reads that state.
        CharacterBadge(
            character = character,
            onOpenHub = {
                characterHubOpen.value = true
            },
            modifier = Modifier.padding(end = 4.dp),
        )
        // The ring's figures are read from the snapshot during composition, so they change only
        // when a different contextStats reaches this class.
        val ringWindow = contextStats.currentWindow
        val ringMax = contextStats.maxWindow
        val ringInputTok = contextStats.inputTokens
        val ringOutputTok = contextStats.outputTokens
        val ringAutoGraph = autoGraph.value
        // The new limit is saved to the onboarding store first. contextLimitK then takes the value
        // returned by onboarding.contextLimitK() after that save, not the callback argument
        // itself.
        val ringOnContextLimit: (Int) -> Unit = { value ->
            onboarding.setContextLimitK(value)
            contextLimitK.value = onboarding.contextLimitK()
        }
        // The auto-graph flag is also saved first. Unlike the limit, the state is then set
        // straight from the argument.
        val ringOnAutoGraph: (Boolean) -> Unit = { on ->
            onboarding.setAutoGraphMemory(on)
            autoGraph.value = on
        }
        ContextStatsRing(
            window = ringWindow,
            maxWindow = ringMax,
            inputTokens = ringInputTok,
            outputTokens = ringOutputTok,
            autoGraphChecked = ringAutoGraph,
            onContextLimitChange = ringOnContextLimit,
            onAutoGraphChange = ringOnAutoGraph,
        )
        // This button always asks for FloatingMode.WINDOW. launchFloating receives the microphone
        // and overlay-settings launchers along with floatingOn and pendingFloatMode.
        IconButton(
            onClick = {
                launchFloating(
                    context = context,
                    micForFloatLauncher = micForFloatLauncher,
                    overlaySettingsLauncher = overlaySettingsLauncher,
                    floatingOn = floatingOn,
                    pendingFloatMode = pendingFloatMode,
                    nextMode = FloatingMode.WINDOW,
                )
            },
        ) {
            FloatingToggleIcon(floatingOn)
        }
        // resetChat receives the overlay pane and collapsed state along with the session, so it
        // can change the overlay as well as the chat.
        IconButton(onClick = { resetChat(session, overlayPane, overlayCollapsed) }) {
            ResetChatIcon()
        }
        // The Box places the dropdown at the menu button's position.
        Box(contentAlignment = Alignment.TopStart) {
            // The click inverts historyOpen. When the click closes the menu, the rail and overlay
            // are left as they are.
            IconButton(
                onClick = {
                    historyOpen.value = !historyOpen.value
                    // Opening the history menu collapses the rail and hides the overlay.
                    if (historyOpen.value) {
                        railExpanded.value = false
                        overlayPane.hideOverlay(overlayCollapsed)
                    }
                },
            ) {
                MenuToggleIcon()
            }
            // Dismissing the menu only clears historyOpen. The rail and overlay keep the state the
            // opening click gave them.
            DropdownMenu(
                expanded = historyOpen.value,
                onDismissRequest = { historyOpen.value = false },
            ) {
                // A new AssistantHostDropdownContent is built each time this block recomposes. Its
                // Content runs with it as receiver, and it receives the same holders, so its
                // actions write into the host's shared state.
                with(AssistantHostDropdownContent(
                    session = session,
                    conversations = conversations,
                    conversationsLoading = conversationsLoading,
                    historyOpen = historyOpen,
                    overlayPane = overlayPane,
                    overlayCollapsed = overlayCollapsed,
                    characterHubOpen = characterHubOpen,
                    showSystemPrompt = showSystemPrompt,
                    publishingConversation = publishingConversation,
                    publishDraftError = publishDraftError,
                    scope = scope,
                    repository = repository,
                    memories = memories,
                )) { Content() }
            }
        }
    }
}
