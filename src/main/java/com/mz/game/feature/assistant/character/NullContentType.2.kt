package com.mz.game.feature.assistant.character

/**
 * Returns null for every item, so all items report one shared content type.
 */
object NullContentType : Function1<Any?, Any?> {
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
