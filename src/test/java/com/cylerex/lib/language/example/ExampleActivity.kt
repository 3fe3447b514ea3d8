/*
 * Sets up the host side for the picker. Languages and a starting pair go into a view model from
 * the activity's provider, the fold helper is attached, and a button opens the sheet. The tests
 * start this activity and read viewModel and languageDialog directly.
 */
package com.cylerex.lib.language.example

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.language.LanguageViewModel
import app.language.ScreenStateViewModel
import com.cylerex.lib.language.bean.LanguageInfo
import com.cylerex.lib.language.open.LanguageSelectDialog
import com.cylerex.lib.language.util.ScreenHelper

/**
 * A host app's part: it gives the view model its languages and the chosen pair, attaches the fold
 * helper and opens the picker from a button.
 */
class ExampleActivity : AppCompatActivity() {

    lateinit var viewModel: LanguageViewModel
    /**
     * Each tap reuses this one dialog object, so the tests can dismiss it through the activity.
     */
    val languageDialog = LanguageSelectDialog()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provider = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))
        viewModel = provider.get(LanguageViewModel::class.java)
        viewModel.languageList = arrayListOf(
            LanguageInfo("en", "English"),
            LanguageInfo("fr", "French"),
            LanguageInfo("de", "German"),
            LanguageInfo("es", "Spanish"),
            LanguageInfo("zh", "Chinese"),
            LanguageInfo("ja", "Japanese")
        )
        // English becomes the source and French the target, the pair every sheet test starts from.
        viewModel.setSrcLanguage(viewModel.languageList[0])
        viewModel.setDstLanguage(viewModel.languageList[1])
        // The state view model comes from the same provider, so ViewModelProvider(activity) in the
        // tests returns this same instance.
        ScreenHelper(this, this, provider.get(ScreenStateViewModel::class.java))

        setContentView(Button(this).apply {
            text = "Choose languages"
            setOnClickListener { languageDialog.show(this@ExampleActivity, viewModel, true) }
        })
    }
}
