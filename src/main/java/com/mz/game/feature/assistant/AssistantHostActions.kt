package com.mz.game.feature.assistant

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.data.remote.dto.AiMemoryNodeDto
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.character.deleteConversationAction
import com.mz.game.feature.assistant.floating.FloatingChatLauncher
import com.mz.game.feature.assistant.floating.FloatingMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 发送输入框里的内容（连同附件）。 */
internal fun sendMessage(session: AssistantChatSession) {
    session.send()
}

/** 收起面板，回到纯对话。 */
internal fun hideOverlay(overlayPane: MutableState<AssistantPane>, overlayCollapsed: MutableState<Boolean>) {
    overlayPane.value = AssistantPane.Chat
    overlayCollapsed.value = false
}

@JvmName("hideOverlayOf")
internal fun MutableState<AssistantPane>.hideOverlay(overlayCollapsed: MutableState<Boolean>) =
    hideOverlay(this, overlayCollapsed)

/**
 * 打开一个面板（关掉历史菜单）。角色不在面板里，而是打开角色中心；打开历史时顺带刷新会话列表。
 */
internal fun openOverlay(
    session: AssistantChatSession,
    historyOpen: MutableState<Boolean>,
    overlayPane: MutableState<AssistantPane>,
    overlayCollapsed: MutableState<Boolean>,
    characterHubOpen: MutableState<Boolean>,
    pane: AssistantPane,
) {
    historyOpen.value = false
    if (pane == AssistantPane.Character) {
        characterHubOpen.value = true
        return
    }
    if (pane == AssistantPane.History) session.reloadConversations()
    overlayPane.value = pane
    overlayCollapsed.value = false
}

/** 新对话：清空当前对话并收起面板。 */
internal fun resetChat(
    session: AssistantChatSession,
    overlayPane: MutableState<AssistantPane>,
    overlayCollapsed: MutableState<Boolean>,
) {
    session.resetChat()
    hideOverlay(overlayPane, overlayCollapsed)
}

/** 打开一条历史对话，载入后收起面板。 */
internal fun openConversation(
    session: AssistantChatSession,
    overlayPane: MutableState<AssistantPane>,
    overlayCollapsed: MutableState<Boolean>,
    item: AiConversationSummaryDto,
) {
    session.openConversation(item) { hideOverlay(overlayPane, overlayCollapsed) }
}

/** 删除一条历史对话（正开着的会被清空），再刷新会话列表与记忆。 */
internal fun deleteConversation(
    scope: CoroutineScope,
    repository: AiRepository,
    session: AssistantChatSession,
    memories: MutableState<List<AiMemoryNodeDto>>,
    item: AiConversationSummaryDto,
) {
    scope.launch {
        deleteConversationAction(session, item)
        repository.listMemory().onSuccess { memories.value = it }
    }
}

/** 刷新会话列表、角色与云端记忆。 */
internal fun reloadMeta(
    scope: CoroutineScope,
    session: AssistantChatSession,
    repository: AiRepository,
    memories: MutableState<List<AiMemoryNodeDto>>,
) {
    scope.launch {
        session.reloadConversationsNow()
        session.reloadCharacters()
        repository.listMemory().onSuccess { memories.value = it }
    }
}

/**
 * 打开悬浮助手：语音全屏先要麦克风权限，再要悬浮窗权限，齐了才启动。
 * 权限页回来后由对应的 launcher 接着走（模式记在 [pendingFloatMode]）。
 */
internal fun launchFloating(
    context: Context,
    micForFloatLauncher: ManagedActivityResultLauncher<String, Boolean>,
    overlaySettingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    floatingOn: MutableState<Boolean>,
    pendingFloatMode: MutableState<FloatingMode>,
    nextMode: FloatingMode,
) {
    pendingFloatMode.value = nextMode
    if (nextMode == FloatingMode.FULLSCREEN &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
    ) {
        micForFloatLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    if (!FloatingChatLauncher.canDrawOverlays(context)) {
        overlaySettingsLauncher.launch(overlayPermissionIntent(context))
        return
    }
    floatingOn.value = FloatingChatLauncher.start(context, nextMode)
}

/** 系统「显示在其他应用上层」设置页（本应用）。 */
internal fun overlayPermissionIntent(context: Context): Intent =
    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
