/*
 * Holds one shared 22 dp rounded-corner shape, exposed as window.
 */
package com.mz.game.feature.assistant.floating

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

internal object FloatingShapes {
    val window = RoundedCornerShape(22.dp)
}
