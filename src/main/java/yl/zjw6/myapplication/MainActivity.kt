/*
 * Starts the app's screen: it loads the stored session, settles on dark or light mode, and hosts
 * Root inside a Material theme built from D. The mode is taken from sessionDarkOverride when that
 * is set and from the system otherwise, and appDarkMode mirrors the result so D's getters follow
 * it.
 */
package yl.zjw6.myapplication

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import yl.zjw6.myapplication.data.SessionStore

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // This runs before setContent, so the load is done before Root first composes.
        SessionStore.load(this)
        if (savedInstanceState == null) sessionDarkOverride.value = null // 未手动切换时跟随系统；重建时保留手动选择
        // Seeds appDarkMode from the system night flag before the first composition, because the
        // SideEffect below updates it only after a composition completes.
        appDarkMode.value = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

        setContent {
            val systemDark = isSystemInDarkTheme()
            // A non-null override wins; with null the system setting applies. For example, an
            // override of false on a dark system gives light mode.
            val dark = sessionDarkOverride.value ?: systemDark

            SideEffect {
                appDarkMode.value = dark
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                // A light bar appearance draws dark icons for a light background, so it is
                // switched off in dark mode.
                controller.isAppearanceLightStatusBars = !dark
                controller.isAppearanceLightNavigationBars = !dark
            }

            // Both branches pass the same D values; the branch only picks the base scheme that
            // fills every role not set here.
            val scheme =
                if (dark) {
                    darkColorScheme(
                        primary = D.accent,
                        onPrimary = Color.White,
                        background = D.bg,
                        onBackground = D.ink,
                        surface = D.bg,
                        onSurface = D.ink,
                    )
                } else {
                    lightColorScheme(
                        primary = D.accent,
                        onPrimary = Color.White,
                        background = D.bg,
                        onBackground = D.ink,
                        surface = D.bg,
                        onSurface = D.ink,
                    )
                }

            MaterialTheme(colorScheme = scheme) {
                Surface(modifier = Modifier.fillMaxSize(), color = D.bg) { Root() }
            }
        }
    }
}
