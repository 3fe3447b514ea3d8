/*
 * Drives the language picker sheet end to end under Robolectric. Each test starts ExampleActivity,
 * waits until both recent lists hold the starting pick, taps the button and takes the latest
 * dialog as the sheet. Helpers turn the adapter's shown rows into text, tap rows after scrolling
 * them into view and read the letter selector's config, and every tap is followed by idling the
 * main looper so posted work runs. The tests cover tabs, selection, exclusion, search, the empty
 * placeholder, the letter index, sizing, and whether confirm or closing applies the picks.
 */
package com.cylerex.lib.language.open

import android.app.Dialog
import android.app.WindowConfiguration
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.cylerex.lib.language.R
import com.cylerex.lib.language.bean.LanguageInfo
import com.cylerex.lib.language.example.ExampleActivity
import com.cylerex.lib.language.waitFor
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.transsion.widgetslib.view.letter.LetterSelectorLayout
import com.transsion.widgetslib.widget.SearchBar
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import ui.LanguageListAdapter

@RunWith(RobolectricTestRunner::class)
class LanguageSelectDialogTest {

    private lateinit var activity: ExampleActivity
    private lateinit var sheet: Dialog

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the example (source English, target French) and taps its button. */
    private fun open(beforeShow: (ExampleActivity) -> Unit = {}) {
        activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // The recent codes are saved off the main thread, so the sheet must not be built before
        // each list holds its one pick.
        waitFor { recentCount(true) == 1 && recentCount(false) == 1 }
        // beforeShow runs after that wait and before the tap, so a test can change the picks or
        // the configuration the sheet opens with.
        beforeShow(activity)
        tapExampleButton()
        sheet = ShadowDialog.getLatestDialog()
    }

    private fun tapExampleButton() {
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        idle()
    }

    private fun recentCount(isSrc: Boolean) =
        activity.viewModel.buildGroupedList(isSrc).count { (it.data as? LanguageInfo)?.history == true }

    private fun <T : View> view(id: Int): T = sheet.requireViewById(id)

    private fun tap(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private val recycler get() = view<RecyclerView>(R.id.listRecycler)

    private val adapter get() = recycler.adapter as LanguageListAdapter

    private val letters get() = view<LetterSelectorLayout>(R.id.letterSelectorLayout).getLetterSelectorConfig(true, false)

    /**
     * The search bar's first child is taken as its text field, and setting its text drives the
     * adapter's filter.
     */
    private val searchField get() = view<SearchBar>(R.id.searchBar).getChildAt(0) as EditText

    /** The shown rows: "[title]" for a header, the name for a language, with "*" when selected. */
    private fun rows() = (0 until adapter.itemCount).map { i ->
        val item = adapter.getItemAt(i)!!
        // A header's data is its title string, shown in brackets.
        val name = (item.data as? LanguageInfo)?.name ?: "[${item.data}]"
        if (item.isSelected) "$name*" else name
    }

    private fun clickRow(name: String) {
        // The "*" is stripped so a selected row is found by name. When a name appears twice,
        // indexOfFirst takes the Last used copy.
        val position = rows().indexOfFirst { it.removeSuffix("*") == name }
        // Scrolling first makes the row bound, so findViewHolderForAdapterPosition has a holder to
        // return.
        recycler.scrollToPosition(position)
        idle()
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun firstVisible() = (recycler.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

    @Test
    fun showOpensTheChosenTabWithRecentAndLetterSections() {
        open()
        assertTrue(sheet.isShowing)
        assertNotNull(view<View>(R.id.srcTab).background)
        // Only the open tab has a background, and the sheet opens on the src tab.
        assertNull(view<View>(R.id.dstTab).background)
        // The src tab selects the target's name and excludes the source's, English.
        assertEquals("French", text(R.id.srcSelectedText))
        assertEquals("English", text(R.id.dstSelectedText))
        // The Last used header stays though its only entry, English, is excluded, as does the E
        // header. The adapter drops excluded language rows but never header rows.
        assertEquals(
            listOf("[Last used]", "[C]", "Chinese", "[E]", "[F]", "French*", "[G]", "German", "[J]", "Japanese", "[S]", "Spanish"),
            rows()
        )
        // The index has no E, whose only language is excluded, even though its header is still
        // shown.
        assertArrayEquals(arrayOf("C", "F", "G", "J", "S"), letters.letters)
        // Not a tablet: no side margins; the height keeps 92dp less the status bar clear at the top.
        val root = view<View>(R.id.tabBackground).parent as View
        assertEquals(0, (root.layoutParams as ViewGroup.MarginLayoutParams).leftMargin)
        val resources = activity.resources
        val statusBar = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"))
        // Example: at density 1 with a 24px status bar, the top gap is 92 − 24 = 68px. A status
        // bar taller than 92dp leaves no gap, hence maxOf with 0.
        val height = resources.displayMetrics.heightPixels - maxOf(0F, 92 * resources.displayMetrics.density - statusBar)
        assertEquals(height.toInt(), root.layoutParams.height)
        // The peek height equals the layout height, so the sheet opens at its full height.
        assertEquals(height.toInt(), (sheet as BottomSheetDialog).behavior.peekHeight)

        tapExampleButton()
        assertEquals("a second show within 1 s is ignored", 1, ShadowDialog.getShownDialogs().size)
        // Dismissing goes through the activity's dialog object, which holds the shown sheet.
        activity.languageDialog.dismiss()
        idle()
        assertFalse(sheet.isShowing)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletAndFreeformWindowsGetMargins() {
        open {
            it.resources.configuration.windowConfiguration.setWindowingMode(WindowConfiguration.WINDOWING_MODE_FREEFORM)
        }
        val root = view<View>(R.id.tabBackground).parent as View
        val margin = activity.resources.getDimension(R.dimen.ld_dialog_margin_hor).toInt()
        val params = root.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(margin, params.leftMargin)
        assertEquals(margin, params.rightMargin)
        // In this layout the letter selector gets the library's message padding as its bottom
        // margin.
        val letterParams = view<View>(R.id.letterSelectorLayout).layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(
            activity.resources.getDimensionPixelOffset(com.transsion.widgetslib.R.dimen.os_dialog_message_padding_bottom),
            letterParams.bottomMargin
        )
    }

    @Test
    fun tappingARowSelectsEveryRowOfItsCode() {
        open {
            // Index 5 is Japanese. The wait ensures it is saved as a second recent source code
            // before the sheet opens.
            it.viewModel.setSrcLanguage(it.viewModel.languageList[5])
            waitFor { recentCount(true) == 2 }
        }
        // The source is Japanese now: English, no longer excluded, shows under "last used" and E.
        clickRow("English")
        assertEquals("English", text(R.id.srcSelectedText))
        // Both English rows carry "*", since selection goes by code. Japanese, now the source, is
        // gone from J, leaving only its header.
        assertEquals(
            listOf("[Last used]", "English*", "[C]", "Chinese", "[E]", "English*", "[F]", "French", "[G]", "German", "[J]", "[S]", "Spanish"),
            rows()
        )
        // Selecting English moves the index to E even though the tapped row was its Last used
        // copy.
        assertEquals("E", letters.selectedLetter)
    }

    @Test
    fun switchingTabsShowsTheOtherListWithoutTheOtherTabsName() {
        open()
        clickRow("German")
        tap(R.id.dstTab)
        assertNull(view<View>(R.id.srcTab).background)
        assertNotNull(view<View>(R.id.dstTab).background)
        // German, shown on the src tab, is left out; French is back.
        assertEquals(
            listOf("[Last used]", "French", "[C]", "Chinese", "[E]", "English*", "[F]", "French", "[G]", "[J]", "Japanese", "[S]", "Spanish"),
            rows()
        )
        // The dst tab opens scrolled so that its selected row, English at index 5, is the first
        // one visible.
        assertEquals(5, firstVisible())
        // G leaves the index because German, the src tab's pick, is excluded here.
        assertArrayEquals(arrayOf("C", "E", "F", "J", "S"), letters.letters)

        tap(R.id.srcTab)
        // Back on the src tab, German at index 7 is still selected, so the pick made before the
        // switch is kept, and English is excluded again.
        assertEquals("German*", rows()[7])
        assertFalse(rows().contains("English"))
    }

    @Test
    fun searchFiltersShowsTheEmptyViewAndEnds() {
        open()
        val fullList = rows()
        searchField.requestFocus()
        // Focusing the search field hides the title and shows the cancel button.
        assertEquals(View.GONE, view<View>(R.id.headerTitle).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.searchCancelButton).visibility)

        searchField.setText("AN")
        // The filter is a case-insensitive substring match on names, so "AN" keeps GermAN,
        // JapANese and SpANish. Headers drop out during a search because only language rows can
        // match.
        assertEquals(listOf("German", "Japanese", "Spanish"), rows())
        assertEquals(View.GONE, view<View>(R.id.emptyView).visibility)

        searchField.setText("xyz")
        assertEquals(0, adapter.itemCount)
        assertEquals(View.VISIBLE, view<View>(R.id.emptyView).visibility)
        // The brand is not TECNO and the theme is not night here, so the placeholder is the XOS
        // normal one.
        assertEquals("xos_city_normal", playedAnimation())

        sheet.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        idle()
        assertTrue("Back ends the search, not the sheet", sheet.isShowing)
        // Ending the search clears the filter, so the full list returns as it was before.
        assertEquals(fullList, rows())
        assertEquals(View.VISIBLE, view<View>(R.id.headerTitle).visibility)
        assertEquals(View.GONE, view<View>(R.id.emptyView).visibility)

        searchField.requestFocus()
        // The cancel button ends the search just as back does.
        view<View>(R.id.searchCancelButton).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.headerTitle).visibility)
        assertEquals(View.GONE, view<View>(R.id.searchCancelButton).visibility)
    }

    @Test
    @Config(qualifiers = "night")
    fun emptyViewPlaysTheHiOsDarkPlaceholder() {
        // The brand is set before open so that the sheet is built with the HiOS look and its tab
        // drawable.
        ShadowBuild.setBrand("TECNO")
        open()
        assertEquals(
            R.drawable.ld_dialog_tab_bg_hios,
            shadowOf(view<View>(R.id.tabBackground).background).createdFromResId
        )
        searchField.requestFocus()
        searchField.setText("xyz")
        assertEquals("hios_city_dark", playedAnimation())
    }

    /** The name of the placeholder's layer, once Lottie has loaded it off the main thread. (Robolectric
     * plays an endless animation only once, so whether it still runs is not asked.) */
    private fun playedAnimation(): String {
        val animation = view<LottieAnimationView>(R.id.emptyAnimation)
        waitFor { animation.composition != null }
        assertEquals(View.VISIBLE, animation.visibility)
        // The first line of the first layer's text is taken as the placeholder's name.
        return animation.composition!!.layers[0].toString().lineSequence().first()
    }

    @Test
    fun touchingALetterScrollsItsSectionAndScrollingMovesTheLetter() {
        open()
        val layout = view<LetterSelectorLayout>(R.id.letterSelectorLayout)
        // Each letter cell is taken as 18dp, with the letters centred in the layout's height. x is
        // in the rightmost cell's column and y is at the middle of F's cell, so with five letters
        // at density 1 in a 470px layout, top = (470 − 90) / 2 = 190 and y = 190 + 27 = 217.
        val cell = 18 * activity.resources.displayMetrics.density
        val top = (layout.height - letters.letters.size * cell) / 2
        val x = layout.width - cell / 2
        val y = top + (letters.letters.indexOf("F") + 0.5F) * cell
        val time = SystemClock.uptimeMillis()
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        idle()
        assertEquals("F", letters.selectedLetter)
        // Touching F scrolls so that F's header is the first visible row.
        assertEquals(rows().indexOf("[F]"), firstVisible())

        // While the finger is down, scrolling leaves the letter alone.
        val german = rows().indexOf("German")
        (recycler.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(german, 0)
        idle()
        assertEquals("F", letters.selectedLetter)

        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The looper is run on for 500 ms after the lift, so work posted by the touch has run
        // before the next scroll. After that, the letter follows the list again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        (recycler.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(rows().indexOf("Chinese"), 0)
        idle()
        assertEquals("C", letters.selectedLetter)
    }

    @Test
    fun confirmAppliesThePicksAsPaired() {
        open()
        clickRow("German")
        tap(R.id.dstTab)
        clickRow("Japanese")
        tap(R.id.confirmButton)
        assertFalse(sheet.isShowing)
        // The picks are applied swapped, as the tabs pair them: German, chosen on the src tab,
        // becomes the target, and Japanese, chosen on the dst tab, becomes the source.
        assertEquals("German", activity.viewModel.dstNameLive.value)
        assertEquals("Japanese", activity.viewModel.srcNameLive.value)
    }

    @Test
    fun closingWithoutConfirmAppliesNothing() {
        open()
        clickRow("German")
        // Tapping outside dismisses the sheet with German picked but not confirmed.
        sheet.requireViewById<View>(com.google.android.material.R.id.touch_outside).performClick()
        idle()
        assertFalse(sheet.isShowing)

        // A second sheet is opened from a new dialog object straight from the test, not through
        // the button.
        LanguageSelectDialog().show(activity, activity.viewModel, true)
        idle()
        sheet = ShadowDialog.getLatestDialog()
        clickRow("German")
        (sheet as BottomSheetDialog).behavior.state = BottomSheetBehavior.STATE_HIDDEN
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(sheet.isShowing)
        // Neither way of closing applied German, so the pair is still English to French.
        assertEquals("French", activity.viewModel.dstNameLive.value)
        assertEquals("English", activity.viewModel.srcNameLive.value)
    }
}
