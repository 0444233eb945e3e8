/*
 * Builds the three entries of the chat input's attachment dropdown: pick an image, take a photo,
 * or pick an audio file. Each entry first sets menuOpen to false and then starts one of the
 * activity-result launchers passed in by the caller, so any result arrives through that launcher's
 * own callback rather than through this class. The photo entry goes through requestThen with the
 * CAMERA permission and pendingPermission. Its launch step stores the target File in cameraFile
 * before the camera launcher starts.
 */
package com.mz.game.feature.assistant

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

/**
 * Owns none of its state: the launchers and the MutableState holders all come from the caller.
 * This class only writes menuOpen and cameraFile, and it hands pendingPermission on to
 * requestThen.
 */
private class ChatInputBarMenuContent(
    private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val audioPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val menuOpen: MutableState<Boolean>,
    private val cameraFile: MutableState<File?>,
    private val pendingPermission: MutableState<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The click lambda is remembered with imagePicker as its only key, so it is rebuilt only
        // when that launcher instance changes. menuOpen is a constructor property that the lambda
        // captures, not a key.
        val pickImageItem = remember(imagePicker) { { pickImage(imagePicker, menuOpen) } }
        DropdownMenuItem(
            text = { Text("从图库选择") },
            onClick = pickImageItem,
            leadingIcon = { Icon(Icons.Filled.PhotoLibrary, null) },
        )
        val takePhotoItem = remember(context, permissionLauncher, cameraLauncher) {
            {
                // The menu is dismissed before the permission step, so it closes whether the
                // permission is then granted or not.
                menuOpen.value = false
                // Passes the CAMERA permission, the "camera" key, pendingPermission and the camera
                // launch block to requestThen, which decides when that block runs.
                requestThen(
                    context, permissionLauncher, pendingPermission,
                    Manifest.permission.CAMERA, "camera",
                ) { launchCameraFor(context, cameraLauncher, cameraFile) }
            }
        }
        DropdownMenuItem(
            text = { Text("拍照") },
            onClick = takePhotoItem,
            leadingIcon = { Icon(Icons.Filled.PhotoCamera, null) },
        )
        val pickAudioItem = remember(audioPicker) { { pickAudio(audioPicker, menuOpen) } }
        DropdownMenuItem(
            text = { Text("选择音频") },
            onClick = pickAudioItem,
            leadingIcon = { Icon(Icons.Filled.AudioFile, null) },
        )
    }

    private fun pickImage(
        launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
        menuOpen: MutableState<Boolean>,
    ) {
        menuOpen.value = false
        // ImageOnly restricts the visual media picker to images, so videos cannot be chosen from
        // this entry.
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    private fun launchCameraFor(
        context: Context,
        launcher: ManagedActivityResultLauncher<Uri, Boolean>,
        state: MutableState<File?>,
    ) {
        // launchCamera supplies a file and its uri. The file is written to state before
        // launcher.launch(uri), so cameraFile already names the file by the time the launcher's
        // Boolean result comes back.
        launchCamera(context) { file, uri ->
            state.value = file
            launcher.launch(uri)
        }
    }

    private fun pickAudio(
        launcher: ManagedActivityResultLauncher<String, Uri?>,
        menuOpen: MutableState<Boolean>,
    ) {
        menuOpen.value = false
        launcher.launch("audio/*")
    }
}
