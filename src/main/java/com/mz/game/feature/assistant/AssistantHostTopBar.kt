/*
 * Assembles the assistant host's Material 3 top bar by handing each slot to its own composable and
 * passing the screen's hoisted state through. The caller owns the MutableState holders and this
 * function only forwards them. The navigation icon and the action row therefore read and write the
 * same pane, collapsed and rail flags, and a change made by one shows up in the other on the next
 * recomposition. The repository, coroutine scope, activity-result launchers, session and
 * conversation data go only to the action row, while on_back and the thinking flag go only to the
 * navigation icon.
 */
package com.mz.game.feature.assistant

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.data.remote.dto.AiMemoryNodeDto
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.floating.FloatingMode
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.ContextSnapshot
import kotlinx.coroutines.CoroutineScope

// Top app bar of the assistant host screen: fixed title, back/pane navigation icon and the action row.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AssistantHostTopBar(on_back: () -> Unit, overlay_pane_state: MutableState<AssistantPane>, overlay_collapsed_state: MutableState<Boolean>, thinking_expanded_state: MutableState<Boolean>, rail_expanded_state: MutableState<Boolean>, character: AiCharacterDto?, context_stats: ContextSnapshot, onboarding: AiOnboardingStore, context: Context, mic_for_float_launcher: ManagedActivityResultLauncher<String, Boolean>, overlay_settings_launcher: ManagedActivityResultLauncher<Intent, ActivityResult>, session: AssistantChatSession, character_hub_open_state: MutableState<Boolean>, auto_graph_state: MutableState<Boolean>, context_limit_k_state: MutableState<Int>, floating_on_state: MutableState<Boolean>, pending_float_mode_state: MutableState<FloatingMode>, history_open_state: MutableState<Boolean>, conversations: List<AiConversationSummaryDto>, conversations_loading: Boolean, show_system_prompt_state: MutableState<Boolean>, publishing_conversation_state: MutableState<AiConversationSummaryDto?>, publish_draft_error_state: MutableState<String?>, scope: CoroutineScope, repository: AiRepository, memories_state: MutableState<List<AiMemoryNodeDto>>) {
    // The action row is wrapped in an AssistantHostTopBarActions object, which is built anew each
    // time the actions lambda runs. Content is then called with that object as receiver, so it
    // sees every forwarded value as its own. Each slot's content colour is set to onSurface over a
    // surface container, so the title and icons follow the active colour scheme.
    TopAppBar(
        title = { AssistantHostTopBarTitle() },
        navigationIcon = {
            AssistantHostTopBarNavigationIcon(on_back, overlay_pane_state, overlay_collapsed_state, thinking_expanded_state, rail_expanded_state)
        },
        actions = {
            with(AssistantHostTopBarActions(character, context_stats, onboarding, context, mic_for_float_launcher, overlay_settings_launcher, session, character_hub_open_state, auto_graph_state, context_limit_k_state, floating_on_state, pending_float_mode_state, overlay_pane_state, overlay_collapsed_state, history_open_state, rail_expanded_state, conversations, conversations_loading, show_system_prompt_state, publishing_conversation_state, publish_draft_error_state, scope, repository, memories_state)) { Content() }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
            titleContentColor = MaterialTheme.colorScheme.onSurface,
            actionIconContentColor = MaterialTheme.colorScheme.onSurface,
        ),
    )
}
