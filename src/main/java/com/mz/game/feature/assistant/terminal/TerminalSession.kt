package com.mz.game.feature.assistant.terminal

/**
 * 一个终端会话。
 */
data class TerminalSession(
  val id: String,
  var title: String,
  var cwd: String,
  var output: String,
)
