/*
 * Renders the assistant chat pane inside a BoxScope: a thinking-settings card, plus a studio
 * overlay whose body switches on the selected AssistantPane. All UI state comes in as MutableState
 * holders owned by the caller. Reading `.value` during composition ties recomposition to those
 * holders, and writing from callbacks moves between panes. Navigation is just assigning
 * overlayPane: most panes go back to Appearance, while ToolConfig goes back to Tools. Repository
 * calls and conversation opening run on the supplied CoroutineScope, so they outlive the click
 * callback that starts them.
 */
package com.mz.game.feature.assistant

import android.content.Context

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.data.remote.dto.AiMemoryNodeDto
import com.mz.game.data.remote.dto.AiStatusDto
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.ToolCollapseMode
import com.mz.game.feature.assistant.runtime.AgentToolHost

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Because it implements the composable BoxScope content function type, an instance can be passed
 * where a content lambda is expected, and the receiver scope arrives as the chatPane parameter.
 */
private class AssistantChatPaneContent(
    private val status: AiStatusDto?,
    private val session: AssistantChatSession,
    private val thinkingExpanded: MutableState<Boolean>,
    private val historyOpen: MutableState<Boolean>,
    private val overlayPane: MutableState<AssistantPane?>,
    private val overlayCollapsed: MutableState<Boolean>,
    private val characterHubOpen: MutableState<Boolean>,
    private val conversations: List<AiConversationSummaryDto>,
    private val conversationsLoading: Boolean,
    private val scope: CoroutineScope,
    private val repository: AiRepository,
    private val context: Context,
    private val tools: AgentToolHost,
    private val onboarding: AiOnboardingStore,
    private val memories: MutableState<List<AiMemoryNodeDto>>,
    private val publishDraftError: MutableState<String?>,
    private val publishingConversation: MutableState<AiConversationSummaryDto?>,
    private val browserUrl: MutableState<String?>,
    private val collapseMode: MutableState<ToolCollapseMode?>,
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(chatPane: BoxScope) {
        // The model name falls back to an empty string when status or its model is null. Opening
        // Appearance uses the same openOverlay helper as the tool rail, so both entry points
        // change the same state.
        chatPane.ThinkingConfigCard(
            model = status?.model.orEmpty(),
            expanded = thinkingExpanded.value,
            onExpandedChange = { thinkingExpanded.value = it },
            onOpenAppearance = { openOverlay(session, historyOpen, overlayPane, overlayCollapsed, characterHubOpen, AssistantPane.Appearance) },
        )
        chatPane.AssistantStudioOverlay(
            pane = overlayPane.value,
            collapsed = overlayCollapsed.value,
            onCollapsedChange = { overlayCollapsed.value = it },
            onClose = { hideOverlay(overlayPane, overlayCollapsed) },
        ) {
            // Read once per composition and shared by every pane that shows a collapse toggle, so
            // they all reflect the same flag.
            val collapsed = overlayCollapsed.value
            val onCollapsedChange: (Boolean) -> Unit = { overlayCollapsed.value = it }
            // The subject is nullable. A null pane, or any value not listed, reaches the else
            // branch and draws nothing inside the overlay.
            when (overlayPane.value) {
                AssistantPane.ToolConfig -> ToolConfigPaneContent(
                    collapseMode = collapseMode.value,
                    collapsed = collapsed,
                    onCollapsedChange = onCollapsedChange,
                    onBack = { overlayPane.value = AssistantPane.Tools },
                    onCollapseModeChange = { collapseMode.value = it },
                )
                // Tools sits between Appearance and ToolConfig, so back from ToolConfig lands here
                // and back from here lands on Appearance.
                AssistantPane.Tools -> ToolsPaneContent(
                    collapsed = collapsed,
                    onCollapsedChange = onCollapsedChange,
                    onBack = { overlayPane.value = AssistantPane.Appearance },
                    onOpenConfig = { overlayPane.value = AssistantPane.ToolConfig },
                )
                AssistantPane.Overseer -> OverseerPaneContent(
                    onboarding = onboarding,
                    collapsed = collapsed,
                    onCollapsedChange = onCollapsedChange,
                    onBack = { overlayPane.value = AssistantPane.Appearance },
                )
                AssistantPane.Appearance -> AppearancePaneContent(
                    collapseMode = collapseMode.value,
                    onCollapseModeChange = { collapseMode.value = it },
                    onOpenTools = { overlayPane.value = AssistantPane.Tools },
                    onOpenOverseer = { overlayPane.value = AssistantPane.Overseer },
                    onOpenSettings = {
                        hideOverlay(overlayPane, overlayCollapsed)
                    },
                )
                AssistantPane.Browser -> BrowserPaneContent(
                    url = browserUrl.value,
                    onBack = { overlayPane.value = AssistantPane.Appearance },
                )
                AssistantPane.History -> HistoryPaneContent(
                    conversations = conversations,
                    loading = conversationsLoading,
                    onBack = { overlayPane.value = AssistantPane.Appearance },
                    onOpen = { item -> scope.launch { session.openConversation(item) } },
                    onPublish = { item ->
                        publishingConversation.value = item
                        overlayPane.value = AssistantPane.History
                    },
                    onDelete = { item ->
                        scope.launch {
                            // The refresh runs only after the delete returns, so the reloaded list
                            // no longer holds the item. If the delete throws, the refresh is
                            // skipped.
                            repository.deleteConversation(item.id)
                            session.refreshConversations()
                        }
                    },
                )
                // Character is matched explicitly but draws nothing in the overlay body.
                AssistantPane.Character -> {}
                // File and Image both show the character settings hub.
                AssistantPane.File,
                AssistantPane.Image -> {
                    CharacterSettingsHubContent(
                        onBack = { overlayPane.value = AssistantPane.Appearance },
                    )
                }
                AssistantPane.Memory -> MemoryPaneContent(
                    memories = memories.value,
                    onBack = { overlayPane.value = AssistantPane.Appearance },
                    onDelete = { id ->
                        scope.launch {
                            repository.deleteMemory(id)
                            // The local list is pruned only after the server delete succeeds. For
                            // example, ids [a, b, c] with b deleted become [a, c]. Every entry
                            // sharing that id is removed.
                            memories.value = memories.value.filterNot { it.id == id }
                        }
                    },
                )
                // The memory count is taken from the current local list, so it drops as soon as a
                // deletion prunes that list.
                AssistantPane.Workshop -> WorkshopPaneContent(
                    collapsed = collapsed,
                    context = context,
                    frontend = tools,
                    memoryCount = memories.value.size,
                    onBack = { overlayPane.value = AssistantPane.Appearance },
                    onOpenBrowser = { overlayPane.value = AssistantPane.Browser },
                    onOpenMemory = { overlayPane.value = AssistantPane.Memory },
                )
                // The publish route keeps no state of its own here: its draft error and target
                // conversation live in the caller's holders, and closing hides the whole overlay.
                AssistantPane.Publish -> {
                    AssistantHostPublishRoute(
                        draftError = publishDraftError.value,
                        publishingConversation = publishingConversation.value,
                        collapsed = collapsed,
                        onCollapsedChange = onCollapsedChange,
                        onDraftErrorChange = { publishDraftError.value = it },
                        onPublishingConversationChange = { publishingConversation.value = it },
                        onClose = { hideOverlay(overlayPane, overlayCollapsed) },
                        onBack = { overlayPane.value = AssistantPane.Appearance },
                    )
                }
                else -> {}
            }
        }
    }
}
