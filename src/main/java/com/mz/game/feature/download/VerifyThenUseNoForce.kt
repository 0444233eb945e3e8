/*
 * Hands one task to verifyThenUse with the final flag set to false, sharing the scope, the context
 * and the verifyingTask and mismatchTask states; only that flag sets it apart from
 * VerifyThenUseForce.
 */
package com.mz.game.feature.download

import android.content.Context

import androidx.compose.runtime.MutableState

import com.mz.game.data.local.entity.DownloadTaskEntity

import kotlinx.coroutines.CoroutineScope

internal class VerifyThenUseNoForce(
    private val task: DownloadTaskEntity,
    private val scope: CoroutineScope,
    private val verifyingTask: MutableState<DownloadTaskEntity?>,
    private val context: Context,
    private val mismatchTask: MutableState<DownloadTaskEntity?>,
) : Function0<Unit> {
    override fun invoke() {
        verifyThenUse(
            scope,
            verifyingTask,
            context,
            mismatchTask,
            task,
            false,
        )
    }
}
