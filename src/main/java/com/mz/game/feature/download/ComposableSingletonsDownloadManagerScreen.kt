/*
 * Holds one shared instance of each composable lambda that the download manager screen uses, so
 * every lambda object is built once when this object initializes. Four of them are built through
 * composableLambdaInstance and cast to plain function types. The last three are Row contents, each
 * drawing an icon, a 4dp spacer and a text label.
 */
package com.mz.game.feature.download

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.InstallMobile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The casts below are unchecked because composableLambdaInstance returns a composable lambda
 * object, not the function type it is assigned to.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$DownloadManagerScreenKt` {
    // The first four lambdas wrap separately compiled lambda classes.
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -566797286, false, `ComposableSingletons$DownloadManagerScreenKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1351763739, false, `ComposableSingletons$DownloadManagerScreenKt$2`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    /**
     * This and lambda_4 take a RowScope receiver first, so they fit Row-scoped content slots.
     */
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        193198740, false, `ComposableSingletons$DownloadManagerScreenKt$3`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -163598211, false, `ComposableSingletons$DownloadManagerScreenKt$4`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The icon passes a null contentDescription, so accessibility services announce only the text
     * label beside it.
     */
    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.FolderOpen, contentDescription = null)
        Spacer(Modifier.width(4.dp))
        Text("\u6253\u5f00")
    }
    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.InstallMobile, contentDescription = null)
        Spacer(Modifier.width(4.dp))
        Text("\u5b89\u88c5")
    }
    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = null)
        Spacer(Modifier.width(4.dp))
        Text("\u5220\u9664")
    }
}
