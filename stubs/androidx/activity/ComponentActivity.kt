// Stand-in for androidx.activity's ComponentActivity (Google's Maven is not reachable here): an
// Activity that keeps the content set by setContent for the device stand-in to render, and hands
// activity results to the launcher that asked for them.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    /** What setContent was given, with LocalContext provided; the start and the tests render it. */
    var content: (@Composable () -> Unit)? = null

    internal val resultCallbacks = mutableMapOf<Int, (ActivityResult) -> Unit>()

    @Deprecated("Activity result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Unlike the library, an unknown request code is not passed on to super.onActivityResult.
        resultCallbacks[requestCode]?.invoke(ActivityResult(resultCode, data))
    }
}

/** Edge-to-edge drawing needs a real window; the stand-in has none, so this does nothing. */
fun ComponentActivity.enableEdgeToEdge() {}
