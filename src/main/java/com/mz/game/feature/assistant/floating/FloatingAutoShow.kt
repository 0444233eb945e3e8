package com.mz.game.feature.assistant.floating

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore

/**
 * 切到后台自动挂悬浮球：应用最后一个界面退到后台时，若开着「切到后台时显示悬浮球」
 * （[AiOnboardingStore.autoFloatOnBackground]）且悬浮窗没开，就以悬浮球形态打开；
 * 回到应用时收起这颗自动挂出的球（用户自己打开的悬浮窗不动）。
 */
object FloatingAutoShow {
    private var started = 0
    private var shownByUs = false

    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                started++
                if (started == 1 && shownByUs) {
                    shownByUs = false
                    FloatingChatLauncher.stop(app)
                }
            }

            override fun onActivityStopped(activity: Activity) {
                started = (started - 1).coerceAtLeast(0)
                if (started > 0 || activity.isChangingConfigurations) return
                if (!AiOnboardingStore(app).autoFloatOnBackground() || FloatingChatLauncher.isRunning()) return
                shownByUs = FloatingChatLauncher.start(app, FloatingMode.BALL)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
