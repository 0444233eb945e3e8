/*
 * Describes one workflow invocation: what triggered it, plus string extras.
 */
package com.mz.game.feature.assistant.workflow

data class WorkflowRun(
    val source: String,
    val extras: Map<String, String> = emptyMap()
)
