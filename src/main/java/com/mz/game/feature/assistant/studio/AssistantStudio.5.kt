package com.mz.game.feature.assistant.studio

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.ToolCollapseMode
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading the value inside a composable makes that composable recompose when the state changes.
 */
private fun appearanceLanguageValue(state: MutableState<String>): String = state.value

private fun appearanceBubbleStyleValue(state: MutableState<String>): String = state.value

private fun appearanceTtsModeValue(state: MutableState<String>): String = state.value

private fun appearanceTtsUrlValue(state: MutableState<String>): String = state.value

private fun appearanceSettingValueA(state: MutableState<String>): String = state.value

internal fun appearanceSettingValueB(state: MutableState<String>): String = state.value

private fun toolCollapseModeValue(state: MutableState<ToolCollapseMode>): ToolCollapseMode = state.value

// Handles the result of the appearance picker; a null uri means the pick was cancelled.
private fun appearancePicked(scope: CoroutineScope, store: AiOnboardingStore, context: Context, state: MutableState<String>, uri: Uri?) {
    // The uri is kept in its string form, and the state is set from a coroutine in the given scope
    // rather than directly.
    if (uri != null) scope.launch { setAppearanceSettingA(state, uri.toString()) }
}

private fun appearanceToolModeSelected(mode: ToolCollapseMode, store: AiOnboardingStore, function: (ToolCollapseMode) -> Unit, state: MutableState<ToolCollapseMode>) {
    // The state is set first, then the mode is saved, then the callback runs, so the callback sees
    // a mode that is already shown and stored.
    setToolCollapseMode(state,mode); store.saveToolCollapseMode(mode); function(mode)
}

private fun appearanceLanguageSelected(s: String, store: AiOnboardingStore, state: MutableState<String>) {
    setAppearanceLanguage(state,s); store.saveUiLanguage(s)
}

private fun appearanceBubbleSelected(s: String, store: AiOnboardingStore, state: MutableState<String>) {
    setAppearanceBubbleStyle(state,s); store.saveBubbleStyle(s)
}

private fun appearanceTtsSystemSelected(store: AiOnboardingStore, state: MutableState<String>) {
    // The same literal goes to state and store so the two never disagree.
    setAppearanceTtsMode(state,"system"); store.saveTtsMode("system")
}

private fun appearanceTtsHttpSelected(store: AiOnboardingStore, state: MutableState<String>) {
    setAppearanceTtsMode(state,"http"); store.saveTtsMode("http")
}

private fun appearanceTtsUrlChanged(store: AiOnboardingStore, state: MutableState<String>, it: String) {
    // The URL is saved on every change, so the store always matches the latest text.
    setAppearanceTtsUrl(state,it); store.saveTtsHttpUrl(it)
}

// Creates the root if needed and lists up to 80 files at most four levels below it.
internal fun listFiles(root: File): List<File> {
    // walkTopDown yields the root itself first at depth 0, so the filter drops it. The filter runs
    // before take(80), so directories never use up the 80 slots. The walk is lazy and stops once
    // 80 files are found.
    root.mkdirs(); return root.walkTopDown().maxDepth(4).filter { it != root && it.isFile }.take(80).toList()
}

internal fun setMemoryStudioTextA(state: MutableState<String>, s: String) { state.value = s }

internal fun setMemoryStudioTextB(state: MutableState<String>, s: String) { state.value = s }

internal fun setMemoryStudioTextC(state: MutableState<String>, s: String) { state.value = s }

internal fun setMemoryStudioTextD(state: MutableState<String>, s: String) { state.value = s }

private fun setMemoryStudioTextE(state: MutableState<String>, s: String) { state.value = s }

private fun setMemoryStudioTextF(state: MutableState<String>, s: String) { state.value = s }

private fun setWorkspaceFiles(state: MutableState<List<File>>, list: List<File>) { state.value = list }

internal fun setWorkspaceRoot(state: MutableState<File>, file: File) { state.value = file }

internal fun setWorkspaceTextA(state: MutableState<String>, s: String) { state.value = s }

private fun setWorkspaceTextB(state: MutableState<String>, s: String) { state.value = s }

private fun setWorkspaceTextC(state: MutableState<String>, s: String) { state.value = s }

private fun setWorkspaceTextD(state: MutableState<String>, s: String) { state.value = s }

private fun setWorkspaceTextE(state: MutableState<String>, s: String) { state.value = s }

internal fun setWorkspaceTextF(state: MutableState<String>, s: String) { state.value = s }

private fun setBrowserUrl(state: MutableState<String>, s: String) { state.value = s }

private fun setAppearanceLanguage(state: MutableState<String>, s: String) { state.value = s }

private fun setAppearanceBubbleStyle(state: MutableState<String>, s: String) { state.value = s }

private fun setAppearanceTtsMode(state: MutableState<String>, s: String) { state.value = s }

private fun setAppearanceTtsUrl(state: MutableState<String>, s: String) { state.value = s }

private fun setAppearanceSettingA(state: MutableState<String>, s: String) { state.value = s }

internal fun setAppearanceSettingB(state: MutableState<String>, s: String) { state.value = s }

private fun setToolCollapseMode(state: MutableState<ToolCollapseMode>, mode: ToolCollapseMode) { state.value = mode }
