package com.mz.game.feature.comic

import android.app.Application
import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dongman.DongmanDanmakuItem
import com.mz.game.feature.comic.aggregation.DanmakuSettings
import com.mz.game.feature.comic.aggregation.DanmakuSettingsPanel
import com.mz.game.feature.comic.aggregation.DongmanDanmakuOverlay
import com.mz.game.feature.comic.aggregation.DongmanPlaybackEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The player's danmaku layer: which items fly at the current position, and the settings panel's switch. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DanmakuOverlayTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** A player standing still at 10 s, playing (the overlay only reads these two). */
    private class StillPlayer(private val positionMs: Long) : DongmanPlaybackEngine {
        override fun createVideoView(context: Context): View = View(context)
        override fun bindVideoView(view: View) {}
        override fun setUrl(url: String, playWhenReady: Boolean) {}
        override fun play() {}
        override fun pause() {}
        override fun stopAndClear() {}
        override fun seekTo(positionMs: Long) {}
        override fun setSpeed(speed: Float) {}
        override fun isPlaying() = true
        override fun getCurrentPositionMs() = positionMs
        override fun getDurationMs() = 60_000L
        override fun addListener(listener: DongmanPlaybackEngine.Listener) {}
        override fun removeListener(listener: DongmanPlaybackEngine.Listener) {}
        override fun release() {}
    }

    @Test
    fun itemsAtThePositionFlyInItemsElsewhereWaitAndTheSwitchClearsTheLayer() {
        val red = 0xFFFF0000.toInt()
        val green = 0xFF00FF00.toInt()
        val blue = 0xFF0000FF.toInt()
        val items = listOf(
            DongmanDanmakuItem(id = 1, timePointMs = 10_300, text = "MMMMMMMM", colorArgb = red),
            DongmanDanmakuItem(id = 2, timePointMs = 12_000, text = "MMMMMMMM", colorArgb = green),
            DongmanDanmakuItem(id = 3, timePointMs = 9_000, text = "MMMMMMMM", colorArgb = blue),
        )
        var settings by mutableStateOf(DanmakuSettings(opacity = 1f))
        var panel by mutableStateOf(true)
        compose.mainClock.autoAdvance = false
        compose.setContent {
            Column {
                Box(Modifier.size(320.dp, 180.dp).testTag("layer")) {
                    DongmanDanmakuOverlay(StillPlayer(10_000), items, settings)
                }
                DanmakuSettingsPanel(panel, settings, { panel = false }, { settings = it }, Modifier.size(320.dp, 400.dp))
            }
        }
        // The layer launches nothing before it has been drawn once (its width is unknown until then).
        colours()
        compose.mainClock.advanceTimeBy(3_000)
        val colours = colours()
        // Within −350…+700 ms of the position: launched; 2 s ahead or 1 s behind: not (yet).
        assertTrue(colours.toString(), red in colours)
        assertTrue(green !in colours && blue !in colours)

        // 开启弹幕 off: the layer is cleared and draws nothing.
        compose.onNodeWithText("开启弹幕").assertExists()
        compose.onNodeWithText("弹幕设置").assertExists()
        onAllSwitch().performClick()
        compose.mainClock.advanceTimeBy(500)
        assertEquals(false, settings.enabled)
        assertTrue(red !in colours())
    }

    private fun onAllSwitch() = compose.onNode(androidx.compose.ui.test.isToggleable())

    /** The opaque pure colours drawn on the layer (the window drawn into a bitmap, as the screen shows it). */
    private fun colours(): Set<Int> {
        val bounds = compose.onNodeWithTag("layer").fetchSemanticsNode().boundsInWindow
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val found = HashSet<Int>()
        for (x in bounds.left.toInt() until bounds.right.toInt()) for (y in bounds.top.toInt() until bounds.bottom.toInt()) {
            found += bitmap.getPixel(x, y)
        }
        return found
    }
}
