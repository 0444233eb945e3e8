/*
 * Renders the hot feed's tab bar as a composable lambda: a padded Row with one pill per entry in
 * hotFeedTabs. The pill whose id equals selectedTab is marked selected, and a click reports that
 * tab's id through onTabSelected.
 */
package com.mz.game.feature.hot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class HotFeedTabRowContent(
    private val selectedTab: String,
    private val onTabSelected: (String) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Selection is a plain id match, so if selectedTab matches no tab id, no pill is
            // highlighted.
            hotFeedTabs.forEach { t ->
                HotFeedTabPill(
                    label = t.label,
                    selected = selectedTab == t.id,
                    onClick = { onTabSelected(t.id) }
                )
            }
        }
    }

}
