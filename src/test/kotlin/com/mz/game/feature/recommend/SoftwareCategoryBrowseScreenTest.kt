package com.mz.game.feature.recommend

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mz.game.standin.Software
import com.mz.game.standin.StandIn
import com.mz.game.testing.TestDevice
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The category browser: platform and category reach the software list in their own query slots. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1800dp")
class SoftwareCategoryBrowseScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        TestDevice.start()
        TestDevice.login("alice")
    }

    private fun ComposeContentTestRule.awaitText(text: String) =
        waitUntil(30_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeContentTestRule.awaitGone(text: String) =
        waitUntil(30_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun categoryBrowserSendsCategoryAndPlatformInTheirOwnSlots() {
        compose.setContent { SoftwareCategoryBrowseScreen(onBackClick = {}, onGameClick = {}) }
        compose.awaitText("极速清理")

        // Platform alone goes out as the virtual platform category.
        compose.onNodeWithText("PC").performClick()
        compose.awaitGone("极速清理")
        compose.awaitText("像素跑者")

        // Category with a platform: categoryId=cat-action, platform=android.
        compose.onNodeWithText("安卓").performClick()
        compose.awaitText("动作冒险")
        compose.onNodeWithText("动作冒险").performClick()
        compose.awaitText("星落远征")
        compose.onNodeWithText("像素跑者").assertDoesNotExist()
        compose.onNodeWithText("极速清理").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w411dp-h9000dp")
    fun aGridStillNearItsEndAfterAPageAsksForTheNextOne() {
        synchronized(StandIn.db) { repeat(45) { StandIn.db.software += Software(id = "sw-more-$it", title = "补充软件$it", createdAt = 1L + it) } }
        compose.setContent { SoftwareCategoryBrowseScreen(onBackClick = {}, onGameClick = {}) }
        compose.awaitText("补充软件44")
        // Every page fits on the screen, so each one appended is followed by the next until the last.
        compose.awaitText("补充软件0")
    }
}
