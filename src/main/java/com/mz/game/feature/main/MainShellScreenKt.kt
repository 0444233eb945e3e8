/*
 * Runs the signed-in app shell: one composable holds every navigation flag, target id and nav
 * record as remembered state, and each screen or overlay opens when one of them is written. On
 * each pass the first full-screen form whose flag is set is drawn and the function returns. With
 * none set, a Scaffold shows the top bar, the bottom tabs and all tab panes, with the game,
 * hot-post, comic and profile layers drawn over them at z-indexes taken from overlayStack. Keyed
 * effects load a game detail by pending id, refresh it after an edit, keep overlayStack ordered by
 * opening time and refetch the unread notification count. The BackHandler closes the topmost layer
 * first, then falls back to tab switching and a double-press exit. Private helpers below route
 * search results into the comic hub and write through state handles.
 */
package com.mz.game.feature.main

import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.mz.game.data.local.UserDatabase
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.displayBio
import com.mz.game.data.local.displayName
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.remote.dto.AppSponsorConfig
import com.mz.game.data.remote.dto.AppStatus
import com.mz.game.data.remote.dto.ComicWorkDto
import com.mz.game.data.remote.dto.UserNotificationDto
import com.mz.game.data.repository.AuthRepository
import com.mz.game.data.repository.ComicFavoriteRepository
import com.mz.game.data.repository.CopyMangaFavoriteRepository
import com.mz.game.data.repository.DongmanFavoriteRepository
import com.mz.game.data.repository.HotPostCreateResult
import com.mz.game.data.repository.NotificationRepository
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.data.repository.UserRepository
import com.mz.game.domain.model.ExternalResourceDisplayItem
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.assistant.AssistantHostScreen
import com.mz.game.feature.assistant.AssistantLanding
import com.mz.game.feature.assistant.character.CharacterMarketBrowseScreen
import com.mz.game.feature.assistant.floating.AssistantLaunchBus
import com.mz.game.feature.comic.ComicHubState
import com.mz.game.feature.comic.aggregation.AggregationDownloadTab
import com.mz.game.feature.comic.aggregation.ComicAggregationSource
import com.mz.game.feature.comic.aggregation.CopyMangaContentTab
import com.mz.game.feature.comic.aggregation.CopyMangaNav
import com.mz.game.feature.comic.aggregation.CopyNovelReaderNav
import com.mz.game.feature.comic.aggregation.DongmanNav
import com.mz.game.feature.detail.GameDetailScreen
import com.mz.game.feature.detail.GameDetailTab
import com.mz.game.feature.external.ExternalResourceDetailScreen
import com.mz.game.feature.favorite.FavoriteGamesScreen
import com.mz.game.feature.home.HomeScreen
import com.mz.game.feature.home.HomeSection
import com.mz.game.feature.home.HomeSectionListScreen
import com.mz.game.feature.home.HomeTabState
import com.mz.game.feature.home.PackageGuardProgressDialog
import com.mz.game.feature.home.SponsorDialog
import com.mz.game.feature.hot.HotPostEditorScreen
import com.mz.game.feature.notifications.NotificationsScreen
import com.mz.game.feature.other.LuguHelpScreen
import com.mz.game.feature.recommend.RecommendTabState
import com.mz.game.feature.review.ReviewCenterScreen
import com.mz.game.feature.search.SearchScreen
import com.mz.game.feature.settings.SettingsScreen
import com.mz.game.feature.upload.MyUploadsScreen
import com.mz.game.feature.upload.UploadGameScreen
import com.mz.game.packguard.PackageGuardStep
import com.mz.game.packguard.PackageGuardStore
import android.content.Context

@Composable
fun MainShellScreen(
    user: UserEntity,
    authRepository: AuthRepository,
    userDao: UserDao,
    status: AppStatus? = null,
    softwareRepository: SoftwareRepository,
    homeTabState: HomeTabState,
    onUserUpdated: (UserEntity) -> Unit,
    onRequireRelogin: (String) -> Unit,
    onLogoutClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the user id, so a different account gets a fresh state seeded from it. The effect
    // below copies a new object with the same id into that state without recreating it.
    val currentUserState = remember(user.id) { mutableStateOf(user) }
    var currentUser by currentUserState
    LaunchedEffect(user) { currentUser = user }
    // A null status means no gate is known, so browsing is allowed; otherwise the status decides.
    // The Home load effect and the tab contents read this flag.
    val browseAllowed = status == null || status.isBrowseAllowed
    // Plain remember, not rememberSaveable, so the selected tab and every overlay below start over
    // when the activity is recreated.
    val mainTabState = remember { mutableStateOf(MainTab.Home) }
    var mainTab by mainTabState
    // Most state here is held twice: as a handle, passed to the helpers that write it, and as a
    // delegated var that this body reads. Both refer to the same value.
    val selectedSoftwareState = remember { mutableStateOf<SoftwareDisplayItem?>(null) }
    var selectedSoftware by selectedSoftwareState
    val softwareDetailLoadingState = remember { mutableStateOf(false) }
    var softwareDetailLoading by softwareDetailLoadingState
    /** Order in which overlays were opened; the z-index helpers read it */
    val overlayStackState = remember { mutableStateOf(emptyList<String>()) }
    var overlayStack by overlayStackState
    val settingsOverlayOpenState = remember { mutableStateOf(false) }
    var settingsOverlayOpen by settingsOverlayOpenState
    val assistantOverlayOpenState = remember { mutableStateOf(false) }
    var assistantOverlayOpen by assistantOverlayOpenState
    val assistantLandingState = remember { mutableStateOf(AssistantLanding.Chat) }
    var assistantLanding by assistantLandingState
    val assistantCharacterIdState = remember { mutableStateOf<String?>(null) }
    var assistantCharacterId by assistantCharacterIdState
    // In this body the prefill is only ever set to null, by a bus request; its value goes
    // unchanged to AssistantHostScreen.
    var assistantComposerPrefill by remember { mutableStateOf<String?>(null) }
    val assistantSessionIdState = remember { mutableStateOf<String?>(null) }
    var assistantSessionId by assistantSessionIdState
    /** Draft id a home draft card opened the assistant with; the host screen opens that draft. */
    val assistantDraftIdState = remember { mutableStateOf<String?>(null) }
    // The effect re-runs only when the collected value changes. A request that stays true does not
    // reopen the assistant after it is closed, because the effect key has not changed.
    val openAssistantRequest by AssistantLaunchBus.openAssistantFlow.collectAsState()
    LaunchedEffect(openAssistantRequest) {
        // A bus request lands on a fresh Chat: character, prefill and session are cleared before
        // the overlay opens. The draft id is left as it was.
        if (openAssistantRequest) {
            assistantLanding = AssistantLanding.Chat
            assistantCharacterId = null
            assistantComposerPrefill = null
            assistantSessionId = null
            assistantOverlayOpen = true
        }
    }
    val uploadGameOverlayOpenState = remember { mutableStateOf(false) }
    var uploadGameOverlayOpen by uploadGameOverlayOpenState
    val myUploadsOverlayOpenState = remember { mutableStateOf(false) }
    var myUploadsOverlayOpen by myUploadsOverlayOpenState
    val reviewCenterOverlayOpenState = remember { mutableStateOf(false) }
    var reviewCenterOverlayOpen by reviewCenterOverlayOpenState
    val favoriteGamesOverlayOpenState = remember { mutableStateOf(false) }
    var favoriteGamesOverlayOpen by favoriteGamesOverlayOpenState
    val downloadManagerOpenState = remember { mutableStateOf(false) }
    var downloadManagerOpen by downloadManagerOpenState
    var notificationsOpen by remember { mutableStateOf(false) }
    // Refresh keys are counters. Bumping one changes a parameter of the screen that receives it,
    // and that screen can use the change to reload.
    var favoriteGamesRefreshKey by remember { mutableIntStateOf(0) }
    // Bumped whenever the bottom bar reports a tap on the tab that is already selected; HomeScreen
    // receives it as reselectCount.
    var homeReselectCount by remember { mutableIntStateOf(0) }
    val recommendReselectCountState = remember { mutableIntStateOf(0) }
    var recommendReselectCount by recommendReselectCountState
    var comicReselectCount by remember { mutableIntStateOf(0) }
    var editingUploadId by remember { mutableStateOf<String?>(null) }
    var myUploadsRefreshKey by remember { mutableIntStateOf(0) }
    val searchOverlayOpenState = remember { mutableStateOf(false) }
    var searchOverlayOpen by searchOverlayOpenState
    val searchQueryState = remember { mutableStateOf("") }
    var searchQuery by searchQueryState
    // A non-null section opens the full list for that Home section, set from Home's section
    // callback.
    var homeSectionListOverlayId by remember { mutableStateOf<HomeSection?>(null) }
    val assistantCharacterMarketOpenState = remember { mutableStateOf(false) }
    var assistantCharacterMarketOpen by assistantCharacterMarketOpenState
    val assistantMarketFilterHiddenCharacterIdState = remember { mutableStateOf<String?>(null) }
    var assistantMarketFilterHiddenCharacterId by assistantMarketFilterHiddenCharacterIdState
    // The scope lives as long as the shell's composition, so work the profile, hot and
    // package-guard helpers launch in it is cancelled when the shell leaves.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Created once per shell composition and shared by the profile, hot-tab and Mine helpers that
    // take it.
    val userRepo = remember { UserRepository() }
    val recommendTabState = remember { RecommendTabState() }
    val comicHubState = remember { ComicHubState() }
    val lawHelpOverlayOpenState = remember { mutableStateOf(false) }
    var lawHelpOverlayOpen by lawHelpOverlayOpenState
    // Each favorite repository wraps a DAO from UserDatabase.getInstance(context), and remember
    // keeps one repository per shell.
    val comicFavoriteRepository = remember {
        ComicFavoriteRepository(UserDatabase.getInstance(context).comicFavoriteDao())
    }
    val copyMangaFavoriteRepository = remember {
        CopyMangaFavoriteRepository(UserDatabase.getInstance(context).copyMangaFavoriteDao())
    }
    val dongmanFavoriteRepository = remember {
        DongmanFavoriteRepository(UserDatabase.getInstance(context).dongmanFavoriteDao())
    }
    val notificationRepository = remember { NotificationRepository() }
    var notificationsRefreshKey by remember { mutableIntStateOf(0) }
    // Count shown on the top bar bell. The notifications screen can also report a count back
    // through its callback.
    val notificationUnreadBellDotsState = remember { mutableIntStateOf(0) }
    var notificationUnreadBellDots by notificationUnreadBellDotsState
    // Starts as a default PendingGameDetailNav rather than null, so the detail's first open reads
    // whatever that record holds. The fallbacks in SoftwareDetailScreen apply only when it is
    // null.
    val pendingGameDetailNavState = remember { mutableStateOf<PendingGameDetailNav?>(PendingGameDetailNav()) }
    var pendingGameDetailNav by pendingGameDetailNavState
    val pendingSoftwareIdState = remember { mutableStateOf<String?>(null) }
    var pendingSoftwareId by pendingSoftwareIdState
    val refreshSoftwareIdState = remember { mutableStateOf<String?>(null) }
    var refreshSoftwareId by refreshSoftwareIdState
    // Time of the last Home back press in epoch milliseconds. With 0 as the start, the first press
    // is far more than 2000 ms after it, so that press only arms the exit.
    var lastBackPressAt by remember { mutableStateOf(0L) }
    // Profile navigation is spread over three targets and a resolving flag. Any target shows the
    // profile stack, and the flag draws the profile loading layer.
    val userProfileNavState = remember { mutableStateOf<UserProfileNav?>(null) }
    var userProfileNav by userProfileNavState
    val userRelationNavState = remember { mutableStateOf<UserRelationNav?>(null) }
    var userRelationNav by userRelationNavState
    /** Hot post opened from inside the profile stack. */
    val userProfileTargetState = remember { mutableStateOf<String?>(null) }
    var userProfileTarget by userProfileTargetState
    val userProfileResolvingState = remember { mutableStateOf(false) }
    var userProfileResolving by userProfileResolvingState
    var externalResourceDetailTarget by remember { mutableStateOf<ExternalResourceDisplayItem?>(null) }
    // Id of the comic work whose detail the comic layers show; it is set from search or through
    // the handle the comic tab receives.
    val selectedComicWorkIdState = remember { mutableStateOf<Long?>(null) }
    var selectedComicWorkId by selectedComicWorkIdState
    val comicReaderNavState = remember { mutableStateOf<ComicReaderNav?>(null) }
    var comicReaderNav by comicReaderNavState
    var copyMangaDetailTarget by remember { mutableStateOf<String?>(null) }
    var mediaPlayerTarget by remember { mutableStateOf<String?>(null) }
    // Both CopyManga readers use the CopyNovelReaderNav type. The aggregation downloads overlay
    // receives both handles.
    val copyComicReaderNavState = remember { mutableStateOf<CopyNovelReaderNav?>(null) }
    var copyComicReaderNav by copyComicReaderNavState
    val copyNovelReaderNavState = remember { mutableStateOf<CopyNovelReaderNav?>(null) }
    var copyNovelReaderNav by copyNovelReaderNavState
    val aggregationDownloadOverlayOpenState = remember { mutableStateOf(false) }
    var aggregationDownloadOverlayOpen by aggregationDownloadOverlayOpenState
    // Tab the aggregation downloads list opens on. It stays JmComic until Home or a comic layer
    // sets another.
    val aggregationDownloadInitialTabState = remember { mutableStateOf(AggregationDownloadTab.JmComic) }
    var aggregationDownloadInitialTab by aggregationDownloadInitialTabState
    val dongmanOverlayNavState = remember { mutableStateOf<DongmanNav?>(null) }
    var dongmanOverlayNav by dongmanOverlayNavState
    val dongmanPlaylistState = remember { mutableStateOf(emptyList<DongmanVideoItem>()) }
    var dongmanPlaylist by dongmanPlaylistState
    // Id of a hot post shown on its own; it drives the hotPost entry of overlayStack.
    val hotPostDetailIdState = remember { mutableStateOf<String?>(null) }
    var hotPostDetailId by hotPostDetailIdState
    /** Reply or comment a notification points at inside the hot post it opens. */
    val notificationPostTargetState = remember { mutableStateOf<String?>(null) }
    var notificationPostTarget by notificationPostTargetState
    val hotPostComposeOpenState = remember { mutableStateOf(false) }
    var hotPostComposeOpen by hotPostComposeOpenState
    val composeWorkIdState = remember { mutableStateOf<String?>(null) }
    var composeWorkId by composeWorkIdState
    /** The game whose discussion the Hot tab shows; a new post from there attaches it. */
    val hotPostAttachedSoftwareState = remember { mutableStateOf<SoftwareDisplayItem?>(null) }
    var hotPostAttachedSoftware by hotPostAttachedSoftwareState
    /** The game detail the discussion was opened from; leaving the discussion reopens it. */
    val hotDiscussionReturnGameState = remember { mutableStateOf<SoftwareDisplayItem?>(null) }
    val showMyHotPostsState = remember { mutableStateOf(false) }
    val hotRefreshTickState = remember { mutableIntStateOf(0) }
    var softwareShareTarget by remember { mutableStateOf<String?>(null) }
    var softwareShareSheetOpen by remember { mutableStateOf(false) }
    // Package-guard progress is written by startPackageGuard through these handles and read by the
    // progress dialog. When drawn, a null step falls back to Preparing and null items to an empty
    // list.
    val packageGuardRunningState = remember { mutableStateOf(false) }
    var packageGuardRunning by packageGuardRunningState
    val showPackageGuardActivityState = remember { mutableStateOf(false) }
    var showPackageGuardActivity by showPackageGuardActivityState
    val packageGuardFlowStepState = remember { mutableStateOf<PackageGuardStep?>(PackageGuardStep.Preparing) }
    var packageGuardFlowStep by packageGuardFlowStepState
    val packageGuardFlowItemsState = remember { mutableStateOf<List<String>?>(emptyList()) }
    var packageGuardFlowItems by packageGuardFlowItemsState
    // With no status or no sponsor block, a default AppSponsorConfig is used, and Home and the
    // dialog get the same object.
    val adSponsor = status?.sponsor ?: AppSponsorConfig()
    var sponsorPromptArmed by remember { mutableStateOf(false) }
    val showSponsorDialogState = remember { mutableStateOf(false) }
    var showSponsorDialog by showSponsorDialogState
    // Example: enabled with downloadInterval 5 arms the prompt. A disabled sponsor, or an interval
    // of 0 or below, disarms it.
    LaunchedEffect(adSponsor.enabled, adSponsor.downloadInterval) {
        sponsorPromptArmed = adSponsor.enabled && adSponsor.downloadInterval > 0
    }
    // While armed, every downloadInterval-th recorded download opens the sponsor dialog.
    LaunchedEffect(sponsorPromptArmed, adSponsor) {
        // Keyed on the whole config as well, so a changed config restarts the prompt with the new
        // values. Disarming cancels the running prompt along with the effect.
        if (sponsorPromptArmed) MainShellDonationPrompt(adSponsor, showSponsorDialogState)
    }
    // Read once per package name. A change the guard records later does not reach HomeScreen until
    // this composable leaves composition and enters it again.
    val packageNameForGuard = context.packageName
    val alreadyHandledPackage = remember(packageNameForGuard) {
        PackageGuardStore.isPackageAlreadyChanged(context)
    }
    // True when any profile target is set. The resolving flag is left out here but counts in
    // anyOverlayOpen and in the overlayStack effect.
    val hasProfileOverlay =
        userProfileNav != null || userRelationNav != null || userProfileTarget != null
    val hotPostDetailOpen = hotPostDetailId != null
    // True when any overlay, detail, reader or full-screen form has a target. It hides both bars
    // and sends back presses to the closing path of the BackHandler instead of tab switching. An
    // overlay state missing from this list leaves the bars visible over it.
    val anyOverlayOpen = !(
        selectedSoftware == null && externalResourceDetailTarget == null &&
            selectedComicWorkId == null && comicReaderNav == null &&
            copyMangaDetailTarget == null && mediaPlayerTarget == null &&
            copyComicReaderNav == null && copyNovelReaderNav == null &&
            !aggregationDownloadOverlayOpen && dongmanOverlayNav == null &&
            hotPostDetailId == null && !hotPostComposeOpen && composeWorkId == null &&
            !settingsOverlayOpen && !assistantOverlayOpen && !uploadGameOverlayOpen &&
            !myUploadsOverlayOpen && !reviewCenterOverlayOpen && !favoriteGamesOverlayOpen &&
            !downloadManagerOpen && !notificationsOpen && !lawHelpOverlayOpen &&
            editingUploadId == null && homeSectionListOverlayId == null &&
            !assistantCharacterMarketOpen && !searchOverlayOpen &&
            userProfileNav == null && userRelationNav == null && userProfileTarget == null &&
            !userProfileResolving
        )

    LaunchedEffect(pendingSoftwareId) {
        pendingSoftwareId ?: return@LaunchedEffect
        // The loader clears the spinner and the pending id even when the fetch fails or the
        // effect is cancelled. Resetting the id to null re-runs this effect with an early return,
        // so a later request for the same id is seen as a change and fires again.
        loadPendingGameDetail(
            softwareRepository,
            pendingSoftwareIdState,
            softwareDetailLoadingState,
            selectedSoftwareState,
            context,
            pendingGameDetailNavState,
        )
    }
    LaunchedEffect(refreshSoftwareId) {
        refreshSoftwareId ?: return@LaunchedEffect
        // A refresh only replaces the detail if that same id is still open; otherwise it is
        // dropped. The id is cleared afterwards, so the same id can trigger another refresh later.
        refreshPendingSubmission(softwareRepository, refreshSoftwareIdState, selectedSoftwareState)
    }
    // Each of these three effects moves its key to the end of overlayStack when its inputs change
    // while visible, and removes it when hidden. Example: with [game] open, a profile opening
    // gives [game, profile]. If the game's inputs then change while the profile is open, the list
    // becomes [profile, game].
    LaunchedEffect(userProfileNav, userRelationNav, userProfileTarget, userProfileResolving) {
        val visible = userProfileNav != null || userRelationNav != null ||
            userProfileTarget != null || userProfileResolving
        overlayStack = overlayStack.filter { it != "profile" } + if (visible) listOf("profile") else emptyList()
    }
    // Only whether a post is set matters: a new id while one is already open moves hotPost to the
    // top again.
    LaunchedEffect(hotPostDetailId) {
        overlayStack = overlayStack.filter { it != "hotPost" } +
            if (hotPostDetailId != null) listOf("hotPost") else emptyList()
    }
    // The game counts as visible while it is only pending or still loading, so a spinner started
    // under a profile is stacked by the time of its request.
    LaunchedEffect(selectedSoftware, softwareDetailLoading, pendingSoftwareId) {
        val visible = selectedSoftware != null || softwareDetailLoading || pendingSoftwareId != null
        overlayStack = overlayStack.filter { it != "game" } + if (visible) listOf("game") else emptyList()
    }
    // The unread count is fetched once per user id, again on each switch to Home, and whenever
    // notifications is closed or its refresh key changes. If fetches overlap, the one that
    // finishes last sets the count.
    LaunchedEffect(currentUser.id) {
        notificationUnreadBellDots = notificationRepository.getUnreadCount()
    }
    LaunchedEffect(mainTab) {
        if (mainTab == MainTab.Home) {
            notificationUnreadBellDots = notificationRepository.getUnreadCount()
        }
    }
    // This effect also runs when the screen opens, but then skips the fetch; closing flips the key
    // and refetches.
    LaunchedEffect(notificationsOpen, notificationsRefreshKey) {
        if (!notificationsOpen) {
            notificationUnreadBellDots = notificationRepository.getUnreadCount()
        }
    }
    // Keyed on the gate as well, so a status that lifts the gate later starts the Home load.
    // loadIfNeeded decides whether a load is actually made.
    LaunchedEffect(homeTabState, softwareRepository, browseAllowed) {
        if (browseAllowed) {
            homeTabState.loadIfNeeded(softwareRepository)
        }
    }

    // The shell's own call forms over the state handles above: the hoisted helpers in
    // MainShellScreen.kt do the work.
    fun navOverlayZ(key: String): Float = navOverlayZ(overlayStackState, key)
    fun gameOverlayZIndex(): Float = gameOverlayZIndex(overlayStackState)
    fun profileOverlayZIndex(): Float = profileOverlayZIndex(overlayStackState)
    fun closeSoftwareSearch() = closeSoftwareSearch(searchOverlayOpenState, searchQueryState, overlayStackState)
    fun openSoftwareDetail(id: String) =
        openSoftwareDetail(overlayStackState, pendingGameDetailNavState, pendingSoftwareIdState, id)
    fun openUserProfile(userId: String, username: String) = openUserProfile(
        coroutineScope, userProfileTargetState, userRelationNavState, overlayStackState,
        userProfileResolvingState, userProfileNavState, userRepo, context, userId, username,
    )
    fun openAssistant(landing: AssistantLanding) = openAssistant(
        assistantLandingState, assistantCharacterIdState, assistantDraftIdState, assistantSessionIdState,
        assistantOverlayOpenState, landing,
    )
    fun handleNotificationClick(notification: UserNotificationDto) = MainShellScreen_handleNotificationClick(
        context, selectedSoftwareState, pendingGameDetailNavState, overlayStackState, userProfileNavState,
        userRelationNavState, userProfileTargetState, notificationPostTargetState, hotPostDetailIdState,
        pendingSoftwareIdState, notification,
    )

    @Composable
    fun ProfileStackOverlays(visible: Boolean, zIndex: Float) = MainShellScreen_ProfileStackOverlays(
        visible, coroutineScope, userRepo, context, userProfileNavState, userRelationNavState,
        userProfileTargetState, currentUserState, overlayStackState, userProfileResolvingState,
        pendingGameDetailNavState, pendingSoftwareIdState, composeWorkIdState, downloadManagerOpenState, zIndex,
    )

    @Composable
    fun ProfileResolveLoadingOverlay(zIndex: Float) =
        MainShellScreen_ProfileResolveLoadingOverlay(userProfileResolvingState, zIndex)

    @Composable
    fun DownloadManagerOverlay(zIndex: Float) = MainShellScreen_DownloadManagerOverlay(downloadManagerOpenState, zIndex)

    /**
     * The game detail as the shell opens it: the pending navigation (tab, comment and reply to
     * highlight, hint) goes in, a rating updates the shown item, the edit button opens the upload
     * form on that submission, 交流区 switches to the game's discussion on the Hot tab and a tag
     * opens the search with it.
     */
    @Composable
    fun SoftwareDetailScreen(
        item: SoftwareDisplayItem,
        softwareRepository: SoftwareRepository,
        onBack: () -> Unit,
        onOpenUserProfile: (String, String) -> Unit,
        onOpenDownloads: () -> Unit,
    ) = GameDetailScreen(
        item = item,
        softwareRepository = softwareRepository,
        onBack = onBack,
        onOpenUserProfile = onOpenUserProfile,
        onOpenDownloads = onOpenDownloads,
        onGameUpdated = { selectedSoftware = it },
        onEditSubmission = { id -> editingUploadId = id },
        onOpenHotDiscussion = {
            openHotDiscussion(
                hotDiscussionReturnGameState, hotPostAttachedSoftwareState, selectedSoftwareState,
                showMyHotPostsState, mainTabState, item,
            )
        },
        onTagClick = { tag -> onGameTagClick(searchQueryState, searchOverlayOpenState, overlayStackState, tag) },
        initialTab = pendingGameDetailNav?.initialTab ?: GameDetailTab.Info,
        highlightCommentId = pendingGameDetailNav?.highlightCommentId,
        highlightReplyId = pendingGameDetailNav?.highlightReplyId,
        navigationHint = pendingGameDetailNav?.navigationHint,
    )

    // The handler is enabled on every pass, so it takes back presses even while a full-screen form
    // such as settings is drawn, unless that screen registers its own handler later in
    // composition.
    BackHandler {
        if (!anyOverlayOpen) {
            // When the Hot tab shows a game's discussion, back returns to that game before any tab
            // switch.
            if (hotPostAttachedSoftware != null && mainTab == MainTab.Hot) {
                closeHotDiscussion(hotDiscussionReturnGameState, hotPostAttachedSoftwareState, selectedSoftwareState)
                return@BackHandler
            }
            // 漫画 tab 先交给聚合页自己处理返回
            if (mainTab == MainTab.Comic &&
                comicHubState.aggregationBackHandler?.invoke() == true
            ) {
                // Reached only when the hub's handler exists and returns true. A missing handler,
                // or a result of false, falls through to the tab step below.
                return@BackHandler
            }
            // On any tab but Home, back switches to Home. On Home, with nothing open, the first
            // press only records the time, and a second press within 2000 ms finishes the
            // Activity. For example, presses at 10_000 and 11_500 exit, while presses at 10_000
            // and 12_500 record the new time and show the toast again. If the context is not an
            // Activity, nothing happens.
            if (mainTab != MainTab.Home) {
                mainTab = MainTab.Home
            } else {
                val now = System.currentTimeMillis()
                if (now - lastBackPressAt < 2_000L) {
                    (context as? Activity)?.finish()
                } else {
                    lastBackPressAt = now
                    Toast.makeText(context, "再按一次退出应用", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // Search, game, profile and hot post are drawn in overlayStack order, so whichever of
            // them is on top closes first (the game stays while a profile lies over it).
            val top = overlayStack.lastOrNull()
            when {
                top == "search" && searchOverlayOpen -> closeSoftwareSearch()
                top == "hotPost" && hotPostDetailId != null -> hotPostDetailId = null
                // Example: overlayStack [game, profile] with both open gives top profile, so this
                // case is skipped and the next one clears the profile. With [profile, game], the
                // game closes first.
                selectedSoftware != null && !(top == "profile" && hasProfileOverlay) -> selectedSoftware = null
                hasProfileOverlay -> {
                    userProfileNav = null
                    userRelationNav = null
                    userProfileTarget = null
                }
                // These fallbacks clear one target per press in a fixed order. Readers close
                // before the comic detail and the aggregation downloads list below them.
                hotPostDetailId != null -> hotPostDetailId = null
                externalResourceDetailTarget != null -> externalResourceDetailTarget = null
                dongmanOverlayNav != null -> dongmanOverlayNav = null
                mediaPlayerTarget != null -> mediaPlayerTarget = null
                copyNovelReaderNav != null -> copyNovelReaderNav = null
                copyComicReaderNav != null -> copyComicReaderNav = null
                copyMangaDetailTarget != null -> copyMangaDetailTarget = null
                comicReaderNav != null -> comicReaderNav = null
                selectedComicWorkId != null -> selectedComicWorkId = null
                aggregationDownloadOverlayOpen -> aggregationDownloadOverlayOpen = false
                downloadManagerOpen -> downloadManagerOpen = false
                searchOverlayOpen -> closeSoftwareSearch()
                homeSectionListOverlayId != null -> homeSectionListOverlayId = null
                assistantCharacterMarketOpen -> {
                    assistantCharacterMarketOpen = false
                    assistantMarketFilterHiddenCharacterId = null
                }
                notificationsOpen -> notificationsOpen = false
                reviewCenterOverlayOpen -> reviewCenterOverlayOpen = false
                myUploadsOverlayOpen -> myUploadsOverlayOpen = false
                favoriteGamesOverlayOpen -> favoriteGamesOverlayOpen = false
                lawHelpOverlayOpen -> lawHelpOverlayOpen = false
                else -> {
                    hotPostComposeOpen = false
                    composeWorkId = null
                    editingUploadId = null
                    uploadGameOverlayOpen = false
                    assistantOverlayOpen = false
                    settingsOverlayOpen = false
                    userProfileResolving = false
                }
            }
        }
    }

    // The sponsor and package-guard dialogs are windows of their own, so they show over whichever
    // screen the branches below draw.
    if (showSponsorDialog) {
        SponsorDialog(adSponsor) { showSponsorDialog = false }
    }
    if (showPackageGuardActivity) {
        PackageGuardProgressDialog(
            packageGuardFlowStep ?: PackageGuardStep.Preparing,
            packageGuardFlowItems.orEmpty(),
            packageGuardRunning,
        ) { showPackageGuardActivity = false }
    }

    // The full-screen branches are checked in this order, and each returns after drawing. The
    // first set flag wins, and the Scaffold, the tabs and their layers leave composition. Example:
    // with notifications and settings both open, notifications is drawn, and closing it shows
    // settings.
    if (editingUploadId != null) {
        UploadGameScreen(
            currentUser.displayBio(),
            currentUser.displayName().ifBlank { currentUser.username },
            { editingUploadId = null },
            {
                // The id is read before it is cleared, so the refresh still knows which submission
                // was saved. The key bump changes what My uploads receives.
                val editedId = editingUploadId
                editingUploadId = null
                myUploadsRefreshKey += 1
                if (editedId != null) {
                    refreshSoftwareId = editedId
                }
            },
            editingUploadId,
            modifier,
        )
        return
    }

    if (notificationsOpen) {
        NotificationsScreen(
            {
                notificationsOpen = false
                // Bumping the key re-runs the unread-count effect and changes the key
                // NotificationsScreen receives.
                notificationsRefreshKey += 1
            },
            { notification: UserNotificationDto ->
                notificationsOpen = false
                notificationsRefreshKey += 1
                // The notification is routed after the flag is cleared, so a target it opens in
                // the Scaffold branch is drawn instead of being held back by this branch.
                handleNotificationClick(notification)
            },
            { count: Int -> notificationUnreadBellDots = count },
            notificationsRefreshKey,
            modifier.fillMaxSize(),
        )
        return
    }

    if (hotPostComposeOpen || composeWorkId != null) {
        HotPostEditorScreen(
            {
                hotPostComposeOpen = false
                composeWorkId = null
            },
            { result: HotPostCreateResult ->
                val editingWorkId = composeWorkId
                hotPostComposeOpen = false
                composeWorkId = null
                if (editingWorkId != null) {
                    hotPostDetailId = if (result.status == "approved") {
                        result.id.takeIf { it.isNotBlank() } ?: editingWorkId
                    } else {
                        null
                    }
                } else {
                    hotPostDetailId = if (result.id.isNotBlank() && result.status == "approved") result.id else null
                }
            },
            modifier.fillMaxSize(),
            composeWorkId,
            hotPostAttachedSoftware,
        )
        return
    }

    if (lawHelpOverlayOpen) {
        LuguHelpScreen({ lawHelpOverlayOpen = false }, modifier.fillMaxSize())
        return
    }

    if (searchOverlayOpen) {
        // Search is drawn inside its own Box with the game, profile and downloads layers, because
        // the Scaffold branch that normally draws them is not reached while search is open.
        Box(modifier.fillMaxSize()) {
            // A game picked from the results opens over the search. The search's z-index comes
            // from overlayStack like the game and profile layers, so whichever opened last draws
            // on top, and closing the game returns to the results.
            SearchScreen(
                searchQuery,
                { closeSoftwareSearch() },
                { id: String -> openSoftwareDetail(id) },
                { postId: String ->
                    closeSoftwareSearch()
                    hotPostDetailId = postId
                },
                { work: CopyMangaWorkItem ->
                    // A CopyManga work opens inside the 聚合 tab's CopyManga hub.
                    onCopyMangaComicSelected(
                        comicHubState, searchOverlayOpenState, searchQueryState, overlayStackState, mainTabState, work,
                    )
                },
                { work: CopyMangaWorkItem ->
                    onCopyMangaNovelSelected(
                        comicHubState, searchOverlayOpenState, searchQueryState, overlayStackState, mainTabState, work,
                    )
                },
                { work: ComicWorkDto ->
                    closeSoftwareSearch()
                    // The comic and anime layers are drawn only in the Scaffold branch, so these
                    // results call closeSoftwareSearch and switch to Home before setting their
                    // target.
                    mainTab = MainTab.Home
                    selectedComicWorkId = work.id
                },
                { video: DongmanVideoItem ->
                    closeSoftwareSearch()
                    mainTab = MainTab.Home
                    // The anime detail gets a one-item playlist holding only the picked video.
                    dongmanPlaylist = listOf(video)
                    dongmanOverlayNav = DongmanNav.Detail(video.id, video.name)
                },
                Modifier.fillMaxSize().zIndex(navOverlayZ("search")),
                softwareRepository,
            )
            // AnimatedVisibility keeps its content during the slide-out, but selectedSoftware is
            // already null then, so the inner let draws nothing while the exit plays.
            AnimatedVisibility(
                visible = selectedSoftware != null,
                modifier = Modifier.fillMaxSize().zIndex(gameOverlayZIndex()),
                enter = slideInHorizontally { it } + fadeIn(),
                exit = slideOutHorizontally { it } + fadeOut(),
            ) {
                selectedSoftware?.let { software ->
                    SoftwareDetailScreen(
                        item = software,
                        softwareRepository = softwareRepository,
                        onBack = { selectedSoftware = null },
                        onOpenUserProfile = { userId, uname -> openUserProfile(userId, uname) },
                        onOpenDownloads = { downloadManagerOpen = true },
                    )
                }
            }
            // The spinner sits half a step above the game layer, so it covers a detail already
            // shown while another one loads.
            if (softwareDetailLoading) {
                Box(
                    Modifier.fillMaxSize().zIndex(gameOverlayZIndex() + 0.5f),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            ProfileStackOverlays(hasProfileOverlay, profileOverlayZIndex())
            ProfileResolveLoadingOverlay(profileOverlayZIndex() + 0.5f)
            // The download manager uses a fixed z-index of 12 instead of a position in
            // overlayStack.
            DownloadManagerOverlay(12f)
        }
        return
    }

    if (assistantCharacterMarketOpen) {
        Box(modifier.fillMaxSize()) {
            // Closing the market also clears the character id it hides, so the next open from a
            // home card starts from that card's id.
            CharacterMarketBrowseScreen(
                {
                    assistantCharacterMarketOpen = false
                    assistantMarketFilterHiddenCharacterId = null
                },
                { _: String ->
                    assistantCharacterMarketOpen = false
                    assistantMarketFilterHiddenCharacterId = null
                    // The picked id is not used: choosing a character closes the market and opens
                    // the assistant on the Chat landing.
                    openAssistant(AssistantLanding.Chat)
                },
                assistantMarketFilterHiddenCharacterId,
                Modifier.fillMaxSize(),
            )
        }
        return
    }

    if (homeSectionListOverlayId != null) {
        // Read after the null check in the same pass, so the !! holds.
        val section = homeSectionListOverlayId!!
        Box(modifier.fillMaxSize()) {
            HomeSectionListScreen(
                section,
                homeTabState,
                { homeSectionListOverlayId = null },
                { id: String -> openSoftwareDetail(id) },
                Modifier.fillMaxSize(),
                softwareRepository,
            )
            AnimatedVisibility(
                visible = selectedSoftware != null,
                modifier = Modifier.fillMaxSize().zIndex(gameOverlayZIndex()),
                enter = slideInHorizontally { it } + fadeIn(),
                exit = slideOutHorizontally { it } + fadeOut(),
            ) {
                selectedSoftware?.let { software ->
                    SoftwareDetailScreen(
                        item = software,
                        softwareRepository = softwareRepository,
                        onBack = { selectedSoftware = null },
                        onOpenUserProfile = { userId, uname -> openUserProfile(userId, uname) },
                        onOpenDownloads = { downloadManagerOpen = true },
                    )
                }
            }
            if (softwareDetailLoading) {
                Box(
                    Modifier.fillMaxSize().zIndex(gameOverlayZIndex() + 0.5f),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            ProfileStackOverlays(hasProfileOverlay, profileOverlayZIndex())
            ProfileResolveLoadingOverlay(profileOverlayZIndex() + 0.5f)
            DownloadManagerOverlay(12f)
        }
        return
    }

    if (reviewCenterOverlayOpen) {
        Box(modifier.fillMaxSize()) {
            // Review center has no game layer of its own; profiles opened from a review draw over
            // it.
            ReviewCenterScreen(
                { reviewCenterOverlayOpen = false },
                { downloadManagerOpen = true },
                { userId: String, uname: String -> openUserProfile(userId, uname) },
                Modifier.fillMaxSize(),
            )
            ProfileStackOverlays(hasProfileOverlay, profileOverlayZIndex())
            ProfileResolveLoadingOverlay(profileOverlayZIndex() + 0.5f)
            DownloadManagerOverlay(12f)
        }
        return
    }

    if (myUploadsOverlayOpen) {
        Box(modifier.fillMaxSize()) {
            MyUploadsScreen(
                { myUploadsOverlayOpen = false },
                { item: SoftwareDisplayItem ->
                    selectedSoftware = item
                    openSoftwareDetail(item.id)
                },
                { deletedId: String ->
                    if (selectedSoftware?.id == deletedId) {
                        selectedSoftware = null
                    }
                    myUploadsRefreshKey += 1
                },
                myUploadsRefreshKey,
                Modifier.fillMaxSize(),
            )
            AnimatedVisibility(
                visible = selectedSoftware != null,
                modifier = Modifier.fillMaxSize().zIndex(gameOverlayZIndex()),
                enter = slideInHorizontally { it } + fadeIn(),
                exit = slideOutHorizontally { it } + fadeOut(),
            ) {
                selectedSoftware?.let { software ->
                    SoftwareDetailScreen(
                        item = software,
                        softwareRepository = softwareRepository,
                        onBack = { selectedSoftware = null },
                        onOpenUserProfile = { userId, uname -> openUserProfile(userId, uname) },
                        onOpenDownloads = { downloadManagerOpen = true },
                    )
                }
            }
            if (softwareDetailLoading) {
                Box(
                    Modifier.fillMaxSize().zIndex(gameOverlayZIndex() + 0.5f),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            ProfileStackOverlays(hasProfileOverlay, profileOverlayZIndex())
            ProfileResolveLoadingOverlay(profileOverlayZIndex() + 0.5f)
            DownloadManagerOverlay(12f)
        }
        return
    }

    if (externalResourceDetailTarget != null) {
        ExternalResourceDetailScreen(
            externalResourceDetailTarget!!,
            { externalResourceDetailTarget = null },
            { downloadManagerOpen = true },
            modifier.fillMaxSize(),
        )
        return
    }

    if (favoriteGamesOverlayOpen) {
        Box(modifier.fillMaxSize()) {
            FavoriteGamesScreen(
                { favoriteGamesOverlayOpen = false },
                { item: SoftwareDisplayItem -> openSoftwareDetail(item.id) },
                favoriteGamesRefreshKey,
                Modifier.fillMaxSize(),
                softwareRepository,
            )
            AnimatedVisibility(
                visible = selectedSoftware != null,
                modifier = Modifier.fillMaxSize().zIndex(gameOverlayZIndex()),
                enter = slideInHorizontally { it } + fadeIn(),
                exit = slideOutHorizontally { it } + fadeOut(),
            ) {
                // This detail's back also bumps favoriteGamesRefreshKey, so the list gets a new
                // key after the favorite state may have changed in the detail.
                selectedSoftware?.let { software ->
                    SoftwareDetailScreen(
                        item = software,
                        softwareRepository = softwareRepository,
                        onBack = {
                            selectedSoftware = null
                            favoriteGamesRefreshKey += 1
                        },
                        onOpenUserProfile = { userId, uname -> openUserProfile(userId, uname) },
                        onOpenDownloads = { downloadManagerOpen = true },
                    )
                }
            }
            if (softwareDetailLoading) {
                Box(
                    Modifier.fillMaxSize().zIndex(gameOverlayZIndex() + 0.5f),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            ProfileStackOverlays(hasProfileOverlay, profileOverlayZIndex())
            ProfileResolveLoadingOverlay(profileOverlayZIndex() + 0.5f)
            DownloadManagerOverlay(12f)
        }
        return
    }

    if (uploadGameOverlayOpen) {
        // A new upload passes no submission id. Saving closes the form and changes the key My
        // uploads receives.
        UploadGameScreen(
            currentUser.displayBio(),
            currentUser.displayName().ifBlank { currentUser.username },
            { uploadGameOverlayOpen = false },
            {
                uploadGameOverlayOpen = false
                myUploadsRefreshKey += 1
            },
            modifier = modifier,
        )
        return
    }

    if (assistantOverlayOpen) {
        // The draft id is read straight from its handle, which the home draft card fills by
        // passing the id to openAssistant.
        AssistantHostScreen(
            { assistantOverlayOpen = false },
            modifier,
            assistantLanding,
            assistantCharacterId,
            assistantComposerPrefill,
            assistantSessionId,
            draftId = assistantDraftIdState.value,
        )
        return
    }

    if (settingsOverlayOpen) {
        // A saved profile updates the local copy first, so settings and the tabs show it at once,
        // and is then passed up through onUserUpdated.
        SettingsScreen(
            currentUser,
            authRepository,
            userDao,
            { settingsOverlayOpen = false },
            { updated: UserEntity ->
                currentUser = updated
                onUserUpdated(updated)
            },
            onRequireRelogin,
            modifier,
        )
        return
    }

    // Reached only when no full-screen form is set; the tabs and all stacked layers live inside
    // this Scaffold.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            if (!anyOverlayOpen) {
                // The bell count comes from the shared unread state, and each button opens its
                // overlay by setting a flag.
                MainShellTopBar(
                    unreadCount = notificationUnreadBellDots,
                    onSearchClick = { searchOverlayOpen = true },
                    onNotificationsClick = { notificationsOpen = true },
                    onFavoritesClick = { favoriteGamesOverlayOpen = true },
                    onDownloadsClick = { downloadManagerOpen = true },
                )
            }
        },
        bottomBar = {
            if (!anyOverlayOpen) {
                // A tap on the tab already selected counts as a reselect for homeReselectCount,
                // whatever that tab is.
                BottomNavBar(
                    currentTab = mainTab,
                    onTabSelected = { tab ->
                        if (tab == mainTab) homeReselectCount += 1
                        mainTab = tab
                    },
                )
            }
        },
    ) { innerPadding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // Every tab stays composed; PreservedTabPane only hides the ones not selected, so each
            // keeps its scroll position and loaded pages across tab switches.
            PreservedTabPane(visible = mainTab == MainTab.Home) {
                    // Home gets each entry point as a callback. Each callback only writes shell
                    // state or calls a shell helper, and the next pass draws the result.
                    HomeScreen(
                        homeTabState = homeTabState,
                        softwareRepository = softwareRepository,
                        browseAllowed = browseAllowed,
                        reselectCount = homeReselectCount,
                        onOpenSoftware = { id -> openSoftwareDetail(id) },
                        onOpenSectionList = { section -> homeSectionListOverlayId = section },
                        onOpenExternalResourceDetail = { item -> externalResourceDetailTarget = item },
                        onOpenAggregationDownload = { tab ->
                            aggregationDownloadInitialTab = tab
                            aggregationDownloadOverlayOpen = true
                        },
                        onOpenHotPostComposer = { workId ->
                            composeWorkId = workId
                            hotPostComposeOpen = true
                        },
                        onOpenHotPost = { postId -> hotPostDetailId = postId },
                        onOpenLawHelp = { lawHelpOverlayOpen = true },
                        onOpenCharacterMarket = { assistantCharacterMarketOpen = true },
                        onOpenAssistant = { openAssistant(AssistantLanding.Chat) },
                        onOpenSettings = { settingsOverlayOpen = true },
                        onOpenMyUploads = { myUploadsOverlayOpen = true },
                        onOpenUploadGame = { uploadGameOverlayOpen = true },
                        onOpenReviewCenter = { reviewCenterOverlayOpen = true },
                        onOpenUserProfile = { userId, uname -> openUserProfile(userId, uname) },
                        onLogoutClick = onLogoutClick,
                        modifier = Modifier.fillMaxSize(),
                        announcementTitle = status?.announcementTitle.orEmpty(),
                        announcementContent = status?.announcementContent.orEmpty(),
                        canViewAnnouncementAfterLogin = status?.shouldShowAfterLogin == true,
                        packageAlreadyChanged = alreadyHandledPackage,
                        sponsorConfig = adSponsor,
                        onOpenSponsorDialog = { showSponsorDialog = true },
                        onPackageGuardClick = {
                            startPackageGuard(
                                context, coroutineScope, showPackageGuardActivityState, packageGuardRunningState,
                                packageGuardFlowItemsState, packageGuardFlowStepState,
                            )
                        },
                        onOpenBannerSoftware = { id -> openSoftwareDetail(id) },
                        onOpenBannerHotPost = { id -> hotPostDetailId = id },
                        onOpenBannerHotUser = { userId, uname -> openUserProfile(userId, uname) },
                        onOpenBannerAnnouncement = { announcementId -> openSoftwareDetail(announcementId) },
                        onOpenHotMore = { mainTab = MainTab.Hot },
                        onOpenAssistantCharactersMarket = { openAssistant(AssistantLanding.Characters) },
                        onOpenHomeCharacterCard = { cardId ->
                            openCharacterMarket(assistantMarketFilterHiddenCharacterIdState, assistantCharacterMarketOpenState, cardId)
                        },
                        onOpenHomeDraftsMore = { openAssistant(AssistantLanding.DraftMarket) },
                        onOpenHomeDraft = { draftId ->
                            openAssistant(
                                assistantLandingState, assistantCharacterIdState, assistantDraftIdState,
                                assistantSessionIdState, assistantOverlayOpenState, AssistantLanding.DraftMarket,
                                draftId = draftId,
                            )
                        },
                        onOpenHomeConversationsMore = { openAssistant(AssistantLanding.History) },
                        onOpenHomeConversation = { conversationId ->
                            openAssistant(
                                assistantLandingState, assistantCharacterIdState, assistantDraftIdState,
                                assistantSessionIdState, assistantOverlayOpenState, AssistantLanding.History,
                                conversationId = conversationId,
                            )
                        },
                    )
            }
            PreservedTabPane(visible = mainTab == MainTab.Recommend) {
                // Builds the tab content from the shared handles and invokes it at once. The
                // padding is zero because the outer Box already applies innerPadding.
                MainShellScreenRecommendContent(
                    PaddingValues(0.dp), recommendTabState, browseAllowed, softwareRepository,
                    recommendReselectCountState, overlayStackState, pendingGameDetailNavState, pendingSoftwareIdState,
                    assistantLandingState, assistantCharacterIdState, assistantDraftIdState, assistantSessionIdState,
                    assistantOverlayOpenState,
                )()
            }
            PreservedTabPane(visible = mainTab == MainTab.Hot) {
                // The Hot tab gets the handles for the discussion game, its own refresh tick and
                // the profile stack, so posts and authors open in the shell's layers.
                HotTabContent(
                    PaddingValues(0.dp), coroutineScope, userRepo, context, showMyHotPostsState,
                    hotPostAttachedSoftwareState, currentUserState, hotRefreshTickState, hotPostDetailIdState,
                    hotPostComposeOpenState, userProfileTargetState, userRelationNavState, overlayStackState,
                    userProfileResolvingState, userProfileNavState, pendingGameDetailNavState, pendingSoftwareIdState,
                ).Content()
            }
            PreservedTabPane(visible = mainTab == MainTab.Comic) {
                // The comic tab writes the comic, anime and reader handles shown here, so its
                // details open as the stacked layers below rather than inside the pane.
                MainShellScreenComicContent(
                    homeTabState, 0.dp, comicHubState, context, comicFavoriteRepository, copyMangaFavoriteRepository,
                    dongmanFavoriteRepository, mainTabState, currentUserState, selectedComicWorkIdState,
                    dongmanPlaylistState, dongmanOverlayNavState, aggregationDownloadInitialTabState,
                    aggregationDownloadOverlayOpenState, copyNovelReaderNavState,
                )()
            }
            PreservedTabPane(visible = mainTab == MainTab.Mine) {
                // Mine opens overlays by writing the same flag handles the full-screen branches
                // above check.
                MainShellScreenContent(
                    PaddingValues(0.dp), authRepository, userDao, currentUserState, onUserUpdated, coroutineScope,
                    userRepo, context, onLogoutClick, notificationUnreadBellDotsState, settingsOverlayOpenState,
                    uploadGameOverlayOpenState, myUploadsOverlayOpenState, favoriteGamesOverlayOpenState,
                    downloadManagerOpenState, lawHelpOverlayOpenState, assistantLandingState, assistantCharacterIdState,
                    assistantDraftIdState, assistantSessionIdState, assistantOverlayOpenState,
                    reviewCenterOverlayOpenState, userProfileTargetState, userRelationNavState, overlayStackState,
                    userProfileResolvingState, userProfileNavState,
                )()
            }
            // The game layer is drawn over all tab panes, which use z-index 0 or 1, at the
            // position overlayStack gives the game.
            AnimatedVisibility(
                visible = selectedSoftware != null,
                modifier = Modifier.fillMaxSize().zIndex(gameOverlayZIndex()),
                enter = slideInHorizontally { it } + fadeIn(),
                exit = slideOutHorizontally { it } + fadeOut(),
            ) {
                selectedSoftware?.let { software ->
                    SoftwareDetailScreen(
                        item = software,
                        softwareRepository = softwareRepository,
                        onBack = { selectedSoftware = null },
                        onOpenUserProfile = { userId, uname -> openUserProfile(userId, uname) },
                        onOpenDownloads = { downloadManagerOpen = true },
                    )
                }
            }
            if (softwareDetailLoading) {
                Box(
                    Modifier.fillMaxSize().zIndex(gameOverlayZIndex() + 0.5f),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            // A hot post opened on its own (from the Hot tab, a banner, search or a notification).
            SocialNavigationOverlays(
                postId = hotPostDetailId,
                authorId = null,
                currentUser = currentUser,
                onStandaloneHotPostBack = { hotPostDetailId = null },
                onOpenUserProfile = { userId, uname, tab ->
                    openUserProfile(
                        coroutineScope, userProfileTargetState, userRelationNavState, overlayStackState,
                        userProfileResolvingState, userProfileNavState, userRepo, context, userId, uname, tab,
                    )
                },
                onOpenSoftwareDetail = { id, nav ->
                    openSoftwareDetail(overlayStackState, pendingGameDetailNavState, pendingSoftwareIdState, id, nav)
                },
                onHotPostClick = { id -> composeWorkId = id },
                onClose = { downloadManagerOpen = true },
                modifier = Modifier.zIndex(hotPostOverlayZIndex(overlayStackState)),
            )
            // The 聚合 layers: JM detail and reader, the downloads list and the CopyManga readers
            // it opens, and the anime detail. They share the comic z-index and stack in this order.
            val comicZ = comicOverlayZIndex(overlayStackState)
            // comicZ is read once per pass and shared, so all comic layers move together in the
            // stack.
            AnimatedVisibility(
                visible = selectedComicWorkId != null,
                modifier = Modifier.fillMaxSize().zIndex(comicZ),
                enter = slideInHorizontally { it } + fadeIn(),
                exit = slideOutHorizontally { it } + fadeOut(),
            ) {
                ComicDetailOverlay(
                    selectedComicWorkIdState, comicFavoriteRepository, comicReaderNavState,
                    aggregationDownloadInitialTabState, aggregationDownloadOverlayOpenState,
                )
            }
            AnimatedVisibility(
                visible = aggregationDownloadOverlayOpen,
                modifier = Modifier.fillMaxSize().zIndex(comicZ),
                enter = slideInHorizontally { it } + fadeIn(),
                exit = slideOutHorizontally { it } + fadeOut(),
            ) {
                // The builder returns content that takes the AnimatedVisibility scope as its
                // argument, so it is called with this.
                AggregationDownloadOverlay(
                    aggregationDownloadInitialTabState, aggregationDownloadOverlayOpenState,
                    copyComicReaderNavState, copyNovelReaderNavState,
                )(this)
            }
            AnimatedVisibility(
                visible = comicReaderNav != null,
                modifier = Modifier.fillMaxSize().zIndex(comicZ),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                ComicReaderOverlay(comicReaderNavState)
            }
            AnimatedVisibility(
                visible = copyComicReaderNav != null,
                modifier = Modifier.fillMaxSize().zIndex(comicZ),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                CopyMangaReaderOverlay(copyComicReaderNavState)
            }
            AnimatedVisibility(
                visible = copyNovelReaderNav != null,
                modifier = Modifier.fillMaxSize().zIndex(comicZ),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                CopyNovelReaderOverlay(copyNovelReaderNavState)
            }
            AnimatedVisibility(
                visible = dongmanOverlayNav != null,
                modifier = Modifier.fillMaxSize().zIndex(comicZ),
                enter = slideInHorizontally { it } + fadeIn(),
                exit = slideOutHorizontally { it } + fadeOut(),
            ) {
                DongmanDetailOverlay(dongmanOverlayNavState, dongmanFavoriteRepository, dongmanPlaylistState)
            }
            // Profile layers are composed after the comic ones, so when their z-index equals
            // another layer's, draw order puts them on top.
            ProfileStackOverlays(hasProfileOverlay, profileOverlayZIndex())
            ProfileResolveLoadingOverlay(profileOverlayZIndex() + 0.5f)
            DownloadManagerOverlay(12f)
        }
    }
}

/**
 * Routes a CopyManga comic from search into the comic tab. Search is closed, and the hub is
 * pointed at the CopyManga source, its comic tab and that work's detail by path word. The main tab
 * switches last.
 */
private fun onCopyMangaComicSelected(
    comicHubState: ComicHubState,
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    navStack: MutableState<List<String>>,
    currentTab: MutableState<MainTab>,
    item: CopyMangaWorkItem,
) {
    closeSoftwareSearch(searchOpen, searchQuery, navStack)
    comicHubState.selectedAggregationSource = ComicAggregationSource.COPY_MANGA
    comicHubState.copyMangaHubState.selectedTab = CopyMangaContentTab.Comic
    comicHubState.copyMangaNav = CopyMangaNav.ComicDetail(item.pathWord)
    currentTab.value = MainTab.Comic
}

/**
 * Same route as the comic case, but the hub's CopyManga tab is Novel and the nav is a novel
 * detail.
 */
private fun onCopyMangaNovelSelected(
    comicHubState: ComicHubState,
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    navStack: MutableState<List<String>>,
    currentTab: MutableState<MainTab>,
    item: CopyMangaWorkItem,
) {
    closeSoftwareSearch(searchOpen, searchQuery, navStack)
    comicHubState.selectedAggregationSource = ComicAggregationSource.COPY_MANGA
    comicHubState.copyMangaHubState.selectedTab = CopyMangaContentTab.Novel
    comicHubState.copyMangaNav = CopyMangaNav.NovelDetail(item.pathWord)
    currentTab.value = MainTab.Comic
}

/**
 * 保留 tab 内容的容器：不可见时 alpha 为 0、zIndex 置底，内容仍留在组合中。
 */
@Composable
private fun PreservedTabPane(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // One interaction source per pane, kept across visibility changes. The blocker uses it with no
    // indication, so taps on a hidden pane show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // The visible pane at z-index 1 draws and takes touches above the hidden ones, which all sit
    // at 0 with alpha 0 while staying in composition.
    Box(
        modifier = modifier
            .fillMaxSize()
            .zIndex(if (visible) 1f else 0f)
            .alpha(if (visible) 1f else 0f)
            // A hidden pane is not on screen, so it leaves the accessibility tree too.
            .then(if (visible) Modifier else Modifier.clearAndSetSemantics { }),
    ) {
        // Content comes first, so the blocker composed after it lies on top.
        content()
        if (!visible) {
            // 隐藏时盖一层空点击，吃掉落到这个 pane 上的触摸。
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                    ) {},
            )
        }
    }
}

/**
 * Each setter is a plain write through a state handle and differs only in the type it accepts.
 */
private fun setUserEntity(target: MutableState<UserEntity?>, value: UserEntity?) {
    target.value = value
}

/**
 * The internal setters can be called from elsewhere in the module; the private ones only from
 * here.
 */
internal fun setMainTab(target: MutableState<MainTab>, value: MainTab) {
    target.value = value
}

internal fun setSoftwareDisplayItem(target: MutableState<SoftwareDisplayItem?>, value: SoftwareDisplayItem?) {
    target.value = value
}

internal fun setAssistantLanding(target: MutableState<AssistantLanding>, value: AssistantLanding) {
    target.value = value
}

private fun setStringA(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setStringB(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setStringC(target: MutableState<String>, value: String) {
    target.value = value
}

private fun readBoolean(target: State<Boolean>): Boolean = target.value

private fun setIntA(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setIntB(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setIntC(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setIntD(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setStringD(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setIntE(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setStringE(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setHomeSection(target: MutableState<HomeSection>, value: HomeSection) {
    target.value = value
}

private fun setStringF(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setIntF(target: MutableIntState, value: Int) {
    target.intValue = value
}

private fun setIntG(target: MutableIntState, value: Int) {
    target.intValue = value
}

internal fun setPendingGameDetailNav(target: MutableState<PendingGameDetailNav?>, value: PendingGameDetailNav?) {
    target.value = value
}

private fun setStringG(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setStringH(target: MutableState<String>, value: String) {
    target.value = value
}

internal fun setUserProfileNav(target: MutableState<UserProfileNav?>, value: UserProfileNav?) {
    target.value = value
}

internal fun setUserRelationNav(target: MutableState<UserRelationNav?>, value: UserRelationNav?) {
    target.value = value
}

internal fun setStringI(target: MutableState<String?>, value: String?) {
    target.value = value
}

private fun setExternalResourceDisplayItem(
    target: MutableState<ExternalResourceDisplayItem?>,
    value: ExternalResourceDisplayItem?,
) {
    target.value = value
}

private fun setLong(target: MutableState<Long?>, value: Long?) {
    target.value = value
}

private fun setComicReaderNav(target: MutableState<ComicReaderNav?>, value: ComicReaderNav?) {
    target.value = value
}

private fun setCopyNovelReaderNav(target: MutableState<CopyNovelReaderNav?>, value: CopyNovelReaderNav?) {
    target.value = value
}

/**
 * Closes one layer per call in a fixed order: first the notice dialog and detail sheet, then the
 * layer on top of overlayStack when its state is set, then a list of fallback targets. The
 * sidebar, search panel, comments, drawer and detail popup first close a sheet, profile, notice or
 * game open within them, and close themselves only when none is.
 */
private fun onBackPressed(
    suppressComicBack: Boolean,
    comicHubState: ComicHubState,
    context: Context,
    noticeDialog: MutableState<String?>,
    detailSheet: MutableState<String?>,
    navStack: MutableState<List<String>>,
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    gameDetail: MutableState<SoftwareDisplayItem?>,
    gameDetailOpen: MutableState<Boolean>,
    gameOverlay: MutableState<*>,
    gameDetailOrigin: MutableState<PendingGameDetailNav?>,
    profilePage: MutableState<String?>,
    hotPost: MutableState<String?>,
    hotPostDraft: MutableState<String?>,
    imagePreview: MutableState<String?>,
    dialogOpen: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    filterOpen: MutableState<Boolean>,
    sidebarOpen: MutableState<Boolean>,
    searchPanelOpen: MutableState<Boolean>,
    aggregationPanelOpen: MutableState<Boolean>,
    commentsOpen: MutableState<Boolean>,
    shareOpen: MutableState<Boolean>,
    creatorPage: MutableState<String?>,
    novelPage: MutableState<String?>,
    tagPage: MutableState<String?>,
    dongmanPage: MutableState<DongmanNav?>,
    reportOpen: MutableState<Boolean>,
    jmanWorkId: MutableState<String?>,
    loginPromptOpen: MutableState<Boolean>,
    pendingAction: MutableState<String?>,
    bottomSheetOpen: MutableState<Boolean>,
    hotDiscussion: MutableState<String?>,
    currentTab: MutableState<MainTab>,
    hotDiscussionOrigin: MutableState<String?>,
    searchOverlayOpen: MutableState<Boolean>,
    drawerOpen: MutableState<Boolean>,
    drawerContent: MutableState<String?>,
    detailPopup: MutableState<String?>,
    lastBackPressTime: MutableState<Long>,
) {
    if (noticeDialog.value != null) {
        noticeDialog.value = null
        return
    }
    if (detailSheet.value != null) {
        detailSheet.value = null
        return
    }
    // Example: with stack [profile, game] and a game shown, the game closes. With [game, profile]
    // and a profile page set, the profile closes and its key is dropped from the stack.
    val top = navStack.value.lastOrNull()
    if (top == "search" && searchOpen.value) {
        closeSoftwareSearch(searchOpen, searchQuery, navStack)
        return
    }
    // Any of three game flags counts, so a game that is only flagged open or held in gameOverlay
    // is closed through closeGameDetail too.
    if (top == "game" && (gameDetail.value != null || gameDetailOpen.value || gameOverlay.value != null)) {
        closeGameDetail(gameDetail, gameDetailOrigin, navStack)
        return
    }
    if (top == "profile" && (profilePage.value != null || detailSheet.value != null || noticeDialog.value != null)) {
        noticeDialog.value = null
        profilePage.value = null
        detailSheet.value = null
        dropNavOverlay(navStack, "profile")
        return
    }
    // Closing the post also drops its draft.
    if (top == "hotPost" && hotPost.value != null) {
        hotPost.value = null
        hotPostDraft.value = null
        return
    }
    if (profilePage.value != null) {
        noticeDialog.value = null
        profilePage.value = null
        dropNavOverlay(navStack, "profile")
        return
    }
    if (gameDetail.value != null) {
        closeGameDetail(gameDetail, gameDetailOrigin, navStack)
        return
    }
    if (hotPost.value != null) {
        hotPost.value = null
        hotPostDraft.value = null
        return
    }
    if (imagePreview.value != null) {
        imagePreview.value = null
        return
    }
    if (dialogOpen.value) {
        dialogOpen.value = false
        return
    }
    if (menuOpen.value) {
        menuOpen.value = false
        return
    }
    if (filterOpen.value) {
        filterOpen.value = false
        return
    }
    // Example: with the sidebar and a profile page both open, one press clears the profile and a
    // second press closes the sidebar.
    if (sidebarOpen.value) {
        when {
            detailSheet.value != null -> detailSheet.value = null
            profilePage.value != null -> profilePage.value = null
            noticeDialog.value != null -> noticeDialog.value = null
            gameDetail.value != null -> closeGameDetail(gameDetail, gameDetailOrigin, navStack)
            else -> sidebarOpen.value = false
        }
        return
    }
    // Inside the search panel, an open aggregation panel closes before the sheet, profile or
    // notice.
    if (searchPanelOpen.value) {
        when {
            aggregationPanelOpen.value -> aggregationPanelOpen.value = false
            detailSheet.value != null -> detailSheet.value = null
            profilePage.value != null -> {
                noticeDialog.value = null
                profilePage.value = null
                dropNavOverlay(navStack, "profile")
            }
            noticeDialog.value != null -> noticeDialog.value = null
            else -> searchPanelOpen.value = false
        }
        return
    }
    if (commentsOpen.value) {
        when {
            detailSheet.value != null -> detailSheet.value = null
            profilePage.value != null -> profilePage.value = null
            noticeDialog.value != null -> noticeDialog.value = null
            gameDetail.value != null -> closeGameDetail(gameDetail, gameDetailOrigin, navStack)
            else -> commentsOpen.value = false
        }
        return
    }
    if (aggregationPanelOpen.value) {
        aggregationPanelOpen.value = false
        return
    }
    if (shareOpen.value) {
        shareOpen.value = false
        return
    }
    if (creatorPage.value != null) {
        creatorPage.value = null
        return
    }
    if (novelPage.value != null) {
        novelPage.value = null
        return
    }
    if (tagPage.value != null) {
        tagPage.value = null
        return
    }
    if (dongmanPage.value != null) {
        dongmanPage.value = null
        return
    }
    if (reportOpen.value) {
        reportOpen.value = false
        return
    }
    if (jmanWorkId.value != null) {
        jmanWorkId.value = null
        return
    }
    // A pending action alone also counts, so a login prompt and its action are cleared together.
    if (loginPromptOpen.value || pendingAction.value != null) {
        loginPromptOpen.value = false
        pendingAction.value = null
        return
    }
    if (bottomSheetOpen.value) {
        bottomSheetOpen.value = false
        return
    }
    if (searchOverlayOpen.value) {
        searchOverlayOpen.value = false
        return
    }
    // Closing the drawer also clears its content, so it reopens empty.
    if (drawerOpen.value) {
        when {
            detailSheet.value != null -> detailSheet.value = null
            profilePage.value != null -> profilePage.value = null
            noticeDialog.value != null -> noticeDialog.value = null
            gameDetail.value != null -> closeGameDetail(gameDetail, gameDetailOrigin, navStack)
            else -> {
                drawerOpen.value = false
                drawerContent.value = null
            }
        }
        return
    }
    if (detailPopup.value != null) {
        when {
            detailSheet.value != null -> detailSheet.value = null
            profilePage.value != null -> profilePage.value = null
            noticeDialog.value != null -> noticeDialog.value = null
            gameDetail.value != null -> closeGameDetail(gameDetail, gameDetailOrigin, navStack)
            else -> detailPopup.value = null
        }
        return
    }
    // These last steps run only when nothing above matched: a game detail, then the search with
    // its query, each closed through the shared helper.
    if (gameDetail.value != null) {
        closeGameDetail(gameDetail, gameDetailOrigin, navStack)
        return
    }
    if (searchOpen.value) {
        closeSoftwareSearch(searchOpen, searchQuery, navStack)
        return
    }

    // The hot-discussion, 漫画-tab, tab-to-Home and double-press-exit steps that ended this
    // order now end the live BackHandler in MainShellScreenKt.kt.
}

/**
 * Routes a JM comic from search into the comic tab: search is closed, the hub source becomes JMAN,
 * the work id is stored and the main tab switches to Comic.
 */
private fun onJmanWorkSelected(
    comicHubState: ComicHubState,
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    navStack: MutableState<List<String>>,
    jmanWorkId: MutableState<Long?>,
    currentTab: MutableState<MainTab>,
    work: ComicWorkDto,
) {
    closeSoftwareSearch(searchOpen, searchQuery, navStack)
    comicHubState.selectedAggregationSource = ComicAggregationSource.JMAN
    jmanWorkId.value = work.id
    currentTab.value = MainTab.Comic
}

/**
 * Routes an anime result into the comic tab. The hub is set to its anime hub, the playlist is
 * emptied and the detail for this item is set, then the tab switches.
 */
private fun onDongmanVideoSelected(
    comicHubState: ComicHubState,
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    navStack: MutableState<List<String>>,
    dongmanList: MutableState<List<DongmanVideoItem>>,
    dongmanPage: MutableState<DongmanNav?>,
    currentTab: MutableState<MainTab>,
    item: DongmanVideoItem,
) {
    closeSoftwareSearch(searchOpen, searchQuery, navStack)
    comicHubState.selectedAggregationSource = ComicAggregationSource.DONGMAN
    comicHubState.dongmanNav = DongmanNav.Hub
    dongmanList.value = emptyList()
    dongmanPage.value = DongmanNav.Detail(item.id, item.name)
    currentTab.value = MainTab.Comic
}

private fun onSoftwareItemSelected(
    softwareDetailId: MutableState<String?>,
    softwareDetailOrigin: MutableState<PendingGameDetailNav?>,
    navStack: MutableState<List<String>>,
    gameDetail: MutableState<SoftwareDisplayItem?>,
    item: SoftwareDisplayItem,
) {
    // Example: reviewStatus pending shows the item as given, with no request by id. Null or
    // approved goes through openSoftwareDetail with the item's id.
    if (item.reviewStatus != null && item.reviewStatus != "approved") {
        gameDetail.value = item
    } else {
        openSoftwareDetail(navStack, softwareDetailOrigin, softwareDetailId, item.id)
    }
}

/**
 * The state is written before the callback, so the shell shows the update even if the caller does
 * not pass it back down.
 */
private fun onUserUpdated(
    onUserChanged: (UserEntity) -> Unit,
    user: MutableState<UserEntity?>,
    updated: UserEntity,
) {
    user.value = updated
    onUserChanged(updated)
}
