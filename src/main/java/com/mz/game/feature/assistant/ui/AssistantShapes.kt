/*
 * Corner shapes shared by the assistant screens; the two chat bubbles each pinch one top corner,
 * user on the right and AI on the left, while every other bubble corner stays at 20 dp.
 */
package com.mz.game.feature.assistant.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * 圆角：卡片 18、控件 14、标签 999，
 * 气泡按"谁说的"收一个角，其余保持 20 的圆。
 */
object AssistantShapes {
  val card: RoundedCornerShape = RoundedCornerShape(18.dp)
  val tile: RoundedCornerShape = RoundedCornerShape(14.dp)
  /**
   * 999 dp exceeds the half-height of any control, and Compose clamps corner size, so pill-shaped
   * elements get fully rounded ends.
   */
  val pill: RoundedCornerShape = RoundedCornerShape(999.dp)
  val input: RoundedCornerShape = RoundedCornerShape(22.dp)

  /** 我说的话：右上角收一下。 */
  val userBubble: RoundedCornerShape = RoundedCornerShape(
    topStart = 20.dp, topEnd = 6.dp, bottomEnd = 20.dp, bottomStart = 20.dp,
  )

  /** AI 回的话：左上角收一下。 */
  val aiBubble: RoundedCornerShape = RoundedCornerShape(
    topStart = 6.dp, topEnd = 20.dp, bottomEnd = 20.dp, bottomStart = 20.dp,
  )

  /** 弹出面板只在上沿带圆角。 */
  val sheet: RoundedCornerShape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
}
