/*
 * The label offers to reinstall the terminal environment when linux.ready() returns true, and to
 * install it otherwise.
 */
package com.mz.game.feature.assistant.studio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.mz.game.feature.assistant.linux.UbuntuUserspace

@Composable
internal fun RowScope.LinuxButtonLabel(linux: UbuntuUserspace) {
    Text(if (linux.ready()) "重装终端环境" else "安装终端环境")
}
