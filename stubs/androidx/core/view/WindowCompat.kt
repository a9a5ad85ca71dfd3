// Stand-in for androidx.core.view.WindowCompat: the insets controller is a holder of the two
// appearance flags, one per window.
package androidx.core.view

import android.view.View
import android.view.Window
import java.util.WeakHashMap

class WindowInsetsControllerCompat {
    /**
     * Only stored; the library's setter changes the real bar appearance.
     */
    var isAppearanceLightStatusBars = false
    var isAppearanceLightNavigationBars = false
}

object WindowCompat {
    private val controllers = WeakHashMap<Window, WindowInsetsControllerCompat>()

    @JvmStatic
    fun getInsetsController(window: Window, view: View): WindowInsetsControllerCompat =
        synchronized(controllers) { controllers.getOrPut(window) { WindowInsetsControllerCompat() } }
}
