package com.mz.game.feature.main

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.mz.game.data.remote.dto.AppSponsorConfig
import com.mz.game.data.remote.dto.AppStatus
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.data.repository.UserRepository
import com.mz.game.feature.assistant.AssistantLanding
import com.mz.game.feature.home.HomeScreen
import com.mz.game.feature.home.HomeTabState
import com.mz.game.packguard.PackageGuardStep
import kotlinx.coroutines.CoroutineScope

/**
 * Routes every home-tab action into state holders owned by the caller. This function keeps no
 * state of its own and only writes to those holders, so the caller must pass the same remembered
 * instances on each recomposition or the writes are lost.
 */
@Composable
internal fun MainShellScreenContent(
    tabSidePadding: PaddingValues,
    appStatus: AppStatus?,
    homeTabState: HomeTabState,
    packageAlreadyChanged: Boolean,
    sponsorConfig: AppSponsorConfig?,
    browseAllowed: Boolean,
    context: Context,
    scope: CoroutineScope,
    userRepository: UserRepository,
    softwareRepository: SoftwareRepository,
    homeRefreshTick: MutableIntState,
    showSponsorHomeDialog: MutableState<Boolean>,
    showPackageGuardProgress: MutableState<Boolean>,
    packageGuardRunning: MutableState<Boolean>,
    packageGuardLogs: MutableState<List<String>>,
    packageGuardStep: MutableState<PackageGuardStep?>,
    navOverlayStack: MutableState<List<String>>,
    pendingGameDetailNav: MutableState<PendingGameDetailNav?>,
    pendingSoftwareDetailId: MutableState<String?>,
    selectedHotPostId: MutableState<String?>,
    profileHotPostId: MutableState<String?>,
    userRelationNav: MutableState<UserRelationNav?>,
    resolvingUserProfile: MutableState<Boolean>,
    userProfileNav: MutableState<UserProfileNav?>,
    selectedTab: MutableState<MainTab>,
    assistantLanding: MutableState<AssistantLanding>,
    assistantMarketCardId: MutableState<String?>,
    assistantDraftId: MutableState<String?>,
    assistantConversationId: MutableState<String?>,
    showAssistant: MutableState<Boolean>,
    characterMarketCardId: MutableState<String?>,
    characterMarketView: MutableState<Boolean>
) {
    // The padding is applied to the Box, so HomeScreen is laid out inside an area already inset
    // by tabSidePadding. TopStart pins it to the top-left corner when it is smaller than that
    // area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(tabSidePadding),
        contentAlignment = Alignment.TopStart
    ) {
        // A null appStatus yields an empty title and content, and canViewAnnouncementAfterLogin
        // becomes false; a null shouldShowAfterLogin also gives false. Reading
        // homeRefreshTick.intValue here subscribes this scope, so bumping the tick recomposes it
        // and passes the new count down. A banner announcement id goes through the same
        // openSoftwareDetail path as a banner software id. The assistant openers differ only in
        // landing (Characters, DraftMarket or History) and in an optional draft or conversation
        // id. The home character card and "more" actions use openCharacterMarket instead of the
        // assistant, with or without a card id. assistantPendingCreatedCardId and
        // onAssistantStickerPreviewBottomInsetDp are always null from this caller.
        HomeScreen(
            homeTabState = homeTabState,
            announcementTitle = appStatus?.announcementTitle.orEmpty(),
            announcementContent = appStatus?.announcementContent.orEmpty(),
            canViewAnnouncementAfterLogin = appStatus?.shouldShowAfterLogin == true,
            browseDisabledMessage = homeTabState.browseDisabledMessage,
            packageAlreadyChanged = packageAlreadyChanged,
            sponsorConfig = sponsorConfig,
            browseAllowed = browseAllowed,
            refreshTick = homeRefreshTick.intValue,
            onOpenSponsorDialog = { showSponsorHomeDialog.value = true },
            onPackageGuardClick = {
                startPackageGuard(context, scope, showPackageGuardProgress, packageGuardRunning, packageGuardLogs, packageGuardStep)
            },
            onOpenBannerSoftware = { id ->
                openSoftwareDetail(navOverlayStack, pendingGameDetailNav, pendingSoftwareDetailId, id)
            },
            onOpenBannerHotPost = { id -> selectedHotPostId.value = id },
            onOpenBannerHotUser = { userId, username ->
                openUserProfile(
                    scope = scope,
                    profilePostId = profileHotPostId,
                    userRelationNav = userRelationNav,
                    navOverlayStack = navOverlayStack,
                    resolvingProfile = resolvingUserProfile,
                    userProfileNav = userProfileNav,
                    userRepository = userRepository,
                    context = context,
                    userId = userId,
                    username = username
                )
            },
            onOpenBannerAnnouncement = { announcementId ->
                openSoftwareDetail(navOverlayStack, pendingGameDetailNav, pendingSoftwareDetailId, announcementId)
            },
            onOpenHotMore = { selectedTab.value = MainTab.Hot },
            onOpenAssistantCharactersMarket = {
                openAssistant(
                    assistantLanding = assistantLanding,
                    assistantMarketCardId = assistantMarketCardId,
                    assistantDraftId = assistantDraftId,
                    assistantConversationId = assistantConversationId,
                    showAssistant = showAssistant,
                    landing = AssistantLanding.Characters
                )
            },
            onOpenCharacterMarket = { openCharacterMarket(characterMarketCardId, characterMarketView) },
            onOpenHomeCharacterCard = { cardId ->
                openCharacterMarket(characterMarketCardId, characterMarketView, cardId)
            },
            onOpenHomeDraftsMore = {
                openAssistant(
                    assistantLanding = assistantLanding,
                    assistantMarketCardId = assistantMarketCardId,
                    assistantDraftId = assistantDraftId,
                    assistantConversationId = assistantConversationId,
                    showAssistant = showAssistant,
                    landing = AssistantLanding.DraftMarket
                )
            },
            onOpenHomeDraft = { draftId ->
                openAssistant(
                    assistantLanding = assistantLanding,
                    assistantMarketCardId = assistantMarketCardId,
                    assistantDraftId = assistantDraftId,
                    assistantConversationId = assistantConversationId,
                    showAssistant = showAssistant,
                    landing = AssistantLanding.DraftMarket,
                    draftId = draftId
                )
            },
            onOpenHomeConversationsMore = {
                openAssistant(
                    assistantLanding = assistantLanding,
                    assistantMarketCardId = assistantMarketCardId,
                    assistantDraftId = assistantDraftId,
                    assistantConversationId = assistantConversationId,
                    showAssistant = showAssistant,
                    landing = AssistantLanding.History
                )
            },
            onOpenHomeConversation = { conversationId ->
                openAssistant(
                    assistantLanding = assistantLanding,
                    assistantMarketCardId = assistantMarketCardId,
                    assistantDraftId = assistantDraftId,
                    assistantConversationId = assistantConversationId,
                    showAssistant = showAssistant,
                    landing = AssistantLanding.History,
                    conversationId = conversationId
                )
            },
            assistantPendingCreatedCardId = null,
            softwareRepository = softwareRepository,
            onAssistantStickerPreviewBottomInsetDp = null
        )
    }
}
