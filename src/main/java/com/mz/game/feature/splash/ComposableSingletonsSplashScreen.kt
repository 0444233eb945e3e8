package com.mz.game.feature.splash

import androidx.compose.runtime.Composable

/**
 * Each lambda passes a no-op onSplashFinished, so reaching the timeout does nothing.
 */
internal object ComposableSingletonsSplashScreen {
  @JvmField
  var lambda1: @Composable () -> Unit = {
    SplashScreen(onSplashFinished = {  })
  }

  @JvmField
  var lambda2: @Composable () -> Unit = {
    SplashScreen(onSplashFinished = {  })
  }

  @JvmField
  var lambda3: @Composable () -> Unit = {
    SplashScreen(onSplashFinished = {  })
  }
}
