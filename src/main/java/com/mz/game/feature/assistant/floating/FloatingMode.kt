package com.mz.game.feature.assistant.floating

/** 悬浮助手的形态：悬浮球、小窗对话、语音全屏。 */
enum class FloatingMode { BALL, WINDOW, FULLSCREEN }
