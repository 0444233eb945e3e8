package com.mz.game.feature.assistant

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.data.remote.dto.AiMemoryNodeDto
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.capability.AssistantPermissionScreen
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.ToolCollapseMode
import com.mz.game.feature.assistant.packages.PackageInstallerPane
import com.mz.game.feature.assistant.runtime.AgentToolHost
import com.mz.game.feature.assistant.studio.BrowserAgentPane
import com.mz.game.feature.assistant.studio.WorkspaceStudioPane
import com.mz.game.feature.assistant.terminal.AssistantTerminalPane
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * 助手页底部面板的内容：按 [overlayPane] 路由到对应面板；Chat / Character 不渲染内容
 * （角色在角色中心里）。
 */
@Composable
internal fun AssistantOverlayContent(
    conversations: List<AiConversationSummaryDto>,
    conversationsLoading: Boolean,
    session: AssistantChatSession,
    scope: CoroutineScope,
    repository: AiRepository,
    context: Context,
    tools: AgentToolHost,
    onboarding: AiOnboardingStore,
    overlayPane: MutableState<AssistantPane>,
    overlayCollapsed: MutableState<Boolean>,
    memories: MutableState<List<AiMemoryNodeDto>>,
    publishDraftError: MutableState<String?>,
    publishingConversation: MutableState<AiConversationSummaryDto?>,
    browserUrl: MutableState<String>,
    collapseMode: MutableState<ToolCollapseMode>,
) {
    when (overlayPane.value) {
        AssistantPane.Chat, AssistantPane.Character -> Unit
        AssistantPane.History -> {
            // Character mode lists only conversations with a non-blank characterId; plain mode
            // lists only those with a blank one.
            val filtered = conversations.filter {
                if (session.characterMode) it.characterId.isNotBlank() else it.characterId.isBlank()
            }
            HistoryPane(
                conversations = filtered,
                loading = conversationsLoading,
                onOpen = { item -> openConversation(session, overlayPane, overlayCollapsed, item) },
                onDelete = { item -> deleteConversation(scope, repository, session, memories, item) },
                onPublish = { item ->
                    // The previous publish error is cleared before choosing the conversation.
                    publishDraftError.value = null
                    publishingConversation.value = item
                },
            )
        }
        // Workspace, Terminal and Packages all build the same root under filesDir; they must keep
        // the same folder name to work on the same files.
        AssistantPane.Workspace -> WorkspaceStudioPane(File(context.filesDir, "ai_workspace"))
        AssistantPane.Terminal -> AssistantTerminalPane(File(context.filesDir, "ai_workspace"))
        // Reading browserUrl here ties this branch to the URL state, so a URL change recomposes
        // the browser pane.
        AssistantPane.Browser -> BrowserAgentPane(browserUrl.value) { browserUrl.value = it }
        AssistantPane.Packages -> PackageInstallerPane(
            // Only each tool's name and description go to the installer pane.
            tools.tools.map { it.name to it.description },
            File(context.filesDir, "ai_workspace"),
        )
        AssistantPane.Permission -> AssistantPermissionScreen(onboarding)
        // Workflow, Memory, Guide and Appearance route to their panes (workflow/, studio/), which
        // join the build with the memory, workflow and settings steps.
        else -> Unit
    }
}
