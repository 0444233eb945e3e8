package com.mz.game.feature.assistant.workflow

/**
 * Private, so usable only within this file.
 */
private data class TriggerOption(val type: String, val label: String)
