package com.mz.game.feature.profile

import com.mz.game.data.remote.dto.UserProfileCommentDto

/**
 * Content type of the comment at a given index.
 */
class `ItemContentTypeC`(
    private val contentType: (UserProfileCommentDto) -> Any?,
    private val comments: List<UserProfileCommentDto>,
) : Function1<Int, Any?> {
    /**
     * index must fit comments; a null from contentType is returned as is.
     */
    override fun invoke(index: Int): Any? = contentType(comments[index])
}
