// Stand-in for androidx.activity.compose: setContent and the activity-result launcher.
package androidx.activity.compose

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = { CompositionLocalProvider(LocalContext provides this) { content() } }
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val requestCode: Int,
) {
    fun launch(input: I) {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(input as Intent, requestCode)
    }
}

@Composable
fun rememberLauncherForActivityResult(
    contract: ActivityResultContracts.StartActivityForResult,
    onResult: (ActivityResult) -> Unit,
): ManagedActivityResultLauncher<Intent, ActivityResult> {
    val activity = LocalContext.current as ComponentActivity
    val callback = rememberUpdatedState(onResult)
    return remember(activity) {
        // Codes count up from 1 and are never unregistered; the library picks random codes and
        // unregisters them on disposal.
        val requestCode = activity.resultCallbacks.size + 1
        activity.resultCallbacks[requestCode] = { callback.value(it) }
        ManagedActivityResultLauncher(activity, requestCode)
    }
}
