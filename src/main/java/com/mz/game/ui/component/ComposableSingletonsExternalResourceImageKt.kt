/*
 * Holds three composable lambdas that fill the loading, success and error slots of a Coil
 * SubcomposeAsyncImage. Loading and error share one layout: a box filling the image bounds in
 * surfaceContainerHighest with a centered 24dp mark. Success hands drawing back to Coil. Each
 * field is a mutable @JvmField var, so callers read it as a plain static field on the object.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageContent
import coil.compose.SubcomposeAsyncImageScope

@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:property-naming")
internal object `ComposableSingletons$ExternalResourceImageKt` {
    /**
     * Loading slot: fillMaxSize makes the placeholder take the bounds given to the image, so the
     * layout does not jump when the picture arrives.
     */
    @JvmField
    internal var lambda_1: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surfaceContainerHighest),
            contentAlignment = Alignment.Center
        ) {
            LoadingIndicator(
                modifier = Modifier.size(24.dp),
                color = MaterialTheme.colorScheme.primary
            )
        }
    }

    /**
     * Success slot: SubcomposeAsyncImageContent draws the loaded painter from the surrounding
     * scope.
     */
    @JvmField
    internal var lambda_2: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit = {
        SubcomposeAsyncImageContent()
    }

    /**
     * Error slot: it uses the same backdrop as the loading slot, so a failed load keeps the
     * image's footprint instead of collapsing.
     */
    @JvmField
    internal var lambda_3: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surfaceContainerHighest),
            contentAlignment = Alignment.Center
        ) {
            // The icon is decorative because contentDescription is null, and the half-alpha
            // onSurfaceVariant tint keeps it faint against the backdrop.
            Icon(
                imageVector = Icons.Outlined.BrokenImage,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
            )
        }
    }
}
