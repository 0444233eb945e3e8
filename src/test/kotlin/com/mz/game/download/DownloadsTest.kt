package com.mz.game.download

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.mz.game.data.remote.ExternalHubImageLoader
import com.mz.game.data.repository.ExternalResourceRepository
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.ExternalResourceDisplayItem
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.detail.GameDetailScreen
import com.mz.game.feature.download.DownloadManagerScreen
import com.mz.game.feature.external.ExternalResourceDetailScreen
import com.mz.game.standin.Files
import com.mz.game.standin.HostHandler
import com.mz.game.standin.StandIn
import com.mz.game.testing.DownloadServiceHost
import com.mz.game.testing.TestDevice
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Downloads against the stand-in's file hosts, through the real entry, engine, service and screens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadsTest {
    @get:Rule
    val compose = createComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var host: DownloadServiceHost
    private lateinit var game: SoftwareDisplayItem

    @Before
    fun setUp() {
        TestDevice.start()
        TestDevice.signIn("alice")
        host = DownloadServiceHost(app) { compose.waitForIdle() }
        game = runBlocking { SoftwareRepository().fetchSoftwareDetail("sw-1").getOrThrow() }
    }

    @After
    fun tearDown() = host.close()

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun served(fileId: String) = synchronized(StandIn.db) { sha256(Files.bytes(StandIn.db.file(fileId)!!)) }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    @Test
    fun detailButtonDownloadsAGameThatOpensAndThatTheManagerVerifies() {
        val screen = mutableStateOf("detail")
        compose.setContent {
            if (screen.value == "detail") GameDetailScreen(game, SoftwareRepository(), {}, { _, _ -> }, {})
            else DownloadManagerScreen(onBack = {})
        }
        waitFor { compose.onAllNodes(hasText("下载") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("下载") and hasClickAction()).performClick()
        compose.onNodeWithText("普通超速下载").performClick()
        val task = host.awaitTask("sw-1") { it.status == "completed" }
        assertEquals(served("f-1"), sha256(File(task.localPath).readBytes()))

        // The button now opens the verified file: the system installer gets it.
        waitFor { compose.onAllNodes(hasText("打开") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("打开") and hasClickAction()).performClick()
        var started: Intent? = null
        waitFor { started = started ?: shadowOf(app).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
        assertEquals("com.mz.game.fileprovider", started!!.data!!.authority)

        screen.value = "manager"
        waitFor { compose.onAllNodesWithTextCount("星落远征") > 0 && compose.onAllNodesWithTextCount("下载完成") > 0 }
        // One changed byte: same size, other hash. The manager refuses to install it.
        RandomAccessFile(task.localPath, "rw").use { it.seek(it.length() / 2); val b = it.read(); it.seek(it.length() / 2); it.write(b xor 0xFF) }
        compose.onNodeWithText("安装").performClick()
        waitFor { compose.onAllNodesWithTextCount("文件校验未通过") > 0 }
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pauseAndResumeContinueFromTheBytesOnDisk() {
        StandIn.db.config.standardSpeedLimitBps = 24L * 1024
        val ranges = CopyOnWriteArrayList<String>()
        val files = Files.downloadHost()
        StandIn.hosts.put("download.appsite.example", handler = HostHandler { req ->
            ranges += req.header("range").orEmpty()
            files.handle(req)
        })
        try {
            runBlocking { AppDownloadManager.enqueue(game) }.getOrThrow()
            val running = host.awaitTask("sw-1") { it.downloadedBytes >= 16 * 1024 }
            AppDownloadManager.pause(running.id)
            val paused = host.awaitTask("sw-1") { it.status == "paused" }
            host.awaitServiceStopped()
            AppDownloadManager.resume(paused.id)
            val done = host.awaitTask("sw-1") { it.status == "completed" }
            assertEquals(served("f-1"), sha256(File(done.localPath).readBytes()))
            assertEquals("", ranges.first())
            val resumedFrom = ranges.last().removePrefix("bytes=").removeSuffix("-").toLong()
            assertTrue("resumed from $resumedFrom of ${paused.downloadedBytes}", resumedFrom >= paused.downloadedBytes)
        } finally {
            StandIn.hosts.put("download.appsite.example", handler = files)
        }
    }

    @Test
    fun aReadLargerThanTheSpeedLimitStillPasses() {
        // One 8 KiB read under a 1 KiB/s limit: an empty window lets it through instead of waiting forever.
        val reader = Thread { DownloadSpeedLimiter(1024).acquire(8192) }.apply { isDaemon = true; start(); join(3_000) }
        assertFalse(reader.isAlive)
    }

    @Test
    fun unfinishedDownloadsResumeWhenTheAppStarts() {
        // Enqueued, but the process ended before the service ran: the task is left pending.
        runBlocking { AppDownloadManager.enqueue(game, DownloadPathIds.STANDARD_STABLE) }.getOrThrow()
        host.dropPendingStarts()
        assertEquals("pending", runBlocking { AppDownloadManager.getLatestTask("sw-1") }!!.status)
        AppDownloadManager.resumeAll().getOrThrow() // MainActivity.onStart
        val done = host.awaitTask("sw-1") { it.status == "completed" }
        assertEquals(served("f-1"), sha256(File(done.localPath).readBytes()))
    }

    @Test
    fun externalResourceShowsReviewsAndDownloadsThroughTheHub() {
        ExternalHubImageLoader.init(app) // as MzApplication does
        runBlocking { ExternalResourceRepository().loginHub("apkhub", "demo", "demo123").getOrThrow() }
        compose.setContent {
            ExternalResourceDetailScreen(ExternalResourceDisplayItem(id = "3001", sourceId = "apkhub", name = "银河矿工"), onBackClick = {})
        }
        waitFor { compose.onAllNodesWithTextCount("评论") > 0 }
        compose.onNodeWithText("评论").performClick()
        waitFor { compose.onAllNodesWithTextCount("后期有点肝") > 0 }
        compose.onNodeWithText("下载").performClick()
        val done = host.awaitTask("apkhub:3001") { it.status == "completed" }
        val fileId = synchronized(StandIn.db) { StandIn.db.hubResources.first { it.id.toString() == "3001" }.fileId }
        assertEquals(served(fileId), sha256(File(done.localPath).readBytes()))
    }

    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text), useUnmergedTree = true).fetchSemanticsNodes().size
}
