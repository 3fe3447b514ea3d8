// Stand-in for the widget library's SearchBar, which no registry here serves: a bar with an
// editable field; the field getting focus starts a search and endSearch() ends it.
package com.transsion.widgetslib.widget

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout

/**
 * The inner field holds the hint and one watcher, which setTextWatcher swaps. Gaining focus
 * reports onSearchStart, and endSearch clears the text, focus and keyboard before reporting
 * onSearchEnd.
 */
class SearchBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface OnStateChangeListener {
        fun onSearchStart()
        fun onSearchEnd()
    }

    private val editText = EditText(context).apply { isSingleLine = true }
    private var textWatcher: TextWatcher? = null
    private var stateListener: OnStateChangeListener? = null

    init {
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                stateListener?.onSearchStart()
            }
        }
    }

    fun setHint(hint: CharSequence?) {
        editText.hint = hint
    }

    fun setTextWatcher(watcher: TextWatcher?) {
        textWatcher?.let { editText.removeTextChangedListener(it) }
        textWatcher = watcher
        watcher?.let { editText.addTextChangedListener(it) }
    }

    fun setOnStateChangeListener(listener: OnStateChangeListener?) {
        stateListener = listener
    }

    fun endSearch() {
        editText.text?.clear()
        editText.clearFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(windowToken, 0)
        stateListener?.onSearchEnd()
    }
}
