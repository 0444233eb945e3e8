/*
 * UI error helpers that turn failures into short toasts and wrap blocks in a Result without
 * swallowing cancellation.
 */
package com.mz.game.utils

import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException

fun Throwable.isBenignCancellation(): Boolean = this is CancellationException

fun Throwable.userFacingMessage(fallback: String?): String? {
    // Cancellation yields null, so showErrorToast shows nothing; a blank message falls back to the
    // caller's text.
    if (isBenignCancellation()) return null
    return message?.takeIf { it.isNotBlank() } ?: fallback
}

fun showErrorToast(context: Context, error: Throwable?, fallback: String?) {
    val message = error?.userFacingMessage(fallback) ?: return
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

inline fun <T> runUiCatching(block: () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}

/** 成功提示（短 Toast）。 */
fun Context.showSuccessToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
