package com.mz.game.feature.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class ActivityDetailButtonLabel(joining: Boolean) : Function3<RowScope, Composer, Int, Unit> {

    val joining = joining

    override fun invoke(p1: RowScope, p2: Composer, p3: Int) {
        sourceInformation(p2, "C359@14964L39:ActivityCenterUi.kt#w3smzl")
        // With no change in the flags and skipping allowed, the text is not recomposed.
        if ((p3 and 0x11) == 16 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                -631749095, p3, -1,
                "com.mz.game.feature.home.ActivityDetailDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ActivityCenterUi.kt:359)"
            )
        }

        val label: String
        // The label depends only on joining and picks one of two fixed texts.
        if (this.joining) {
            label = "提交中..."
        } else {
            label = "参与活动"
        }

        TextKt.Text__4IGK_g(
            label, null, 0L, 0L, null, null,
            null, 0L, null, null, 0L, 0, false, 0, 0, null, null, p2, 0, 0, 131070
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
