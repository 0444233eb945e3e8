package com.mz.game.feature.assistant

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.data.remote.dto.AiMemoryNodeDto
import com.mz.game.feature.assistant.character.CharacterHubScreen
import com.mz.game.feature.assistant.floating.FloatingChatLauncher
import com.mz.game.feature.assistant.floating.FloatingMode
import com.mz.game.feature.assistant.floating.PendingToolAskSurface
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.ui.AssistantShapes

/**
 * AI 助手页：顶栏（角色、上下文环、悬浮窗、新对话、历史菜单）、对话区（思考设置卡、工具栏、
 * 底部面板）和底栏（横幅与输入栏）。对话状态在进程级 [AssistantChatSession] 里，离开页面也不丢。
 *
 * [landing] 决定进来先看什么（对话 / 历史 / 角色中心），[marketCardId] 在角色卡市场打开这张卡，
 * [sessionId] 打开一条历史对话，[prefill] 预填输入框，[draftId] 在半成品市场打开这条半成品
 * （主壳的 openAssistant 交来的三个 id）。
 */
@Composable
fun AssistantHostScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    landing: AssistantLanding = AssistantLanding.Chat,
    marketCardId: String? = null,
    prefill: String? = null,
    sessionId: String? = null,
    draftId: String? = null,
) {
    val context = LocalContext.current
    val session = remember { AssistantChatSession.get(context) }
    val repository = session.repository
    val tools = session.tools
    val onboarding = remember { AiOnboardingStore(context) }
    val scope = rememberCoroutineScope()

    val overlayPane = remember { mutableStateOf(AssistantPane.Chat) }
    val overlayCollapsed = remember { mutableStateOf(false) }
    val railExpanded = remember { mutableStateOf(false) }
    val historyOpen = remember { mutableStateOf(false) }
    val characterHubOpen = remember { mutableStateOf(false) }
    // Which layer the character hub opens on (its list, the market, the draft market).
    val hubLanding = remember { mutableStateOf(AssistantLanding.Characters) }
    val thinkingExpanded = remember { mutableStateOf(false) }
    val floatingOn = remember { mutableStateOf(FloatingChatLauncher.isRunning()) }
    val pendingFloatMode = remember { mutableStateOf(FloatingMode.WINDOW) }
    val autoGraph = remember { mutableStateOf(onboarding.autoGraphMemory()) }
    val contextLimitK = remember { mutableStateOf(onboarding.contextLimitK()) }
    val memories = remember { mutableStateOf<List<AiMemoryNodeDto>>(emptyList()) }
    val publishingConversation = remember { mutableStateOf<AiConversationSummaryDto?>(null) }
    val publishDraftError = remember { mutableStateOf<String?>(null) }
    // Blank: the browser pane falls back to the page the shared agent already has open.
    val browserUrl = remember { mutableStateOf("") }
    val collapseMode = remember { mutableStateOf(onboarding.toolCollapseMode()) }
    val showSystemPrompt = remember { mutableStateOf(false) }
    val rechargeOpen = remember { mutableStateOf(false) }
    val graphHintDismissed = remember { mutableStateOf(false) }

    // Back from the overlay settings page: start the floating window if the permission is now given.
    val overlaySettingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (FloatingChatLauncher.canDrawOverlays(context)) {
            floatingOn.value = FloatingChatLauncher.start(context, pendingFloatMode.value)
        }
    }
    // Microphone granted for voice full screen: continue with the overlay step.
    val micForFloatLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) return@rememberLauncherForActivityResult
        if (FloatingChatLauncher.canDrawOverlays(context)) {
            floatingOn.value = FloatingChatLauncher.start(context, pendingFloatMode.value)
        } else {
            overlaySettingsLauncher.launch(overlayPermissionIntent(context))
        }
    }

    // The keyboard resizes the window while this screen is shown, so the input bar rides above it.
    DisposableEffect(context) {
        val window = context.findActivity()?.window
        val original = window?.attributes?.softInputMode
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        WindowSoftInputRestore(window, original)
    }

    LaunchedEffect(session) {
        session.refreshStatus()
        reloadMeta(scope, session, repository, memories)
    }
    LaunchedEffect(landing, marketCardId, sessionId, prefill, draftId) {
        if (!sessionId.isNullOrBlank()) session.runOpenConversation(sessionId)
        // A handed card or draft opens the market it lives in.
        val at = when {
            !draftId.isNullOrBlank() -> AssistantLanding.DraftMarket
            !marketCardId.isNullOrBlank() -> AssistantLanding.Market
            else -> landing
        }
        when (at) {
            AssistantLanding.Chat -> Unit
            AssistantLanding.History ->
                openOverlay(session, historyOpen, overlayPane, overlayCollapsed, characterHubOpen, AssistantPane.History)
            AssistantLanding.Characters, AssistantLanding.Market, AssistantLanding.DraftMarket -> {
                hubLanding.value = at
                characterHubOpen.value = true
            }
        }
        if (!prefill.isNullOrBlank()) session.input = prefill
    }

    // Publishing a conversation (history menu or pane) happens in the character hub's dialog.
    LaunchedEffect(publishingConversation.value) {
        if (publishingConversation.value != null) characterHubOpen.value = true
    }

    BackHandler {
        if (overlayPane.value != AssistantPane.Chat) hideOverlay(overlayPane, overlayCollapsed) else onBack()
    }

    val status = session.status
    val contextStats = session.contextStats()
    val graphHintVisible = !graphHintDismissed.value && !autoGraph.value && !onboarding.graphHintShown() &&
        contextStats.currentWindow >= contextLimitK.value * 1024 * AiOnboardingStore.GRAPH_HINT_RATIO
    val disabledReason = when {
        status != null && !status.enabled -> "AI 助手暂未开放"
        status != null && !status.configured -> "AI 服务尚未配置，暂时不能对话"
        status == null && session.statusError != null -> "连接 AI 服务失败：" + session.statusError
        else -> null
    }

    // The character hub covers the whole page while it is open; the chat state lives in the session.
    if (characterHubOpen.value) {
        CharacterHubScreen(
            session = session,
            onBack = {
                characterHubOpen.value = false
                hubLanding.value = AssistantLanding.Characters
            },
            modifier = modifier.fillMaxSize(),
            landing = hubLanding.value,
            publishingConversation = publishingConversation,
            publishDraftError = publishDraftError,
            marketCardId = marketCardId,
            draftId = draftId,
        )
        return
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            AssistantHostTopBar(
                onBack, overlayPane, overlayCollapsed, thinkingExpanded, railExpanded, session.boundCharacter,
                contextStats, onboarding, context, micForFloatLauncher, overlaySettingsLauncher, session,
                characterHubOpen, autoGraph, contextLimitK, floatingOn, pendingFloatMode, historyOpen,
                session.conversations, session.conversationsLoading, showSystemPrompt, publishingConversation,
                publishDraftError, scope, repository, memories,
            )
        },
        bottomBar = {
            AssistantHostScreen22(
                disabledReason, session.attachError, session, graphHintVisible, contextStats, onboarding,
                session.input, session.sending, status, session.attachments, context, micForFloatLauncher,
                overlaySettingsLauncher, rechargeOpen, autoGraph, graphHintDismissed, floatingOn, pendingFloatMode,
            )()
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                if (session.sending) {
                    LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
                }
                session.pendingToolAsk?.let { ask ->
                    Surface(
                        Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 64.dp),
                        shape = AssistantShapes.tile,
                        color = MaterialTheme.colorScheme.secondaryContainer,
                    ) {
                        PendingToolAskSurface(ask, MaterialTheme.colorScheme, session)
                    }
                }
                ChatPane(
                    lines = session.lines,
                    streaming = session.streaming,
                    thinking = session.thinking,
                    sending = session.sending,
                    avatarUrl = session.boundCharacter?.avatarUrl.orEmpty(),
                    queueHint = session.queueHint,
                    modifier = Modifier.weight(1f),
                    collapseMode = collapseMode.value,
                    // Leaves room for the thinking card laid over the top of the chat.
                    contentPadding = PaddingValues(start = 12.dp, end = 40.dp, top = 64.dp, bottom = 8.dp),
                )
            }
            ThinkingConfigCard(
                modelName = status?.model.orEmpty(),
                expanded = thinkingExpanded.value,
                onExpandedChange = { thinkingExpanded.value = it },
                onManage = {
                    openOverlay(session, historyOpen, overlayPane, overlayCollapsed, characterHubOpen, AssistantPane.Appearance)
                },
            )
            AssistantToolRailContent(session, railExpanded, overlayPane, historyOpen, overlayCollapsed, characterHubOpen)
                .invoke(this)
            AssistantStudioOverlay(
                pane = overlayPane.value.takeIf { it != AssistantPane.Chat },
                collapsed = overlayCollapsed.value,
                onCollapsedChange = { overlayCollapsed.value = it },
                onHide = { hideOverlay(overlayPane, overlayCollapsed) },
            ) {
                AssistantOverlayContent(
                    session.conversations, session.conversationsLoading, session, scope, repository, context, tools,
                    onboarding, overlayPane, overlayCollapsed, memories, publishDraftError, publishingConversation,
                    browserUrl, collapseMode,
                )
            }
        }
    }

    if (showSystemPrompt.value) {
        SystemPromptDialog(session.lastSystemPrompt) { showSystemPrompt.value = false }
    }
    if (rechargeOpen.value) {
        CreditDialog(repository) { rechargeOpen.value = false }
    }
}

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
