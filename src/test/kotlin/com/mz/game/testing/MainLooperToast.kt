package com.mz.game.testing

import android.content.Context
import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Toasts made off the main thread. In the app, a screen's coroutines resume on the main thread; under
 * the Compose test rule they resume on the thread that finished the network or database call, which
 * has no Looper, so Toast's constructor would throw. This shadow builds every toast on the main Looper
 * and otherwise records it as Robolectric's ShadowToast does (ShadowToast.getTextOfLatestToast()).
 * Use with `@Config(shadows = [MainLooperToast::class])`.
 */
@Implements(Toast::class)
class MainLooperToast : ShadowToast() {
    @RealObject
    private lateinit var realToast: Toast

    @Implementation
    @Suppress("UNUSED_PARAMETER")
    fun __constructor__(context: Context?, looper: Looper?) {
        Shadow.invokeConstructor(
            Toast::class.java,
            realToast,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(Looper::class.java, Looper.getMainLooper()),
        )
    }
}
