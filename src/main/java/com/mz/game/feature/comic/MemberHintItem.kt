/*
 * Renders the member hint card inside a lazy list item, telling it whether the member proxy is
 * available, followed by a 4 dp gap.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MemberHintItem(
    private val showMemberProxyOption: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Both branches differ only in the flag, which always equals showMemberProxyOption.
        if (showMemberProxyOption) {
            MemberPreferredHintCard(memberProxyAvailable = true)
        } else {
            MemberPreferredHintCard(memberProxyAvailable = false)
        }
        Spacer(Modifier.height(4.dp))
    }
}
