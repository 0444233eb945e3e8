package com.mz.game.feature.profile

import com.mz.game.data.remote.dto.UserProfileCommentDto

/**
 * Key of the comment at a given index.
 */
class `ItemKeyC`(
    private val key: (UserProfileCommentDto) -> Any,
    private val comments: List<UserProfileCommentDto>,
) : Function1<Int, Any> {
    /**
     * index must be inside comments' bounds, or List.get throws.
     */
    override fun invoke(index: Int): Any =
        key(comments[index])
}
