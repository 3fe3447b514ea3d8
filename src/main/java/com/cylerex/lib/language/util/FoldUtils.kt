package com.cylerex.lib.language.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

object FoldUtils {

    /** Unwraps context wrappers down to the Activity, or null where there is none. */
    @JvmStatic
    fun getActivity(context: Context?): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) {
                return current
            }
            current = current.baseContext
        }
        return null
    }

    /** A tablet has a smallest width of 600dp or more. */
    @JvmStatic
    fun isTabletType(activity: Activity): Boolean {
        return activity.resources.configuration.smallestScreenWidthDp >= 600
    }

    /** The window configuration is public only through the configuration's text. */
    @JvmStatic
    fun isFreeformMode(context: Context): Boolean {
        return context.resources.configuration.toString().contains("mWindowingMode=freeform")
    }
}
