/*
 * Removes one image from the snapshot preview list when invoked, so composables reading that list
 * recompose.
 */
package com.mz.game.feature.upload

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class PreviewRemoveAction(
    private val previewImages: SnapshotStateList<UploadedImage>,
    private val image: UploadedImage,
) : () -> Unit {
    override fun invoke() {
        // Removes only the first equal element; an absent image leaves the list unchanged.
        previewImages.remove(image)
    }
}
