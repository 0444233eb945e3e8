package com.mz.game.feature.comic

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.mz.game.data.remote.comic.ComicNodeSpeed
import com.mz.game.data.remote.dto.ExternalHubCatalog
import com.mz.game.data.repository.ComicRepository
import com.mz.game.feature.comic.aggregation.AggregationSubScreenShell
import com.mz.game.feature.comic.aggregation.ComicAggregationSelectScreen
import com.mz.game.feature.comic.aggregation.ComicAggregationSource
import com.mz.game.feature.home.HomeMediaPicksState
import com.mz.game.standin.StandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The 聚合 landing and its 禁漫 source (what ComicTabScreen shows for JMAN: the line picker, then
 * the hub) against the stand-in's host-config mirrors, nodes and member CDN.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComicHubScreensTest {
    // Effects run on the main thread after the frame that starts them, as on a device.
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)

    private val opened = mutableListOf<Long>()

    @Before
    fun setUp() {
        StandIn.start().reset()
        comicTestStores(ApplicationProvider.getApplicationContext())
    }

    /** The landing, and once 禁漫天堂 is picked, the JMAN branch of ComicTabScreen. */
    @Composable
    private fun ComicTab(state: ComicHubState) {
        var source by remember { mutableStateOf<ComicAggregationSource?>(null) }
        val repository = remember { ComicRepository() }
        if (source == null) {
            ComicAggregationSelectScreen(
                onSourceSelected = { source = it },
                mediaPicks = HomeMediaPicksState(loaded = true),
                onMediaMoreClick = {}, onAnimeClick = {}, onComicClick = {}, onNovelClick = {},
            )
            return
        }
        ProbeNodePickerEffect(true, ComicAggregationSource.JMAN, state, repository)
        AggregationSubScreenShell(title = "禁漫天堂", onBack = { source = null }) {
            ComicTabScreenBody(
                tabVisible = true,
                state = state,
                scope = rememberCoroutineScope(),
                comicRepository = repository,
                onComicWorkClick = { opened += it.id },
                onOpenDownloadsClick = {},
                comicFavoriteRepository = null,
                sortOptionsState = remember { mutableStateOf(ExternalHubCatalog.getFallbackComicHub().sortOptions.orEmpty()) },
            )
        }
    }

    @Test
    fun pickingJmanProbesTheMirrorsNodesAndAChosenNodeOpensItsCatalogue() {
        val state = ComicHubState()
        compose.setContent { ComicTab(state) }
        compose.onNodeWithText("禁漫天堂").performClick()
        // The first mirror is down, so the node list comes from the second; the down node fails its probe.
        compose.waitForText("线路三（海外）")
        compose.waitFor { state.nodeProbeResults.size == 3 && state.nodeProbeResults.none { it.speed == ComicNodeSpeed.Probing } }
        assertEquals(listOf("jm-node-c.comic.example"), state.nodeProbeResults.filter { it.speed == ComicNodeSpeed.Unavailable }.map { it.candidate.host })
        // Not a member: the CDN line is not offered.
        compose.onNodeWithText("赞赏会员 CDN 加速").assertDoesNotExist()
        compose.onNodeWithText("线路一（电信）").performClick()
        // Categories come through the node with the video category dropped, then the first category's works.
        compose.waitForText("星海旅人")
        compose.onNodeWithText("韩漫").assertExists()
        compose.onNodeWithText("影片").assertDoesNotExist()
        assertEquals("线路一（电信）", state.selectedLineLabel)
    }

    @Test
    fun membersBrowseThroughTheCdnLineByCategorySortAndAlbumNumber() {
        val state = ComicHubState()
        val (loggedIn, member) = loginAsMember()
        runBlocking { ApplyMemberProxyEligibility(state, loggedIn, member) }
        compose.setContent { ComicTab(state) }
        compose.onNodeWithText("禁漫天堂").performClick()
        compose.waitFor { state.memberProxyProbeResult?.latencyMs != null }
        compose.onNodeWithText("赞赏会员 CDN 加速").performClick()
        compose.waitForText("星海旅人")

        compose.onNodeWithText("单本").performClick()
        compose.waitForText("剑与茶")
        // The default sort is most viewed; most liked reverses these two.
        assertEquals(listOf("剑与茶", "雨巷来信"), state.cacheFor().items.map { it.title })
        compose.onNodeWithText("最多爱心").performClick()
        compose.waitFor { state.cacheFor().loaded }
        assertEquals(listOf("雨巷来信", "剑与茶"), state.cacheFor().items.map { it.title })

        // An album number as keyword opens that work directly.
        compose.onNode(hasSetTextAction()).performTextInput("jm410004")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitFor { opened.isNotEmpty() }
        assertEquals(listOf(410004L), opened)
    }
}
