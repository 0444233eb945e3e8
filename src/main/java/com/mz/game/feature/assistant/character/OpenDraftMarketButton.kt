/*
 * A full-width outlined button, placed as a lazy list item, that calls onOpenDraftMarket when
 * clicked.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class OpenDraftMarketButton(
    private val busy: Boolean,
    private val onOpenDraftMarket: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope
    ) {
        // enabled = !busy blocks clicks while an operation runs. CharacterListActions uses the
        // same rule, so all these buttons lock together when they are given the same flag.
        OutlinedButton(
            onClick = onOpenDraftMarket,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            content = { Text("半成品对话市场") }
        )
    }
}
