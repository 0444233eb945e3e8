/*
 * Turns a character card file into a TavernCard. PNG and WebP files are walked as PNG chunks to
 * find a text chunk keyed "chara", or else "ccv3". That text is base64-decoded, falling back to
 * the raw text if decoding throws, and handed to parseJson. Any other extension is read as JSON
 * text directly. parseJson takes fields from a "data" object or from the top level, tries an
 * alternate key for most fields, and flattens enabled character_book entries into one world book
 * string; unreadable fields become empty strings.
 */
package com.mz.game.feature.assistant.character

import android.util.Base64
import com.google.gson.JsonParser
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 解析酒馆角色卡。
 *
 * 支持：
 * - PNG/WebP 角色卡（tEXt/iTXt 块里带 base64 的角色 JSON，关键字 chara / ccv3）
 * - 其他文件按 JSON 解析（v2 有 data 包装，或 v1 裸字段）
 */
object TavernCards {

    /**
     * Dispatch is by extension only, case-insensitively, so "card.PNG" also takes the chunk path.
     */
    fun parse(file: File): TavernCard =
        when (file.extension.lowercase()) {
            "png", "webp" -> parsePng(file)
            else -> parseJson(file.readText())
        }

    /** 从 JSON 文本解析（v2 有 data 包装，v1 直接是卡字段）。 */
    fun parseJson(raw: String): TavernCard {
        // Throws if the text is not JSON or its root is not an object; the exception reaches the
        // caller.
        val root = JsonParser.parseString(raw).asJsonObject
        // "data" is used only when it is an object; a string or array under "data" leaves the root
        // as the field source.
        val data = if (root.has("data") && root.get("data").isJsonObject)
            root.getAsJsonObject("data") else root

        // A missing key, JSON null, or an array or object value all yield "", because asString
        // throws and runCatching swallows it.
        fun str(key: String): String =
            runCatching { data.get(key)?.asString ?: "" }.getOrDefault("")

        // Each kept entry becomes an optional title line, its trimmed content and a blank line;
        // entries titled A and B with contents x and y give "【A】\nx\n\n【B】\ny" after the final
        // trim.
        val worldName = data.get("character_book")
            ?.takeIf { it.isJsonObject }?.asJsonObject
            ?.get("entries")
            ?.takeIf { it.isJsonArray }?.asJsonArray
            ?.let { entries ->
                buildString {
                    for (entry in entries) {
                        val e = entry.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                        // An absent or non-boolean "enabled" counts as enabled.
                        val enabled = runCatching { e.get("enabled")?.asBoolean ?: true }
                            .getOrDefault(true)
                        if (!enabled) continue
                        val content = runCatching { e.get("content")?.asString ?: "" }
                            .getOrDefault("")
                        if (content.isBlank()) continue
                        // 条目标题：comment 为空白时退回 name
                        val comment = runCatching {
                            // A missing comment gives no title; name is consulted only when
                            // comment exists but is blank.
                            e.get("comment")?.asString?.let { c ->
                                if (c.isBlank()) e.get("name")?.asString else c
                            }
                        }.getOrNull().orEmpty()
                        if (comment.isNotBlank()) append("【").append(comment).append("】\n")
                        append(content.trim()).append('\n').append('\n')
                    }
                }.trim()
            }.orEmpty()

        // Each field tries its v2 key first, then a v1-style alternate when the first is blank.
        return TavernCard(
            name = str("name").ifBlank { str("char_name") },
            description = str("description").ifBlank { str("char_persona") },
            personality = str("personality"),
            scenario = str("scenario").ifBlank { str("world_scenario") },
            firstMes = str("first_mes").ifBlank { str("first_message") },
            mesExample = str("mes_example").ifBlank { str("example_dialogue") },
            worldBook = worldName,
            rawJson = raw,
        )
    }

    private fun parsePng(file: File): TavernCard {
        val bytes = file.readBytes()
        // "chara" wins over "ccv3" when both exist, and a blank chunk counts as missing.
        val json = (extractPngText(bytes, "chara") ?: extractPngText(bytes, "ccv3"))
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("PNG 里没有酒馆角色卡块")
        // chara 关键字里是 base64 编码的 JSON
        val decoded = try {
            String(Base64.decode(json, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: Exception) {
            json
        }
        return parseJson(decoded)
    }

    /**
     * 从 PNG chunk 里取出指定关键字的 tEXt/iTXt 内容。
     * tEXt：keyword\0text；iTXt（非压缩）：keyword\0...\0text。
     */
    private fun extractPngText(bytes: ByteArray, wantedKey: String): String? {
        if (bytes.size < 16) return null
        var pos = 8 // 跳过 PNG 签名
        while (pos + 12 <= bytes.size) {
            val length = ByteBuffer.wrap(bytes, pos, 4).order(ByteOrder.BIG_ENDIAN).int
            val type = String(bytes, pos + 4, 4, Charsets.ISO_8859_1)
            val dataStart = pos + 8
            // A negative or overrunning length stops the scan, so a truncated file returns null
            // rather than throwing; with 100 bytes and dataStart 50, a length of 60 breaks.
            if (length < 0 || length > bytes.size - dataStart) break
            val dataEnd = dataStart + length
            if (type == "tEXt" || type == "iTXt") {
                val data = bytes.copyOfRange(dataStart, dataEnd)
                // keyEnd > 0 skips chunks with no terminator (-1) or an empty keyword (0).
                val keyEnd = data.indexOf(0.toByte())
                if (keyEnd > 0) {
                    val key = String(data, 0, keyEnd, Charsets.ISO_8859_1)
                    if (key.equals(wantedKey, ignoreCase = true)) {
                        return if (type == "tEXt") {
                            String(data, keyEnd + 1, data.size - keyEnd - 1, Charsets.UTF_8)
                        } else {
                            // iTXt: keyword\0 compressionFlag(1) compressionMethod(1) lang\0 translated\0 text
                            var p = keyEnd + 3
                            // p starts past the keyword NUL and both compression bytes, and each
                            // loop then steps over one NUL-terminated field.
                            while (p < data.size && data[p] != 0.toByte()) p++ // lang
                            p++
                            while (p < data.size && data[p] != 0.toByte()) p++ // translated
                            String(data, p + 1, data.size - p - 1, Charsets.UTF_8)
                        }
                    }
                }
            }
            if (type == "IEND") break
            // The next chunk starts after the 4 CRC bytes, which are not checked.
            pos = dataEnd + 4 // 跳过 CRC
        }
        return null
    }
}
