package com.mz.game.feature.comic.aggregation

// Default content type for lazy list items: always null.
object ItemsDefaultContentType : (Any?) -> Nothing? by { null }
