package com.mz.game.feature.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.feature.assistant.AssistantLanding
import com.mz.game.feature.recommend.RecommendTabScreen
import com.mz.game.feature.recommend.RecommendTabState

/**
 * Holds state handles rather than values, so each composition reads current state and every
 * callback writes straight into the shell's shared state.
 */
@Suppress("LongParameterList")
internal class MainShellScreenRecommendContent(
    private val tabSidePadding: PaddingValues,
    private val recommendTabState: RecommendTabState,
    private val browseAllowed: Boolean,
    private val softwareRepository: SoftwareRepository,
    private val recommendRefreshTick: MutableIntState,
    private val navOverlayStack: MutableState<List<String>>,
    private val pendingGameDetailNav: MutableState<PendingGameDetailNav?>,
    private val pendingSoftwareDetailId: MutableState<String?>,
    private val assistantLanding: MutableState<AssistantLanding>,
    private val assistantMarketCardId: MutableState<String?>,
    private val assistantDraftId: MutableState<String?>,
    private val assistantConversationId: MutableState<String?>,
    private val showAssistant: MutableState<Boolean>
) {
    /**
     * Reading recommendRefreshTick here ties this composition to the tick. Bumping it recomposes
     * this content and hands RecommendTabScreen a new refresh key.
     */
    @Composable
    operator fun invoke() {
        // Side padding wraps the whole tab, so the screen fills only the space left inside it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(tabSidePadding)
        ) {
            // Software taps go through the shared detail opener with the overlay stack and pending
            // game nav. The assistant entry always opens on AssistantLanding.Chat.
            RecommendTabScreen(
                state = recommendTabState,
                browseAllowed = browseAllowed,
                softwareRepository = softwareRepository,
                refreshTick = recommendRefreshTick.intValue,
                onOpenSoftware = { id ->
                    mainShellScreenOpenSoftwareDetail(
                        navOverlayStack = navOverlayStack,
                        pendingGameDetailNav = pendingGameDetailNav,
                        pendingSoftwareDetailId = pendingSoftwareDetailId,
                        softwareId = id
                    )
                },
                onOpenAssistantMarket = {
                    mainShellScreenOpenAssistant(
                        assistantLanding = assistantLanding,
                        assistantMarketCardId = assistantMarketCardId,
                        assistantDraftId = assistantDraftId,
                        assistantConversationId = assistantConversationId,
                        showAssistant = showAssistant,
                        target = AssistantLanding.Chat
                    )
                }
            )
        }
    }
}
