/*
 * Draws the filter bar: a platform segment control followed by a category menu, both writing to
 * shared selection state that the caller owns. A platform change also clears the category, so the
 * two states are always updated together from this row.
 */
package com.mz.game.feature.recommend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.ui.component.PlatformSegmentFilterRow

/** @see SoftwareCategoryBrowseScreen */
private class SoftwareCategoryBrowseFilterRow(
    private val categoryFilters: List<Pair<String, String>>,
    private val selectedPlatformState: MutableState<RecommendPlatformFilter>,
    private val selectedCategoryIdState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        val categoryFilters = categoryFilters
        // The platform control takes all the width the category menu leaves over, with 10dp
        // between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PlatformSegmentFilterRow(
                selected = selectedPlatformState.value,
                onSelected = {
                    // Switching platform resets the category selection.
                    if (selectedPlatformState.value != it) {
                        // Tapping the already selected platform changes nothing, so the chosen
                        // category survives a repeated tap.
                        selectedPlatformState.value = it
                        selectedCategoryIdState.value = null
                    }
                },
                modifier = Modifier.weight(1f)
            )
            // The category menu writes whatever id it reports straight into the state, with no
            // equality check.
            RecommendCategoryFilterMenu(
                items = categoryFilters,
                selectedId = selectedCategoryIdState.value,
                onSelected = { selectedCategoryIdState.value = it },
                label = "内容分类",
                shortLabel = "分类"
            )
        }
    }
}
