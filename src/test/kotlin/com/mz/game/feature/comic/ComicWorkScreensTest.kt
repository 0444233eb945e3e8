package com.mz.game.feature.comic

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.os.Environment
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.test.core.app.ApplicationProvider
import androidx.room.Room
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.remote.dto.ComicChapterDto
import com.mz.game.data.repository.ComicFavoriteRepository
import com.mz.game.data.repository.ComicRepository
import com.mz.game.standin.StandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * A 禁漫 work on the member CDN line: its detail, the online reader, a whole-work download read
 * offline, and favourites. Each screen is wired as the shell's overlays wire it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComicWorkScreensTest {
    // Effects run on the main thread after the frame that starts them, as on a device.
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)

    private lateinit var context: Context

    @Before
    fun setUp() {
        StandIn.start().reset()
        context = ApplicationProvider.getApplicationContext()
        comicTestStores(context)
        memberOnCdnLine()
    }

    @Test
    fun aWorkOpensItsChaptersAndTheReaderShowsDescrambledPagesThenTheNextChapter() {
        var reading by mutableStateOf<Pair<ComicChapterDto, List<ComicChapterDto>>?>(null)
        compose.setContent {
            val nav = reading
            if (nav == null) {
                ComicDetailScreen(
                    workId = 410001,
                    onBack = {},
                    onStartReadingChapter = { chapter, detail -> reading = chapter to detail.chapters.orEmpty().sortedBy { it.sort } },
                )
            } else {
                ComicReaderScreen(
                    chapterId = nav.first.id,
                    chapterTitle = nav.first.displayName(),
                    onBack = { reading = null },
                    chapters = nav.second,
                    onSwitchChapter = { next -> reading = next to nav.second },
                )
            }
        }
        compose.waitForText("第2话 风暴")
        compose.onNodeWithText("15400 观看 · 820 喜欢").assertExists()
        compose.onNodeWithText("第1话 起航").performClick()
        compose.waitForDescription("第 1 页")

        // The page is served cut into reversed stripes; the reader puts them back in order, so its
        // red channel grows from the top row to the bottom one.
        val page = runBlocking { ComicRepository().fetchChapterRead(510001).getOrThrow() }.let { read ->
            val first = read.pages!!.first()
            ComicPageBitmapCache.get(ComicPageBitmapCache.cacheKey(first.imageUrl, read.chapterId, read.scrambleId, first.alt))!!
        }
        val reds = listOf(0, page.height / 2, page.height - 1).map { Color.red(page.getPixel(page.width / 2, it)) }
        assertEquals(reds.sorted(), reds)
        assertTrue(reds.first() < reds.last())

        // Reaching the end of the chapter moves on to the next one.
        compose.onNode(hasScrollAction()).performScrollToKey("next-chapter-footer")
        compose.waitFor { reading?.first?.id == 510002L }
        compose.waitForText("第2话 风暴")
    }

    @Test
    fun aDownloadedWorkIsReadOfflineFromItsFiles() {
        // The user grants all-files access in the system settings (the device's part).
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().path)
        shadowOf(context as Application).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        var local by mutableStateOf<Pair<File, ComicLocalInfo>?>(null)
        var chapter by mutableStateOf<ComicLocalChapterInfo?>(null)
        compose.setContent {
            val work = local
            val open = chapter
            when {
                work != null && open != null -> ComicLocalReaderScreen(
                    title = open.name,
                    images = ComicDownloadStore.listChapterPages(File(work.first, open.folder)),
                    onBackClick = { chapter = null },
                    allChaptersInWork = work.second.chapters,
                    currentChapterId = open.id,
                    onOpenOtherChapter = { chapter = it },
                )
                work != null -> ComicLocalDetailScreen(
                    workDir = work.first,
                    albumInfo = work.second,
                    onBackClick = { local = null },
                    onReadChapter = { chapter = it },
                    onDeleteDownloaded = {},
                )
                // 「查看已下载」 opens the downloads, where the work is picked.
                else -> ComicDetailScreen(
                    workId = 410001,
                    onBack = {},
                    onStartReadingChapter = { _, _ -> },
                    onJmDownloadSuccess = { local = ComicDownloadStore.findByWorkId(410001) },
                )
            }
        }
        compose.waitForText("第1话 起航")
        compose.onNodeWithContentDescription("下载").performClick()
        compose.waitFor(30_000) { ComicDownloadManager.progressFor(410001)?.status == ComicDownloadStatus.Completed }
        compose.waitForText("查看已下载")
        compose.onNodeWithText("查看已下载").performClick()

        val (dir, info) = ComicDownloadStore.findByWorkId(410001)!!
        assertTrue(info.complete)
        assertEquals(listOf(3, 3), info.chapters.map { ComicDownloadStore.listChapterPages(File(dir, it.folder)).size })
        assertTrue(ComicLocalPaths.coverFile(dir).length() > 0)

        // The chapter list and pages come from the work's folder.
        compose.waitForText("3 页")
        compose.onNodeWithText("第2话 风暴").performClick()
        compose.waitForDescription("第 1 页")
        compose.onNodeWithText("第2话 风暴").assertExists()
        // Pages have no height until their image is decoded; the user scrolls what has shown.
        compose.waitFor { compose.onNodeWithContentDescription("第 1 页").fetchSemanticsNode().size.height > 0 }
        compose.onNode(hasScrollAction()).performScrollToIndex(2)
        compose.waitForDescription("第 3 页")
    }

    @Test
    fun aFavouriteIsStoredAndListedInTheHub() {
        val db = Room.inMemoryDatabaseBuilder(context, UserDatabase::class.java).allowMainThreadQueries().build()
        val repository = ComicFavoriteRepository(db.comicFavoriteDao())
        var hub by mutableStateOf(false)
        val opened = mutableListOf<Long>()
        val state = ComicHubState()
        compose.setContent {
            if (!hub) {
                ComicDetailScreen(410003, onBack = { hub = true }, onStartReadingChapter = { _, _ -> }, comicFavoriteRepository = repository)
            } else {
                ComicHubScreen(state, emptyList(), tabVisible = true, onWorkClick = { opened += it.id }, favoriteRepository = repository)
            }
        }
        compose.waitForText("第三杯")
        compose.onNodeWithContentDescription("收藏").performClick()
        compose.waitFor { runBlocking { repository.observeIsFavorite(410003).first() } }
        val saved = runBlocking { repository.observeFavorites().first() }.single()
        assertEquals(listOf("剑与茶", "墨川", "武侠"), listOf(saved.title, saved.author, saved.categoryTitle))

        hub = true
        state.toggleFavorites()
        compose.waitForText("剑与茶")
        compose.onNodeWithText("剑与茶").performClick()
        assertEquals(listOf(410003L), opened)
    }
}
