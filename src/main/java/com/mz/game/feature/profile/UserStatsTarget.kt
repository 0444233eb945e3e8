/*
 * Four profile statistic targets (apps, posts, following, followers), with no display titles.
 */
package com.mz.game.feature.profile

internal enum class UserStatsTarget {
    Apps,
    Posts,
    Following,
    Followers,
}
