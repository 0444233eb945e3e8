package com.mz.game.feature.profile

import com.mz.game.data.remote.dto.HotPostDto

/**
 * Opens the author of [post], unless the author id is blank or is the profile's own [userId].
 */
internal class `AuthorClick`(
    private val post: HotPostDto,
    private val userId: String,
    private val onUserClick: (String, String) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Only the id is checked; the username is passed on as is, even when empty.
        post.author.id
            .takeIf { it.isNotBlank() && it != userId }
            ?.let { authorId ->
                onUserClick(authorId, post.author.username)
            }
    }
}
