/*
 * Draws one row of a lazy list of the user's software. The index picks the item, and a remembered
 * handler built from onGameClick and that item goes with it to UserSoftwareListItem. As with the
 * comment rows, the changed bits let an unchanged row skip recomposition.
 */
package com.mz.game.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.mz.game.domain.model.SoftwareDisplayItem

/**
 * Lazy list item content for the user's software.
 */
class `SoftwareItemContent`(
    private val items: List<SoftwareDisplayItem>,
    private val onGameClick: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int = changed
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 48) == 0) {
            dirty =
                dirty or if (composer.changed(index)) 32 else 16
        }
        // Example: a scope and an index that are both unchanged give bits 2 and 16, and the row
        // skips only if bit 128 is also set, bit 1 is clear and the composer is skipping.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // Throws IndexOutOfBoundsException if index is outside items.
            val item: SoftwareDisplayItem = items[index]
            composer.startReplaceGroup(-405243162)
            sourceInformation(composer, "C*448@18611L24,446@18486L188:UserProfileScreen.kt#q3st0p")
            composer.startReplaceGroup(1233857465)
            sourceInformation(composer, "CC(remember):UserProfileScreen.kt#9igjgp")
            // The handler captures the item, so it is rebuilt when either onGameClick or the item
            // instance changes. Keying only on onGameClick would keep a handler built for an
            // earlier item.
            val gameClick = composer.cache(composer.changed(onGameClick) or composer.changedInstance(item)) {
                UserSoftwareGameClick(onGameClick, item)
            }
            composer.endReplaceGroup()
            UserSoftwareListItem(
                item = item,
                onGameClick = gameClick,
            )
            // Closes the outer replace group, so starts and ends stay paired in order.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
