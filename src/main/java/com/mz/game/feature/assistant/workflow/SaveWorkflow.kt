/*
 * Persists a workflow, reloads the list, then closes the editor.
 */
package com.mz.game.feature.assistant.workflow

import androidx.compose.runtime.MutableState

internal suspend fun saveWorkflow(
  engine: WorkflowEngine,
  workflow: AssistantWorkflow,
  items: MutableState<List<AssistantWorkflow>>,
  editing: MutableState<AssistantWorkflow?>,
) {
  engine.save(workflow)
  reloadWorkflows(engine, items)

  // This line runs only after save and reload return, so an exception from either leaves the
  // editor open.
  editing.value = null
}
