/*
 * Flips a thread's expanded state by adding or removing its root reply id in the shared
 * expandedThreadIds list.
 */
package com.mz.game.feature.hot

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ToggleThreadExpanded(
  private val expandedThreadIds: SnapshotStateList<String>,
  private val thread: HotReplyThread,
) : () -> Unit {
  override fun invoke() {
    if (expandedThreadIds.contains(thread.root.id)) {
      expandedThreadIds.remove(thread.root.id)
    } else {
      expandedThreadIds.add(thread.root.id)
    }
  }
}
