/*
 * Keeps streaming speech recognition running and checks each transcript. A WorkflowEngine match
 * pauses listening for four seconds; otherwise, a transcript containing the stored wake phrase
 * calls onWake once and ends the loop. running gates every restart and fired blocks repeat
 * triggers. Delays go through one main-thread handler, so stop can cancel them.
 */
package com.mz.game.feature.assistant.floating

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mz.game.feature.assistant.media.stt.SherpaStreamingAsr
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.workflow.WorkflowEngine

/** Sherpa 持续转写，命中设置的唤醒词或工作流 onSpeech 时触发。 */
class WakeSpeechLoop(
    context: Context,
    private val onWake: () -> Unit,
) {
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var running = false
    private var fired = false

    fun start() {
        if (running) return
        running = true
        fired = false
        listen()
    }

    fun stop() {
        running = false
        fired = false
        main.removeCallbacksAndMessages(null)
        SherpaStreamingAsr.stop()
    }

    private fun listen() {
        if (!running) return
        // Both transcript callbacks ask the workflow engine first, so the wake phrase is checked
        // only when onSpeech returns false.
        SherpaStreamingAsr.start(app, true, { text ->
            if (WorkflowEngine.get(app).onSpeech(text)) {
                fireWorkflow()
            } else if (matches(text)) {
                fire()
            }
        }, { text ->
            if (WorkflowEngine.get(app).onSpeech(text)) {
                fireWorkflow()
            } else if (matches(text)) {
                fire()
            }
        }, {
            // 识别结束后若仍在运行，延迟重新开始监听。
            if (running) {
                main.postDelayed({ listen() }, 2500)
            }
        }, {}, {})
    }

    /** 流程触发后暂停监听，4 秒后恢复。 */
    private fun fireWorkflow() {
        if (!running || fired) return
        fired = true
        SherpaStreamingAsr.stop()
        main.postDelayed({
            if (!running) return@postDelayed
            fired = false
            listen()
        }, 4_000)
    }

    private fun fire() {
        if (!running || fired) return
        fired = true
        // Unlike fireWorkflow, this clears running, so the end callback posts no restart and the
        // loop stays off until start is called again.
        running = false
        SherpaStreamingAsr.stop()
        onWake()
    }

    private fun matches(raw: String): Boolean {
        val phrase = AiOnboardingStore(app).wakePhrase()
        if (phrase.isBlank()) return false
        val hit = normalize(raw)
        val wake = normalize(phrase)
        return wake.isNotBlank() && hit.contains(wake)
    }

    private fun normalize(text: String): String =
        text.lowercase().replace(Regex("[\\s\\p{Punct}，。！？、]+"), "")
}
