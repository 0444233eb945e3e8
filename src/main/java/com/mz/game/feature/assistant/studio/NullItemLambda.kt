/*
 * Stateless single instance that maps every item, including null, to null.
 */
package com.mz.game.feature.assistant.studio

internal object NullItemLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
