package com.mz.game.feature.upload

import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import com.mz.game.testing.DownloadServiceHost
import com.mz.game.testing.DialogDriver.Companion.inDialog
import androidx.core.app.ActivityOptionsCompat
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.repository.ReviewRepository
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareOrientation
import com.mz.game.feature.review.ReviewCenterScreen
import com.mz.game.standin.StandIn
import com.mz.game.testing.MainLooperToast
import com.mz.game.testing.TestDevice
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.runners.MethodSorters
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Upload form and the review center driven through their screens against the stand-in (images decoded as on a device). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(application = Application::class, qualifiers = "w411dp-h1400dp", shadows = [MainLooperToast::class])
class UploadAndReviewTest {
    @get:Rule
    val rule = createComposeRule()

    @Before
    fun setUp() {
        TestDevice.start()
    }

    @After
    fun tearDown() = runBlocking { SessionManager.clearSession() }

    private fun waitText(text: String, substring: Boolean = false) = try {
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        val shown = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text].map { t -> t.text } }
        throw AssertionError("「$text」 not shown; screen: $shown", e)
    }

    private fun waitServer(check: () -> Boolean) = rule.waitUntil(15_000) { synchronized(StandIn.db) { check() } }

    private fun scrollTo(text: String) {
        rule.onNode(hasScrollAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(text, substring = true))
    }

    /** The host's photo pickers: each pick is a fresh image file (the form deletes its copies). */
    private val pickers = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                fun image(): Uri = Uri.fromFile(File.createTempFile("pick", ".png").also { f ->
                    ImageIO.write(BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", f)
                })
                @Suppress("UNCHECKED_CAST")
                val result = if (contract is ActivityResultContracts.GetMultipleContents) listOf(image(), image()) else image()
                dispatchResult(requestCode, result as O)
            }
        }
    }

    @Test
    fun theSuggestedOrientationReadsShortKeywordsAsWholeWords() {
        // "sm" inside "SmartDNS" or "ntr" inside "Control" is no adult keyword; standing alone it is.
        assertEquals(SoftwareOrientation.GENERAL, SoftwareOrientation.classify("SmartDNS Control", categoryName = "实用软件"))
        assertEquals(SoftwareOrientation.ADULT, SoftwareOrientation.classify("SM 合集", categoryName = "实用软件"))
    }

    @Test
    fun uploadFormRefusesIncompleteThenSubmitsForReview() {
        TestDevice.signIn("alice")
        var submitted = false
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickers) {
                UploadGameScreen("爱丽丝的简介", "爱丽丝", onBack = {}, onSubmitted = { submitted = true })
            }
        }
        waitText("应用名称")
        scrollTo("提交审核")
        rule.onNodeWithText("提交审核").performClick()
        waitText("请填写应用名称")

        scrollTo("应用名称")
        rule.onNode(hasText("应用名称") and hasSetTextAction()).performTextInput("星之花园")
        rule.onNode(
            hasClickAction() and hasAnySibling(hasText("点击上传图标", substring = true)) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription),
        ).performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("图标")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("添加预览图").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("删除")).fetchSemanticsNodes().size == 2 }
        // The package comes from the user's cloud files of the chosen platform, listed by the server.
        scrollTo("安卓游戏")
        rule.onNodeWithText("安卓游戏").performClick()
        scrollTo("点击选择网盘文件")
        rule.inDialog({ rule.onNode(hasClickAction() and hasAnyAncestor(hasText("点击选择网盘文件")), useUnmergedTree = true).performClick() }) {
            waitUntil { hasText("star-garden-0.1.apk", substring = true) }
            click("star-garden-0.1.apk", substring = true)
        }
        waitText("star-garden-0.1.apk (", substring = true)
        // Still no introduction: refused.
        scrollTo("提交审核")
        rule.onNodeWithText("提交审核").performClick()
        waitText("请填写应用介绍")
        scrollTo("应用介绍")
        rule.onNode(hasText("介绍") and hasSetTextAction()).performTextInput("种花养星的休闲小游戏")
        scrollTo("提交审核")
        rule.onNodeWithText("提交审核").performClick()
        rule.waitUntil(15_000) { submitted }

        val created = synchronized(StandIn.db) { StandIn.db.software.first { it.title == "星之花园" } }
        assertEquals("pending", created.status)
        assertEquals("u-alice", created.uploaderId)
        assertEquals("f-8", created.fileId)
        assertEquals("android", created.platform)
        assertEquals(2, created.previewKeys.size)
        assertTrue(created.iconKey.isNotBlank())
    }

    @Test
    fun editingASubmissionSendsItBackToReview() {
        // A reviewer edits alice's submission (a game's detail offers 编辑 to reviewers and admins).
        TestDevice.signIn("reviewer", "review123")
        var saved = false
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickers) {
                UploadGameScreen("", "爱丽丝", onBack = {}, onSubmitted = { saved = true }, editSubmissionId = "sw-1")
            }
        }
        waitText("编辑投稿")
        waitText("星落远征")
        rule.onNode(hasText("星落远征") and hasSetTextAction()).performTextReplacement("星落远征 重制版")
        scrollTo("保存修改")
        rule.onNodeWithText("保存修改").performClick()
        rule.waitUntil(15_000) { saved }
        val sw = synchronized(StandIn.db) { StandIn.db.software.first { it.id == "sw-1" } }
        assertEquals("星落远征 重制版", sw.title)
        assertEquals("pending", sw.status)
        assertEquals(2, sw.previewKeys.size)
    }

    @Test
    fun reviewerDownloadsAndApprovesASubmissionIntoTheStore() {
        TestDevice.signIn("alice")
        assertTrue(runBlocking { SoftwareRepository().fetchSoftwareDetail("sw-6") }.isFailure)
        TestDevice.signIn("reviewer", "review123")
        val host = DownloadServiceHost(TestDevice.context as Application) { rule.waitForIdle() }
        rule.setContent { ReviewCenterScreen(onBack = {}, onOpenDownloads = {}, onOpenUserProfile = { _, _ -> }) }
        waitText("塔防纪元")
        rule.onNodeWithText("塔防纪元").performClick()
        waitText("下载安装包")
        // The package goes to the download manager through the review download route.
        rule.onNodeWithText("下载安装包").performClick()
        val task = host.awaitTask("sw-6") { it.status == "completed" }
        assertTrue(File(task.localPath).length() > 0)
        host.close()
        rule.onNodeWithText("通过").performClick()
        waitServer { StandIn.db.software.first { it.id == "sw-6" }.status == "approved" }
        waitText("暂无待审核应用")
        // Now public: other users open it in the store.
        TestDevice.signIn("alice")
        assertEquals("塔防纪元", runBlocking { SoftwareRepository().fetchSoftwareDetail("sw-6") }.getOrThrow().name)
        assertTrue(synchronized(StandIn.db) { StandIn.db.notifications.any { it.userId == "u-bob" && it.type == "software_approved" } })
    }

    @Test
    fun reviewerRejectsAHotPostWithReasonAndApprovesAComment() {
        TestDevice.signIn("admin", "admin123")
        rule.setContent { ReviewCenterScreen(onBack = {}, onOpenDownloads = {}, onOpenUserProfile = { _, _ -> }) }
        waitText("热点")
        rule.onNodeWithText("热点").performClick()
        waitText("出售游戏账号")
        rule.onNodeWithText("出售游戏账号").performClick()
        waitText("退回")
        rule.inDialog({ rule.onNodeWithText("退回").performClick() }) {
            type("禁止交易账号")
            click("确定退回")
        }
        waitServer { StandIn.db.posts.first { it.id == "hp-4" }.let { it.status == "rejected" && it.rejectReason == "禁止交易账号" } }

        rule.onNodeWithText("评论").performClick()
        waitText("求出 PC 版")
        rule.onNodeWithText("通过").performClick()
        waitServer { StandIn.db.comments.first { it.id == "c-5" }.status == "approved" }
    }

    @Test
    fun usersWithoutReviewRightsGetNoReviewCenter() {
        TestDevice.signIn("alice")
        rule.setContent { ReviewCenterScreen(onBack = {}, onOpenDownloads = {}, onOpenUserProfile = { _, _ -> }) }
        waitText("仅管理员或审核员可使用审核中心")
        assertTrue(rule.onAllNodes(hasText("塔防纪元")).fetchSemanticsNodes().isEmpty())
        // The server refuses her too.
        assertTrue(runBlocking { ReviewRepository().fetchPendingSoftware(1) }.isFailure)
    }
}
