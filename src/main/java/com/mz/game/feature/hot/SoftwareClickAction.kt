/*
 * Click handler that passes its stored sid to onSoftwareClick.
 */
package com.mz.game.feature.hot

internal class SoftwareClickAction(
    private val onSoftwareClick: (String) -> Unit,
    private val sid: String,
) : () -> Unit {
    override fun invoke() {
        onSoftwareClick(sid)
    }

}
