/*
 * Turns incoming intents into assistant chat state or workflow triggers, then finishes at once
 * without showing its own screen. Both onCreate and onNewIntent pass the intent to handle, which
 * picks a path by action. Chat and text-processing requests send or prefill a message in the
 * shared AssistantChatSession. Workflow actions flatten all extras into a string map for
 * WorkflowEngine. Shares load subject, text and copied file attachments into the session. The chat
 * and share paths then signal AssistantLaunchBus and bring MainActivity forward with the
 * open-assistant action, but a voice chat request starts floating voice chat instead.
 */
package com.mz.game.feature.assistant.intent

import com.mz.game.MainActivity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.floating.AssistantLaunchBus
import com.mz.game.feature.assistant.media.AttachmentIo
import com.mz.game.feature.assistant.workflow.WorkflowEngine

/**
 * 把外部 Intent（分享 / Tasker / 文本处理 / 自动化）转换成助手状态再启动主界面。
 *
 * 支持的 action：
 * - com.mz.game.action.CHAT      extras: text|message, voice, auto_send
 * - com.mz.game.action.TASKER    extras: 任意键值，会原样送入工作流 payload
 * - android.intent.action.SEND   分享文本/图片/音频
 * - android.intent.action.SEND_MULTIPLE
 * - android.intent.action.PROCESS_TEXT   文本处理
 */
class AssistantBridgeActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
        // trampoline：处理完立刻结束
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
        finish()
    }

    private fun handle(intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            "com.mz.game.action.CHAT", "android.intent.action.PROCESS_TEXT" -> handleChat(intent)
            "com.mz.game.action.TASKER", "com.mz.game.action.RUN_WORKFLOW" -> handleWorkflow(intent)
            "android.intent.action.SEND", "android.intent.action.SEND_MULTIPLE" -> handleShare(intent)
            else -> {
                // An unknown or missing action is routed by its extras: a "text" or "message"
                // extra means chat, and anything else, including no extras at all, goes to the
                // workflow engine.
                if (intent.hasExtra("text") || intent.hasExtra("message")) handleChat(intent)
                else handleWorkflow(intent)
            }
        }
    }

    private fun handleChat(intent: Intent) {
        // Sources are tried in order: PROCESS_TEXT, then "text", "message" and EXTRA_TEXT, and the
        // first non-null one wins. If all are absent the text is empty, nothing is sent, and the
        // assistant still opens.
        val text = intent.getCharSequenceExtra(android.content.Intent.EXTRA_PROCESS_TEXT)?.toString()
            ?: intent.getStringExtra("text")
            ?: intent.getStringExtra("message")
            ?: intent.getStringExtra(android.content.Intent.EXTRA_TEXT)
            .orEmpty()
        val session = AssistantChatSession.get(this)
        // The reset runs before the send, so with new_chat set the incoming text starts a fresh
        // conversation.
        if (intent.getBooleanExtra("new_chat", false)) session.resetChat()
        if (text.isNotBlank()) {
            // auto_send defaults to true, so a bare text extra is sent immediately; with false it
            // only fills the input box.
            if (intent.getBooleanExtra("auto_send", true)) session.send(text)
            else session.input = text
        }
        if (intent.getBooleanExtra("voice", false)) {
            com.mz.game.feature.assistant.floating.FloatingChatLauncher.startVoice(this)
        } else {
            // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity receive this through
            // onNewIntent instead of stacking a second copy.
            AssistantLaunchBus.requestAssistant()
            startActivity(
                Intent(this, MainActivity::class.java)
                    .setAction("com.mz.game.action.OPEN_ASSISTANT")
                    .addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK,
                    ),
            )
        }
    }

    private fun handleWorkflow(intent: Intent) {
        val payload = buildMap<String, String> {
            // Every extra is stored as its string form, and null values become empty strings, so a
            // boolean extra true arrives as "true".
            intent.extras?.keySet()?.forEach { k -> put(k, intent.extras?.get(k)?.toString().orEmpty()) }
        }
        // Only the TASKER action is labelled "tasker"; RUN_WORKFLOW and the fallback route are
        // both labelled "intent".
        val source = if (intent.action == "com.mz.game.action.TASKER") "tasker" else "intent"
        WorkflowEngine.get(this).onExternal(source, payload)
        Toast.makeText(this, "已触发工作流", Toast.LENGTH_SHORT).show()
    }

    private fun handleShare(intent: Intent) {
        val session = AssistantChatSession.get(this)
        val text = intent.getStringExtra(android.content.Intent.EXTRA_TEXT).orEmpty()
        // Blank parts are dropped before joining, so subject "Hi" with empty text gives "Hi". The
        // input is overwritten only when the result is non-blank.
        val combined = listOf(
            intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT).orEmpty(),
            text,
        ).filter { it.isNotBlank() }.joinToString("\n")
        if (combined.isNotBlank()) session.input = combined

        val uris = mutableListOf<Uri>()
        // The single EXTRA_STREAM is read for both share actions; for SEND_MULTIPLE the list under
        // the same key is added as well.
        intent.getParcelableExtra<Uri>(android.content.Intent.EXTRA_STREAM)?.let { uris.add(it) }
        if (intent.action == android.content.Intent.ACTION_SEND_MULTIPLE) {
            intent.getParcelableArrayListExtra<Uri>(android.content.Intent.EXTRA_STREAM)?.let { uris.addAll(it) }
        }
        uris.forEach { uri ->
            runCatching {
                val type = contentResolver.getType(uri).orEmpty()
                val file = AttachmentIo.copyUri(this@AssistantBridgeActivity, uri, "share", "shared.bin")
                // Only audio MIME types become audio attachments; every other type, including an
                // unknown one, is treated as an image.
                val kind = if (type.startsWith("audio")) com.mz.game.feature.assistant.media.MediaKind.AUDIO else com.mz.game.feature.assistant.media.MediaKind.IMAGE
                session.attachments += com.mz.game.feature.assistant.media.PendingAttachment(
                    kind = kind,
                    file = file,
                    mimeType = type.ifBlank { if (kind == com.mz.game.feature.assistant.media.MediaKind.AUDIO) "audio/mpeg" else AttachmentIo.guessImageMime(file.name) },
                    displayName = file.name,
                )
            }.onFailure { session.attachError = it.message }
        }

        // The assistant opens even when the share carried no usable text or attachments.
        AssistantLaunchBus.requestAssistant()
        startActivity(
            Intent(this, MainActivity::class.java)
                .setAction("com.mz.game.action.OPEN_ASSISTANT")
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK,
                ),
        )
    }
}
