package com.mz.game.feature.upload

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/** 上传页顶栏：新建为「上传应用」，编辑已有投稿为「编辑投稿」。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun UploadGameScreenTopBar(
    isEditMode: Boolean,
    onBack: () -> Unit,
) {
    TopAppBar(
        title = { Text(if (isEditMode) "编辑投稿" else "上传应用") },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
    )
}
