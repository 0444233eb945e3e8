/*
 * A content-type function that gives null for every item.
 */
package com.mz.game.feature.search

private val MediaPosterRowNoContentType: (Any) -> Any? = { null }
