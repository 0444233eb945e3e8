package com.mz.game.ui.component

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** 会员专属配色：金色主调、紫色点缀，以及头像环和横幅用的渐变。 */
object MemberPremiumColors {
    val gold = Color(0xFFF5C451)
    val goldDeep = Color(0xFFD99A1E)
    val violet = Color(0xFF8B5CF6)
    val surfaceTint = Color(0xFFFFF3D6)

    /** 头像外圈：金 → 紫 → 金。 */
    val ringGradient: Brush = Brush.sweepGradient(listOf(gold, violet, goldDeep, gold))

    /** 会员横幅底色：浅金到浅紫。 */
    val bannerGradient: Brush = Brush.horizontalGradient(listOf(Color(0x33F5C451), Color(0x228B5CF6)))
}
