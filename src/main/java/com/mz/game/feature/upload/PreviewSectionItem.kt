/*
 * Adds a single lazy-list item to the upload screen: a bold heading, then a full-width card on the
 * surface-variant colour that renders the submission preview by reusing the detail screen's
 * preview section.
 */
package com.mz.game.feature.upload

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.detail.GameDetailPreviewSection

internal fun LazyListScope.PreviewSectionItem(previewItem: SoftwareDisplayItem) {
    // The heading and the card share one item, so they scroll together as a unit.
    item {
        Text("页面预览", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
        ) {
            GameDetailPreviewSection(previewItem)
        }
    }
}
