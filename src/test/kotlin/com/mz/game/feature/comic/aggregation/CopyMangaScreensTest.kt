package com.mz.game.feature.comic.aggregation

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Environment
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.mz.game.data.local.CopyNovelChapterCache
import com.mz.game.data.local.CopyNovelReaderSettingsStore
import com.mz.game.data.local.CopyNovelReaderTheme
import com.mz.game.data.local.CopyNovelReadingProgressStore
import com.mz.game.data.local.UserDatabase
import com.google.gson.JsonParser
import com.mz.game.data.remote.copymanga.CopyMangaClient
import com.mz.game.data.repository.CopyMangaFavoriteRepository
import com.mz.game.data.repository.CopyMangaRepository
import com.mz.game.feature.comic.comicTestStores
import com.mz.game.feature.comic.waitFor
import com.mz.game.feature.comic.waitForText
import com.mz.game.feature.home.HomeTabState
import com.mz.game.feature.search.SearchScreen
import com.mz.game.standin.StandIn
import com.mz.game.testing.MainLooperToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

/**
 * The CopyManga part of the 聚合 tab against the stand-in: the hub, a comic's detail and reader, a
 * downloaded comic read from its files, a whole novel downloaded and read with the place kept, and
 * the search page's CopyManga sections. Screens are wired as ComicTabScreen and the shell's
 * overlays wire them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [MainLooperToast::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CopyMangaScreensTest {
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)

    private lateinit var context: Context

    @Before
    fun setUp() {
        StandIn.start().reset()
        context = ApplicationProvider.getApplicationContext()
        comicTestStores(context)
        CopyNovelReaderSettingsStore.init(context)
        CopyNovelReadingProgressStore.init(context)
        CopyNovelChapterCache.init(context)
    }

    private fun grantStorage() {
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().path)
        shadowOf(context as Application).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theHubListsNewestComicsFiltersByThemeSearchesAndSwitchesToNovels() {
        val state = CopyMangaHubState()
        val opened = mutableListOf<String>()
        compose.setContent {
            CopyMangaHubScreen(state, tabVisible = true, onComicClick = { opened += it.pathWord }, onNovelClick = { opened += it.pathWord })
        }
        compose.waitForText("星途冒险")
        assertTrue(shown("海风行") && shown("小屋日记"))

        compose.onNodeWithText("日常").performClick()
        compose.waitFor { !shown("海风行") }
        assertTrue(shown("小屋日记"))

        compose.onNode(hasSetTextAction()).performTextInput("星途")
        compose.onNode(hasSetTextAction()).performImeAction()
        compose.waitFor { !shown("小屋日记") && shown("星途冒险") }

        compose.onNodeWithContentDescription("清除").performClick()
        compose.onNodeWithText("小说").performClick()
        compose.waitForText("雨之音")
        compose.onNodeWithText("雨之音").performClick()
        assertEquals(listOf("yuzhiyin"), opened)
    }

    @Test
    fun aComicIsFavouritedAndItsChapterReadUpToTheNextOne() {
        val db = Room.inMemoryDatabaseBuilder(context, UserDatabase::class.java).allowMainThreadQueries().build()
        val favorites = CopyMangaFavoriteRepository(db.copyMangaFavoriteDao())
        var nav by mutableStateOf<CopyNovelReaderNav?>(null)
        compose.setContent {
            val reading = nav
            if (reading == null) {
                CopyMangaDetailScreen(
                    pathWord = "haifengxing",
                    onBackClick = {},
                    onChapterClick = { detail, chapter -> nav = CopyNovelReaderNav(detail.pathWord, detail.title, chapter, detail.chapters) },
                    favoriteRepository = favorites,
                )
            } else {
                CopyMangaReaderScreen(reading.pathWord, reading.chapter, reading.chapters, onBack = { nav = null }, onNavigateChapter = { nav = reading.copy(chapter = it) })
            }
        }
        compose.waitForText("第2话 群岛")
        compose.onNodeWithText("加入收藏").performClick()
        compose.waitFor { runBlocking { favorites.observeIsFavorite("haifengxing", "comic").first() } }
        assertEquals("林岚", runBlocking { favorites.observeFavorites("comic").first() }.single().author)

        // The stand-in sends the pages shuffled with their places in `words`; the client puts them in order.
        val pages = runBlocking { CopyMangaRepository().fetchComicChapterImages("haifengxing", "hf-c1").getOrThrow() }.imageUrls
        assertEquals(listOf("1.png", "2.png", "3.png"), pages.map { it.substringAfterLast('/') })

        compose.onNodeWithText("第1话 出港").performClick()
        compose.waitForText("1 / 3")
        compose.waitForIdle()
        // Loading pages keep a page's height, so the chapter opens at its first page.
        assertEquals("hf-c1", nav?.chapter?.uuid)
        // Reaching the end of the chapter moves on to the next one.
        compose.onNode(hasScrollAction()).performScrollToKey("next-chapter-footer")
        compose.waitFor { nav?.chapter?.uuid == "hf-c2" }
        compose.waitForText("/ 2")
        compose.onNodeWithText("第2话 群岛").assertExists()
    }

    @Test
    fun aDownloadedComicIsReadFromItsFiles() {
        grantStorage()
        var downloads by mutableStateOf(false)
        var nav by mutableStateOf<CopyNovelReaderNav?>(null)
        compose.setContent {
            val reading = nav
            when {
                reading != null -> CopyMangaReaderScreen(reading.pathWord, reading.chapter, reading.chapters, onBack = { nav = null })
                downloads -> AggregationDownloadedScreen(
                    onBack = {}, onOpenComicReader = { nav = it }, onOpenNovelReader = {}, initialTab = AggregationDownloadTab.CopyComic,
                )
                else -> CopyMangaDetailScreen("xiaowuriji", onBackClick = {}, onChapterClick = { _, _ -> }, onDownloadClick = { downloads = true })
            }
        }
        compose.waitForText("第1话 春")
        compose.onNodeWithText("下载").performClick()
        compose.waitFor(30_000) { CopyComicDownloadManager.progressFor("xiaowuriji")?.status == CopyDownloadStatus.Completed }
        val (dir, info) = CopyComicDownloadStore.findByPathWord("xiaowuriji")!!
        assertTrue(info.complete)

        compose.waitForText("小屋日记")
        compose.onNodeWithText("小屋日记").performClick()
        compose.waitForText("第1话 春")
        compose.onNodeWithText("第1话 春").performClick()
        // The reader takes the chapter's page files and marks it as local.
        compose.waitForText("本地")
        compose.waitForText("1 / 2")
        assertTrue(dir.exists())
    }

    @Test
    @Config(qualifiers = "w411dp-h1400dp") // the settings sheet fits
    fun aNovelIsDownloadedWholeAndTheReaderKeepsThePlace() {
        grantStorage()
        var nav by mutableStateOf<CopyNovelReaderNav?>(null)
        compose.setContent {
            val reading = nav
            if (reading == null) {
                CopyNovelDetailScreen(
                    pathWord = "yuzhiyin",
                    onBackClick = {},
                    onChapterClick = { detail, chapter -> nav = CopyNovelReaderNav(detail.pathWord, detail.title, chapter, detail.chapters) },
                )
            } else {
                CopyNovelReaderScreen(
                    reading.pathWord, reading.bookTitle, reading.chapter, reading.chapters,
                    onBack = { nav = null }, onSwitchChapter = { nav = reading.copy(chapter = it) },
                )
            }
        }
        compose.waitForText("第一卷 书店")
        compose.onNodeWithText("下载全本").performClick()
        compose.waitFor(30_000) { CopyNovelDownloadManager.progressFor("yuzhiyin")?.status == CopyDownloadStatus.Completed }
        assertNotNull(CopyNovelDownloadStore.readChapter("yuzhiyin", "yz-v2"))
        compose.waitForText("已下载")

        compose.onNodeWithText("第一卷 书店").performClick()
        compose.waitForText("雨落在石板路上。")
        compose.onNode(hasScrollAction()).performTouchInput { swipeUp() }
        compose.waitFor { (CopyNovelReadingProgressStore.loadChapter("yuzhiyin", "yz-v1")?.scrollOffsetPx ?: 0) > 0 }
        assertTrue(!compose.onNodeWithText("雨落在石板路上。").isDisplayed())
        compose.onNodeWithText("返回").performClick()

        // Reopened, the reader goes back to the saved place.
        compose.waitForText("第二卷 旧书")
        compose.onNodeWithText("第一卷 书店").performClick()
        compose.waitFor { shown("（2）书店的门铃响了。") && !compose.onNodeWithText("雨落在石板路上。").isDisplayed() }

        // Theme and font are kept for the next reading; the catalogue switches volumes.
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("DARK").performClick()
        compose.onNodeWithText("保存").performClick()
        compose.waitFor { CopyNovelReaderSettingsStore.load().theme == CopyNovelReaderTheme.DARK }
        compose.onNodeWithText("卷目录").performClick()
        compose.onAllNodesWithText("第二卷 旧书").onLast().performClick()
        compose.waitForText("地图的终点是钟楼。")
    }

    @Test
    fun theLandingShowsHomesCopyMangaPicksAndOpensOne() {
        // The 聚合 tab asks Home to refresh its extras (ComicTabScreen's onRefreshExtras).
        val home = HomeTabState()
        runBlocking { home.refreshExtras(context) }
        val opened = mutableListOf<String>()
        compose.setContent {
            ComicAggregationSelectScreen(
                onSourceSelected = {}, mediaPicks = home.mediaPicks, onMediaMoreClick = {}, onAnimeClick = {},
                onComicClick = { opened += it.pathWord }, onNovelClick = { opened += it.pathWord },
            )
        }
        compose.waitForText("放学后的天台")
        compose.onNodeWithText("海风行").performClick()
        assertEquals(listOf("haifengxing"), opened)
    }

    @Test
    fun searchShowsCopyMangaComicsAndNovels() {
        val opened = mutableListOf<String>()
        compose.setContent {
            SearchScreen(
                initialQuery = "雨", onBack = {}, onGameClick = {}, onHotPostClick = {},
                onCopyComicClick = { opened += it.pathWord }, onCopyNovelClick = { opened += it.pathWord },
                onJinmanClick = {}, onDongmanClick = {},
            )
        }
        compose.waitForText("雨之音")
        compose.onNodeWithText("雨之音").performClick()
        assertEquals(listOf("yuzhiyin"), opened)
    }

    @Test
    fun aWorksPageEndsAtItsLastItemSoTheNextPageStartsAfterIt() {
        fun page(offset: Int, size: Int, total: Int?) = JsonParser.parseString(
            """{"code":200,"results":{"list":[${(1..size).joinToString(",") { """{"comic":{"path_word":"w${offset + it}","name":"n"}}""" }}]${total?.let { ",\"total\":$it" } ?: ""}}}""",
        ).asJsonObject
        val first = CopyMangaClient.parseWorksPage(page(0, 21, 30), 0, 21)
        assertEquals(20 to true, first.offset to first.hasMore)
        val second = CopyMangaClient.parseWorksPage(page(first.offset + 1, 9, 30), first.offset + 1, 21)
        assertEquals(29 to false, second.offset to second.hasMore)
        // Without a total, a short page is the last one.
        assertEquals(false, CopyMangaClient.parseWorksPage(page(0, 5, null), 0, 21).hasMore)
    }
}
