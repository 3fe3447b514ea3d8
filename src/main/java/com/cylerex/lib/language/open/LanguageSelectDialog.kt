/*
 * Shows a bottom-sheet dialog for choosing languages from two grouped, letter-indexed lists, one
 * per tab, with search and an alphabet side bar. show() builds the sheet, binds a
 * LanguageViewModel, fills both lists and registers an observer on the view model's items. Clicks
 * come back through that observer into onItemClick, which marks the row and records the choice for
 * the active tab. The class is its own LifecycleOwner: it drives its registry to RESUMED after the
 * dialog is shown and back to CREATED on dismiss, so the observer only receives while the sheet is
 * open. Letter touches go through a main-looper Handler that scrolls the list and pauses the
 * scroll-driven letter indicator until shortly after release.
 */
package com.cylerex.lib.language.open

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RequiresApi
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.cylerex.lib.language.R
import com.cylerex.lib.language.bean.LanguageInfo
import com.cylerex.lib.language.util.FoldUtils
import com.transsion.widgetslib.view.letter.LetterSelectorLayout.LetterSelectorConfig
import com.transsion.widgetslib.view.letter.LetterSelectorLayout.LetterSelectorConfig.LetterSelectorListener
import com.transsion.widgetslib.widget.SearchBar
import databinding.LanguageListBinding
import ui.LanguageBottomSheetDialog
import ui.LanguageListAdapter
import ui.LanguageListItem
import app.language.LanguageViewModel
import app.language.OneShot

class LanguageSelectDialog : LifecycleOwner {

    companion object {
        /**
         * Delay before a released letter touch re-enables the scroll-driven indicator: the delayed
         * empty message reaches handleMessageImpl 500 ms later and restores mNeedUpdateIndicator.
         */
        private const val mDelayTime: Long = 500
        private const val TAG = "LanguageSelectDialog"

        /**
         * Window used by isDoubleClick; a show() call arriving within 1000 ms of the last accepted
         * one is dropped.
         */
        private const val MIN_CLICK_INTERVAL_MS: Long = 1000
    }

    /**
     * Set on every showImpl call; it is lateinit, so onDismiss and the item observer rely on show
     * having run first.
     */
    private lateinit var viewModelLD: LanguageViewModel
    /**
     * Kept so dismiss() and the search back-key handler can reach the current sheet; it is
     * replaced on each show.
     */
    private var dialog: LanguageBottomSheetDialog? = null

    private lateinit var binding: LanguageListBinding
    /**
     * The adapter attached to listRecycler; search, tab switching, index lookups and letter
     * scrolling all go through it.
     */
    private lateinit var adapter: LanguageListAdapter
    /**
     * Side-bar config taken from letterSelectorLayout; it is null until initLangSelectorLayout
     * runs, so every use is null-guarded.
     */
    private var mLangConfig: LetterSelectorConfig? = null
    private var mLangSelectorListener: LetterSelectorListener? = null
    /**
     * Created lazily on the first letter touch and bound to the main looper, so scrolling from
     * handleMessageImpl runs on the UI thread; a message's what is the touch type and its obj is
     * the letter or null.
     */
    private val mLetterMoveHandler: Handler by lazy {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                handleMessageImpl(msg)
            }
        }
    }

    /**
     * Choices made on each tab, set by onItemClick according to the active tab and read by the
     * confirm button; null means that tab's choice was not changed during this show.
     */
    private var selectedSrc: LanguageInfo? = null
    private var selectedDst: LanguageInfo? = null

    /**
     * Grouped rows for each side, built once per show; tab clicks resubmit these same instances,
     * so isSelected and isExcluded flags set on them persist across tab switches.
     */
    private var srcLanguageItemList: ArrayList<LanguageListItem>? = null
    private var dstLanguageItemList: ArrayList<LanguageListItem>? = null

    /**
     * Held as a field so onDismiss can remove exactly this observer.
     */
    private val itemClickObserver = Observer<OneShot<LanguageListItem>> {
        onItemClick(viewModelLD, it)
    }

    /**
     * False while a side-bar letter is being touched, so scroll events caused by the letter jump
     * do not move the indicator back; the delayed handler message sets it true again.
     */
    private var mNeedUpdateIndicator = true

    /**
     * True only while a finger is down on touchArea; the bottom-sheet callback reverts any other
     * drag to the collapsed state.
     */
    internal var isCanDrag = false
    private var isDark = false
    private var isHiOs = false

    /**
     * Time of the last accepted show(); null until the first call.
     */
    private var mLastClickTime: Long? = null
    /**
     * True only when a previous show was accepted less than MIN_CLICK_INTERVAL_MS ago; e.g.
     * accepted at 10000 ms, a call at 10600 ms counts as a double click and one at 11100 ms does
     * not.
     */
    private fun isDoubleClick(): Boolean {
        if (mLastClickTime == null) {
            return false
        }
        return System.currentTimeMillis() - mLastClickTime!! < MIN_CLICK_INTERVAL_MS
    }

    /**
     * The timestamp is updated only for accepted calls, so repeated taps inside the window do not
     * extend it.
     */
    fun show(context: Context, viewModelLD: LanguageViewModel, isSelectLeft: Boolean = true) {
        if (isDoubleClick()) {
            return
        }
        mLastClickTime = System.currentTimeMillis()
        showImpl(context, viewModelLD, isSelectLeft)
    }

    /**
     * Exceptions from the dialog's dismiss are printed and swallowed; with no dialog yet created
     * the call does nothing.
     */
    fun dismiss() {
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Order matters here: the theme flags are read first because resource choices and the
     * empty-view animation use them, the dialog is shown before initData fills the lists, and the
     * lifecycle events come after the observer is registered so it turns active then.
     */
    private fun showImpl(context: Context, viewModelLD: LanguageViewModel, isSelectLeft: Boolean = true) {
        this.viewModelLD = viewModelLD
        isDark = isDarkTheme(context)
        isHiOs = isHiOs()

        val dialog = LanguageBottomSheetDialog(
            context,
            R.style.LDLanguageDialog,
            android.R.color.transparent,
            R.color.ld_color_bottom_dialog
        )
        this.dialog = dialog

        binding = DataBindingUtil.inflate(
            LayoutInflater.from(context), R.layout.ld_show_lang_list, null, false
        )
        binding.viewModel = viewModelLD
        binding.tabBackground.setBackgroundResource(if (isHiOs) R.drawable.ld_dialog_tab_bg_hios else R.drawable.ld_dialog_tab_bg_xos)
        // Sheet height is the screen height minus (92 dp less the status bar), clamped so it never
        // exceeds the screen; e.g. 92 dp = 276 px with a 72 px status bar on a 2400 px screen
        // gives 2400 - 204 = 2196 px. A status bar taller than 92 dp gives the full screen height.
        val hiTopHeight = dp2px(92F) - statusBarHeight(context)
        val realHeight = hiTopHeight.coerceAtLeast(0F)
        val peekHeight = (getScreenHeight(context) - realHeight).toInt()

        val view = binding.root
        val layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, peekHeight)
        // On tablet-type activities the sheet is inset horizontally by ld_dialog_margin_hor and
        // pinned to the bottom of its parent.
        FoldUtils.getActivity(dialog.context)?.takeIf { FoldUtils.isTabletType(it) }?.let {
            val margin = context.resources.getDimension(R.dimen.ld_dialog_margin_hor).toInt()
            layoutParams.setMargins(margin, 0, margin, 0)
            layoutParams.bottomToBottom = ConstraintSet.PARENT_ID
        }
        dialog.setContentView(view, layoutParams)
        // skipCollapsed with STATE_EXPANDED opens the sheet fully; a swipe to hidden dismisses the
        // dialog.
        dialog.behavior.apply {
            this.peekHeight = peekHeight
            this.maxWidth = peekHeight
            this.skipCollapsed = true
            this.state = BottomSheetBehavior.STATE_EXPANDED
            this.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dialog.dismiss()
                    } else if (!isCanDrag && newState == BottomSheetBehavior.STATE_DRAGGING) {
                        dialog.behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {

                }
            })
        }
        // Both outside taps and swipes end in onDismiss, which pauses and stops the lifecycle and
        // unregisters the item observer.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setDismissWithAnimation(true)
        dialog.setOnDismissListener {
            onDismiss()
        }
        // Cleared here so a gesture left unfinished by a previous sheet does not allow dragging.
        isCanDrag = false
        setTouchHook()
        inFreeformMode(context, binding.letterSelectorLayout)
        dialog.show()
        initData(context, viewModelLD, isSelectLeft)
        initSearchBar(context)
        // The registry is moved through CREATE, START and RESUME in that order; the item observer
        // becomes active at START.
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)

        // Each show opens at the top of the list; initTab does not scroll on its own.
        scrollToPosition(0)
    }

    private fun inFreeformMode(context: Context, view: View) {
        if (!FoldUtils.isFreeformMode(context)) {
            return
        }
        // Extra bottom margin for the letter selector in freeform windows
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = context.resources.getDimensionPixelOffset(com.transsion.widgetslib.R.dimen.os_dialog_message_padding_bottom)
        view.layoutParams = params
    }

    /**
     * Returning true consumes each event on touchArea; ACTION_DOWN marks the start of an allowed
     * drag and ACTION_UP or ACTION_CANCEL ends it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setTouchHook() {
        binding.touchArea.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    isCanDrag = true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    isCanDrag = false
                }
            }
            true
        }
    }

    /**
     * The registry stops at ON_STOP and stays in CREATED rather than being destroyed, so a later
     * show can move it forward again; the observer is also removed explicitly.
     */
    private fun onDismiss() {
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        viewModelLD.items.removeObserver(itemClickObserver)
    }

    /**
     * The cancel button and the back key end the search, state changes swap the header title for
     * the cancel button, and every text change goes through searchImpl.
     */
    private fun initSearchBar(context: Context) {
        binding.searchBar.run {
            setHint(context.resources.getString(R.string.ld_lang_search_bar_hint))
            binding.searchCancelButton.setOnClickListener {
                endSearch()
            }
            setOnStateChangeListener(object : SearchBar.OnStateChangeListener {
                override fun onSearchStart() {
                    binding.headerTitle.visibility = View.GONE
                    binding.searchCancelButton.visibility = View.VISIBLE
                    Log.v("Hi-Lang", "onSearchStart:")
                }

                override fun onSearchEnd() {
                    binding.headerTitle.visibility = View.VISIBLE
                    binding.searchCancelButton.visibility = View.GONE
                    hideEmptyView()
                    Log.v("Hi-Lang", "onSearchEnd:")

                }
            })
            setTextWatcher(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    searchImpl(s.toString())
                }
            })
            // The back key is consumed only while a search text is active; returning false
            // otherwise lets the dialog handle it normally.
            dialog?.setOnKeyListener { _, keyCode, _ ->
                if (isSearchMode() && keyCode == KeyEvent.KEYCODE_BACK) {
                    endSearch()
                    true
                } else
                    false
            }
        }
    }

    /**
     * Search mode means the adapter holds a non-empty filter text; a null and an empty text both
     * count as not searching.
     */
    private fun isSearchMode(): Boolean {
        return adapter.getSearchText()?.isEmpty() == false
    }

    /**
     * Filters the current tab's list, shows the empty animation when nothing matches and hides the
     * letter side bar while a filter text is set.
     */
    private fun searchImpl(name: String) {
        if (name.isNotEmpty()) {
            binding.searchCancelButton.visibility = View.VISIBLE
        } else {
            binding.searchCancelButton.visibility = View.GONE
        }

        adapter.filter(name)

        val itemCount = adapter.itemCount
        if (itemCount == 0) {
            showEmptyView()
        } else {
            hideEmptyView()
        }

        binding.letterSelectorLayout.setShowSelector(!isSearchMode())
        binding.letterSelectorLayout.invalidate()
    }

    /**
     * Pausing stops the looping Lottie animation started by showEmptyView.
     */
    private fun hideEmptyView() {
        binding.emptyView.visibility = View.GONE
        val ani = binding.emptyAnimation
        ani.pauseAnimation()
        ani.visibility = View.GONE
    }

    /**
     * Picks one of four asset sets by platform style and dark mode; e.g. HiOS in dark mode loads
     * ldEmpty/hios_city_dark/data.json with its images folder, and loops it until hideEmptyView.
     */
    private fun showEmptyView() {
        binding.emptyView.visibility = View.VISIBLE
        val ani = binding.emptyAnimation
        ani.visibility = View.VISIBLE
        val theme = if (isHiOs) {
            if (isDark) "hios_city_dark" else "hios_city_normal"
        } else {
            if (isDark) "xos_city_dark" else "xos_city_normal"
        }
        ani.imageAssetsFolder = "ldEmpty/$theme/images"
        ani.setAnimation("ldEmpty/$theme/data.json")
        ani.repeatCount = LottieDrawable.INFINITE
        ani.playAnimation()
    }

    /**
     * Builds both grouped lists from the view model, marks the selected and excluded row on each
     * by display name, and shows the list for the requested tab.
     */
    private fun initData(context: Context, viewModelLD: LanguageViewModel, isSelectLeft: Boolean = true) {
        srcLanguageItemList = ArrayList(viewModelLD.buildGroupedList(true))
        dstLanguageItemList = ArrayList(viewModelLD.buildGroupedList(false))

        initSelected(srcLanguageItemList, viewModelLD.getDstDisplayName(), viewModelLD.getSrcDisplayName())
        initSelected(dstLanguageItemList, viewModelLD.getSrcDisplayName(), viewModelLD.getDstDisplayName())

        val list = if (isSelectLeft) srcLanguageItemList else dstLanguageItemList

        // The backup recycler gets its own adapter, built over the same list object as the main
        // one.
        val backupLayoutManager = LinearLayoutManager(context)
        val backupAdapter = LanguageListAdapter(list, viewModelLD)
        binding.backupRecycler.layoutManager = backupLayoutManager
        binding.backupRecycler.adapter = backupAdapter

        val listLayoutManager = LinearLayoutManager(context)
        val listAdapter = LanguageListAdapter(list, viewModelLD)
        binding.listRecycler.layoutManager = listLayoutManager
        binding.listRecycler.adapter = listAdapter
        // The scroll listener needs API 23; below that the letter indicator does not follow
        // scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            binding.listRecycler.setOnScrollChangeListener(onScrollChangeListener())
        }

        // Clearing observers owned by this before observing keeps a repeated show from stacking
        // them; the observer stays inactive until showImpl moves the lifecycle to STARTED.
        viewModelLD.items.removeObservers(this)
        viewModelLD.items.observe(this, itemClickObserver)
        adapter = listAdapter

        // The config must exist before resetLangLetters writes letters into it; otherwise the
        // null-guarded calls in updateLangLetters do nothing and the side bar stays empty.
        initLangSelectorLayout(context)
        resetLangLetters(list)
        initTab(isSelectLeft)

        // Passes the stored choices to the view model, skipping a side left null, then closes the
        // sheet.
        binding.confirmButton.setOnClickListener {
            selectedSrc?.let { viewModelLD.setDstLanguage(it) }
            selectedDst?.let { viewModelLD.setSrcLanguage(it) }
            dismiss()
        }
    }

    /**
     * Clears each row's exclusion, then marks the row whose LanguageInfo name equals selectedName
     * as selected and the one equal to excludeName as excluded; rows with no LanguageInfo or an
     * empty name are only cleared. isSelected is never cleared here, and a null list is skipped.
     */
    private fun initSelected(list: MutableList<LanguageListItem>?, selectedName: String?, excludeName: String?) {
        list?.forEach {
            it.isExcluded = false
            val languageInfo = it.data as? LanguageInfo
            val name = languageInfo?.name
            if (languageInfo != null && !name.isNullOrEmpty()) {
                if (selectedName == name) {
                    it.isSelected = true
                }
                if (excludeName == name) {
                    it.isExcluded = true
                }
            }
        }
    }

    /**
     * Reached on the main thread through itemClickObserver.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun onItemClick(viewModelLD: LanguageViewModel, oneShot: OneShot<LanguageListItem>?) {
        // A null event or a null take() result ends the call without changing anything.
        val item = oneShot?.take() ?: return
        Log.v(TAG, "onItemClick:${item.key}")
        // Rows whose code matches the clicked one end up selected; every other row, including rows
        // without a LanguageInfo such as headers, is cleared.
        adapter.currentList?.forEach {
            if (it.data is LanguageInfo && item.data is LanguageInfo) {
                if (it.data.code == item.data.code) {
                    if (!it.isSelected) {
                        it.isSelected = !it.isSelected
                    }
                } else {
                    it.isSelected = false
                }
            } else {
                it.isSelected = false
            }
        }

        // Which side receives the choice is decided by the tab background, see isSrcTabSelected.
        if (item.data is LanguageInfo) {
            if (isSrcTabSelected()) {
                selectedSrc = item.data
                binding.srcSelectedText.text = item.data.name
            } else {
                selectedDst = item.data
                binding.dstSelectedText.text = item.data.name
            }

            val key = item.key
            val config = mLangConfig
            if (key != null && config != null) {
                config.setSelectorSelectedLetter(key)
            }
        }

        // Flags changed in place on many rows, so the whole list is rebound.
        adapter.notifyDataSetChanged()

        // A click made during a search ends the search.
        if (isSearchMode()) {
            binding.searchBar.endSearch()
        }
    }

    /**
     * The active tab is the one carrying a background drawable; initTab and the tab listeners set
     * exactly one of the two backgrounds, so this check must stay in step with them.
     */
    private fun isSrcTabSelected(): Boolean {
        return binding.srcTab.background != null
    }

    /**
     * Styles the requested tab as active without resubmitting. Each click listener below restyles
     * the same way, resubmits that side's list with the other side's label text, scrolls to its
     * selected row and rebuilds the side-bar letters with that row's key highlighted.
     */
    private fun initTab(isSelectLeft: Boolean) {
        if (isSelectLeft) {
            binding.dstTab.background = null
            binding.srcTab.setBackgroundResource(if (isHiOs) R.drawable.ld_dialog_src_bg_hios else R.drawable.ld_dialog_src_bg_xos)
            val colorSelected = ContextCompat.getColor(binding.root.context, R.color.ld_dialog_tab_txt_color_selected)
            binding.srcTabText.setTextColor(colorSelected)
            binding.srcSelectedText.setTextColor(colorSelected)
            val colorNormal = ContextCompat.getColor(binding.root.context, R.color.ld_dialog_tab_txt_color_normal)
            binding.dstTabText.setTextColor(colorNormal)
            binding.dstSelectedText.setTextColor(colorNormal)
        } else {
            binding.dstTab.setBackgroundResource(if (isHiOs) R.drawable.ld_dialog_dst_bg_hios else R.drawable.ld_dialog_dst_bg_xos)
            binding.srcTab.background = null
            val colorNormal = ContextCompat.getColor(binding.root.context, R.color.ld_dialog_tab_txt_color_normal)
            binding.srcTabText.setTextColor(colorNormal)
            binding.srcSelectedText.setTextColor(colorNormal)
            val colorSelected = ContextCompat.getColor(binding.root.context, R.color.ld_dialog_tab_txt_color_selected)
            binding.dstTabText.setTextColor(colorSelected)
            binding.dstSelectedText.setTextColor(colorSelected)
        }

        binding.srcTab.setOnClickListener {
            binding.dstTab.background = null
            binding.srcTab.setBackgroundResource(if (isHiOs) R.drawable.ld_dialog_src_bg_hios else R.drawable.ld_dialog_src_bg_xos)
            val colorSelected = ContextCompat.getColor(binding.root.context, R.color.ld_dialog_tab_txt_color_selected)
            binding.srcTabText.setTextColor(colorSelected)
            binding.srcSelectedText.setTextColor(colorSelected)
            val colorNormal = ContextCompat.getColor(binding.root.context, R.color.ld_dialog_tab_txt_color_normal)
            binding.dstTabText.setTextColor(colorNormal)
            binding.dstSelectedText.setTextColor(colorNormal)

            val text = binding.dstSelectedText.text?.toString() ?: viewModelLD.getSrcDisplayName()
            adapter.submit(srcLanguageItemList, text)
            val index = getSelectedIndex(srcLanguageItemList)
            scrollToPosition(index)
            val key = adapter.getItemAt(index)?.key
            resetLangLetters(srcLanguageItemList, key)
        }
        binding.dstTab.setOnClickListener {
            binding.dstTab.setBackgroundResource(if (isHiOs) R.drawable.ld_dialog_dst_bg_hios else R.drawable.ld_dialog_dst_bg_xos)
            binding.srcTab.background = null
            val colorNormal = ContextCompat.getColor(binding.root.context, R.color.ld_dialog_tab_txt_color_normal)
            binding.srcTabText.setTextColor(colorNormal)
            binding.srcSelectedText.setTextColor(colorNormal)
            val colorSelected = ContextCompat.getColor(binding.root.context, R.color.ld_dialog_tab_txt_color_selected)
            binding.dstTabText.setTextColor(colorSelected)
            binding.dstSelectedText.setTextColor(colorSelected)

            val text = binding.srcSelectedText.text?.toString() ?: viewModelLD.getDstDisplayName()
            adapter.submit(dstLanguageItemList, text)
            val index = getSelectedIndex(dstLanguageItemList)
            scrollToPosition(index)
            val key = adapter.getItemAt(index)?.key
            resetLangLetters(dstLanguageItemList, key)
        }
    }

    /**
     * Counts only rows that are not excluded, so the result is a position among non-excluded rows;
     * e.g. [A excluded, B, C selected] gives 1. With no selected row or a null list it returns 0.
     */
    private fun getSelectedIndex(list: List<LanguageListItem>?): Int {
        list?.let { _list ->
            var i = 0
            _list.forEach {
                if (!it.isExcluded) {
                    if (it.isSelected) {
                        return i
                    }
                    i++
                }
            }
        }
        return 0
    }

    /**
     * Keeps the side-bar letter in step with the first visible row's key while
     * mNeedUpdateIndicator is true; a row without a key or with an empty key leaves the highlight
     * unchanged.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun onScrollChangeListener(): View.OnScrollChangeListener {
        return View.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            if (!mNeedUpdateIndicator) {
                return@OnScrollChangeListener
            }
            val layoutManager = binding.listRecycler.layoutManager
            if (layoutManager is LinearLayoutManager) {
                val itemPos = layoutManager.findFirstVisibleItemPosition()
                val key = adapter.getItemAt(itemPos)?.key ?: return@OnScrollChangeListener
                val config = mLangConfig
                if (key.isNotEmpty() && config != null) {
                    config.setSelectorSelectedLetter(key)
                }
            }
        }
    }

    /**
     * Replaces the side-bar letters, centres them vertically, requests a new layout and, when a
     * letter is given, moves the highlight to it.
     */
    private fun updateLangLetters(letters: Array<String>, letter: String? = null) {
        mLangConfig?.setSelectorLettersAll(letters)
        mLangConfig?.setVerticalCentre(true)
        mLangConfig?.requestSelectorLayout()
        if (letter != null) {
            mLangConfig?.setSelectorSelectedLetter(letter)
        }
    }

    /**
     * Collects, in list order, the one-character tags of header rows that still have at least one
     * non-excluded language row with the same key; e.g. a header B whose only row is excluded is
     * left out. Duplicates are skipped, and getSubCount rescans the whole list for each header.
     */
    private fun resetLangLetters(source: List<LanguageListItem>?, letter: String? = null) {
        val letters = arrayListOf<String>()
        source?.forEach {
            // type 1: letter header row
            if (it.type == 1) {
                (it.data as? String)?.let { tag ->
                    if (tag.length == 1 && !letters.contains(tag) && getSubCount(source, tag) > 0) {
                        letters.add(tag)
                    }
                }
            }
        }
        val list = letters.toTypedArray()
        updateLangLetters(list, letter)
    }

    /**
     * Counts language rows keyed to indexTag that are not excluded; a null tag or list counts as
     * 0.
     */
    private fun getSubCount(source: List<LanguageListItem>?, indexTag: String?): Int {
        if (indexTag == null || source == null) {
            return 0
        }
        var count = 0
        source.forEach {
            // type 2: language row
            if (indexTag == it.key && !it.isExcluded && it.type == 2) {
                count++
            }
        }
        return count
    }

    private fun initLangSelectorLayout(context: Context) {
        mLangConfig = binding.letterSelectorLayout.getLetterSelectorConfig(true, false)
        mLangConfig?.initConfig(context)

        mLangSelectorListener = object : LetterSelectorListener() {
            // For touch types 1 and 3 with enable set, the indicator is frozen, the letter
            // highlighted and a message carrying it posted so the list scrolls on the handler. Any
            // other touch posts, after mDelayTime, an empty message of the same type that
            // unfreezes the indicator, first dropping a pending message of that type so only the
            // last one counts.
            override fun onTouchLetter(letter: String?, letterIndex: Int, touchType: Int, enable: Boolean) {
                // Letter touches are ignored while the adapter's list is empty.
                if (adapter.isEmptyList()) {
                    return
                }

                Log.v(
                    TAG, "onTouchLetter:letter=$letter, letterIndex=$letterIndex, touchType=$touchType, enable=$enable"
                )
                if (enable && (touchType == 1 || touchType == 3)) {
                    mNeedUpdateIndicator = false
                    mLangConfig?.setSelectorSelectedLetter(letter)
                    mLetterMoveHandler.obtainMessage(touchType, letter).sendToTarget()
                } else {
                    mLetterMoveHandler.removeMessages(touchType)
                    mLetterMoveHandler.sendEmptyMessageDelayed(touchType, mDelayTime)
                }
            }

            override fun enabledDrawLetters(): Boolean {
                return true
            }
        }
        mLangConfig?.registerLetterSelectorListener(mLangSelectorListener)
        mLangConfig?.requestSelectorLayout()
    }

    /**
     * A String payload scrolls to that letter; a message without one re-enables the scroll-driven
     * indicator.
     */
    internal fun handleMessageImpl(msg: Message) {
        when (val tag = msg.obj) {
            is String -> scrollToLetter(tag)
            else -> mNeedUpdateIndicator = true
        }
    }

    /**
     * Returns true when a target is found: the heart symbol jumps to the top, any other letter to
     * the first header row in the adapter whose String data equals it ignoring case. False leaves
     * the list where it is.
     */
    private fun scrollToLetter(letter: String): Boolean {
        if ("♡".equals(letter, ignoreCase = true)) {
            scrollToPosition(0)
            return true
        }

        val itemCount = adapter.itemCount
        for (i in 0 until itemCount) {
            val item: LanguageListItem? = adapter.getItemAt(i)
            if (item == null || item.type != 1) {
                continue
            }
            val tag = item.data ?: continue

            if (tag is String && letter.equals(tag, ignoreCase = true)) {
                scrollToPosition(i)
                return true
            }
        }
        return false
    }

    /**
     * Inside run the call resolves to RecyclerView.scrollToPosition, and
     * scrollToPositionWithOffset with 0 then puts the row at the top edge. The cast needs initData
     * to have set a LinearLayoutManager first.
     */
    private fun scrollToPosition(position: Int) = binding.listRecycler.run {
        scrollToPosition(position)
        (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
    }

    private fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }

    /**
     * Created during construction, before any show call can drive it; after a dismiss it rests in
     * CREATED.
     */
    private val mLifecycleRegistry = LifecycleRegistry(this)
    override fun getLifecycle(): Lifecycle {
        return mLifecycleRegistry
    }
}
