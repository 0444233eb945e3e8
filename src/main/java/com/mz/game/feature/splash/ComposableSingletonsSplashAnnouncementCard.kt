/*
 * Keeps one reusable composable lambda that shows SplashAnnouncementCard with fixed Chinese text
 * and 24dp padding.
 */
package com.mz.game.feature.splash

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsSplashAnnouncementCard {
  /**
   * The announcement leaves out tag, so the card gets SplashAnnouncement's default tag.
   */
  @JvmField
  var lambda1: @Composable () -> Unit = {
    SplashAnnouncementCard(
      announcement = SplashAnnouncement(
        title = "星河乐园 重新回归",
        message = "欢迎重新加入星河乐园！我们已经恭候您多时，欢迎回归，感谢您的支持",
      ),
      modifier = Modifier.padding(24.dp),
    )
  }
}
