/*
 * Turns a local image file into a Chinese text summary for the assistant, working on the IO
 * dispatcher. It decodes the file once and runs ML Kit Chinese text recognition, then image
 * labeling, on the same InputImage. Each recognizer's failure becomes an empty string, so one can
 * fail without losing the other's result. Both clients and the bitmap are released only after both
 * results are awaited.
 */
package com.mz.game.feature.assistant.media

import android.graphics.BitmapFactory
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/**
 * 本地图片“看懂”：用 Google ML Kit 识别，给 AI 一段可读描述：
 *  - 中文 OCR
 *  - 物体/场景标签
 */
object ImageUnderstand {

    /**
     * 对传进来的图片做 OCR + 标签识别，组合成一段「AI 可读描述」。
     * 不会返回 null —— 哪怕识别不到任何内容，也会给出“没识别出内容，请结合用户说明”的提示。
     */
    suspend fun describe(file: File): String = withContext(Dispatchers.IO) {
        // decodeFile returns null for an unreadable or unsupported file, and that case returns a
        // short message instead of throwing.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            ?: return@withContext "【图片识别】无法解码图片。"
        // A rotation of 0 uses the pixels as stored, with no orientation correction.
        val image = InputImage.fromBitmap(bitmap, 0)
        val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        val labeler = ImageLabeling.getClient(
            ImageLabelerOptions.Builder().setConfidenceThreshold(0.65f).build(),
        )
        val ocr = runCatching {
            recognizer.process(image).await().text.trim()
        }.getOrDefault("")
        val labels = runCatching {
            // Keeps the eight most confident labels and joins them with the Chinese enumeration
            // comma.
            labeler.process(image).await()
                .sortedByDescending { it.confidence }
                .take(8)
                .joinToString("、") { it.text }
        }.getOrDefault("")

        // Close errors are ignored so that cleanup never stops the summary from being built.
        runCatching { recognizer.close() }
        runCatching { labeler.close() }
        if (!bitmap.isRecycled) bitmap.recycle()

        buildString {
            append("【图片识别】")
            if (labels.isNotBlank()) append("\n画面：").append(labels)
            if (ocr.isNotBlank()) {
                append("\n图中文字：\n")
                // OCR text is capped at 4000 characters.
                append(ocr.take(4000))
            }
            // This hint appears only when both results are blank, so labels with no text give just
            // the scene line.
            if (labels.isBlank() && ocr.isBlank()) append("\n没有识别出文字或物体，请结合用户说明判断。")
        }
    }
}
