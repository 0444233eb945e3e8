/*
 * Gives every lazy-list item the same content type, null, whatever the item is.
 */
package com.mz.game.feature.notifications

@Suppress("NOTHING_TO_INLINE")
inline fun defaultLazyListContentType(@Suppress("UNUSED_PARAMETER") item: Any?) = null
