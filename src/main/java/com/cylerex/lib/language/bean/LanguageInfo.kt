package com.cylerex.lib.language.bean

/**
 * A language the host offers: its code (e.g. "en") and the name shown for it. history marks a copy
 * shown under "last used".
 */
data class LanguageInfo(val code: String, val name: String?) {
    var history: Boolean = false
}
