package ui

import com.cylerex.lib.language.bean.LanguageInfo

/**
 * One row of the picker. Type 2 is a language row whose data is its LanguageInfo and whose key is
 * its section letter; type 1 is a header row whose data is its title.
 */
class LanguageListItem(
    val type: Int,
    val key: String?,
    languageInfo: LanguageInfo? = null,
    title: String? = null
) {
    val data: Any? = languageInfo ?: title
    var isSelected = false
    var isExcluded = false

    fun indexTag(): String? = if (type == 2 && !key.isNullOrEmpty()) key else null
}
