package com.cylerex.lib.language.example

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.lib.language.R
import com.cylerex.lib.language.bean.LanguageInfo
import com.cylerex.lib.language.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ui.LanguageListAdapter

/**
 * Starts the example under Robolectric, taps its button and prints what the sheet shows. It
 * asserts nothing: the test run skips it by its name (see the README).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {

    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // The recent codes are kept off the main thread.
        waitFor { activity.viewModel.buildGroupedList(false).any { (it.data as? LanguageInfo)?.history == true } }
        val button = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        println("Tapping \"${(button as TextView).text}\"")
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val sheet = ShadowDialog.getLatestDialog()
        fun text(id: Int) = sheet.requireViewById<TextView>(id).text
        println("Sheet showing: ${sheet.isShowing}")
        println("${text(R.id.srcTabText)}: ${text(R.id.srcSelectedText)} | ${text(R.id.dstTabText)}: ${text(R.id.dstSelectedText)}")
        val adapter = sheet.requireViewById<RecyclerView>(R.id.listRecycler).adapter as LanguageListAdapter
        for (i in 0 until adapter.itemCount) {
            val item = adapter.getItemAt(i)!!
            val language = item.data as? LanguageInfo
            println(if (language == null) "[${item.data}]" else "  ${language.name}${if (item.isSelected) "  (selected)" else ""}")
        }
    }
}
