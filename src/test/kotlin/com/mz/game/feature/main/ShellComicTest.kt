package com.mz.game.feature.main

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.mz.game.testing.AppHost
import com.mz.game.testing.MainLooperToast
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The 聚合 layers the shell places: the downloads overlay, a 禁漫 work's detail over the tab, and a CopyManga work
 * opened from the search into the 聚合 tab.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [MainLooperToast::class])
class ShellComicTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppHost(rule)

    @After fun tearDown() = app.close()

    @Test fun aggregationDownloadsFromTheCopyMangaHub() {
        app.launchAndLogin().tap("聚合").tap("拷贝漫画").tap("下载")
        app.waitFor("已下载").waitFor("拷贝小说")
    }

    @Test fun backInADownloadedComicsReaderShowsItsLocalDetailAgain() {
        app.launchAndLogin().tap("聚合").tap("拷贝漫画").tap("海风行").waitFor("章节（2）").tap("下载")
        app.waitFor("已下载，可离线阅读").tap("海风行").waitFor("本机章节")
        // The local detail's chapter; the work's own detail lies under it.
        app.tap("第2话 群岛", 2).waitFor("本地")
        app.back().waitGone("本地")
        check(app.hasText("本机章节")) { app.texts().joinToString(" | ") }
    }

    @Test fun backOnAJmanDetailReturnsToTheHubWithItsLine() {
        // The lines are picked once their speed test ends (the fastest is marked).
        app.launchAndLogin().tap("聚合").tap("禁漫天堂").waitFor("最快").tap("线路一（电信）").tap("星海旅人")
        app.waitFor("作品详情")
        app.back().waitGone("作品详情").waitFor("线路一（电信）").waitFor("星海旅人")
    }

    @Test fun copyMangaWorkFromTheSearch() {
        app.launchAndLogin().tap("搜索")
        app.type("0", "海风").imeAction()
        app.tap("海风行")
        // The shell switches to the 聚合 tab with the work's detail open in the CopyManga hub.
        app.waitFor("少年驾船穿过群岛的故事。").waitFor("第1话 出港")
    }
}
