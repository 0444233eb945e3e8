/*
 * Shows a full-screen splash that fades in an image and an announcement card below a title and
 * tagline, then calls onSplashFinished after a fixed delay. One flag, set by a LaunchedEffect,
 * drives two float animations: one for the image and a delayed one for the card. The layout
 * branches on the compact width and height flags from rememberCompactScreen. With compact height,
 * the column scrolls and the image gets a fixed height; otherwise the image and text share the
 * height by weight. The previews render it inside CommunityTheme with an empty callback.
 */
package com.mz.game.feature.splash

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.mz.game.R
import com.mz.game.ui.layout.rememberCompactScreen
import com.mz.game.ui.theme.CommunityTheme
import kotlinx.coroutines.delay

/**
 * Both alpha animations run this long, so the image is fully shown at 1500 ms and the card, with
 * its 300 ms delay, at 1800 ms.
 */
private const val SplashImageFadeDurationMillis = 1500 // 图片淡入动画时长（毫秒）
/**
 * Counted from when the LaunchedEffect starts, so both fades end before the callback runs.
 */
private const val SplashTotalDurationMillis = 3000 // 闪屏总展示时长（毫秒）

/**
 * Used when the caller passes no announcement; the two strings go to the SplashAnnouncement
 * constructor in this order.
 */
private val DefaultSplashAnnouncement = SplashAnnouncement(
    "萌宅社区 ",
    "萌宅社区全新回归！欢迎大家回归哦。"
)

/**
 * 全屏闪屏页。
 */
@Composable
fun SplashScreen(
    onSplashFinished: () -> Unit,
    announcement: SplashAnnouncement = DefaultSplashAnnouncement,
    modifier: Modifier = Modifier
) {
    val window = rememberCompactScreen() // 紧凑宽度 / 紧凑高度信息
    val scrollState = rememberScrollState() // 低高度时可滚动，避免公告/文案被挤出屏幕
    // Starts false so both alphas first compose at 0; setting it to true is the only thing that
    // starts the fades.
    var startImageFadeIn by remember { mutableStateOf(false) }
    val imageAlpha by animateFloatAsState(
        targetValue = if (startImageFadeIn) 1f else 0f,
        animationSpec = tween(durationMillis = SplashImageFadeDurationMillis),
        label = "splashImageAlpha"
    )
    // Has the same target as the image alpha but with delayMillis = 300, so the card starts to
    // appear after the image does.
    val announcementAlpha by animateFloatAsState(
        targetValue = if (startImageFadeIn) 1f else 0f,
        animationSpec = tween(durationMillis = SplashImageFadeDurationMillis, delayMillis = 300),
        label = "splashAnnouncementAlpha"
    )

    // Keyed on Unit, so it runs once when the screen enters composition. If the screen leaves
    // composition before the delay ends, the coroutine is cancelled and the callback is not
    // called.
    LaunchedEffect(Unit) {
        // Set before the delay so the fades and the 3000 ms timer start together.
        startImageFadeIn = true
        delay(SplashTotalDurationMillis.toLong()) // 展示总时长后跳转
        onSplashFinished()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            // 适配不同机型的刘海/圆角/导航条，避免内容被状态栏或底部区域遮挡
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopStart
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // maxHeight here is the space left after the safe-drawing insets, and it sizes the
            // image cap below.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The image and the text column share this padding. With compact height, the image
                // cap is 42% of maxHeight clamped to 140–260 dp: 500 dp gives 210 dp, 300 dp gives
                // 140 dp and 700 dp gives 260 dp.
                val contentHorizontalPadding = if (window.isCompactWidth) 16.dp else 24.dp
                // 避免图区过高被直接挤出屏幕，compact 高度下限制最大高度并开启滚动
                val imageMaxHeight = if (window.isCompactHeight) {
                    (this.maxHeight * 0.42f).coerceIn(140.dp, 260.dp)
                } else {
                    // There is no clamp here, so 800 dp of height caps the image at 440 dp.
                    this.maxHeight * 0.55f
                }

                // Scrolling is added only with compact height, where the children use fixed
                // heights instead of weights.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .then(if (window.isCompactHeight) Modifier.verticalScroll(scrollState) else Modifier),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 图片：Fit 等比缩放不变形
                    // compact 高度下使用固定高度，否则按权重弹性占位
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(
                                if (window.isCompactHeight) {
                                    Modifier.height(imageMaxHeight)
                                } else {
                                    // With the text column at weight 1, this box gets two thirds
                                    // of the column height. For example, 600 dp splits into 400
                                    // and 200 dp, and the box never goes below 180 dp.
                                    Modifier
                                        .weight(2f)
                                        .heightIn(min = 180.dp)
                                }
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Fit keeps the aspect ratio within the padded width and the
                        // imageMaxHeight cap. Alpha is applied last in the chain, so the whole
                        // image fades.
                        Image(
                            painter = painterResource(id = R.drawable.main_img),
                            contentDescription = "萌宅社区",
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = imageMaxHeight)
                                .padding(horizontal = contentHorizontalPadding)
                                .alpha(imageAlpha),
                            contentScale = ContentScale.Fit
                        )
                    }

                    // Weight 1 pairs with the image box's weight 2. With compact height, this
                    // column is only as tall as its content.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(if (window.isCompactHeight) Modifier else Modifier.weight(1f))
                            .padding(horizontal = contentHorizontalPadding),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "萌宅社区",
                            style = MaterialTheme.typography.headlineSmall.copy(
                                color = MaterialTheme.colorScheme.onBackground,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            ),
                            textAlign = TextAlign.Center
                        )

                        // The gap below the title shrinks from 8 dp to 4 dp with compact height.
                        Spacer(modifier = Modifier.height(if (window.isCompactHeight) 4.dp else 8.dp))

                        Text(
                            text = "连接每一位用户，共建萌宅社区",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            ),
                            textAlign = TextAlign.Center
                        )

                        Spacer(modifier = Modifier.height(if (window.isCompactHeight) 12.dp else 16.dp))

                        // The card fades with announcementAlpha, not imageAlpha. Its bottom
                        // padding keeps it clear of the lower edge when the screen is scrolled to
                        // the end.
                        SplashAnnouncementCard(
                            announcement = announcement,
                            modifier = Modifier
                                .fillMaxWidth()
                                .alpha(announcementAlpha)
                                .padding(bottom = if (window.isCompactHeight) 12.dp else 16.dp)
                        )
                    }
                }
            }
        }
    }
}

// ---------- Previews ----------

@Preview
@Composable
private fun SplashScreenCompactPreview() {
    CommunityTheme(true, false) {
        // Because the callback is empty, the preview stays on the splash after the timer ends.
        SplashScreen(onSplashFinished = {})
    }
}

@Preview
@Composable
private fun SplashScreenLightPreview() {
    CommunityTheme(false, false) {
        SplashScreen(onSplashFinished = {})
    }
}

@Preview
@Composable
private fun SplashScreenDarkPreview() {
    CommunityTheme(true, false) {
        SplashScreen(onSplashFinished = {})
    }
}
