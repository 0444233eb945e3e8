/*
 * Draws the app icon scaled to fit inside a rounded square surface whose side length is chosen by
 * the caller.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mz.game.R

@Composable
fun AuthHeaderLogo(
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
) {
    // The size is applied after the caller's modifier, so any size already set in that modifier
    // takes precedence over the size parameter.
    Surface(
        modifier = modifier.size(size),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        // The padding scales with size at 11% per side, so the default 72 dp box leaves about 7.9
        // dp on each side and an icon area of roughly 56 dp.
        Image(
            painter = painterResource(R.drawable.icon),
            contentDescription = "社区图标",
            modifier = Modifier
                .fillMaxSize()
                .padding(size * 0.11f),
            contentScale = ContentScale.Fit,
        )
    }
}
