package com.mz.game.feature.assistant.capability

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.mz.game.feature.assistant.floating.AssistantRuntimeService
import com.mz.game.feature.assistant.floating.FloatingChatLauncher
import com.mz.game.feature.assistant.linux.UbuntuUserspace
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.AiPermissionChecker
import com.mz.game.feature.assistant.onboarding.AiPermissionLevel
import com.mz.game.feature.assistant.onboarding.AiPersona
import com.mz.game.feature.assistant.onboarding.ToolCategory
import com.mz.game.feature.assistant.onboarding.ToolPolicy
import com.mz.game.feature.assistant.shizuku.ShizukuBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun currentLevel(state: MutableState<AiPermissionLevel>): AiPermissionLevel = state.value
private fun capabilitiesOf(state: MutableState<AssistantCapabilities?>): AssistantCapabilities? = state.value
private fun isProbing(state: MutableState<Boolean>): Boolean = state.value

internal fun setProbing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isInstallingTerminal(state: MutableState<Boolean>): Boolean = state.value

private fun setInstallingTerminal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun installLogOf(state: MutableState<String>): String = state.value

private fun hintOf(state: MutableState<String>): String = state.value

private fun policiesOf(state: MutableState<Map<ToolCategory, ToolPolicy>>): Map<ToolCategory, ToolPolicy> = state.value

private fun personaOf(state: MutableState<AiPersona>): AiPersona = state.value

private fun isWakeEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setWakeEnabled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun messageOf(state: MutableState<String>): String = state.value

private fun isAssistantListening(state: MutableState<Boolean>): Boolean = state.value

private fun setAssistantListening(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAutoFloat(state: MutableState<Boolean>): Boolean = state.value

private fun setAutoFloat(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun refresh(
    scope: CoroutineScope,
    context: Context,
    onboarding: AiOnboardingStore,
    capabilities: MutableState<AssistantCapabilities?>,
    currentLevel: MutableState<AiPermissionLevel>,
) {
    scope.launch {
        // The snapshot is taken before the level is read, and both are written to state only after
        // the probe finishes.
        val snapshot = AssistantCapabilityProbe.snapshot(context, onboarding)
        setCapabilities(capabilities, snapshot)
        setCurrentLevel(currentLevel, onboarding.permissionLevel())
    }
}

/** 一键安装完整 Ubuntu 终端环境。 */
private fun startTerminalInstall(
    scope: CoroutineScope,
    installingTerminal: MutableState<Boolean>,
    installLog: MutableState<String>,
    hint: MutableState<String>,
    context: Context,
    onboarding: AiOnboardingStore,
    capabilities: MutableState<AssistantCapabilities?>,
    currentLevel: MutableState<AiPermissionLevel>,
) {
    // The busy flag is checked and set before the coroutine starts, so a second tap during an
    // install returns here instead of starting a parallel install.
    if (isInstallingTerminal(installingTerminal)) return
    setInstallingTerminal(installingTerminal, true)
    setInstallLog(installLog, "开始安装终端环境…")
    setHint(hint, "正在安装终端环境，请保持网络畅通")
    scope.launch {
        val ubuntu = UbuntuUserspace(context)
        // Any install failure is caught here, so the busy flag below is cleared and the hint
        // updated whether the install succeeded or threw.
        val error = runCatching {
            withContext(Dispatchers.IO) {
                runTerminalInstall(ubuntu) { line -> setInstallLog(installLog, line) }
            }
        }.exceptionOrNull()
        setInstallingTerminal(installingTerminal, false)
        setHint(hint, if (error == null) "终端环境已安装" else "安装失败: ${error.message}")
        // Re-probes after both success and failure so the terminal capability matches what is now
        // on disk.
        refresh(scope, context, onboarding, capabilities, currentLevel)
    }
}

private fun DisposableEffectScope.refreshOnResume(
    lifecycleOwner: LifecycleOwner,
    scope: CoroutineScope,
    context: Context,
    onboarding: AiOnboardingStore,
    capabilities: MutableState<AssistantCapabilities?>,
    currentLevel: MutableState<AiPermissionLevel>,
): DisposableEffectResult {
    // Re-probes on every resume, so changes made in system settings or other apps show up when the
    // user returns.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            refresh(scope, context, onboarding, capabilities, currentLevel)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops refreshes after the screen leaves composition.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private fun onWakeToggled(
    onboarding: AiOnboardingStore,
    context: Context,
    wakeEnabled: MutableState<Boolean>,
    hint: MutableState<String>,
    enabled: Boolean,
) {
    // Only the enabled path saves to the store and starts the service. When false, only the screen
    // state is cleared and the hint says the microphone is required; the stored wake flag is left
    // as is.
    if (enabled) {
        onboarding.setWakeEnabled(true)
        setWakeEnabled(wakeEnabled, true)
        AssistantRuntimeService.start(context)
    } else {
        setHint(hint, "唤醒需要麦克风权限")
        setWakeEnabled(wakeEnabled, false)
    }
}

private fun openSettings(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    hint: MutableState<String>,
    intent: Intent,
) {
    // A launch failure, for example when no activity handles the intent, shows its message in the
    // hint instead of propagating. A null message leaves an empty hint.
    runCatching { launcher.launch(intent) }.onFailure { setHint(hint, it.message.orEmpty()) }
}

private fun onLevelSelected(level: AiPermissionLevel, currentLevel: MutableState<AiPermissionLevel>) {
    setLevel(currentLevel, level)
}

private fun selectedLevel(state: MutableState<AiPermissionLevel>): AiPermissionLevel = state.value

private fun onApplyLevel(
    onboarding: AiOnboardingStore,
    currentLevel: MutableState<AiPermissionLevel>,
    selectedLevel: MutableState<AiPermissionLevel>,
    hint: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    capabilities: MutableState<AssistantCapabilities?>,
) {
    // The level is saved before the state is set, and refresh then reads the level back from the
    // store, so the saved value is what the screen ends up showing.
    onboarding.savePermissionLevel(selectedLevel(selectedLevel))
    setCurrentLevel(currentLevel, selectedLevel(selectedLevel))
    setHint(hint, "已将「${selectedLevel(selectedLevel).label}」设为当前级别")
    refresh(scope, context, onboarding, capabilities, currentLevel)
}

private fun onShizukuClick(
    scope: CoroutineScope,
    context: Context,
    capabilities: MutableState<AssistantCapabilities?>,
    probing: MutableState<Boolean>,
    hint: MutableState<String>,
    onboarding: AiOnboardingStore,
    currentLevel: MutableState<AiPermissionLevel>,
) {
    // Requires a capability snapshot to exist already; a null snapshot throws here.
    val snapshot = capabilitiesOf(capabilities)!!
    // Checks run in the order installed, running, granted, and each tap acts on the first one
    // missing. When all three hold, the tap does nothing.
    when {
        !snapshot.shizukuInstalled -> {
            // Probing is set before launching so the screen shows the busy state at once.
            setProbing(probing, true)
            scope.launch {
                probeShizuku(context, hint, probing, scope, onboarding, capabilities, currentLevel)
            }
        }

        !snapshot.shizukuRunning -> ShizukuBridge.openManager(context)
        !snapshot.shizukuGranted -> {
            ShizukuBridge.requestPermission()
            refresh(scope, context, onboarding, capabilities, currentLevel)
        }
    }
}

private fun onStorageClick(
    context: Context,
    storageLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    settingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    hint: MutableState<String>,
) {
    // From Android 11 (R) storage access is granted on a settings page. Below that, the read and
    // write runtime permissions are requested.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        openSettings(settingsLauncher, hint, AiPermissionChecker.storageIntent(context))
    } else {
        storageLauncher.launch(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ),
        )
    }
}

private fun onAutoFloatChanged(
    onboarding: AiOnboardingStore,
    autoFloat: MutableState<Boolean>,
    enabled: Boolean,
) {
    setAutoFloat(autoFloat, enabled)
    onboarding.setAutoFloatOnBackground(enabled)
}

private fun onAccessibilityClick(
    onboarding: AiOnboardingStore,
    settingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    hint: MutableState<String>,
) {
    when (onboarding.permissionLevel()) {
        // Reads the saved level from the store, not the level selected on screen, so a level that
        // is picked but not applied does not unlock accessibility settings.
        AiPermissionLevel.ACCESSIBILITY,
        AiPermissionLevel.DEBUGGER,
        AiPermissionLevel.ADMIN,
        -> openSettings(settingsLauncher, hint, AiPermissionChecker.accessibilityIntent())

        else -> setHint(hint, "请先把权限级别改成「无障碍权限」或更高")
    }
}

private fun onTerminalClick(
    capabilities: MutableState<AssistantCapabilities?>,
    installingTerminal: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    onboarding: AiOnboardingStore,
    currentLevel: MutableState<AiPermissionLevel>,
    installLog: MutableState<String>,
    hint: MutableState<String>,
) {
    // 终端未就绪：点击直接放行安装完整 Ubuntu 环境；已就绪或安装中则按普通能力处理。
    if (!capabilitiesOf(capabilities)!!.terminal && !isInstallingTerminal(installingTerminal)) {
        startTerminalInstall(
            scope, installingTerminal, installLog, hint,
            context, onboarding, capabilities, currentLevel,
        )
    } else {
        refresh(scope, context, onboarding, capabilities, currentLevel)
    }
}

private fun onToolPolicyChanged(
    onboarding: AiOnboardingStore,
    category: ToolCategory,
    policy: ToolPolicy,
    policies: MutableState<Map<ToolCategory, ToolPolicy>>,
) {
    // Builds a new map so the state receives a different instance instead of the one it already
    // holds.
    val updated = policiesOf(policies).toMutableMap()
    updated[category] = policy
    setPolicies(policies, updated)
    onboarding.saveToolPolicy(category, policy)
}

private fun onMicToggled(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onboarding: AiOnboardingStore,
    hint: MutableState<String>,
    overlaySettingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    wakeEnabled: MutableState<Boolean>,
    enabled: Boolean,
) {
    // Turning off saves the flag and syncs the service rather than starting it.
    if (!enabled) {
        onboarding.setWakeEnabled(false)
        setWakeEnabled(wakeEnabled, false)
        AssistantRuntimeService.sync(context)
        return
    }
    val granted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    // Each tap advances one step: microphone permission first, then the overlay permission. Wake
    // is turned on only when both are already held.
    when {
        !granted -> permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        !FloatingChatLauncher.canDrawOverlays(context) -> {
            setHint(hint, "请先授予悬浮窗权限")
            openSettings(overlaySettingsLauncher, hint, AiPermissionChecker.overlayIntent(context))
        }

        else -> {
            onboarding.setWakeEnabled(true)
            setWakeEnabled(wakeEnabled, true)
            AssistantRuntimeService.start(context)
        }
    }
}
