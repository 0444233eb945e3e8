package com.mz.game.feature.assistant.media

import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * 消息文字里的媒体标记 `[[image:地址]]` / `[[audio:地址]]`：发送时写进用户消息，
 * 存档与显示时保持为文字，只在请求模型且模型能看图/听音频时展开成 OpenAI 多模态 content 片段。
 */
object MediaLinks {
    private val TAG = Regex("""\[\[(image|audio):([^\]\s]+)]]""")

    /** 一个附件的标记。 */
    fun tag(kind: MediaKind, url: String): String = "[[" + kind.name.lowercase() + ":" + url + "]]"

    /** 给人看的文字：标记换成「[图片]」「[音频]」。 */
    fun displayText(text: String): String =
        TAG.replace(text) { if (it.groupValues[1] == "image") "[图片]" else "[音频]" }.trim()

    /** 去掉全部标记（估算 token 时用）。 */
    fun strip(text: String): String = TAG.replace(text, "").trim()

    /** 文字里某类（"image" / "audio"）标记的个数。 */
    fun count(text: String, kind: String): Int = TAG.findAll(text).count { it.groupValues[1] == kind }

    /**
     * 存档用的副本：content 若已是多模态片段数组，折回成带标记的文字（内联 data: 数据只留「[图片]」
     * 这类占位），其余消息原样复制。
     */
    fun compactForStore(messages: JsonArray): JsonArray = JsonArray().also { out ->
        for (element in messages) {
            val message = element.takeIf { it.isJsonObject }?.asJsonObject
            val content = message?.get("content")
            if (message == null || content == null || !content.isJsonArray) {
                out.add(element.deepCopy())
                continue
            }
            val copy = message.deepCopy()
            copy.addProperty("content", flattenParts(content.asJsonArray))
            out.add(copy)
        }
    }

    /**
     * 发给模型的副本。[multimodal] 时带标记的用户消息展开成 text + image_url / input_audio 片段
     * （文件从 [MediaPool] 取回，取不到的写成文字说明）；否则标记换成给人看的文字。
     */
    fun expandMessages(messages: JsonArray, multimodal: Boolean): JsonArray = JsonArray().also { out ->
        for (element in messages) {
            val message = element.takeIf { it.isJsonObject }?.asJsonObject
            val content = message?.get("content")?.takeIf { it.isJsonPrimitive }?.asString
            if (message == null || content == null || !TAG.containsMatchIn(content)) {
                out.add(element)
                continue
            }
            val copy = message.deepCopy()
            if (multimodal && message.get("role")?.asString == "user") {
                copy.add("content", parts(content))
            } else {
                copy.addProperty("content", displayText(content))
            }
            out.add(copy)
        }
    }

    private fun parts(content: String): JsonArray = JsonArray().also { parts ->
        val text = strip(content)
        if (text.isNotBlank()) parts.add(textPart(text))
        for (match in TAG.findAll(content)) {
            val entry = MediaPool.resolve(match.groupValues[2])
            if (entry == null) {
                parts.add(textPart(if (match.groupValues[1] == "image") "[图片已失效]" else "[音频已失效]"))
                continue
            }
            val data = Base64.encodeToString(entry.file.readBytes(), Base64.NO_WRAP)
            parts.add(
                when (entry.kind) {
                    MediaKind.IMAGE -> JsonObject().apply {
                        addProperty("type", "image_url")
                        add("image_url", JsonObject().apply {
                            addProperty("url", "data:" + AttachmentIo.guessImageMime(entry.name) + ";base64," + data)
                        })
                    }
                    MediaKind.AUDIO -> JsonObject().apply {
                        addProperty("type", "input_audio")
                        add("input_audio", JsonObject().apply {
                            addProperty("data", data)
                            addProperty("format", entry.name.substringAfterLast('.', "mp3").lowercase())
                        })
                    }
                },
            )
        }
    }

    private fun textPart(text: String) = JsonObject().apply {
        addProperty("type", "text")
        addProperty("text", text)
    }

    private fun flattenParts(parts: JsonArray): String = parts.mapNotNull { part: JsonElement ->
        val o = part.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull (part as? JsonPrimitive)?.asString
        when (o.get("type")?.asString) {
            "text" -> o.get("text")?.asString
            "image_url" -> o.getAsJsonObject("image_url")?.get("url")?.asString
                ?.let { if (it.startsWith("data:")) "[图片]" else tag(MediaKind.IMAGE, it) }
            "input_audio" -> "[音频]"
            else -> null
        }
    }.joinToString("\n")
}
