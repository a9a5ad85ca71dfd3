/*
 * Supplies the app's colors and corner radii from one object. Getters that read appDarkMode.value
 * are evaluated again on every access, so each read returns the dark or light value current at
 * that moment. Plain vals such as accent, the status colors and the radii are fixed when the
 * object initializes and are the same in both modes.
 */
package yl.zjw6.myapplication

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 设计色板与尺寸，部分颜色随日夜配色切换 */
internal object D {
    val bg: Color get() = if (appDarkMode.value) Color(0xFF09090D) else Color(0xFFF1F4F7)
    val surface: Color get() = if (appDarkMode.value) Color(0xEB16161D) else Color(0xEFFFFFFF)
    val group: Color get() = if (appDarkMode.value) Color(0xCC23232D) else Color(0xB8FFFFFF)
    val ink: Color get() = if (appDarkMode.value) Color(0xFFF8F8FA) else Color(0xFF15151A)
    val ink2: Color get() = if (appDarkMode.value) Color(0xFFD4D4DA) else Color(0xFF44444E)
    val muted: Color get() = if (appDarkMode.value) Color(0xFF9A9AA6) else Color(0xFF7C7C89)
    val line: Color get() = if (appDarkMode.value) Color(0x22FFFFFF) else Color(0x99FFFFFF)
    /**
     * These accent and status colors do not change between modes; only their soft variants below
     * switch with appDarkMode.
     */
    val accent = Color(0xFFFF6A35)
    val accentDeep = Color(0xFFF14D22)
    val rose = Color(0xFFF43F5E)
    val purple = Color(0xFFA855F7)
    val blue = Color(0xFF3B82F6)
    val ok = Color(0xFF1FA463)
    val bad = Color(0xFFE5484D)
    val accentSoft: Color get() = if (appDarkMode.value) Color(0x33FF6A35) else Color(0xFFFFE9DE)
    val okSoft: Color get() = if (appDarkMode.value) Color(0x3322C77A) else Color(0xFFE8F7EE)
    val badSoft: Color get() = if (appDarkMode.value) Color(0x33F43F5E) else Color(0xFFFDECEC)

    val cardRadius = 28.dp
    val fieldRadius = 14.dp
    val btnRadius = 14.dp
}
