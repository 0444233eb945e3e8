/*
 * Speaks assistant text aloud through the platform TextToSpeech engine, or posts it to a
 * configured HTTP endpoint and plays the returned audio with MediaPlayer. speak strips code,
 * stores the completion callback and picks the path; the HTTP path runs on a worker thread and
 * falls back to system speech on failure. Atomic references share the engine, the current player,
 * the pending callback and the latest worker, so stop can cut off either path and superseded
 * requests discard their audio.
 */
package com.mz.game.feature.assistant.voice

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * AI 开口说话。
 *
 * 默认走系统 TTS。HTTP 模式把文字以 `{"text": ...}` POST 到配置的地址，
 * 拿回音频播放；HTTP 路径失败时退到系统 TTS。
 *
 * 切换是全局的：朗读中调用 [stop] 就闭嘴。
 */
object AssistantTts {
  private val engine = AtomicReference<TextToSpeech?>(null)
  private val player = AtomicReference<MediaPlayer?>(null)
  /**
   * finish clears this with getAndSet, so each callback runs at most once; stop clears it so a
   * cancelled utterance never reports done.
   */
  private val pendingDone = AtomicReference<(() -> Unit)?>(null)
  /**
   * Marks the newest HTTP worker; a worker that no longer matches drops its audio and skips the
   * fallback.
   */
  private val httpThread = AtomicReference<Thread?>(null)
  private val http: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .build()

  fun speak(context: Context, text: String, onDone: (() -> Unit)? = null) {
    val clean = sanitize(text)
    // Text that is only code, such as a fenced block, sanitizes to empty and completes at once.
    if (clean.isBlank()) {
      onDone?.invoke()
      return
    }
    pendingDone.set(onDone)
    val store = AiOnboardingStore(context)
    if (store.ttsMode() == "http" && store.ttsHttpUrl().isNotBlank()) {
      // execute() blocks, so the request runs off the caller's thread; any failure of the latest
      // request, including a non-2xx reply, falls back to system TTS.
      val worker = Thread {
        try {
          speakHttp(context, store.ttsHttpUrl(), clean)
        } catch (_: Throwable) {
          if (httpThread.get() === Thread.currentThread()) speakSystem(context, clean)
        }
      }
      httpThread.set(worker)
      worker.start()
    } else {
      speakSystem(context, clean)
    }
  }

  /** 立刻闭嘴。 */
  fun stop() {
    pendingDone.set(null)
    httpThread.set(null)
    engine.get()?.stop()
    player.getAndSet(null)?.let { mp ->
      try {
        mp.stop()
      } catch (_: Throwable) {
      }
      mp.release()
    }
  }

  fun shutdown() {
    stop()
    engine.getAndSet(null)?.shutdown()
  }

  private fun speakHttp(context: Context, url: String, text: String) {
    val body = "{\"text\":${json(text)}}".toRequestBody("application/json".toMediaType())
    val request = Request.Builder().url(url).post(body).build()
    http.newCall(request).execute().use { resp ->
      if (!resp.isSuccessful) throw IllegalStateException("HTTP TTS ${resp.code}")
      val out = File(context.cacheDir, "tts-${UUID.randomUUID()}.mp3")
      out.outputStream().use { resp.body?.byteStream()?.copyTo(it) }
      // The download finished after stop or a newer speak, so the file is discarded without
      // playing.
      if (httpThread.get() !== Thread.currentThread()) {
        out.delete()
        return
      }
      val mp = MediaPlayer()
      // Releases any player left over from an earlier utterance.
      player.getAndSet(mp)?.release()
      try {
        FileInputStream(out).use { mp.setDataSource(it.fd) }
      } finally {
        out.delete()
      }
      mp.setOnCompletionListener {
        finish()
        out.delete()
      }
      mp.setOnErrorListener { _, _, _ ->
        finish()
        true
      }
      mp.prepare()
      // prepare blocks, so this checks again; compareAndSet avoids clearing a player that a newer
      // request already installed.
      if (httpThread.get() !== Thread.currentThread()) {
        player.compareAndSet(mp, null)
        mp.release()
        return
      }
      mp.start()
    }
  }

  private fun speakSystem(context: Context, text: String) {
    val existing = engine.get()
    if (existing != null) {
      speakNow(existing, text)
      return
    }
    var created: TextToSpeech? = null
    created =
      TextToSpeech(context.applicationContext) { status ->
        val tts = created ?: return@TextToSpeech
        // On init failure the engine is discarded and onDone still fires, so callers are not left
        // waiting.
        if (status != TextToSpeech.SUCCESS) {
          engine.set(null)
          tts.shutdown()
          finish()
          return@TextToSpeech
        }
        tts.setLanguage(Locale.CHINA)
        tts.setOnUtteranceProgressListener(
          object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) = finish()

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = finish()

            override fun onError(utteranceId: String?, errorCode: Int) = finish()
          },
        )
        engine.set(tts)
        speakNow(tts, text)
      }
  }

  private fun speakNow(tts: TextToSpeech, text: String) {
    tts.stop()
    // stop plus QUEUE_FLUSH drops any earlier utterance; input is capped at 1200 characters.
    tts.speak(text.take(1200), TextToSpeech.QUEUE_FLUSH, Bundle(), "mz-${UUID.randomUUID()}")
  }

  private fun finish() {
    pendingDone.getAndSet(null)?.invoke()
  }

  /** 代码块念出来和乱码差不多：朗读前把它们拿掉。 */
  private fun sanitize(text: String): String {
    // Example: "run `ls` now" becomes "run now" once the doubled space is collapsed.
    return text
      .replace(Regex("```[\\s\\S]*?```"), " ")
      .replace(Regex("`[^`]+`"), " ")
      .replace(Regex("\\s+"), " ")
      .trim()
  }

  /**
   * Escapes backslash, quote and newline, e.g. a"b becomes "a\"b".
   */
  private fun json(text: String): String =
    "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
}
