/*
 * Builds the entries of the assistant host's dropdown menu from a chat session, the loaded
 * conversation summaries, and a set of MutableState holders owned by the caller. Each navigating
 * entry first sets historyOpen to false, then either flips a shared flag or hands off to
 * resetChat, openOverlay or openConversation. Publishing writes a summary into
 * publishingConversation and clears publishDraftError. Deleting a row goes through
 * deleteConversation with the supplied scope, repository and memories.
 */
package com.mz.game.feature.assistant

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.data.remote.dto.AiMemoryNodeDto
import com.mz.game.data.repository.AiRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Holds only references. The MutableState fields are shared with the caller, so every click writes
 * straight into the caller's UI state.
 */
internal class AssistantHostDropdownContent(
    private val session: AssistantChatSession,
    private val conversations: List<AiConversationSummaryDto>,
    private val conversationsLoading: Boolean,
    private val historyOpen: MutableState<Boolean>,
    private val overlayPane: MutableState<AssistantPane>,
    private val overlayCollapsed: MutableState<Boolean>,
    private val characterHubOpen: MutableState<Boolean>,
    private val showSystemPrompt: MutableState<Boolean>,
    private val publishingConversation: MutableState<AiConversationSummaryDto?>,
    private val publishDraftError: MutableState<String?>,
    private val scope: CoroutineScope,
    private val repository: AiRepository,
    private val memories: MutableState<List<AiMemoryNodeDto>>,
) {
    /**
     * Must run inside a ColumnScope such as a DropdownMenu body. Fixed actions come first, then at
     * most one status row, then one row per conversation.
     */
    @Composable
    fun ColumnScope.Content() {
        DropdownMenuItem(
            text = { Text("新对话") },
            onClick = {
                historyOpen.value = false
                resetChat(session, overlayPane, overlayCollapsed)
            },
        )
        DropdownMenuItem(
            text = { Text("对话记录…") },
            onClick = {
                historyOpen.value = false
                openOverlay(session, historyOpen, overlayPane, overlayCollapsed, characterHubOpen, AssistantPane.History)
            },
        )
        DropdownMenuItem(
            text = { Text("系统提示词") },
            onClick = {
                historyOpen.value = false
                showSystemPrompt.value = true
            },
        )
        // Gates the publish entry, so its click only fires when the conversation id is non-blank,
        // even though the handler itself checks only for null.
        val hasConversation = !session.conversationId.isNullOrBlank()
        DropdownMenuItem(
            text = { Text("发布到角色库") },
            onClick = {
                historyOpen.value = false
                val cid = session.conversationId
                if (cid != null) {
                    // Fall back to a summary built from the session when the list doesn't contain it yet
                    val summary = conversations.firstOrNull { it.id == cid }
                        ?: AiConversationSummaryDto(
                            id = cid,
                            title = session.boundCharacter?.name?.takeIf { e -> e.isNotBlank() }
                                ?: "当前对话",
                            characterId = session.boundCharacterId.orEmpty(),
                        )
                    // The new summary and a reset error are written together, so an error from an
                    // earlier draft does not stay next to this one.
                    publishingConversation.value = summary
                    publishDraftError.value = null
                }
            },
            enabled = hasConversation,
        )
        // Loading takes precedence over the empty placeholder. For example, loading with an empty
        // list shows only the disabled loading row, not both.
        if (conversationsLoading) {
            DropdownMenuItem(
                text = { Text("加载中…") },
                onClick = {},
                enabled = false,
            )
        } else if (conversations.isEmpty()) {
            DropdownMenuItem(
                text = { Text("暂无对话") },
                onClick = { historyOpen.value = false },
                enabled = false,
            )
        }
        // Rows are emitted whether or not conversationsLoading is true, so an already loaded list
        // still shows under the loading row.
        conversations.forEach { summary ->
            DropdownMenuItem(
                text = { ConversationItemLabel(summary) },
                onClick = {
                    historyOpen.value = false
                    openConversation(session, overlayPane, overlayCollapsed, summary)
                },
                trailingIcon = {
                    IconButton(
                        onClick = {
                            deleteConversation(scope, repository, session, memories, summary)
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = "删除对话",
                        )
                    }
                },
            )
        }
    }
}
