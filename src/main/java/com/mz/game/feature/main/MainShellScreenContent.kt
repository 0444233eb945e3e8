/*
 * Lays out the main shell's tab content, one composable for the home tab and one class for the
 * Mine tab. Both fill the tab area, inset it by the given side padding and place a single screen
 * at its top-left. Neither keeps state of its own. Each callback either writes into a MutableState
 * holder owned by the caller or hands those holders to openSoftwareDetail, openUserProfile,
 * openAssistant or openCharacterMarket. Values read while composing (the refresh tick, the current
 * user and the unread count) make the content recompose when they change.
 */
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
import com.mz.game.data.local.canReview
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.AuthRepository
import com.mz.game.feature.mine.MineTabScreen
import com.mz.game.feature.profile.UserProfileTab
import com.mz.game.feature.profile.UserRelationMode
import com.mz.game.feature.profile.UserStatsTarget

/**
 * Maps the home screen's events onto navigation and dialog state. Of all the holders passed in,
 * only homeRefreshTick is read during composition. Bumping that counter is therefore what pushes a
 * new refreshTick into HomeScreen: going from 3 to 4 hands HomeScreen 4 on the next recomposition.
 * The other holders are only written, from inside callbacks.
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
    packageGuardLogs: MutableState<List<String>?>,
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
        // The announcement fields tolerate a missing status. With appStatus null, the title and
        // content become empty strings, and the after-login flag compares against true, so null
        // yields false. Clicks on banner software and on banner announcements both go through
        // openSoftwareDetail with the clicked id. A hot post click only records its id. The
        // assistant callbacks differ only in landing and optional id: the "more" variants pass no
        // draft or conversation id, while single-item clicks pass that item's id. The pending
        // created card id and the sticker inset are fixed to null.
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
                    profileHotPostId = profileHotPostId,
                    userRelationNav = userRelationNav,
                    navOverlayStack = navOverlayStack,
                    resolvingUserProfile = resolvingUserProfile,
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

/** Content of the "Mine" tab shown inside the main shell. */
internal class MainShellScreenContent(
    private val tabSidePadding: PaddingValues,
    private val authRepository: AuthRepository,
    private val userDao: UserDao,
    private val currentUser: MutableState<UserEntity>,
    private val onUserUpdated: (UserEntity) -> Unit,
    private val scope: CoroutineScope,
    private val userRepository: UserRepository,
    private val context: Context,
    private val onLogoutClick: () -> Unit,
    private val unreadNotificationCount: MutableIntState,
    private val showSettings: MutableState<Boolean>,
    private val showUploadGame: MutableState<Boolean>,
    private val showMyUploads: MutableState<Boolean>,
    private val showFavoriteGames: MutableState<Boolean>,
    private val showDownloadManager: MutableState<Boolean>,
    private val showLuguHelp: MutableState<Boolean>,
    private val assistantLanding: MutableState<AssistantLanding>,
    private val assistantMarketCardId: MutableState<String?>,
    private val assistantDraftId: MutableState<String?>,
    private val assistantConversationId: MutableState<String?>,
    private val showAssistant: MutableState<Boolean>,
    private val showReviewCenter: MutableState<Boolean>,
    private val profileHotPostId: MutableState<String?>,
    private val userRelationNav: MutableState<UserRelationNav?>,
    private val navOverlayStack: MutableState<List<String>>,
    private val resolvingUserProfile: MutableState<Boolean>,
    private val userProfileNav: MutableState<UserProfileNav?>,
) {
    /**
     * As an operator, an instance is drawn by calling it like a function. It reads currentUser and
     * unreadNotificationCount while composing, so writing either one recomposes the tab with the
     * new value.
     */
    @Composable
    operator fun invoke() {
        // Uses the same inset and top-left alignment as the home tab content above.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(tabSidePadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // onUserUpdate writes the shared state before calling onUserUpdated. That way, this
            // screen's own currentUser argument picks up the change on the next recomposition,
            // whatever the callback does. The simple buttons only set their show flag to true;
            // nothing here sets any of them back to false. reviewAvailable is recomputed with
            // canReview from the current user on every composition. The assistant click passes no
            // landing or ids, so openAssistant's own defaults apply.
            MineTabScreen(
                currentUser = currentUser.value,
                authRepository = authRepository,
                userDao = userDao,
                onUserUpdate = { updated ->
                    currentUser.value = updated
                    onUserUpdated(updated)
                },
                onSettingsClick = { showSettings.value = true },
                onUploadGameClick = { showUploadGame.value = true },
                onMyUploadsClick = { showMyUploads.value = true },
                onFavoriteGamesClick = { showFavoriteGames.value = true },
                onDownloadsClick = { showDownloadManager.value = true },
                onLuguHelpClick = { showLuguHelp.value = true },
                onAssistantClick = {
                    openAssistant(
                        assistantLanding,
                        assistantMarketCardId,
                        assistantDraftId,
                        assistantConversationId,
                        showAssistant,
                    )
                },
                onReviewCenterClick = { showReviewCenter.value = true },
                reviewAvailable = currentUser.value.canReview(),
                onUserStatsTarget = { target ->
                    when (target) {
                        // Opens the user's own profile on the Apps tab through the same path as
                        // hot-user clicks on the home tab. The id comes from currentUser when the
                        // click happens, not when the lambda was built. No username is passed.
                        UserStatsTarget.Apps ->
                            openUserProfile(
                                scope,
                                profileHotPostId,
                                userRelationNav,
                                navOverlayStack,
                                resolvingUserProfile,
                                userProfileNav,
                                userRepository,
                                context,
                                currentUser.value.id,
                                initialTab = UserProfileTab.Apps,
                            )

                        // Same route as Apps, differing only in the tab the profile opens on.
                        UserStatsTarget.Posts ->
                            openUserProfile(
                                scope,
                                profileHotPostId,
                                userRelationNav,
                                navOverlayStack,
                                resolvingUserProfile,
                                userProfileNav,
                                userRepository,
                                context,
                                currentUser.value.id,
                                initialTab = UserProfileTab.Posts,
                            )

                        // Following and Followers skip openUserProfile and its coroutine scope.
                        // They set the relation navigation state directly, pairing the current
                        // user's id with a relation mode.
                        UserStatsTarget.Following ->
                            userRelationNav.value = UserRelationNav(currentUser.value.id, UserRelationMode.Following)

                        // Identical to Following apart from the mode.
                        UserStatsTarget.Followers ->
                            userRelationNav.value = UserRelationNav(currentUser.value.id, UserRelationMode.Followers)
                    }
                },
                onLogoutClick = onLogoutClick,
                unreadNotificationCount = unreadNotificationCount.intValue,
            )
        }
    }
}
