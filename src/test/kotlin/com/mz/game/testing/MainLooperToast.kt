package com.mz.game.testing

import android.content.Context
import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Toasts bound to the main looper whatever thread makes them, kept in [shown] instead of drawn. On a
 * device the app's network calls resume on the main thread (Retrofit hands its callbacks to the main
 * looper); under the Compose test rule they resume on OkHttp's threads, which have no looper. Use with
 * `@Config(shadows = [MainLooperToast::class])`.
 */
@Implements(Toast::class)
class MainLooperToast {
    @RealObject
    private lateinit var toast: Toast
    private var text: CharSequence = ""

    @Implementation
    fun setText(s: CharSequence) {
        text = s
    }

    @Implementation
    fun show() {
        synchronized(shown) { shown += text.toString() }
    }

    companion object {
        /** Texts of the toasts shown since the JVM started, oldest first. */
        val shown = mutableListOf<String>()

        @JvmStatic
        @Implementation
        fun makeText(context: Context, text: CharSequence, duration: Int): Toast =
            Toast(context, Looper.getMainLooper()).apply {
                this.duration = duration
                setText(text)
            }
    }
}
