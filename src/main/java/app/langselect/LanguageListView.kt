package app.langselect

import app.ui.base2.Callback
import com.zenrenix.obsavan.provider.locale_provider.models.Language
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

/**
 * The language list of the select-language screen: shows the languages and reports the tapped
 * position, and sets up the top bar.
 */
interface LanguageListView {
    fun showLanguages(languageList: List<Language>, callback: (Int) -> Unit)

    fun showAlert()

    fun configureTopBar(topBarView: TopBarView, callback: Callback?)
}
