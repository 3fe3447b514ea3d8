/*
 * Helpers for the picker's look and sizing, read from the current configuration, the build brand
 * and the system display metrics.
 */
package com.cylerex.lib.language.open

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build

fun isDarkTheme(context: Context): Boolean {
    return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}

/** HiOS runs on TECNO devices; the others get the XOS look. */
fun isHiOs(): Boolean = "TECNO".equals(Build.BRAND, ignoreCase = true)

fun dp2px(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

fun statusBarHeight(context: Context): Int {
    val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    // getIdentifier gives 0 when no such resource exists, and the height is then 0.
    return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
}
