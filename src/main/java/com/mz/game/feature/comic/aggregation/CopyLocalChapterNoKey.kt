/*
 * A function that ignores its argument and always returns null.
 */
package com.mz.game.feature.comic.aggregation

@Suppress("ObjectLiteralToLambda")
internal object CopyLocalChapterNoKey : Function1<Any?, Nothing?> {
  override fun invoke(page: Any?): Nothing? = null
}
