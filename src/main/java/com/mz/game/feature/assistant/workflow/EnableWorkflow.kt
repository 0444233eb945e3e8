/*
 * Sets a workflow's enabled flag, saves it and refreshes the list state.
 */
package com.mz.game.feature.assistant.workflow

import androidx.compose.runtime.MutableState

internal suspend fun enableWorkflow(
  engine: WorkflowEngine,
  item: AssistantWorkflow,
  enabled: Boolean,
  items: MutableState<List<AssistantWorkflow>>,
) {
  engine.save(
    item.copy(
      enabled = enabled,
      updatedAt = System.currentTimeMillis(),
    ),
  )

  reloadWorkflows(engine, items)
}
