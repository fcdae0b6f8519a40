/*
 * Builds the language selection screen's presenter and list view from one Context. The presenter
 * is returned through the SelectLangView type and the view through LanguageListView.
 */
package app.di

import android.content.Context
import app.langselect.LanguageListView
import app.langselect.LanguageSelectView
import com.zenrenix.obsavan.ui.select_lang.SelectLangPresenterImpl
import com.zenrenix.obsavan.ui.select_lang.SelectLangView

class SelectLangModule(@JvmField val context: Context) {
    fun createPresenter(): SelectLangView = SelectLangPresenterImpl(context)
    fun createView(): LanguageListView = LanguageSelectView(context)
}
