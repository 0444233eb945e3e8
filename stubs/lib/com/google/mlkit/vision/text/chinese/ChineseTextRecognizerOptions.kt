// Stand-in for ML Kit's Chinese text recognition options (com.google.mlkit:text-recognition-chinese),
// not served here. Only what feature/assistant/media/ImageUnderstand.kt calls: a builder whose options
// plug into the served TextRecognition.getClient. The Chinese model itself cannot be had, so no
// recognizer can be loaded for these options and no text is found.
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.util.concurrent.Executor

class ChineseTextRecognizerOptions private constructor(private val executor: Executor?) : TextRecognizerOptionsInterface {
    override fun getLoggingEventId(): Int = 0
    override fun getLoggingLanguageOption(): Int = TextRecognizerOptionsInterface.LATIN_AND_CHINESE
    override fun getConfigLabel(): String = "chinese"
    override fun getLanguageHint(): String = "zh"
    override fun getLoggingLibraryName(): String = "text-recognition-chinese"
    override fun getLoggingLibraryNameForOptionalModule(): String = "text-recognition-chinese"
    override fun getModuleId(): String = "chinese"
    override fun getExecutor(): Executor? = executor
    override fun getIsThickClient(): Boolean = false

    class Builder {
        private var executor: Executor? = null

        fun setExecutor(executor: Executor): Builder = apply { this.executor = executor }

        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions(executor)
    }
}
