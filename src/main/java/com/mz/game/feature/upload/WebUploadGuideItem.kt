/*
 * Shows the web-upload guide card in a lazy-list item and wires its action to open the web portal.
 */
package com.mz.game.feature.upload

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.WebUploadGuideItem(context: Context) {
    // Keyed on context, so the same lambda instance is reused across recompositions until the
    // context changes.
    val openWebPortal = remember(context) { { openWebUploadPortal(context) } }
    WebUploadGuideCard(openWebPortal)
}
