/*
 * Member proxy eligibility requires being both logged in and a member.
 */
package com.mz.game.feature.comic

internal suspend fun ApplyMemberProxyEligibility(state: ComicHubState, isLoggedIn: Boolean, isMember: Boolean) {
    state.updateMemberProxyEligible(isLoggedIn && isMember)
}
