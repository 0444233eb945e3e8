/*
 * Lays out two equally wide outlined buttons in a row, one for character tags and one for the
 * character card market. Both are disabled while busy is true.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CharacterListActions(
    private val busy: Boolean,
    private val onManageTags: () -> Unit,
    private val onOpenMarket: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope
    ) {
        // spacedBy(8.dp) puts an 8 dp gap between the two buttons. Top alignment lines up their
        // top edges if the buttons end up with different heights.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Giving both buttons weight(1f) splits the row's remaining width evenly between them
            // after the gap.
            OutlinedButton(
                onClick = onManageTags,
                modifier = Modifier.weight(1f),
                enabled = !busy,
                content = { Text("角色标签") }
            )
            OutlinedButton(
                onClick = onOpenMarket,
                modifier = Modifier.weight(1f),
                enabled = !busy,
                content = { Text("角色卡市场") }
            )
        }
    }
}
