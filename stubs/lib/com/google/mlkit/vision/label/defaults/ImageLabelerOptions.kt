// Stand-in for ML Kit's default image labeler options (com.google.mlkit:image-labeling), not served
// here. Only the members feature/assistant/media/ImageUnderstand.kt calls: a builder with a
// confidence threshold.
package com.google.mlkit.vision.label.defaults

import com.google.mlkit.vision.label.ImageLabelerOptionsBase

class ImageLabelerOptions private constructor(override val confidenceThreshold: Float) : ImageLabelerOptionsBase {
    class Builder {
        private var threshold = 0.5f

        fun setConfidenceThreshold(threshold: Float): Builder = apply { this.threshold = threshold }

        fun build(): ImageLabelerOptions = ImageLabelerOptions(threshold)
    }
}
