package yl.zjw6.myapplication

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf

/** The colour mode in effect; D's getters read it. */
internal val appDarkMode = mutableStateOf(false)

/** The user's manual dark mode choice for this session; null follows the system. */
internal val sessionDarkOverride = mutableStateOf<Boolean?>(null)

/** True while a dialog covers the screen; the bottom bar hides meanwhile. */
internal val dialogOverlayOpen = mutableStateOf(false)

/** Shows from any thread: the toast is posted to the main thread. */
internal fun toast(context: Context, text: String) {
    Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
}
