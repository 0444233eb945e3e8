/*
 * Draws the assistant tool rail in a BoxScope. Rail expansion is written back to shared state, and
 * each pane selection goes through openOverlay together with the session and the overlay, history
 * and character-hub flags.
 */
package com.mz.game.feature.assistant

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AssistantToolRailContent(
    private val session: AssistantChatSession,
    private val railExpanded: MutableState<Boolean>,
    private val overlayPane: MutableState<AssistantPane>,
    private val historyOpen: MutableState<Boolean>,
    private val overlayCollapsed: MutableState<Boolean>,
    private val characterHubOpen: MutableState<Boolean>,
) {
    @Composable
    fun invoke(chatPane: BoxScope) {
        // Expanding the rail clears historyOpen, while collapsing it leaves that flag as it is.
        chatPane.AssistantToolRail(
            expanded = railExpanded.value,
            selected = overlayPane.value,
            onExpandedChange = { expanded ->
                railExpanded.value = expanded
                if (expanded) historyOpen.value = false
            },
            onSelect = { pane ->
                openOverlay(session, historyOpen, overlayPane, overlayCollapsed, characterHubOpen, pane)
            },
        )
    }
}
