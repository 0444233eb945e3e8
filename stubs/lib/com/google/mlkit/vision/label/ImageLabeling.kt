// Stand-in for ML Kit image labeling (com.google.mlkit:image-labeling), which is not served here. Only
// the members feature/assistant/media/ImageUnderstand.kt calls. No model can run here, so the labeler
// finds no labels: every image gets an empty label list.
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

/** One label: what the image shows and how sure the labeler is. */
class ImageLabel(val text: String, val confidence: Float, val index: Int)

/** Options a labeler is built from. */
interface ImageLabelerOptionsBase {
    val confidenceThreshold: Float
}

/** Labels an image. */
class ImageLabeler internal constructor(val options: ImageLabelerOptionsBase) {
    /** Labels at or above the confidence threshold; none here, since no model runs. */
    fun process(image: InputImage): Task<List<ImageLabel>> = Tasks.forResult(emptyList())

    fun close() = Unit
}

object ImageLabeling {
    @JvmStatic
    fun getClient(options: ImageLabelerOptionsBase): ImageLabeler = ImageLabeler(options)
}
