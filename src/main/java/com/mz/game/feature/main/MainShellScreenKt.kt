package com.mz.game.feature.main

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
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
import com.mz.game.feature.external.ExternalResourceDetailScreen
import com.mz.game.feature.favorite.FavoriteGamesScreen
import com.mz.game.feature.home.HomeSection
import com.mz.game.feature.home.HomeSectionListScreen
import com.mz.game.feature.home.HomeTabState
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
    // The local copy resets only when a different user id is passed. The effect below copies each
    // new parent value in, so an edit made in Settings is replaced by whatever user the parent
    // passes next.
    var currentUser by remember(user.id) { mutableStateOf(user) }
    LaunchedEffect(user) { currentUser = user }
    // A missing status counts as browsing allowed.
    val browseAllowed = status == null || status.isBrowseAllowed
    var mainTab by remember { mutableStateOf(MainTab.Home) }
    var selectedSoftware by remember { mutableStateOf<SoftwareDisplayItem?>(null) }
    var softwareDetailLoading by remember { mutableStateOf(false) }
    /** Order in which overlays were opened; the z-index helpers read it */
    var overlayStack by remember { mutableStateOf(emptyList<String>()) }
    var settingsOverlayOpen by remember { mutableStateOf(false) }
    var assistantOverlayOpen by remember { mutableStateOf(false) }
    var assistantLanding by remember { mutableStateOf(AssistantLanding.Chat) }
    var assistantCharacterId by remember { mutableStateOf<String?>(null) }
    var assistantComposerPrefill by remember { mutableStateOf<String?>(null) }
    var assistantSessionId by remember { mutableStateOf<String?>(null) }
    val openAssistantRequest by AssistantLaunchBus.openAssistantFlow.collectAsState()
    LaunchedEffect(openAssistantRequest) {
        // The bus state is read as a level, and this effect is keyed on that Boolean. A repeated
        // true with no false in between does not run it again. Landing, character, prefill and
        // session are reset so that values from an earlier open do not carry over.
        if (openAssistantRequest) {
            assistantLanding = AssistantLanding.Chat
            assistantCharacterId = null
            assistantComposerPrefill = null
            assistantSessionId = null
            assistantOverlayOpen = true
        }
    }
    var uploadGameOverlayOpen by remember { mutableStateOf(false) }
    var myUploadsOverlayOpen by remember { mutableStateOf(false) }
    var reviewCenterOverlayOpen by remember { mutableStateOf(false) }
    var favoriteGamesOverlayOpen by remember { mutableStateOf(false) }
    var downloadManagerOpen by remember { mutableStateOf(false) }
    var notificationsOpen by remember { mutableStateOf(false) }
    var favoriteGamesRefreshKey by remember { mutableIntStateOf(0) }
    var homeReselectCount by remember { mutableIntStateOf(0) }
    var recommendReselectCount by remember { mutableIntStateOf(0) }
    var comicReselectCount by remember { mutableIntStateOf(0) }
    var editingUploadId by remember { mutableStateOf<String?>(null) }
    var myUploadsRefreshKey by remember { mutableIntStateOf(0) }
    var searchOverlayOpen by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var homeSectionListOverlayId by remember { mutableStateOf<HomeSection?>(null) }
    var assistantCharacterMarketOpen by remember { mutableStateOf(false) }
    var assistantMarketFilterHiddenCharacterId by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val userRepo = remember { UserRepository() }
    val recommendTabState = remember { RecommendTabState() }
    val comicHubState = remember { ComicHubState() }
    var lawHelpOverlayOpen by remember { mutableStateOf(false) }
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
    var notificationUnreadBellDots by remember { mutableIntStateOf(0) }
    var pendingGameDetailNav by remember { mutableStateOf(PendingGameDetailNav()) }
    var pendingSoftwareId by remember { mutableStateOf<String?>(null) }
    var refreshSoftwareId by remember { mutableStateOf<String?>(null) }
    var lastBackPressAt by remember { mutableStateOf(0L) }
    var userProfileUserId by remember { mutableStateOf<String?>(null) }
    var userProfileUsername by remember { mutableStateOf<String?>(null) }
    var userProfileTarget by remember { mutableStateOf<String?>(null) }
    var userProfileResolving by remember { mutableStateOf(false) }
    var externalResourceDetailTarget by remember { mutableStateOf<ExternalResourceDisplayItem?>(null) }
    var comicWorkDetail by remember { mutableStateOf<ComicWorkDto?>(null) }
    var comicReaderTarget by remember { mutableStateOf<String?>(null) }
    var copyMangaDetailTarget by remember { mutableStateOf<String?>(null) }
    var mediaPlayerTarget by remember { mutableStateOf<String?>(null) }
    var aggregationDownloadOverlayOpen by remember { mutableStateOf(false) }
    var aggregationDownloadInitialTab by remember { mutableStateOf(AggregationDownloadTab.JmComic) }
    var dongmanVideoTarget by remember { mutableStateOf<DongmanVideoItem?>(null) }
    var dongmanPlaylist by remember { mutableStateOf(emptyList<DongmanVideoItem>()) }
    var hotPostDetailId by remember { mutableStateOf<String?>(null) }
    var notificationPostTarget by remember { mutableStateOf<String?>(null) }
    var hotPostComposeOpen by remember { mutableStateOf(false) }
    var composeWorkId by remember { mutableStateOf<String?>(null) }
    var hotPostAttachedSoftware by remember { mutableStateOf<SoftwareDisplayItem?>(null) }
    var softwareShareTarget by remember { mutableStateOf<String?>(null) }
    var softwareShareSheetOpen by remember { mutableStateOf(false) }
    var packageGuardShouldShow by remember { mutableStateOf(false) }
    var showPackageGuardActivity by remember { mutableStateOf(false) }
    var packageGuardFlowStep by remember { mutableStateOf<PackageGuardStep>(PackageGuardStep.Preparing) }
    var packageGuardFlowItems by remember { mutableStateOf(emptyList<String>()) }
    // A missing sponsor config falls back to a default AppSponsorConfig.
    val adSponsor = status?.sponsor ?: AppSponsorConfig()
    var sponsorPromptArmed by remember { mutableStateOf(false) }
    var showSponsorDialog by remember { mutableStateOf(false) }
    // The prompt is armed only when sponsorship is enabled and the interval is positive. An
    // interval of zero or less disarms it.
    LaunchedEffect(adSponsor.enabled, adSponsor.downloadInterval) {
        sponsorPromptArmed = adSponsor.enabled && adSponsor.downloadInterval > 0
    }
    val packageNameForGuard = context.packageName
    // Keyed on the package name, so the store is read once for the life of this composition, not
    // on every recomposition.
    val alreadyHandledPackage = remember(packageNameForGuard) {
        PackageGuardStore.isPackageAlreadyChanged(context)
    }
    val hasProfileOverlay =
        userProfileUserId != null || userProfileUsername != null || userProfileTarget != null
    val hotPostDetailOpen = hotPostDetailId != null
    // This flag is true when any overlay flag or target is set. It hides the top and bottom bars
    // and decides whether back closes a layer or counts toward exiting.
    val anyOverlayOpen = !(
        selectedSoftware == null && externalResourceDetailTarget == null &&
            comicWorkDetail == null && comicReaderTarget == null &&
            copyMangaDetailTarget == null && mediaPlayerTarget == null &&
            !aggregationDownloadOverlayOpen && dongmanVideoTarget == null &&
            hotPostDetailId == null && !hotPostComposeOpen && composeWorkId == null &&
            !settingsOverlayOpen && !assistantOverlayOpen && !uploadGameOverlayOpen &&
            !myUploadsOverlayOpen && !reviewCenterOverlayOpen && !favoriteGamesOverlayOpen &&
            !downloadManagerOpen && !notificationsOpen && !lawHelpOverlayOpen &&
            editingUploadId == null && homeSectionListOverlayId == null &&
            !assistantCharacterMarketOpen && !searchOverlayOpen &&
            userProfileUserId == null && userProfileUsername == null && userProfileTarget == null &&
            !userProfileResolving
        )

    LaunchedEffect(pendingSoftwareId) {
        val id = pendingSoftwareId ?: return@LaunchedEffect
        softwareDetailLoading = true
        // The finally block clears the spinner and the pending id even when the fetch throws or
        // the effect is cancelled. Resetting the id to null re-runs this effect with an early
        // return, so a later request for the same id is seen as a change and fires again.
        try {
            selectedSoftware = softwareRepository.fetchSoftwareDetail(id).getOrNull()
        } finally {
            softwareDetailLoading = false
            pendingSoftwareId = null
        }
    }
    LaunchedEffect(refreshSoftwareId) {
        val id = refreshSoftwareId ?: return@LaunchedEffect
        // A refresh only replaces the detail if that same id is still open; otherwise it is
        // dropped. Clearing the id afterwards lets the same id trigger another refresh later.
        if (selectedSoftware?.id == id) {
            selectedSoftware = softwareRepository.fetchSoftwareDetail(id).getOrNull()
        }
        refreshSoftwareId = null
    }
    // Unlike hasProfileOverlay, profile visibility here also counts userProfileResolving, so the
    // profile slot is held while a lookup is pending.
    LaunchedEffect(userProfileUserId, userProfileUsername, userProfileTarget, userProfileResolving) {
        val visible = userProfileUserId != null || userProfileUsername != null ||
            userProfileTarget != null || userProfileResolving
        // Remove-then-append keeps each key at most once and moves a layer that is shown or
        // changes state to the end, which the z-index helpers read as topmost. For example, with
        // ["game"], opening a profile gives ["game", "profile"], and opening a hot post then gives
        // ["game", "profile", "hotPost"]. This effect also re-runs when userProfileResolving flips
        // while the profile stays visible, which moves "profile" to the end again.
        overlayStack = overlayStack.filter { it != "profile" } + if (visible) listOf("profile") else emptyList()
    }
    LaunchedEffect(hotPostDetailId) {
        overlayStack = overlayStack.filter { it != "hotPost" } +
            if (hotPostDetailId != null) listOf("hotPost") else emptyList()
    }
    LaunchedEffect(selectedSoftware, softwareDetailLoading, pendingSoftwareId) {
        // A pending id or an in-flight load already claims the "game" slot, so the loading spinner
        // gets a z-index before any detail arrives.
        val visible = selectedSoftware != null || softwareDetailLoading || pendingSoftwareId != null
        overlayStack = overlayStack.filter { it != "game" } + if (visible) listOf("game") else emptyList()
    }
    // The unread count is fetched when the user changes, when Home is selected, and whenever the
    // notifications screen is closed or its refresh key changes while it is closed.
    LaunchedEffect(currentUser.id) {
        notificationUnreadBellDots = notificationRepository.getUnreadCount()
    }
    LaunchedEffect(mainTab) {
        if (mainTab == MainTab.Home) {
            notificationUnreadBellDots = notificationRepository.getUnreadCount()
        }
    }
    LaunchedEffect(notificationsOpen, notificationsRefreshKey) {
        if (!notificationsOpen) {
            notificationUnreadBellDots = notificationRepository.getUnreadCount()
        }
    }
    // The home data loads only while browsing is allowed, and loads again when browseAllowed turns
    // true.
    LaunchedEffect(homeTabState, softwareRepository, browseAllowed) {
        if (browseAllowed) {
            homeTabState.load(softwareRepository)
        }
    }

    // BackHandler is registered before the early returns, so it handles back on every branch. Each
    // press closes exactly one layer, in the order of this when.
    BackHandler {
        if (!anyOverlayOpen) {
            // With nothing open, the first press only records the time, and a second press within
            // 2000 ms finishes the Activity. For example, presses at 10_000 and 11_500 exit, while
            // presses at 10_000 and 12_500 just record the new time. If the context is not an
            // Activity, nothing happens.
            val now = System.currentTimeMillis()
            if (now - lastBackPressAt < 2_000L) {
                (context as? Activity)?.finish()
            } else {
                lastBackPressAt = now
            }
        } else {
            when {
                selectedSoftware != null -> selectedSoftware = null
                hasProfileOverlay -> {
                    userProfileUserId = null
                    userProfileUsername = null
                    userProfileTarget = null
                }
                hotPostDetailId != null -> hotPostDetailId = null
                externalResourceDetailTarget != null -> externalResourceDetailTarget = null
                dongmanVideoTarget != null -> dongmanVideoTarget = null
                mediaPlayerTarget != null -> mediaPlayerTarget = null
                copyMangaDetailTarget != null -> copyMangaDetailTarget = null
                comicReaderTarget != null -> comicReaderTarget = null
                comicWorkDetail != null -> comicWorkDetail = null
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

    // Only the first matching branch below is composed, and each one returns, so the order of
    // these checks is the display priority. Overlays further down keep their state and show again
    // once every overlay above them is closed.
    if (editingUploadId != null) {
        UploadGameScreen(
            currentUser.displayBio(),
            currentUser.displayName().ifBlank { currentUser.username },
            { editingUploadId = null },
            {
                // The id is read before it is cleared, because the refresh below needs it.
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
                // Bumping the key makes the effect keyed on notificationsRefreshKey re-fetch the
                // unread count for the bell.
                notificationsRefreshKey += 1
            },
            { notification: UserNotificationDto ->
                notificationsOpen = false
                notificationsRefreshKey += 1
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
                    // A new post opens only when it comes back approved with a non-blank id.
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

    // The search screen, game detail, profile layers and download manager share one Box and are
    // ordered only by zIndex. The search layer takes its index from the navOverlayZ helper.
    if (searchOverlayOpen) {
        Box(modifier.fillMaxSize()) {
            SearchScreen(
                searchQuery,
                { closeSoftwareSearch() },
                { id: String -> openSoftwareDetail(id) },
                { postId: String ->
                    closeSoftwareSearch()
                    hotPostDetailId = postId
                },
                { work: CopyMangaWorkItem ->
                    closeSoftwareSearch()
                    // Opening a comic or video from search switches to Home first, so the result
                    // shows over the Home tab.
                    mainTab = MainTab.Home
                    comicHubState.openCopyMangaWork(work)
                },
                { work: CopyMangaWorkItem ->
                    closeSoftwareSearch()
                    mainTab = MainTab.Home
                    comicHubState.openCopyMangaReader(work)
                },
                { work: ComicWorkDto ->
                    closeSoftwareSearch()
                    mainTab = MainTab.Home
                    comicWorkDetail = work
                },
                { video: DongmanVideoItem ->
                    closeSoftwareSearch()
                    mainTab = MainTab.Home
                    // The playlist holds just the chosen video.
                    dongmanPlaylist = listOf(video)
                    dongmanVideoTarget = video
                },
                Modifier.fillMaxSize().zIndex(navOverlayZ("search")),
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
            // The spinner sits half a step above the game detail layer, so it covers a detail that
            // is already shown while the next one loads.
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
            // The download manager uses a fixed z-index of 12f rather than one read from
            // overlayStack.
            DownloadManagerOverlay(12f)
        }
        return
    }

    if (assistantCharacterMarketOpen) {
        Box(modifier.fillMaxSize()) {
            CharacterMarketBrowseScreen(
                {
                    assistantCharacterMarketOpen = false
                    assistantMarketFilterHiddenCharacterId = null
                },
                { _: String ->
                    assistantCharacterMarketOpen = false
                    assistantMarketFilterHiddenCharacterId = null
                    openAssistant(AssistantLanding.Chat)
                },
                assistantMarketFilterHiddenCharacterId,
                Modifier.fillMaxSize(),
            )
        }
        return
    }

    if (homeSectionListOverlayId != null) {
        // Delegated state cannot be smart-cast, so the checked value is read once into a local.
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
                    // The tapped item is shown at once, before openSoftwareDetail is called with
                    // its id.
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
                // Leaving the detail from Favorites bumps favoriteGamesRefreshKey, so the
                // favorites list reloads.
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
        UploadGameScreen(
            currentUser.displayBio(),
            currentUser.displayName().ifBlank { currentUser.username },
            { uploadGameOverlayOpen = false },
            {
                // A successful upload bumps myUploadsRefreshKey, so My Uploads reloads the next
                // time it is shown.
                uploadGameOverlayOpen = false
                myUploadsRefreshKey += 1
            },
            modifier = modifier,
        )
        return
    }

    if (assistantOverlayOpen) {
        AssistantHostScreen(
            { assistantOverlayOpen = false },
            modifier,
            assistantLanding,
            assistantCharacterId,
            assistantComposerPrefill,
            assistantSessionId,
        )
        return
    }

    if (settingsOverlayOpen) {
        SettingsScreen(
            currentUser,
            authRepository,
            userDao,
            { settingsOverlayOpen = false },
            { updated: UserEntity ->
                currentUser = updated
                // Both the local copy and the parent are updated, because the effect keyed on user
                // would otherwise bring back the parent's older value.
                onUserUpdated(updated)
            },
            onRequireRelogin,
            modifier,
        )
        return
    }

    // Overlays that do not return early, such as game detail, profile and hot post detail, are
    // drawn inside this Box above the tab content. The bars stay hidden while they are open.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            if (!anyOverlayOpen) {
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
                // Tapping the tab that is already selected bumps homeReselectCount, which
                // HomeScreen receives as reselectCount.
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
            when (mainTab) {
                MainTab.Home -> {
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
                    )
                }
            }
            // The game detail slides in from the right edge over the tab content, with its z-index
            // taken from the overlay order.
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
            // The profile layers and their resolving spinner are drawn on every screen that can
            // open a profile, and the spinner sits half a step above them.
            ProfileStackOverlays(hasProfileOverlay, profileOverlayZIndex())
            ProfileResolveLoadingOverlay(profileOverlayZIndex() + 0.5f)
            DownloadManagerOverlay(12f)
        }
    }
}
