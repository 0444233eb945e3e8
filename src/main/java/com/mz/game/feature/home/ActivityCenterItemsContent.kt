package com.mz.game.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.mz.game.data.remote.dto.ActivityDto

class ActivityCenterItemsContent(
    items: List<Any>,
    onActivityClick: (ActivityDto) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    val items = items
    val onActivityClick = onActivityClick

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int
        // Ask the composer about scope only when the incoming flags leave its state unknown.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            dirty = changed
        }

        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }

        // When nothing relevant changed and skipping is allowed, skipToGroupEnd closes the group
        // without running the body.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                -632812321, dirty, -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }

        // Every entry must be an ActivityDto; any other type throws ClassCastException here.
        val activity = items[index] as ActivityDto
        composer.startReplaceGroup(-1718996535)
        sourceInformation(composer, "C*80@3337L29,78@3245L140:ActivityCenterUi.kt#w3smzl")

        // Remembered click handler, recreated when the callback or the activity changes
        composer.startReplaceGroup(-886732661)
        sourceInformation(composer, "CC(remember):ActivityCenterUi.kt#9igjgp")
        // Rebuild the handler when either the callback or the activity changes, so the card never
        // calls a stale one.
        val invalid = composer.changed(onActivityClick) or composer.changedInstance(activity)
        var remembered = composer.rememberedValue()
        if (invalid || remembered == Composer.Empty) {
            remembered = { onActivityClick(activity) }
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        // The inner group closes before the card and the outer one after it, keeping start and end
        // calls paired.
        composer.endReplaceGroup()

        ActivityCompactCard(activity, onClick, composer, 0)
        composer.endReplaceGroup()

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
