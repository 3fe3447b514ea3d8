package ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.language.LanguageViewModel
import com.cylerex.lib.language.R
import com.cylerex.lib.language.bean.LanguageInfo

/**
 * Shows the rows of currentList that are not excluded and, while a search text is set, only the
 * language rows whose name holds it. A tap on a language row goes to the view model's items.
 */
class LanguageListAdapter(list: List<LanguageListItem>?, private val viewModel: LanguageViewModel) :
    RecyclerView.Adapter<LanguageListAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    var currentList: List<LanguageListItem>? = list
        private set
    private var searchText: String? = null
    private var shown: List<LanguageListItem> = emptyList()

    init {
        update()
    }

    fun getSearchText(): String? = searchText

    fun filter(text: String) {
        searchText = text
        update()
    }

    /** Shows a new list; rows named name are excluded, the others not. */
    fun submit(list: List<LanguageListItem>?, name: String?) {
        list?.forEach {
            it.isExcluded = name != null && (it.data as? LanguageInfo)?.name == name
        }
        currentList = list
        update()
    }

    fun getItemAt(position: Int): LanguageListItem? = shown.getOrNull(position)

    fun isEmptyList(): Boolean = shown.isEmpty()

    private fun update() {
        val text = searchText
        shown = currentList.orEmpty().filter { item ->
            !item.isExcluded && (text.isNullOrEmpty() ||
                    (item.data as? LanguageInfo)?.name?.contains(text, ignoreCase = true) == true)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = shown.size

    override fun getItemViewType(position: Int): Int = shown[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val layout = if (viewType == 1) R.layout.ld_item_header else R.layout.ld_item_language
        return Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false) as TextView)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = shown[position]
        val language = item.data as? LanguageInfo
        holder.text.text = language?.name ?: item.data as? String
        holder.text.isSelected = item.isSelected
        holder.text.setOnClickListener(if (language == null) null else View.OnClickListener { viewModel.setItem(item) })
    }
}
