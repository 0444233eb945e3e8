package com.mz.game.ui.component

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * 赞赏会员配色：金色主色、深金、紫色点缀，以及横幅与头像光环用的渐变。
 * Written from its callers (MemberPremiumUi, GameDetailDownloadButton, AiEntryCard).
 */
object MemberPremiumColors {
    /** 金色主色 */
    val gold = Color(0xFFE8B54A)

    /** 深金，用于图标与渐变尾色 */
    val goldDeep = Color(0xFFB7791F)

    /** 紫色点缀 */
    val violet = Color(0xFF8B5CF6)

    /** 会员卡片的浅金底色 */
    val surfaceTint = Color(0xFFFFF4D6)

    /** 会员横幅与徽章底色：浅金到淡金的横向渐变 */
    val bannerGradient: Brush = Brush.horizontalGradient(
        listOf(Color(0xFFFFF1C7), Color(0xFFFFE3A0), Color(0xFFFFF6DD))
    )

    /** 头像光环：金、紫、金的扫描渐变 */
    val ringGradient: Brush = Brush.sweepGradient(
        listOf(gold, violet, goldDeep, gold)
    )
}
