package databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.language.LanguageViewModel
import com.airbnb.lottie.LottieAnimationView
import com.cylerex.lib.language.R
import com.transsion.widgetslib.view.letter.LetterSelectorLayout
import com.transsion.widgetslib.widget.SearchBar

/**
 * The binding of layout ld_show_lang_list, written as the data binding compiler would make it.
 * The layout takes each tab's selected text from viewModel: the src tab shows the dst display name
 * and the dst tab the src display name, as initData pairs them.
 */
class LanguageListBinding(val root: View) {
    val tabBackground: View = root.requireViewById(R.id.tabBackground)
    val srcTab: View = root.requireViewById(R.id.srcTab)
    val dstTab: View = root.requireViewById(R.id.dstTab)
    val srcTabText: TextView = root.requireViewById(R.id.srcTabText)
    val dstTabText: TextView = root.requireViewById(R.id.dstTabText)
    val srcSelectedText: TextView = root.requireViewById(R.id.srcSelectedText)
    val dstSelectedText: TextView = root.requireViewById(R.id.dstSelectedText)
    val touchArea: View = root.requireViewById(R.id.touchArea)
    val headerTitle: TextView = root.requireViewById(R.id.headerTitle)
    val searchBar: SearchBar = root.requireViewById(R.id.searchBar)
    val searchCancelButton: Button = root.requireViewById(R.id.searchCancelButton)
    val listRecycler: RecyclerView = root.requireViewById(R.id.listRecycler)
    val backupRecycler: RecyclerView = root.requireViewById(R.id.backupRecycler)
    val letterSelectorLayout: LetterSelectorLayout = root.requireViewById(R.id.letterSelectorLayout)
    val emptyView: View = root.requireViewById(R.id.emptyView)
    val emptyAnimation: LottieAnimationView = root.requireViewById(R.id.emptyAnimation)
    val confirmButton: Button = root.requireViewById(R.id.confirmButton)

    var viewModel: LanguageViewModel? = null
        set(value) {
            field = value
            srcSelectedText.text = value?.getDstDisplayName()
            dstSelectedText.text = value?.getSrcDisplayName()
        }
}
