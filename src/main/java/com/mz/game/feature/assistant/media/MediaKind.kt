package com.mz.game.feature.assistant.media

/** 附件的媒体类型。 */
enum class MediaKind { IMAGE, AUDIO }
