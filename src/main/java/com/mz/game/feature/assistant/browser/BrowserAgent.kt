/*
 * Drives one off-screen WebView from any thread: open loads a URL, and html, click, type and
 * scroll build JavaScript that eval runs. runMain routes each loadUrl and evaluateJavascript call
 * onto the main looper. eval then blocks the caller on a latch until the result callback fires or
 * five seconds pass. Selectors and text are embedded as quoted JS literals by jsString, and get
 * shares one instance.
 */
package com.mz.game.feature.assistant.browser

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Controllable browser core. Uses an invisible WebView for page reading.
 */
class BrowserAgent private constructor(context: Context) {

    val webView = WebView(context.applicationContext).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = WebViewClient()
    }

    @Volatile
    var currentUrl: String = "https://home.example"

    fun open(url: String): String {
        val u = url.trim()
        if (u.isBlank()) return "URL 为空"
        currentUrl = u
        runMain { webView.loadUrl(u) }
        return "已打开 $u"
    }

    fun html(): String {
        val out = eval("document.documentElement.outerHTML || ''")
        // Output is capped at 12000 characters, and a blank result becomes a placeholder message.
        return out.take(12000).ifBlank { "空页面" }
    }

    fun click(selector: String): String {
        val s = selector.trim()
        if (s.isBlank()) return "需要 CSS 选择器"
        // The optional call makes a missing element a silent no-op, yet the success message is
        // still returned.
        val js = "document.querySelector(${jsString(s)})?.click()"
        eval(js)
        return "已点击 $s"
    }

    fun type(selector: String, text: String): String {
        val s = selector.trim()
        if (s.isBlank()) return "需要选择器"
        // Firing a bubbling input event lets listeners on the page see the assigned value.
        val js = """
            const el = document.querySelector(${jsString(s)});
            if (el) { el.focus(); el.value = ${jsString(text)}; el.dispatchEvent(new Event('input', {bubbles:true})); }
            """.trimIndent()
        eval(js)
        return "已输入"
    }

    fun scroll(dy: Int): String {
        eval("window.scrollBy(0, $dy)")
        return "已滚动 $dy"
    }

    fun eval(js: String): String {
        val latch = CountDownLatch(1)
        val out = AtomicReference("")
        runMain {
            webView.evaluateJavascript(js) { raw ->
                // Result arrives JSON-encoded; strip quotes and unescape the common sequences
                out.set(raw?.trim('"')?.replace("\\n", "\n")?.replace("\\\"", "\"") ?: "")
                latch.countDown()
            }
        }
        // On timeout the initial empty string is returned.
        latch.await(5, TimeUnit.SECONDS)
        return out.get()
    }

    private fun runMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            val latch = CountDownLatch(1)
            Handler(Looper.getMainLooper()).post {
                block()
                latch.countDown()
            }
            // Waits at most three seconds, so the caller may continue before the block has run.
            latch.await(3, TimeUnit.SECONDS)
        }
    }

    private fun jsString(raw: String): String {
        // Backslashes are escaped first so later escapes aren't doubled; a"b becomes "a\"b".
        val esc = raw.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r")
        return "\"$esc\""
    }

    companion object {
        @Volatile private var instance: BrowserAgent? = null

        fun get(context: Context): BrowserAgent =
            instance ?: synchronized(this) {
                // Double-checked locking on the volatile field builds one instance from the
                // application context.
                instance ?: BrowserAgent(context.applicationContext).also { instance = it }
            }
    }
}
