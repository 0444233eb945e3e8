/*
 * Deletes a workflow by its id, then refreshes the list state from the engine.
 */
package com.mz.game.feature.assistant.workflow

import androidx.compose.runtime.MutableState

internal suspend fun deleteWorkflow(
  engine: WorkflowEngine,
  item: AssistantWorkflow,
  items: MutableState<List<AssistantWorkflow>>,
) {
  engine.delete(item.id)
  reloadWorkflows(engine, items)
}
