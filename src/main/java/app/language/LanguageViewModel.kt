/*
 * Holds the source and target language choices for a language picker and builds the list the
 * picker shows. setSrcLanguage and setDstLanguage update the LiveData at once, then on an IO
 * coroutine move the code to the front of a recent list capped at five and save it to private
 * SharedPreferences. init reads those lists back, and buildGroupedList places them in a "last
 * used" section ahead of the alphabetical groups, looking each code up in languageList.
 */
package app.language

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.ArraySet
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import ui.LanguageListItem
import com.cylerex.lib.language.R
import com.cylerex.lib.language.bean.LanguageInfo
import com.cylerex.lib.language.util.HanziToPinyin
import java.util.Collections
import java.util.Locale
import java.util.TreeMap
import java.util.TreeSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LanguageViewModel(ctx: Application) : AndroidViewModel(ctx) {

    /**
     * Recent codes, newest first; synchronized because the setters change them on IO coroutines
     * while buildGroupedList and saveUsedList copy them under the same lock.
     */
    private val srcUsedList: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val dstUsedList: MutableList<String> = Collections.synchronizedList(ArrayList())

    var languageList: ArrayList<LanguageInfo> = ArrayList()
    val items = MutableLiveData<OneShot<LanguageListItem>>()
    val srcNameLive = MutableLiveData<String>()
    val dstNameLive = MutableLiveData<String>()



    private var cachedPrefs: SharedPreferences? = null


    /**
     * Opened on first use and cached in cachedPrefs, so init and later saves share one instance.
     */
    private val prefs: SharedPreferences
       get()  {
        return cachedPrefs ?: getApplication<Application>().getSharedPreferences("sp_language_src_dst", Context.MODE_PRIVATE).apply {
            cachedPrefs = this
        }
    }

    init {
        // A new view model starts from the recent codes saved earlier, in the saved set's order.
        prefs.getStringSet("key_src", null)?.let { srcUsedList.addAll(it) }
        prefs.getStringSet("key_dst", null)?.let { dstUsedList.addAll(it) }
    }

    val srcLanguage = MutableLiveData<LanguageInfo>()

    val dstLanguage = MutableLiveData<LanguageInfo>()

    /**
     * Copies the list while holding its lock so a setter cannot change it mid-copy, then stores
     * the set with apply(), which writes asynchronously.
     */
    private suspend fun saveUsedList(key: String, list: List<String>) {
        withContext(Dispatchers.IO) {
            val codes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ArraySet<String>()
            } else {
                TreeSet<String>()
            }
            synchronized(list) {
                list.forEach {
                    codes.add(it)
                }
            }
            prefs.edit().putStringSet(key, codes).apply()
        }
    }

    /**
     * Prefers the display name of the selected language's code; dstNameLive is used only while no
     * language is selected.
     */
    fun getDstDisplayName(): String? {
        val language = dstLanguage.value
        if (language != null) {
            return Locale.forLanguageTag(language.code).displayName
        }
        return dstNameLive.value
    }

    fun getSrcDisplayName(): String? {
        val language = srcLanguage.value
        if (language != null) {
            return Locale.forLanguageTag(language.code).displayName
        }
        return srcNameLive.value
    }

    /**
     * Picks the index letter. With a Chinese default locale, the first character of name goes
     * through HanziToPinyin and a pinyin result gives its first letter; otherwise the code's first
     * letter is uppercased, so "fr" gives "F". In other locales the name's first character is
     * uppercased, "english" giving "E".
     */
    private fun LanguageInfo.toIndexItem(): LanguageListItem {
        var tag = ""
        if ("zh".equals(Locale.getDefault().language, ignoreCase = true)) {
            name?.run {
                HanziToPinyin.getInstance().getToken(this[0])?.let {
                    if (it.type == HanziToPinyin.PINYIN) {
                        it.target?.let { target ->
                            tag = target.substring(0, 1)
                        }
                    }
                }
            }
            if (tag.isEmpty() && this.code.isNotEmpty()) {
                tag = this.code.substring(0, 1).uppercase()
            }
        } else {
            name?.run {
                if (isNotEmpty()) {
                    tag = get(0).toString()
                        .uppercase()
                }
            }
        }
        // Type 2 marks a language row; the headers built below use type 1 with a title.
        return LanguageListItem(2, tag, this)
    }

    /**
     * Null items are ignored; setting value requires the main thread.
     */
    fun setItem(item: LanguageListItem?) {
        if (item != null) {
            items.value = OneShot(item)
        }
    }

    /**
     * Recent codes not found in languageList, or whose entry has no name, are skipped, and when
     * none match, the last-used header is left out.
     */
    fun buildGroupedList(isSrc: Boolean): ArrayList<LanguageListItem> {
        val usedList = if (isSrc) srcUsedList else dstUsedList
        val newList = ArrayList<LanguageListItem>()
        for (last in synchronized(usedList) { usedList.toList() }) {
            // The last matching entry wins; the history flag goes on a copy so languageList stays
            // unchanged.
            languageList.lastOrNull { it.code == last && !it.name.isNullOrEmpty() }
                ?.let { language ->
                    val indexItem = language.copy(language.code, language.name).apply { history = true }.toIndexItem()
                    newList.add(indexItem)
                }
        }
        if (newList.size > 0) {
            val item =
                LanguageListItem(
                    1,
                    null,
                    title = getApplication<Application>().getString(R.string.ld_last_used)
                )
            newList.add(0, item)
        }

        // TreeMap sorts headers ascending; items whose indexTag() is null join no group.
        val tree = TreeMap<String, ArrayList<LanguageListItem>>()
        for (item in languageList) {
            val indexItem = item.toIndexItem()
            indexItem.indexTag()?.run {
                val list = tree[this] ?: ArrayList()
                list.add(indexItem)
                tree[this] = list
            }
        }

        tree.forEach { (key, tempList) ->
            newList.add(LanguageListItem(1, null, title = key))
            newList.addAll(tempList)
        }

        return newList
    }

    /**
     * LiveData is set at once on the calling thread while the recent list changes later on IO.
     * Removing and then inserting at 0 turns [fr, de, en] into [de, fr, en] when "de" is chosen; a
     * sixth code drops the oldest.
     */
    fun setDstLanguage(language: LanguageInfo) {
        val code = language.code
        if (code.isNotEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {

                if (dstUsedList.contains(code)) {
                    dstUsedList.remove(code)
                }

                if (dstUsedList.contains(code).not()) {
                    dstUsedList.add(0, code)

                    // keep at most 5 recently used codes
                    while (dstUsedList.size > 5) {
                        dstUsedList.removeLast()
                    }

                    saveUsedList("key_dst", dstUsedList)
                }

            }
        }
        dstLanguage.value = language
        dstNameLive.value = language.name?: Locale.forLanguageTag(language.code).displayName
    }

    fun setSrcLanguage(language: LanguageInfo) {
        val code = language.code
        if (code.isNotEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {

                if (srcUsedList.contains(code)) {
                    srcUsedList.remove(code)
                }
                if(srcUsedList.contains(code).not()) {
                    srcUsedList.add(0, code)
                    // keep at most 5 recently used codes
                    while (srcUsedList.size > 5) {
                        srcUsedList.removeLast()
                    }
                    saveUsedList("key_src", srcUsedList)
                }
            }
        }
        srcLanguage.value = language
        srcNameLive.value = language.name?: Locale.forLanguageTag(language.code).displayName
    }

}
