/*
 * Waits for one pointer press and follows it until release: once accumulated motion passes a
 * threshold the gesture counts as a drag, otherwise the release fires onTap.
 */
package com.mz.game.feature.assistant.floating

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

/** 拖动移动或单击 */
internal suspend fun AwaitPointerEventScope.dragOrTap(
    onTap: () -> Unit,
    onMove: (dx: Float, dy: Float) -> Unit,
) {
    val down = awaitFirstDown()
    var moved = false
    var totalX = 0f
    var totalY = 0f
    drag(down.id) { change ->
        val delta = change.positionChange()
        totalX += delta.x
        totalY += delta.y
        // The threshold uses the summed absolute totals. For example, x of 7 and y of -6 gives 13
        // > 12, so dragging starts. Earlier deltas are never sent to onMove, and moved stays true
        // afterwards.
        if (kotlin.math.abs(totalX) + kotlin.math.abs(totalY) > 12f) moved = true
        if (moved) {
            onMove(delta.x, delta.y)
        }
        change.consume()
    }
    if (!moved) onTap()
}
