/*
 * Renders the label on a character's bind control. The first string shows when this character is
 * the one bound to the current conversation, and the second shows otherwise.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mz.game.data.remote.dto.AiCharacterDto

internal class BoundStatusLabel(
    private val item: AiCharacterDto,
    private val boundId: String?
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope
    ) {
        // The comparison uses ==. When boundId is null, it is true only if item.id is also null.
        Text(if (item.id == boundId) "当前对话" else "绑到当前对话")
    }
}
