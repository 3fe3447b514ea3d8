package ui

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The picker's sheet. sheetColor is the background of the sheet's own container (transparent, so
 * that the layout's background shows); navigationBarColor colours the window's navigation bar.
 */
class LanguageBottomSheetDialog(
    context: Context,
    theme: Int,
    @ColorRes private val sheetColor: Int,
    @ColorRes private val navigationBarColor: Int
) : BottomSheetDialog(context, theme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            ?.setBackgroundResource(sheetColor)
        @Suppress("DEPRECATION")
        window?.navigationBarColor = ContextCompat.getColor(context, navigationBarColor)
    }
}
