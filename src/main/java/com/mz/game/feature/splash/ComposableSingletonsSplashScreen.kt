package com.mz.game.feature.splash

import androidx.compose.runtime.Composable

/**
 * Each lambda passes a no-op onTimeout, so reaching the timeout does nothing.
 */
internal object ComposableSingletonsSplashScreen {
  @JvmField
  var lambda1: @Composable () -> Unit = {
    SplashScreen(onTimeout = {  })
  }

  @JvmField
  var lambda2: @Composable () -> Unit = {
    SplashScreen(onTimeout = {  })
  }

  @JvmField
  var lambda3: @Composable () -> Unit = {
    SplashScreen(onTimeout = {  })
  }
}
