/*
 * Keeps the main shell's navigation in Compose MutableState holders and exposes functions that
 * open and close its overlays: game detail, software search, user profiles, the hot discussion
 * view, the assistant, the character market and the package-guard run. A shared list of overlay
 * keys acts as a stack; opening an overlay moves its key to the end and closing removes it, and
 * navOverlayZ turns a key's position into a draw order. The three composables draw the profile
 * stack, a loading spinner and the download manager over the shell. Notification clicks are routed
 * through the same open and close functions, so overlay state changes in one place.
 */
package com.mz.game.feature.main

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.remote.dto.UserNotificationDto
import com.mz.game.data.repository.UserRepository
import com.mz.game.domain.model.ExternalResourceDisplayItem
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.assistant.AssistantLanding
import com.mz.game.feature.comic.aggregation.AggregationDownloadTab
import com.mz.game.feature.comic.aggregation.CopyNovelReaderNav
import com.mz.game.feature.comic.aggregation.DongmanNav
import com.mz.game.feature.detail.GameDetailTab
import com.mz.game.feature.download.DownloadManagerScreen
import com.mz.game.feature.home.HomeSection
import com.mz.game.feature.profile.UserProfileTab
import com.mz.game.feature.profile.UserRelationMode
import com.mz.game.packguard.InstallPermissionHelper
import com.mz.game.packguard.PackageGuardStep
import com.mz.game.packguard.runPackageGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The read and set helpers from here down to the package-guard flags only read or write the given
 * holder's value; the ones declared as var are lambdas that can be reassigned at runtime.
 */
fun readUserEntity1(state: MutableState<UserEntity?>) = state.value

var readMainTab5 = mainTab@{ state: MutableState<MainTab> ->
    return@mainTab state.value
}

var readSoftwareItem8 = softwareItem@{ state: MutableState<SoftwareDisplayItem?> ->
    return@softwareItem state.value
}

var readFlag11 = flag@{ state: MutableState<Boolean> ->
    return@flag state.value
}

var setFlag12 = { state: MutableState<Boolean>, value: Boolean -> state.value = value }

/**
 * Every change to the overlay stack below goes through this reader, so bump, drop and the z-index
 * lookup all see the same list.
 */
private val readNavOverlays = { state: MutableState<List<String>> ->
    state.value
}

fun bumpNavOverlay(state: MutableState<List<String>>, key: String) {
    // Any earlier copy of the key is removed before it is appended, so a key appears at most once
    // and moves to the top. For example, bumping "game" on ["game", "profile"] gives ["profile",
    // "game"].
    setStringList(state, readNavOverlays(state).filter { evt -> evt != key } + key)
}

fun dropNavOverlay(state: MutableState<List<String>>, key: String) {
    // Removing a key that is not in the stack leaves the list unchanged, but a new list is still
    // written to the state.
    setStringList(state, readNavOverlays(state).filter { evt -> evt != key })
}

// Overlays later in the list are drawn above earlier ones; keys not in the list keep the base z-index.
internal fun navOverlayZ(state: MutableState<List<String>>, key: String, base: Float = 10f): Float {
    // With the stack ["search", "game", "profile"], "profile" sits at index 2 and gets 10 + 2 =
    // 12. A key that is missing gives -1, which the next line turns into the base value.
    val idx = readNavOverlays(state).indexOf(key)
    return if (idx < 0) base else base + idx
}

/**
 * The profile, hot post and game overlays share base 10. When two of them are both in the stack,
 * their stack order decides which one is drawn on top.
 */
val profileOverlayZIndex = { state: MutableState<List<String>> -> navOverlayZ(state, "profile") }

val hotPostOverlayZIndex = { state: MutableState<List<String>> -> navOverlayZ(state, "hotPost") }

val gameOverlayZIndex = { state: MutableState<List<String>> -> navOverlayZ(state, "game") }

/**
 * The comic overlay starts at base 11, so at index 0 it draws at 11, above a base-10 overlay at
 * the same index.
 */
val comicOverlayZIndex = { state: MutableState<List<String>> -> navOverlayZ(state, "comic", 11f) }

private fun readFlag19(state: MutableState<Boolean>) = state.value

var setFlag20 = { state: MutableState<Boolean>, value: Boolean -> state.value = value }

private fun readFlag22(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private var readAssistantLanding25 = assistantLanding@{ state: MutableState<AssistantLanding?> ->
    return@assistantLanding state.value
}

private var readText28 = text@{ state: MutableState<String?> ->
    return@text state.value
}

private var readText31 = text@{ state: MutableState<String?> ->
    return@text state.value
}
private var readText34 = text@{ state: MutableState<String?> ->
    return@text state.value
}

/**
 * The landing target and the three optional ids are written before the visibility flag is set. The
 * assistant therefore sees its target on the first composition where it is shown. Ids that are
 * left at null clear any values from an earlier visit.
 */
internal fun openAssistant(assistantLanding: MutableState<AssistantLanding>, assistantMarketCardId: MutableState<String?>, assistantDraftId: MutableState<String?>, assistantConversationId: MutableState<String?>, showAssistant: MutableState<Boolean>, landing: AssistantLanding = AssistantLanding.Chat, marketCardId: String? = null, draftId: String? = null, conversationId: String? = null) {
    setAssistantLanding(assistantLanding, landing)
    setStringI(assistantMarketCardId, marketCardId)
    setStringI(assistantDraftId, draftId)
    setStringI(assistantConversationId, conversationId)
    setFlag23(showAssistant, true)
}

private fun readFlag39(state: MutableState<Boolean>): Boolean = state.value

var setFlag40 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

private fun readFlag42(state: MutableState<Boolean>) = state.value

var setFlag43 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

private fun readFlag45(state: MutableState<Boolean>): Boolean = state.value

var setFlag46 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

private fun readFlag48(state: MutableState<Boolean>) = state.value

var setFlag49 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

private var readFlag51 = flag@{ state: MutableState<Boolean> ->
    return@flag state.value
}

var setFlag52 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

var readFlag54 = flag@{ state: MutableState<Boolean> ->
    return@flag state.value
}

var setFlag55 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

/**
 * MutableIntState is read through intValue, which keeps the value unboxed.
 */
var readInt57 = int@{ state: MutableIntState ->
    return@int state.intValue
}

var readInt60 = int@{ state: MutableIntState ->
    return@int state.intValue
}

var readInt63 = int@{ state: MutableIntState ->
    return@int state.intValue
}

var readInt66 = int@{ state: MutableIntState ->
    return@int state.intValue
}

private var readText69 = text@{ state: MutableState<String?> ->
    return@text state.value
}

private var readInt72 = int@{ state: MutableIntState ->
    return@int state.intValue
}

private var readFlag75 = flag@{ state: MutableState<Boolean> ->
    return@flag state.value
}

private var setFlag76 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

private var readText78 = text@{ state: MutableState<String?> ->
    return@text state.value
}

private var readHomeSection81 = homeSection@{ state: MutableState<HomeSection> ->
    return@homeSection state.value
}

private var readFlag84 = flag@{ state: MutableState<Boolean> ->
    return@flag state.value
}

private var setFlag85 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

private var readText87 = text@{ state: MutableState<String?> ->
    return@text state.value
}

/**
 * The search query is stored before the market is shown, so the market opens already filtered;
 * passing null clears an earlier query.
 */
fun openCharacterMarket(state: MutableState<String?>, state1: MutableState<Boolean>, searchQuery: String? = null) {
    setStringI(state, searchQuery)
    setFlag85(state1, true)
}

private var readFlag93 = flag@{ state: MutableState<Boolean> ->
    return@flag state.value
}

var setFlag94 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

private var readInt100 = int@{ state: MutableIntState ->
    return@int state.intValue
}

var readInt103 = int@{ state: MutableIntState ->
    return@int state.intValue
}

var readPendingGameDetail106 = pendingGameDetail@{ state: MutableState<PendingGameDetailNav> ->
    return@pendingGameDetail state.value
}

var readText109 = text@{ state: MutableState<String?> ->
    return@text state.value
}

var readText112 = text@{ state: MutableState<String?> ->
    return@text state.value
}

private var readLong115 = long@{ state: MutableState<Long> ->
    return@long state.value
}

private var setLong116 = { state: MutableState<Long>, value: Long ->
    state.value = value
}

var readUserProfileNav118 = userProfileNav@{ state: MutableState<UserProfileNav?> ->
    return@userProfileNav state.value
}

var readUserRelationNav121 = userRelationNav@{ state: MutableState<UserRelationNav?> ->
    return@userRelationNav state.value
}

var readText124 = text@{ state: MutableState<String?> ->
    return@text state.value
}

var readFlag127 = flag@{ state: MutableState<Boolean> ->
    return@flag state.value
}

var setFlag128 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

private var readExternalResource130 = externalResource@{ state: MutableState<ExternalResourceDisplayItem?> ->
    return@externalResource state.value
}

fun readLong133(state: MutableState<Long?>): Long? = state.value

var readComicReader136 = comicReader@{ state: MutableState<ComicReaderNav?> ->
    return@comicReader state.value
}

var readCopyNovel139 = copyNovel@{ state: MutableState<CopyNovelReaderNav?> ->
    return@copyNovel state.value
}

var readCopyNovel142 = copyNovel@{ state: MutableState<CopyNovelReaderNav?> ->
    return@copyNovel state.value
}

var readFlag145 = flag@{ state: MutableState<Boolean> ->
    return@flag state.value
}

var setFlag146 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

var readAggregation148 = aggregation@{ state: MutableState<AggregationDownloadTab?> ->
    return@aggregation state.value
}

var readDongman151 = dongman@{ state: MutableState<DongmanNav?> ->
    return@dongman state.value
}

var readDongmanVideos154 = dongmanVideos@{ state: MutableState<List<DongmanVideoItem>?> ->
    return@dongmanVideos state.value
}

var readText157 = text@{ state: MutableState<String?> ->
    return@text state.value
}

var readText160 = text@{ state: MutableState<String?> ->
    return@text state.value
}

private var readFlag163 = flag@{ state: MutableState<Boolean> ->
    return@flag state.value
}

var setFlag164 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

private var readText166 = text@{ state: MutableState<String?> ->
    return@text state.value
}

var readSoftwareItem169 = softwareItem@{ state: MutableState<SoftwareDisplayItem?> ->
    return@softwareItem state.value
}

private var readSoftwareItem172 = softwareItem@{ state: MutableState<SoftwareDisplayItem?> ->
    return@softwareItem state.value
}

var readFlag175 = flag@{ state: MutableState<Boolean> ->
    return@flag state.value
}

var setFlag176 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

var readFlag178 = flag@{ state: MutableState<Boolean> ->
    return@flag state.value
}

var setFlag179 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

var readFlag181 = flag@{ state: MutableState<Boolean> ->
    return@flag state.value
}

var setFlag182 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

var readGuardStep184 = guardStep@{ state: MutableState<PackageGuardStep?> ->
    return@guardStep state.value
}

var readGuardLog187 = guardLog@{ state: MutableState<List<String>?> ->
    return@guardLog state.value
}

var readFlag190 = flag@{ state: MutableState<Boolean> ->
    return@flag state.value
}

var setFlag191 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

var readFlag193 = flag@{ state: MutableState<Boolean> ->
    return@flag state.value
}

var setFlag194 = { state: MutableState<Boolean>, value: Boolean ->
    state.value = value
}

/**
 * Opens the install-permission settings and shows a long toast when the app may not install
 * packages. The flags, log and step are reset only when permission is present.
 */
fun startPackageGuard(context: Context, scope: CoroutineScope, state1: MutableState<Boolean>, state2: MutableState<Boolean>, state3: MutableState<List<String>?>, state4: MutableState<PackageGuardStep?>) {
    if (!InstallPermissionHelper.hasInstallPermission(context)) {
        InstallPermissionHelper.openInstallPermissionSettings(context)
        Toast.makeText(context, "\u8BF7\u5148\u5F00\u542F\u300C\u5141\u8BB8\u5B89\u88C5\u672A\u77E5\u5E94\u7528\u300D\uFF0C\u518D\u91CD\u65B0\u6267\u884C\u6539\u5305", Toast.LENGTH_LONG).show()
        return
    }
    // Both flags are raised and the log is cleared before the coroutine starts. The UI therefore
    // shows the run as active, with an empty log and the Preparing step, before runPackageGuard
    // writes its first update.
    setFlag179(state1, true)
    setFlag182(state2, true)
    state3.value = emptyList()
    setPackageGuardStep(state4, PackageGuardStep.Preparing)
    // runPackageGuard gets the log, the step and the second flag, so it can append lines, advance
    // the step and update that flag from inside the coroutine.
    scope.launch { runPackageGuard(context, state3, state4, state2) }
}

fun resetGameDetailNav(state: MutableState<PendingGameDetailNav?>) {
    // The pending detail navigation is reset to a default PendingGameDetailNav rather than to
    // null.
    setPendingGameDetailNav(state, PendingGameDetailNav())
}

/**
 * Clears the selected game, resets its pending navigation and removes "game" from the overlay
 * stack. Notification handling calls this before it switches to a hot post.
 */
fun closeGameDetail(selectedGame: MutableState<SoftwareDisplayItem?>, pendingGameDetailNav: MutableState<PendingGameDetailNav?>, navOverlayStack: MutableState<List<String>>) {
    setSoftwareItem(selectedGame, null)
    resetGameDetailNav(pendingGameDetailNav)
    dropNavOverlay(navOverlayStack, "game")
}

private fun openSoftwareSearch(state: MutableState<String>, state1: MutableState<Boolean>, state2: MutableState<List<String>>, initialQuery: String = "") {
    // The query is trimmed before it is stored, so "  rpg " opens search with "rpg".
    setStringState(state, initialQuery.trim())
    setFlag76(state1, true)
    // Bumping "search" moves it above any overlay opened earlier, even when search was already
    // open.
    bumpNavOverlay(state2, "search")
}

internal fun closeSoftwareSearch(state: MutableState<Boolean>, state1: MutableState<String>, state2: MutableState<List<String>>) {
    // The flag is cleared, the query is emptied and the key is dropped, so a later open starts
    // from a blank query.
    setFlag76(state, false)
    setStringState(state1, "")
    dropNavOverlay(state2, "search")
}

fun onGameTagClick(state: MutableState<String>, state1: MutableState<Boolean>, state2: MutableState<List<String>>, tag: String) {
    val clean = tag.trim()
    // A tag that is blank after trimming is ignored, so no empty search overlay is opened.
    if (clean.isBlank()) return
    openSoftwareSearch(state, state1, state2, clean)
}

fun openUserProfile(
    scope: CoroutineScope,
    profileHotPostId: MutableState<String?>,
    userRelationNav: MutableState<UserRelationNav?>,
    navOverlayStack: MutableState<List<String>>,
    resolvingUserProfile: MutableState<Boolean>,
    userProfileNav: MutableState<UserProfileNav?>,
    userRepository: UserRepository,
    context: Context,
    userId: String = "",
    username: String = "",
    initialTab: UserProfileTab = UserProfileTab.Apps
) {
    // Any hot post or follower/following list from an earlier profile is cleared first, so the new
    // profile does not open with them showing.
    setStringI(profileHotPostId, null)
    setUserRelationNav(userRelationNav, null)
    bumpNavOverlay(navOverlayStack, "profile")
    // A known user id opens the profile at once and clears the resolving flag, which can still be
    // set from an earlier name lookup.
    if (userId.isNotBlank()) {
        setFlag128(resolvingUserProfile, false)
        setUserProfileNav(userProfileNav, UserProfileNav(userId, initialTab))
        return
    }
    val normalized = username.trim()
    // A username that is blank after trimming stops here with "profile" already bumped and no
    // profile set.
    if (normalized.isBlank()) return
    // The resolving flag drives MainShellScreen_ProfileResolveLoadingOverlay, so the spinner shows
    // while the name is looked up.
    setFlag128(resolvingUserProfile, true)
    scope.launch {
        // This calls the other openUserProfile overload, which takes a normalized username. The
        // work is passed to it inside the coroutine, so the caller never waits on the lookup.
        openUserProfile(
            userRepository = userRepository,
            normalizedUsername = normalized,
            initialTab = initialTab,
            navOverlayStack = navOverlayStack,
            userProfileNav = userProfileNav,
            context = context,
            resolvingUserProfile = resolvingUserProfile
        )
    }
}

/**
 * The pending navigation is stored before the software id, so the detail screen can read the tab
 * and highlight settings when it reacts to the id.
 */
fun openSoftwareDetail(navOverlayStack: MutableState<List<String>>, pendingGameDetailNav: MutableState<PendingGameDetailNav?>, pendingSoftwareDetailId: MutableState<String?>, softwareId: String, nav: PendingGameDetailNav = PendingGameDetailNav()) {
    bumpNavOverlay(navOverlayStack, "game")
    setPendingGameDetailNav(pendingGameDetailNav, nav)
    setStringI(pendingSoftwareDetailId, softwareId)
}

fun openHotDiscussion(state: MutableState<SoftwareDisplayItem?>, state1: MutableState<SoftwareDisplayItem?>, state2: MutableState<SoftwareDisplayItem?>, state3: MutableState<Boolean>, state4: MutableState<MainTab>, item: SoftwareDisplayItem) {
    // The item is stored in the first two holders, the third is cleared, the flag is lowered and
    // the main tab switches to Hot.
    setSoftwareItem(state, item)
    setSoftwareItem2(state1, item)
    setSoftwareItem(state2, null)
    setFlag176(state3, false)
    setMainTab(state4, MainTab.Hot)
}

fun closeHotDiscussion(state: MutableState<SoftwareDisplayItem?>, state1: MutableState<SoftwareDisplayItem?>, state2: MutableState<SoftwareDisplayItem?>) {
    // The item is read before the holders are cleared. It is then written into the third holder,
    // which openHotDiscussion had set to null.
    val sourcePackage = readSoftwareItem172(state)
    setSoftwareItem2(state1, null)
    setSoftwareItem(state, null)
    if (sourcePackage != null) {
        setSoftwareItem(state2, sourcePackage)
    }
}

@Composable
internal fun MainShellScreen_ProfileStackOverlays(
    shellUnlocked: Boolean,
    scope: CoroutineScope,
    userRepository: UserRepository,
    appContext: android.content.Context,
    profileNav: MutableState<UserProfileNav?>,
    relationNav: MutableState<UserRelationNav?>,
    profileOpenedFromUserId: MutableState<String?>,
    currentUser: MutableState<UserEntity>,
    navOverlayStack: MutableState<List<String>>,
    allowUserProfileBack: MutableState<Boolean>,
    pendingGameDetailNav: MutableState<PendingGameDetailNav?>,
    selectedSoftwareId: MutableState<String?>,
    selectedCommentForReply: MutableState<String?>,
    showDownloadManager: MutableState<Boolean>,
    stackOverlayZIndex: Float,
) {
    // Nothing is composed while the shell is locked, so no profile overlay can open until it is
    // unlocked.
    if (!shellUnlocked) return
    UserProfileStackOverlays(
        userProfileNav = profileNav.value,
        userRelationNav = relationNav.value,
        postId = profileOpenedFromUserId.value,
        currentUser = currentUser.value,
        onClearUserRelation = { relationNav.value = null },
        onClearProfileHotPost = { profileOpenedFromUserId.value = null },
        onClearUserProfile = {
            profileOpenedFromUserId.value = null
            profileNav.value = null
            relationNav.value = null
            dropNavOverlay(navOverlayStack, "profile")
        },
        onOpenUserProfile = { uid, user, initialTab ->
            openUserProfile(
                scope = scope,
                profileHotPostId = profileOpenedFromUserId,
                userRelationNav = relationNav,
                navOverlayStack = navOverlayStack,
                resolvingUserProfile = allowUserProfileBack,
                userProfileNav = profileNav,
                userRepository = userRepository,
                context = appContext,
                userId = uid,
                username = user,
                initialTab = initialTab,
            )
        },
        onOpenSoftwareDetail = { itemId, nav ->
            openSoftwareDetail(
                navOverlayStack = navOverlayStack,
                pendingGameDetailNav = pendingGameDetailNav,
                pendingSoftwareDetailId = selectedSoftwareId,
                softwareId = itemId,
                nav = nav,
            )
        },
        onProfilePostClick = { profileOpenedFromUserId.value = it },
        onProfileFollowingClick = { relationNav.value = UserRelationNav(it, UserRelationMode.Following) },
        onProfileFollowersClick = { relationNav.value = UserRelationNav(it, UserRelationMode.Followers) },
        onEditHotPost = { selectedCommentForReply.value = it },
        onOpenDownloadManager = { showDownloadManager.value = true },
        modifier = Modifier
            .fillMaxSize()
            .zIndex(stackOverlayZIndex),
    )
}

@Composable
internal fun MainShellScreen_ProfileResolveLoadingOverlay(
    profileResolveLoading: MutableState<Boolean>,
    stackOverlayZIndex: Float,
) {
    // The spinner covers the full screen at the given z-index only while the resolving flag is
    // true.
    if (profileResolveLoading.value) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .zIndex(stackOverlayZIndex),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }
}

/**
 * The default z-index of 8 is below the base of 10 used by navOverlayZ, so any overlay placed
 * through the stack draws above the download manager.
 */
@Composable
internal fun MainShellScreen_DownloadManagerOverlay(
    showDownloadManager: MutableState<Boolean>,
    stackOverlayZIndex: Float = 8f,
) {
    if (showDownloadManager.value) {
        DownloadManagerScreen(
            onBack = { showDownloadManager.value = false },
            modifier = Modifier
                .fillMaxSize()
                .zIndex(stackOverlayZIndex),
        )
    }
}

// Routes a tapped notification to the related hot post or game detail, or shows its text as a toast.
internal fun MainShellScreen_handleNotificationClick(
    context: android.content.Context,
    selectedGame: MutableState<SoftwareDisplayItem?>,
    pendingGameDetailNav: MutableState<PendingGameDetailNav?>,
    navOverlayStack: MutableState<List<String>>,
    profileNav: MutableState<UserProfileNav?>,
    relationNav: MutableState<UserRelationNav?>,
    profileOpenedFromUserId: MutableState<String?>,
    selectedCommentForReply: MutableState<String?>,
    replyTargetPostId: MutableState<String?>,
    selectedSoftwareId: MutableState<String?>,
    dto: UserNotificationDto,
) {
    // The notification type chooses the route. Types not listed below fall back to a long toast
    // with the body, or with the title when the body is null or blank.
    when (dto.type) {
        "comment_approved" -> {
            // A post id that is present but blank counts as missing.
            val pid = dto.postId?.takeIf { it.isNotBlank() }
            when {
                // A post id takes priority over a software id, so a notification that has both
                // opens the hot post. Before that, any open game detail and profile overlay is
                // closed.
                pid != null -> {
                    closeGameDetail(
                        selectedGame = selectedGame,
                        pendingGameDetailNav = pendingGameDetailNav,
                        navOverlayStack = navOverlayStack,
                    )
                    profileNav.value = null
                    relationNav.value = null
                    profileOpenedFromUserId.value = null
                    dropNavOverlay(navOverlayStack, "profile")
                    // The comment to reply to is set only when the comment id is not blank;
                    // otherwise it is cleared.
                    selectedCommentForReply.value = dto.commentId?.takeIf { it.isNotBlank() }
                    replyTargetPostId.value = pid
                }
                // With no usable post id, a non-blank software id opens the game detail on its
                // Comments tab. When neither id is usable, a short toast is shown instead.
                !dto.softwareId.isNullOrBlank() -> {
                    val sid = dto.softwareId.orEmpty()
                    val tab = GameDetailTab.Comments
                    // The detail scrolls to the parent comment when there is one, otherwise to the
                    // comment itself; a blank or null commentId is passed through as it is.
                    val parentScroll =
                        dto.parentCommentId?.takeIf { it.isNotBlank() } ?: dto.commentId
                    // A reply is highlighted only when it differs from its parent comment.
                    val replyHighlight =
                        dto.parentCommentId?.takeIf { it.isNotBlank() && it != dto.commentId?.trim() }
                            ?.let { dto.commentId?.takeIf { c -> c.isNotBlank() } }
                    openSoftwareDetail(
                        navOverlayStack = navOverlayStack,
                        pendingGameDetailNav = pendingGameDetailNav,
                        pendingSoftwareDetailId = selectedSoftwareId,
                        softwareId = sid,
                        nav = PendingGameDetailNav(
                            initialTab = tab,
                            highlightCommentId = parentScroll,
                            highlightReplyId = replyHighlight,
                            navigationHint = dto.body,
                        ),
                    )
                }
                else ->
                    Toast.makeText(context, "无法定位到对应内容", Toast.LENGTH_SHORT).show()
            }
        }

        "comment_reply", "comment_like", "software_approved" -> {
            val sid = dto.softwareId?.takeIf { it.isNotBlank() }
            // These three types need a software id; without a usable one a short toast is shown
            // and nothing opens.
            if (sid == null) {
                Toast.makeText(context, "无法定位到对应游戏", Toast.LENGTH_SHORT).show()
            } else {
                // Approval of a piece of software opens the Info tab, while replies and likes open
                // Comments.
                val tab =
                    if (dto.type == "software_approved") {
                        GameDetailTab.Info
                    } else {
                        GameDetailTab.Comments
                    }
                val parentScroll =
                    dto.parentCommentId?.takeIf { it.isNotBlank() } ?: dto.commentId
                // A reply is highlighted only when it differs from its parent comment.
                val replyHighlight =
                    dto.parentCommentId?.takeIf { it.isNotBlank() && it != dto.commentId?.trim() }
                        ?.let { dto.commentId?.takeIf { c -> c.isNotBlank() } }
                openSoftwareDetail(
                    navOverlayStack = navOverlayStack,
                    pendingGameDetailNav = pendingGameDetailNav,
                    pendingSoftwareDetailId = selectedSoftwareId,
                    softwareId = sid,
                    nav = PendingGameDetailNav(
                        initialTab = tab,
                        highlightCommentId = parentScroll,
                        highlightReplyId = replyHighlight,
                        navigationHint = dto.body,
                    ),
                )
            }
        }

        "hot_post_approved", "hot_post_reply", "hot_post_like" -> {
            // Hot-post notifications need a post id; a missing or blank one shows a short toast
            // and leaves navigation as it is.
            val pid = dto.postId?.takeIf { it.isNotBlank() }
            if (pid == null) {
                Toast.makeText(context, "无法定位到对应帖子", Toast.LENGTH_SHORT).show()
            } else {
                // The game detail and profile overlays are closed first, so the hot post is not
                // drawn beneath them.
                closeGameDetail(
                    selectedGame = selectedGame,
                    pendingGameDetailNav = pendingGameDetailNav,
                    navOverlayStack = navOverlayStack,
                )
                profileNav.value = null
                relationNav.value = null
                profileOpenedFromUserId.value = null
                dropNavOverlay(navOverlayStack, "profile")
                // Hot-post notifications use replyId for the reply target, unlike the
                // comment_approved path, which uses commentId.
                selectedCommentForReply.value = dto.replyId?.takeIf { it.isNotBlank() }
                replyTargetPostId.value = pid
            }
        }

        else ->
            Toast.makeText(
                context,
                dto.body?.takeIf { it.isNotBlank() } ?: dto.title,
                Toast.LENGTH_LONG,
            ).show()
    }
}

// Small helpers that write values into the shell's mutable state holders.
internal fun setCopyNovelReaderNav(state: MutableState<CopyNovelReaderNav>, nav: CopyNovelReaderNav) {
    state.value = nav
}

internal fun setAggregationDownloadTab(state: MutableState<AggregationDownloadTab>, tab: AggregationDownloadTab) {
    state.value = tab
}

internal fun setDongmanNav(state: MutableState<DongmanNav>, nav: DongmanNav) {
    state.value = nav
}

internal fun setDongmanVideoList(state: MutableState<List<DongmanVideoItem>>, list: List<DongmanVideoItem>) {
    state.value = list
}

internal fun setStringState(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setStringState2(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setStringState3(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Passing null clears the selection; closeGameDetail and closeHotDiscussion use this.
 */
internal fun setSoftwareItem(state: MutableState<SoftwareDisplayItem?>, item: SoftwareDisplayItem?) {
    state.value = item
}

internal fun setSoftwareItem2(state: MutableState<SoftwareDisplayItem?>, item: SoftwareDisplayItem?) {
    state.value = item
}

/**
 * The step parameter is non-null, so these setters can advance the step but not clear it back to
 * null.
 */
internal fun setPackageGuardStep(state: MutableState<PackageGuardStep?>, step: PackageGuardStep) {
    state.value = step
}

/**
 * The overlay stack is replaced as a whole list, not changed in place. This gives the holder a new
 * value to compare, which can trigger recomposition.
 */
internal fun setStringList(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}
