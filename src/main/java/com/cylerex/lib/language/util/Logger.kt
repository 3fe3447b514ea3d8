/*
 * Forwards debug messages to Android's log under the given tag.
 */
package com.cylerex.lib.language.util

import android.util.Log

object Logger {
    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
