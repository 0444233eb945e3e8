/*
 * Logs uncaught failures from download coroutines to the Android error log under a fixed tag.
 */
package com.mz.game.download

import android.util.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Keyed by CoroutineExceptionHandler, so placing it in a coroutine context lets launch-started
 * root coroutines route uncaught exceptions here.
 */
class DownloadExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.e("MzDownloadService", "download coroutine failed", exception)
    }
}
