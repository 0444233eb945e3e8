/*
 * Holds one page of the user's software submissions, with the total count and a has-more flag.
 */
package com.mz.game.data.repository

import com.mz.game.domain.model.MySoftwareSubmission

data class MySubmissionsPage(
    val items: List<MySoftwareSubmission>,
    val total: Int,
    val hasMore: Boolean
)
