package com.mz.game.feature.assistant

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.capability.AssistantPermissionScreen
import com.mz.game.feature.assistant.onboarding.ToolCollapseMode
import com.mz.game.feature.assistant.packages.PackageInstallerPane
import com.mz.game.feature.assistant.studio.AppearancePane
import com.mz.game.feature.assistant.studio.BrowserAgentPane
import com.mz.game.feature.assistant.studio.CapabilityGuidePane
import com.mz.game.feature.assistant.studio.MemoryStudioPane
import com.mz.game.feature.assistant.studio.WorkspaceStudioPane
import com.mz.game.feature.assistant.terminal.AssistantTerminalPane
import com.mz.game.feature.assistant.workflow.WorkflowPane

import java.io.File

/**
 * 悬浮球聊天窗 content — 按 [overlayPane] 路由到对应 pane; Chat / Character 不渲染内容.
 * 各 pane 的回调按其依赖缓存在 composer 里, 依赖不变时复用同一实例.
 */
internal class AssistantOverlayContent(
    private val conversations: List<com.mz.game.data.remote.dto.AiConversationSummaryDto>,
    private val conversationsLoading: Boolean,
    private val session: AssistantChatSession,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repository: com.mz.game.data.repository.AiRepository,
    private val context: android.content.Context,
    private val tools: com.mz.game.feature.assistant.runtime.AgentToolHost,
    private val onboarding: com.mz.game.feature.assistant.onboarding.AiOnboardingStore,
    private val overlayPane: androidx.compose.runtime.MutableState<AssistantPane>,
    private val overlayCollapsed: androidx.compose.runtime.MutableState<Boolean>,
    private val memories: androidx.compose.runtime.MutableState<List<com.mz.game.data.remote.dto.AiMemoryNodeDto>>,
    private val publishDraftError: androidx.compose.runtime.MutableState<String?>,
    private val publishingConversation: androidx.compose.runtime.MutableState<com.mz.game.data.remote.dto.AiConversationSummaryDto?>,
    private val browserUrl: androidx.compose.runtime.MutableState<String>,
    private val collapseMode: androidx.compose.runtime.MutableState<com.mz.game.feature.assistant.onboarding.ToolCollapseMode>,
) : (androidx.compose.runtime.Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(composer: androidx.compose.runtime.Composer, `$changed`: Int) {
        val `$composer` = composer
        sourceInformation(`$composer`, "C:AssistantHostScreen.kt#h81azm")
        // Runs the body unless the caller marked its inputs unchanged (low bits equal to 0x2) and
        // the composer is skipping. In that case the previous output is kept.
        if ((`$changed` and 0x3) != 0x2 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1558342129,
                    `$changed`,
                    -1,
                    "com.mz.game.feature.assistant.AssistantHostScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AssistantHostScreen.kt:737)"
                )
            }
            when (overlayPane.value) {
                // A null pane and Chat both render nothing here. The group is still opened and
                // closed so the group structure stays the same across passes.
                null, AssistantPane.Chat -> {
                    // Each branch opens a replace group with its own key. Switching panes then
                    // throws away the old branch's remembered callbacks instead of reusing them in
                    // another pane's positions.
                    `$composer`.startReplaceGroup(1878468161)
                    `$composer`.endReplaceGroup()
                }
                AssistantPane.History -> {
                    `$composer`.startReplaceGroup(1878402952)
                    sourceInformation(`$composer`, "744@31788L34,745@31867L36,746@31949L170,738@31403L747")
                    // Character mode lists only conversations with a non-blank characterId; plain
                    // mode lists only those with a blank one. The filter runs again on every
                    // composition.
                    val filteredConvs = conversations.filter {
                        if (session.characterMode) it.characterId.isNotBlank() else it.characterId.isBlank()
                    }

                    `$composer`.startReplaceGroup(1878414559)
                    sourceInformation(`$composer`, "CC(remember):AssistantHostScreen.kt#9igjgp")
                    // onOpen is rebuilt only when the session instance changes; otherwise the
                    // lambda from the previous pass is reused.
                    val openChanged = `$composer`.changedInstance(session)
                    var onOpen = `$composer`.rememberedValue()
                    if (openChanged || onOpen === Composer.Empty) {
                        onOpen = { item: AiConversationSummaryDto ->
                            openConversation(session, overlayPane, overlayCollapsed, item)
                        }
                        `$composer`.updateRememberedValue(onOpen)
                    }
                    `$composer`.endReplaceGroup()

                    `$composer`.startReplaceGroup(1878417089)
                    sourceInformation(`$composer`, "CC(remember):AssistantHostScreen.kt#9igjgp")
                    // Combined with non-short-circuit `or` so every changedInstance call runs on
                    // every pass. Each call reads and advances its own stored slot, so skipping
                    // one would misalign the later comparisons.
                    val deleteChanged = `$composer`.changedInstance(scope) or
                        `$composer`.changedInstance(repository) or
                        `$composer`.changedInstance(session)
                    var onDelete = `$composer`.rememberedValue()
                    if (deleteChanged || onDelete === Composer.Empty) {
                        onDelete = { item: AiConversationSummaryDto ->
                            deleteConversation(scope, repository, session, memories, item)
                        }
                        `$composer`.updateRememberedValue(onDelete)
                    }
                    `$composer`.endReplaceGroup()

                    `$composer`.startReplaceGroup(1878419847)
                    sourceInformation(`$composer`, "CC(remember):AssistantHostScreen.kt#9igjgp")
                    // Keyed on nothing, so this lambda is built once for the life of the group. It
                    // writes through the state holders it captured on that first pass.
                    var onPublish = `$composer`.rememberedValue()
                    if (onPublish === Composer.Empty) {
                        // Clears the previous publish error before choosing the conversation, so
                        // the publish flow never starts with an old error showing.
                        onPublish = { item: AiConversationSummaryDto ->
                            publishDraftError.value = null
                            publishingConversation.value = item
                        }
                        `$composer`.updateRememberedValue(onPublish)
                    }
                    `$composer`.endReplaceGroup()

                    HistoryPane(
                        conversations = filteredConvs,
                        loading = conversationsLoading,
                        onOpen = onOpen as (AiConversationSummaryDto) -> Unit,
                        onDelete = onDelete as (AiConversationSummaryDto) -> Unit,
                        onPublish = onPublish as (AiConversationSummaryDto) -> Unit,
                        `$composer`,
                        0x6000,
                        0
                    )
                    `$composer`.endReplaceGroup()
                }
                AssistantPane.Workspace -> {
                    `$composer`.startReplaceGroup(1878427960)
                    sourceInformation(`$composer`, "751@32206L59")
                    // Workspace, Terminal and Packages all build the same root under filesDir.
                    // They must keep the same folder name to work on the same files.
                    WorkspaceStudioPane(
                        rootDir = File(context.filesDir, "ai_workspace"),
                        `$composer`,
                        0
                    )
                    `$composer`.endReplaceGroup()
                }
                AssistantPane.Terminal -> {
                    `$composer`.startReplaceGroup(1878431610)
                    sourceInformation(`$composer`, "752@32320L61")
                    AssistantTerminalPane(
                        rootDir = File(context.filesDir, "ai_workspace"),
                        `$composer`,
                        0
                    )
                    `$composer`.endReplaceGroup()
                }
                AssistantPane.Browser -> {
                    `$composer`.startReplaceGroup(1878435292)
                    sourceInformation(`$composer`, "753@32478L19,753@32435L63")
                    // Reading browserUrl here ties this branch to the URL state, so a URL change
                    // recomposes the browser pane.
                    val url = browserUrl.value
                    `$composer`.startReplaceGroup(1878436624)
                    sourceInformation(`$composer`, "CC(remember):AssistantHostScreen.kt#9igjgp")
                    var onUrlChange = `$composer`.rememberedValue()
                    if (onUrlChange === Composer.Empty) {
                        // Keyed on nothing: one setter for the life of the group, writing straight
                        // into browserUrl.
                        onUrlChange = { it: String -> browserUrl.value = it }
                        `$composer`.updateRememberedValue(onUrlChange)
                    }
                    `$composer`.endReplaceGroup()
                    BrowserAgentPane(url, onUrlChange as (String) -> Unit, `$composer`, 0x30)
                    `$composer`.endReplaceGroup()
                }
                AssistantPane.Workflow -> {
                    `$composer`.startReplaceGroup(1878439019)
                    sourceInformation(`$composer`, "754@32553L14")
                    WorkflowPane(`$composer`, 0)
                    `$composer`.endReplaceGroup()
                }
                AssistantPane.Memory -> {
                    `$composer`.startReplaceGroup(1878441237)
                    sourceInformation(`$composer`, "755@32691L16,755@32620L88")
                    // Reading memories here makes a memory list update recompose the Memory pane.
                    val memoryList = memories.value
                    `$composer`.startReplaceGroup(1878443437)
                    sourceInformation(`$composer`, "CC(remember):AssistantHostScreen.kt#9igjgp")
                    // Uses `or` rather than `||` so all three changedInstance checks always run
                    // and each stays matched to its stored slot.
                    val refreshChanged = `$composer`.changedInstance(scope) or
                        `$composer`.changedInstance(session) or
                        `$composer`.changedInstance(repository)
                    var onRefresh = `$composer`.rememberedValue()
                    // onRefresh is rebuilt when scope, session or repository is a different
                    // instance; otherwise the earlier lambda is reused.
                    if (refreshChanged || onRefresh === Composer.Empty) {
                        onRefresh = {
                            reloadMeta(scope, session, repository, memories)
                        }
                        `$composer`.updateRememberedValue(onRefresh)
                    }
                    `$composer`.endReplaceGroup()
                    MemoryStudioPane(
                        memories = memoryList,
                        repository = repository,
                        onRefresh = onRefresh as () -> Unit,
                        `$composer`,
                        AiRepository.`$stable` shl 3
                    )
                    `$composer`.endReplaceGroup()
                }
                // Character renders no content in the overlay, but it keeps its own empty group so
                // switching to it still replaces the old pane's group.
                AssistantPane.Character -> {
                    `$composer`.startReplaceGroup(1878445761)
                    // Character 不在 overlay 范围, 不渲染内容.
                    `$composer`.endReplaceGroup()
                }
                AssistantPane.Packages -> {
                    `$composer`.startReplaceGroup(1878447874)
                    sourceInformation(`$composer`, "757@32823L229")
                    // Only each tool's name and description go to the installer pane, rebuilt as
                    // pairs on every composition.
                    val toolList = tools.tools.map { it.name to it.description }
                    PackageInstallerPane(
                        tools = toolList,
                        rootDir = File(context.filesDir, "ai_workspace"),
                        `$composer`,
                        0
                    )
                    `$composer`.endReplaceGroup()
                }
                AssistantPane.Guide -> {
                    `$composer`.startReplaceGroup(1878456658)
                    sourceInformation(`$composer`, "761@33104L21")
                    CapabilityGuidePane(`$composer`, 0)
                    `$composer`.endReplaceGroup()
                }
                AssistantPane.Appearance -> {
                    `$composer`.startReplaceGroup(1878459256)
                    sourceInformation(`$composer`, "763@33253L21,762@33182L123")
                    `$composer`.startReplaceGroup(1878461426)
                    sourceInformation(`$composer`, "CC(remember):AssistantHostScreen.kt#9igjgp")
                    var onModeChange = `$composer`.rememberedValue()
                    if (onModeChange === Composer.Empty) {
                        // Keyed on nothing; the same setter is reused for as long as this branch
                        // stays on screen.
                        onModeChange = { it: ToolCollapseMode -> collapseMode.value = it }
                        `$composer`.updateRememberedValue(onModeChange)
                    }
                    `$composer`.endReplaceGroup()
                    AppearancePane(
                        onModeChange = onModeChange as (ToolCollapseMode) -> Unit,
                        `$composer`,
                        0x6,
                        0x0
                    )
                    `$composer`.endReplaceGroup()
                }
                AssistantPane.Permission -> {
                    `$composer`.startReplaceGroup(1878464938)
                    sourceInformation(`$composer`, "765@33362L45")
                    AssistantPermissionScreen(
                        onboarding,
                        null,
                        `$composer`,
                        0x0,
                        0x2
                    )
                    `$composer`.endReplaceGroup()
                }
            }
            // Closes the trace section only when tracing is active, matching the start call above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipped pass: everything this group emitted last time stays in place unchanged.
            `$composer`.skipToGroupEnd()
        }
    }
}
