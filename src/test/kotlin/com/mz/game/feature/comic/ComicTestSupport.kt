package com.mz.game.feature.comic

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import com.mz.game.data.attestation.AppAttestationHolder
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.remote.ApiHostStore
import com.mz.game.data.remote.ExternalHubImageLoader
import com.mz.game.data.remote.comic.ComicApiRouting
import com.mz.game.data.remote.comic.ComicDirectClient
import com.mz.game.data.remote.comic.ComicImageLoader
import com.mz.game.data.remote.comic.ComicNodeStore
import com.mz.game.data.repository.AuthRepository
import com.mz.game.standin.StandIn
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** The stores MzApplication.onCreate sets up that the comic screens use, and a cold start's line state. */
fun comicTestStores(context: Context) {
    SessionManager.init(context)
    ApiHostStore.init(context)
    ComicNodeStore.init(context)
    AppAttestationHolder.init(context)
    ExternalHubImageLoader.init(context)
    ComicImageLoader.init(context)
    ComicNodeStore.clearHost()
    ComicDirectClient.clearSelectedNode()
    ComicApiRouting.setMemberProxyActive(false)
}

/** Logs alice in, makes her a member on the stand-in (test only) and returns her session user's flags. */
fun loginAsMember(): Pair<Boolean, Boolean> = runBlocking {
    val auth = AuthRepository()
    auth.login("alice", "alice123").getOrThrow()
    StandIn.makeMember("alice")
    val user = auth.validateSession("alice123").getOrThrow()
    user.isLoggedIn to user.isMember
}

/** A member on the CDN line, as chosen in the line picker. */
fun memberOnCdnLine(): ComicHubState = ComicHubState().apply {
    val (loggedIn, member) = loginAsMember()
    updateMemberProxyEligible(loggedIn && member)
    selectMemberProxy()
}

/**
 * Waits for [condition] while running the main thread's queue, as the device's main loop would:
 * results the screens hand from IO threads to Dispatchers.Main are posted there.
 */
fun ComposeContentTestRule.waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) {
        ShadowLooper.idleMainLooper()
        condition()
    }

fun ComposeContentTestRule.waitForText(text: String, timeoutMs: Long = 30_000) =
    waitFor(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeContentTestRule.waitForDescription(text: String, timeoutMs: Long = 30_000) =
    waitFor(timeoutMs) { onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

