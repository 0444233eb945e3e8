/*
 * Follows one pressed pointer until it is released. Every change is consumed, and each raw
 * per-event position change is reported to onResize.
 */
package com.mz.game.feature.assistant.floating

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

/** 调整尺寸手柄的拖动手势，消费事件并回报每次的位移。 */
internal suspend fun AwaitPointerEventScope.detectResizeGesture(
    onResize: (dragDx: Float, dragDy: Float) -> Unit,
) {
    val down = awaitFirstDown()
    drag(down.id) { change ->
        val delta = change.positionChange()
        change.consume()
        onResize(delta.x, delta.y)
    }
}
