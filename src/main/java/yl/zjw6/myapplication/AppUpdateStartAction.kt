/*
 * Passes every argument, in the same order, to appUpdateDialogStartUpdate and adds no logic of its
 * own.
 */
package yl.zjw6.myapplication

import android.content.Context
import android.content.Intent
import android.os.Handler

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal fun appUpdateStartAction(scope: CoroutineScope, downloading: MutableState<Boolean>, downloadedApk: MutableState<File?>, context: Context, status: MutableState<String>, permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, progress: MutableState<Int>, downloadUrl: String, mainHandler: Handler) {
    // The MutableState objects themselves are passed, not their values. The caller therefore sees
    // any change made to downloading, progress, status or downloadedApk.
    appUpdateDialogStartUpdate(scope, downloading, downloadedApk, context, status, permissionLauncher, progress, downloadUrl, mainHandler)
}
