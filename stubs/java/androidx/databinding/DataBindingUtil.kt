// Stand-in for the data binding runtime's DataBindingUtil, which no registry here serves: it
// inflates a layout and returns the binding written for that layout.
package androidx.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import com.cylerex.lib.language.R
import databinding.LanguageListBinding

object DataBindingUtil {

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> inflate(inflater: LayoutInflater, layoutId: Int, parent: ViewGroup?, attachToParent: Boolean): T {
        val root = inflater.inflate(layoutId, parent, false)
        if (attachToParent) {
            parent?.addView(root)
        }
        val binding: Any = when (layoutId) {
            R.layout.ld_show_lang_list -> LanguageListBinding(root)
            else -> throw IllegalArgumentException("No binding for layout $layoutId")
        }
        return binding as T
    }
}
