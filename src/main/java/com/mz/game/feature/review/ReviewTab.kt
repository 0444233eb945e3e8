package com.mz.game.feature.review

/** 评测区三个一级 Tab（Software / Hot / Comment） */
internal enum class ReviewTab(val title: String) { Software("应用"), Hot("热点"), Comment("评论") }
