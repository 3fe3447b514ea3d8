/*
 * Checks LanguageViewModel under Robolectric. Picks made with setSrcLanguage and setDstLanguage
 * reach the live names, the display names and the recent codes in shared preferences.
 * buildGroupedList files languages into letter sections, with a "Last used" section first once a
 * pick exists. Recent codes are saved off the main thread, so each step waits with waitFor before
 * it checks.
 */
package app.language

import android.app.Application
import android.content.Context
import com.cylerex.lib.language.bean.LanguageInfo
import com.cylerex.lib.language.waitFor
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanguageViewModelTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Every view model here is built over the same Application, so the preferences written by one
     * are read by the next within a test.
     */
    private fun viewModel(vararg languages: LanguageInfo) = LanguageViewModel(app).apply {
        languageList = arrayListOf(*languages)
    }

    private val languages = arrayOf(
        LanguageInfo("en", "English"), LanguageInfo("fr", "French"), LanguageInfo("de", "Deutsch"),
        LanguageInfo("es", "Spanish"), LanguageInfo("zh", "Chinese"), LanguageInfo("ja", "Japanese"),
        LanguageInfo("it", null)
    )

    /** The codes under "last used", newest first. */
    private fun recent(vm: LanguageViewModel, isSrc: Boolean) = vm.buildGroupedList(isSrc)
        .mapNotNull { it.data as? LanguageInfo }.filter { it.history }.map { it.code }

    /** The list as "[title]" for headers and "key:code" for languages. */
    private fun grouped(vm: LanguageViewModel) = vm.buildGroupedList(true).map {
        (it.data as? LanguageInfo)?.let { info -> "${it.key}:${info.code}" } ?: "[${it.data}]"
    }

    @Test
    fun picksReachTheNamesAndTheRecentCodes() {
        val vm = viewModel(*languages)
        assertNull(vm.getSrcDisplayName())
        // "de" is picked twice. The second pick moves it to the front instead of adding a copy,
        // and of the six distinct codes the oldest, "en", drops out, leaving five.
        for (code in listOf("en", "fr", "de", "es", "zh", "ja", "de")) {
            vm.setSrcLanguage(languages.first { it.code == code })
            waitFor { recent(vm, true).firstOrNull() == code }
        }
        assertEquals(listOf("de", "ja", "zh", "es", "fr"), recent(vm, true))
        // srcNameLive keeps the name given in the LanguageInfo, while the display name differs:
        // "German" for "de" though the info says "Deutsch".
        assertEquals("Deutsch", vm.srcNameLive.value)
        assertEquals("German", vm.getSrcDisplayName())
        // The target side keeps its own recent codes, still empty because only the source was
        // picked.
        assertEquals(emptyList<String>(), recent(vm, false))

        val prefs = app.getSharedPreferences("sp_language_src_dst", Context.MODE_PRIVATE)
        for (language in languages) {
            vm.setDstLanguage(language)
            waitFor { prefs.getStringSet("key_dst", null)?.contains(language.code) == true }
        }
        // Seven target picks keep the newest five, so "en" and "fr" are gone. "it", whose name is
        // null, still gets the display name "Italian".
        assertEquals(setOf("it", "ja", "zh", "es", "de"), prefs.getStringSet("key_dst", null))
        assertEquals("Italian", vm.dstNameLive.value)
        assertEquals("Italian", vm.getDstDisplayName())
        // The source codes must be on disk before the next view model reads them.
        waitFor { prefs.getStringSet("key_src", null)?.contains("de") == true }

        val next = viewModel(*languages)
        // A string set from preferences keeps no order, so the codes are compared as a set.
        assertEquals(setOf("de", "ja", "zh", "es", "fr"), recent(next, true).toSet())
    }

    @Test
    fun groupsBySortedFirstLetterOfTheName() {
        val vm = viewModel(
            LanguageInfo("gl", "Galician"), LanguageInfo("en", "english"), LanguageInfo("de", "German"),
            LanguageInfo("xx", ""), LanguageInfo("ar", "Arabic")
        )
        // Names sort ignoring case, so "english" files under E. The empty name is left out, and
        // within G, Galician comes before German.
        assertEquals(listOf("[A]", "A:ar", "[E]", "E:en", "[G]", "G:gl", "G:de"), grouped(vm))

        // Index 2 is German, and picking it puts a "Last used" section ahead of A.
        vm.setSrcLanguage(vm.languageList[2])
        waitFor { recent(vm, true).isNotEmpty() }
        assertEquals(listOf("[Last used]", "G:de", "[A]"), grouped(vm).take(3))
    }

    @Test
    fun underAChineseLocaleHanNamesFileUnderTheirPinyin() {
        val default = Locale.getDefault()
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
        try {
            val vm = viewModel(
                LanguageInfo("en", "英语"), LanguageInfo("fr", "法语"), LanguageInfo("ja", "Nihongo"),
                LanguageInfo("de", "德语")
            )
            // Han names file under the first letter of their pinyin, giving D, F and Y here, while
            // "Nihongo" is expected under J.
            assertEquals(listOf("[D]", "D:de", "[F]", "F:fr", "[J]", "J:ja", "[Y]", "Y:en"), grouped(vm))
        } finally {
            // The default locale is restored so later tests are not sorted under Chinese.
            Locale.setDefault(default)
        }
    }
}
