package com.mz.game.feature.comic

import android.app.Application
import android.os.Looper
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.remote.dongman.DongmanApiClient
import com.mz.game.data.remote.dongman.DongmanConfig
import com.mz.game.data.remote.dongman.DongmanLuaPlayParser
import com.mz.game.data.remote.dongman.DongmanPlaySource
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.repository.AppConfigRepository
import com.mz.game.data.repository.DongmanFavoriteRepository
import com.mz.game.data.repository.DongmanRepository
import com.mz.game.feature.comic.aggregation.AggregationSubScreenShell
import com.mz.game.feature.comic.aggregation.ComicAggregationSelectScreen
import com.mz.game.feature.comic.aggregation.ComicAggregationSource
import com.mz.game.feature.comic.aggregation.DongmanCoreTestScreen
import com.mz.game.feature.comic.aggregation.DongmanDetailPlaybackListener
import com.mz.game.feature.comic.aggregation.DongmanDetailScreen
import com.mz.game.feature.comic.aggregation.DongmanHubScreen
import com.mz.game.feature.comic.aggregation.DongmanNav
import com.mz.game.feature.comic.aggregation.buildDongmanPlaybackEngine
import com.mz.game.feature.comic.aggregation.preferSaferDongmanPlayAddresses
import com.mz.game.feature.home.HomeMediaPicksState
import com.mz.game.standin.dongman.DongmanHosts
import com.mz.game.testing.TestDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The 动漫聚合 source of the 聚合 tab (what ComicTabScreen shows for DONGMAN, and the detail the shell's
 * DongmanDetailOverlay opens) against the stand-in's anime hosts, with the hosts /api/app/status hands out.
 * The client's header names are hidden strings, so every anime API call stops in OkHttp before it is sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DongmanScreensTest {
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)

    private val blankHeader = "加载失败：name is empty"

    @Before
    fun setUp() {
        val context = TestDevice.start()
        comicTestStores(context)
        DongmanConfig.init(context)
        runBlocking { AppConfigRepository().fetchAppStatus("4.00").getOrThrow() }
        DongmanHosts.fetched.clear()
    }

    /** The landing; 动漫聚合 opens the hub (调试 → core test page); a tapped video opens its detail. */
    @Composable
    private fun DongmanTab(state: ComicHubState, favorites: DongmanFavoriteRepository? = null) {
        var source by remember { mutableStateOf<ComicAggregationSource?>(null) }
        var opened by remember { mutableStateOf<Pair<DongmanVideoItem, List<DongmanVideoItem>>?>(null) }
        opened?.let { (item, queue) ->
            DongmanDetailScreen(item.id, item.name, onBack = { opened = null }, onOpenDongman = {}, recommendations = queue, repository = favorites)
            return
        }
        when {
            source == null -> ComicAggregationSelectScreen(
                onSourceSelected = { source = it },
                mediaPicks = HomeMediaPicksState(loaded = true),
                onMediaMoreClick = {}, onAnimeClick = {}, onComicClick = {}, onNovelClick = {},
            )
            state.dongmanNav == DongmanNav.Debug -> DongmanCoreTestScreen(onBack = { state.dongmanNav = DongmanNav.Hub })
            else -> AggregationSubScreenShell(
                title = "动漫聚合",
                onBack = { source = null },
                trailing = { TextButton(onClick = { state.dongmanNav = DongmanNav.Debug }) { Text("调试") } },
            ) {
                DongmanHubScreen(state.dongmanHubState, true, { item, queue -> opened = item to queue }, favorites)
            }
        }
    }

    @Test
    fun hubChannelsListSearchAndCoreTestStopAtTheBlankHeaderName() {
        val state = ComicHubState()
        compose.setContent { DongmanTab(state) }
        compose.onNodeWithText("动漫聚合").performClick()
        // Channels and the first channel's list are asked for; OkHttp refuses the blank header name,
        // so nothing reaches the anime API host and the built-in channels stay.
        compose.waitForText(blankHeader)
        assertTrue(DongmanHosts.fetched.none { DongmanHosts.API_HOST in it })
        assertEquals(DongmanApiClient.defaultChannels, state.dongmanHubState.channels)
        assertFalse(state.dongmanHubState.channelsLoaded)

        // A search stops at the same place, in its own list; clearing it returns to the channel list.
        compose.onNode(hasSetTextAction()).performTextInput("星海")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitFor { state.dongmanHubState.listCaches["search:星海"]?.loaded == true }
        assertEquals("name is empty", state.dongmanHubState.listCaches["search:星海"]?.errorMessage)
        compose.onNodeWithContentDescription("清除").performClick()
        compose.waitFor { state.dongmanHubState.appliedKeyword.isEmpty() }

        // The core test page: re-init reports the host from the app status; the channel call fails the same way.
        compose.onNodeWithText("调试").performClick()
        compose.onNodeWithText("强制重新初始化").performClick()
        compose.waitForText("host=https://dongman-api.game-hub.example")
        compose.onNodeWithText("测试频道接口").performClick()
        compose.waitForText("失败：name is empty")
        assertTrue(DongmanHosts.fetched.isEmpty())
    }

    @Test
    fun aFavouriteOpensItsDetailWhoseLoadStopsAtTheBlankHeaderName() {
        val db = Room.inMemoryDatabaseBuilder(TestDevice.context, UserDatabase::class.java).allowMainThreadQueries().build()
        val favorites = DongmanFavoriteRepository(db.dongmanFavoriteDao())
        val saved = DongmanVideoItem(id = 7001, cid = 20, name = "星海旅团", continu = "更新至03集")
        runBlocking { favorites.toggleFavorite(saved, currentlyFavorite = false) }
        val state = ComicHubState()
        compose.setContent { DongmanTab(state, favorites) }
        compose.onNodeWithText("动漫聚合").performClick()
        compose.onNodeWithContentDescription("收藏").performClick()
        compose.waitForText("星海旅团")
        compose.onNodeWithText("更新至03集").assertExists()
        compose.onNodeWithText("星海旅团").performClick()
        // The detail page asks for the video: the same stop; retrying asks again and stops again.
        compose.waitForText(blankHeader)
        compose.onNodeWithText("重试").performClick()
        compose.waitForText(blankHeader)
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForText("更新至03集")
        assertTrue(DongmanHosts.fetched.isEmpty())
        db.close()
    }

    @Test
    fun playSourcesResolveThroughTheGuardAndPlayEndpointAndThePlayerFetchesTheSaferAddress() {
        // What POST /app/video/play answers for episode 1 (that call itself stops at the blank header name).
        val jx = DongmanPlaySource("mzhls", "线路一", "第01集", url = DongmanHosts.sourceUrl(7001, "mzhls", 0))
        val lua = DongmanPlaySource("mzlua", "线路二", "第01集", url = DongmanHosts.sourceUrl(7001, "mzlua", 0), parse = DongmanHosts.LUA_PARSE)
        val addresses = runBlocking { DongmanRepository().resolvePlayAll(listOf(jx, lua)) }.getOrThrow()

        // MzGuard's jx request goes to the play endpoint of the app status, keyed by the source's md5;
        // the Lua rule reads its source page through httpGet.
        val media = "https://${DongmanHosts.MEDIA_HOST}"
        assertEquals(
            listOf("https://${DongmanHosts.PLAY_HOST}/?md5=${DongmanLuaPlayParser.md5Hex(jx.url)}", "${lua.url}?format=json"),
            DongmanHosts.fetched,
        )
        // H.264 before HEVC; the HLS address is signed by MzGuard.
        val urls = preferSaferDongmanPlayAddresses(addresses).map { it.url }
        assertEquals(listOf("$media/v/7001/mzhls/0/720.mp4", "$media/v/7001/mzlua/0/720.mp4"), urls.take(2))
        assertTrue(urls[2], urls[2].startsWith("$media/v/7001/mzhls/0/index.m3u8?sign="))

        // The media3 engine is given the first address and fetches it from the stand-in; the bytes are no video,
        // so the detail's listener walks the other candidates in order (the HLS one: its playlist, then its
        // segment) and shows the retry hint after the last.
        val player = buildDongmanPlaybackEngine(TestDevice.context)
        val candidates = mutableStateOf(urls)
        val index = mutableIntStateOf(0)
        val active = mutableStateOf<String?>(urls[0])
        val playError = mutableStateOf<String?>(null)
        player.addListener(
            DongmanDetailPlaybackListener(mutableStateOf(false), mutableStateOf(false), player, index, candidates, active, playError),
        )
        DongmanHosts.fetched.clear()
        player.setUrl(urls[0], playWhenReady = true)
        waitOnMainLooper { playError.value != null }
        assertEquals(urls + "$media/v/7001/mzhls/0/seg0.ts", DongmanHosts.fetched.distinct())
        assertEquals(urls.size - 1, index.intValue)
        assertEquals(urls.last(), active.value)
        assertEquals("线路失效，请换集重试或稍后再试", playError.value)
        player.release()
    }

    private fun waitOnMainLooper(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; fetched=${DongmanHosts.fetched}" }
            // The player's thread runs on the device clock: let it move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }
}
