package com.mz.game.feature.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.repository.UserRepository
import com.mz.game.domain.model.ExternalResourceDisplayItem
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.assistant.AssistantLanding
import com.mz.game.feature.comic.aggregation.AggregationDownloadTab
import com.mz.game.feature.comic.aggregation.CopyNovelReaderNav
import com.mz.game.feature.comic.aggregation.DongmanNav
import com.mz.game.feature.home.HomeSection
import com.mz.game.feature.profile.UserProfileTab
import com.mz.game.packguard.InstallPermissionHelper
import com.mz.game.packguard.PackageGuardStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun readUserEntity1(state: MutableState<UserEntity?>) = state.value

/**
 * This lambda is a var, so code that reassigns it changes how the tab is read.
 */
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

private val readNavOverlays = { state: MutableState<List<String>> ->
    state.value
}

fun bumpNavOverlay(state: MutableState<List<String>>, key: String) {
    // Removing the key before appending keeps each key at most once and moves a re-opened overlay
    // to the top. For example, bumping "profile" in ["profile", "game"] gives ["game", "profile"].
    setNavOverlays(state, readNavOverlays(state).filter { evt -> evt != key } + key)
}

fun dropNavOverlay(state: MutableState<List<String>>, key: String) {
    setNavOverlays(state, readNavOverlays(state).filter { evt -> evt != key })
}

// Overlays later in the list are drawn above earlier ones; keys not in the list keep the base z-index.
private fun navOverlayZ(state: MutableState<List<String>>, key: String, base: Float = 10f): Float {
    val idx = readNavOverlays(state).indexOf(key)
    // The z-index is the base plus the list position. With ["search", "game"], "game" gets 10 + 1
    // = 11 and "search" gets 10.
    return if (idx < 0) base else base + idx
}

val profileOverlayZIndex = { state: MutableState<List<String>> -> navOverlayZ(state, "profile") }

val hotPostOverlayZIndex = { state: MutableState<List<String>> -> navOverlayZ(state, "hotPost") }

val gameOverlayZIndex = { state: MutableState<List<String>> -> navOverlayZ(state, "game") }

/**
 * The comic overlay starts one step higher, so with an empty list it draws at 11, above the others
 * at 10. At list index 1 it reaches 12.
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
 * The landing, question, game name and resource id are all written before the flag that shows the
 * assistant is set. Omitted values become null, except landing, which defaults to Chat.
 */
private fun openAssistant(state: MutableState<AssistantLanding?>, state1: MutableState<String?>, state2: MutableState<String?>, state3: MutableState<String?>, state4: MutableState<Boolean>, landing: AssistantLanding? = AssistantLanding.Chat, prefillQuestion: String? = null, resourceGameName: String? = null, packageResourceId: String? = null) {
    setAssistantLanding26(state, landing)
    setText29(state1, prefillQuestion)
    setText32(state2, resourceGameName)
    setText35(state3, packageResourceId)
    setFlag23(state4, true)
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
 * The query is stored before the flag is set. A null query is stored as null.
 */
fun openCharacterMarket(state: MutableState<String?>, state1: MutableState<Boolean>, searchQuery: String? = null) {
    setText88(state, searchQuery)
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

fun startPackageGuard(context: Context, scope: CoroutineScope, state1: MutableState<Boolean>, state2: MutableState<Boolean>, state3: MutableState<List<String>?>, state4: MutableState<PackageGuardStep?>) {
    // Without install permission, the settings screen opens, a long toast is shown, and nothing
    // else happens. The flags, log and step keep their previous values.
    if (!InstallPermissionHelper.hasInstallPermission(context)) {
        InstallPermissionHelper.openInstallPermissionSettings(context)
        Toast.makeText(context, "\u8BF7\u5148\u5F00\u542F\u300C\u5141\u8BB8\u5B89\u88C5\u672A\u77E5\u5E94\u7528\u300D\uFF0C\u518D\u91CD\u65B0\u6267\u884C\u6539\u5305", Toast.LENGTH_LONG).show()
        return
    }
    // The flags, an empty log and the Preparing step are all set before the coroutine starts. This
    // way the work never runs against a previous run's log or step.
    setFlag179(state1, true)
    setFlag182(state2, true)
    setGuardLog188(state3, emptyList())
    setGuardStep185(state4, PackageGuardStep.Preparing)
    // The second flag is passed to the coroutine, unlike the first.
    scope.launch { runPackageGuard(context, state3, state4, state2) }
}

fun resetGameDetailNav(state: MutableState<PendingGameDetailNav>) {
    setPendingGameDetail107(state, PendingGameDetailNav())
}

/**
 * Closing clears the selected item, resets the pending navigation to defaults, and drops the
 * "game" overlay.
 */
fun closeGameDetail(state: MutableState<SoftwareDisplayItem?>, state1: MutableState<PendingGameDetailNav>, state2: MutableState<List<String>>) {
    setSoftwareItem9(state, null)
    resetGameDetailNav(state1)
    dropNavOverlay(state2, "game")
}

/**
 * The query is stored trimmed, and the "search" overlay is brought to the top even if search was
 * already open.
 */
private fun openSoftwareSearch(state: MutableState<String?>, state1: MutableState<Boolean>, state2: MutableState<List<String>>, initialQuery: String = "") {
    setText79(state, initialQuery.trim())
    setFlag76(state1, true)
    bumpNavOverlay(state2, "search")
}

private fun closeSoftwareSearch(state: MutableState<Boolean>, state1: MutableState<String?>, state2: MutableState<List<String>>) {
    // Closing resets the query to an empty string rather than null and removes the "search"
    // overlay.
    setFlag76(state, false)
    setText79(state1, "")
    dropNavOverlay(state2, "search")
}

/**
 * Blank or whitespace-only tags are ignored. Other tags open the search with the trimmed text.
 */
fun onGameTagClick(state: MutableState<String?>, state1: MutableState<Boolean>, state2: MutableState<List<String>>, tag: String) {
    val clean = tag.trim()
    if (clean.isBlank()) return
    openSoftwareSearch(state, state1, state2, clean)
}

fun openUserProfile(
    scope: CoroutineScope,
    state: MutableState<String?>,
    state1: MutableState<UserRelationNav?>,
    state2: MutableState<List<String>>,
    state3: MutableState<Boolean>,
    state4: MutableState<UserProfileNav?>,
    repository: UserRepository,
    context: Context,
    userId: String = "",
    userName: String = "",
    tab: UserProfileTab = UserProfileTab.Apps
) {
    // The text and relation state are cleared, and the overlay is raised, before either lookup
    // path runs.
    setText125(state, null)
    setUserRelationNav122(state1, null)
    bumpNavOverlay(state2, "profile")
    // A non-blank userId takes precedence over userName. The profile is set at once, and the flag
    // is cleared because no lookup is needed.
    if (userId.isNotBlank()) {
        setFlag128(state3, false)
        setUserProfileNav119(state4, UserProfileNav(userId, tab))
        return
    }
    val normalized = userName.trim()
    // A name that is blank after trimming stops here, so no lookup is started.
    if (normalized.isBlank()) return
    // The flag is set before the asynchronous lookup and is also passed to loadUserProfile
    // together with the overlay list and profile state.
    setFlag128(state3, true)
    scope.launch {
        loadUserProfile(
            repository = repository,
            userName = normalized,
            initialTab = tab,
            state = state2,
            state1 = state4,
            context = context,
            state2 = state3
        )
    }
}

/**
 * Each call raises the "game" overlay. Without a nav argument, any earlier pending navigation is
 * replaced with a default one.
 */
fun openSoftwareDetail(state: MutableState<List<String>>, state1: MutableState<PendingGameDetailNav>, state2: MutableState<String?>, packageId: String, nav: PendingGameDetailNav = PendingGameDetailNav()) {
    bumpNavOverlay(state, "game")
    setPendingGameDetail107(state1, nav)
    setText110(state2, packageId)
}

/**
 * The same item goes into two states, while the game detail item is cleared, the flag is turned
 * off and the tab switches to Hot.
 */
fun openHotDiscussion(state: MutableState<SoftwareDisplayItem?>, state1: MutableState<SoftwareDisplayItem?>, state2: MutableState<SoftwareDisplayItem?>, state3: MutableState<Boolean>, state4: MutableState<MainTab>, item: SoftwareDisplayItem) {
    setSoftwareItem173(state, item)
    setSoftwareItem170(state1, item)
    setSoftwareItem9(state2, null)
    setFlag176(state3, false)
    setMainTab6(state4, MainTab.Hot)
}

fun closeHotDiscussion(state: MutableState<SoftwareDisplayItem?>, state1: MutableState<SoftwareDisplayItem?>, state2: MutableState<SoftwareDisplayItem?>) {
    // The source item must be read before it is cleared two lines below, or it could not be
    // restored.
    val sourcePackage = readSoftwareItem172(state)
    setSoftwareItem170(state1, null)
    setSoftwareItem173(state, null)
    // The detail item is restored only when a source item was recorded. Otherwise it stays as it
    // was.
    if (sourcePackage != null) {
        setSoftwareItem9(state2, sourcePackage)
    }
}
