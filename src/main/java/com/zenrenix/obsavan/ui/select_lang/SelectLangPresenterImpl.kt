/*
 * Drives the language list. At construction it injects its language manager, error logger and
 * analytics. onStart loads the languages off the main thread and shows them in the bound
 * LanguageListView with a click listener. A click stores the chosen Language and asks the listener
 * to confirm it, and showLanguages then saves that choice and notifies the listener. onEvent must
 * bind the view before onStart delivers results.
 */
package com.zenrenix.obsavan.ui.select_lang

import android.content.Context
import android.os.Bundle
import app.analytics.AnalyticsManager
import app.ui.base2.Callback
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.locale_provider.models.Language
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import androidx.appcompat.app.AppCompatActivity
import app.langselect.LanguageListView
import language.LanguageManager
import logging.ErrorLogger
import obsavan.analytics.Screens
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class SelectLangPresenterImpl(private val context: Context): SelectLangView {

    /**
     * Set by setListener. Every callback uses a null-checked call, so without a listener the
     * signal is dropped.
     */
    var activityView: SelectLangView.SelectLangListener? = null

    private lateinit var view: LanguageListView

    @Inject
    lateinit var localeProvider: LanguageManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var analyticsManager: AnalyticsManager

    /**
     * Null until the first load succeeds, so clicks before then do nothing.
     */
    private var languages: List<Language>? = null

    private var selectedLanguage: Language? = null

	private val disposables = CompositeDisposable()

    init {
        injectDependencies()
    }

    override fun onEvent(view: Any) {
        setView(view as LanguageListView)
    }

    override fun onStart() {
        // A failure is only logged, and no list is shown.
        disposables.add(localeProvider.languagesObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onLanguagesLoadSuccess(it as List<Language>) }, { onLanguagesLoadFailure(it as Throwable) }))
    }

    override fun setListener(listener: SelectLangView.SelectLangListener?) {
        activityView = listener
    }

    override fun initTopBar(topBarView: TopBarView, callback: Callback?) {
        view.configureTopBar(topBarView, callback)
    }

    override fun openScreen(activity: activity.BaseActivity2, activityClass: Class<*>) {
        AnalyticsManager.getInstance().setCurrentScreen(activity, Screens.SELECT_LANG, activityClass, Bundle())
    }

    override fun onStop() {
		// clear, unlike dispose, leaves the container usable, so a later onStart can subscribe
		// again.
		disposables.clear()
    }

    fun setView(view: LanguageListView) {
        this.view = view
    }

    /**
     * Обработчик кликов на язык
     */
    private fun createLanguageSelectListener(): (Int) -> Unit {
        return { position ->
            languages?.run {
                // Positions at or past the list size are ignored. With three languages, position 3
                // does nothing and position 1 selects the second entry.
                if (position < size) {
                    selectedLanguage = this[position]
                    activityView?.showLanguageChangeDialog()
                }
            }
        }
    }

    override fun showLanguages() {
        selectedLanguage?.run {
            // Does nothing until a language has been clicked. After the save completes, 500 ms
            // pass before onLanguageSelected is called on an io thread, not the main thread. Save
            // errors are only logged.
            disposables.add(localeProvider.saveLanguageCompletable(this)
                    .delay(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({ activityView?.onLanguageSelected() }, loggingProvider::logHandledException))
        }
    }

    private fun onLanguagesLoadSuccess(languages: List<Language>) {
        this.languages = languages
        view.showLanguages(languages, createLanguageSelectListener())
    }

    private fun onLanguagesLoadFailure(error: Throwable) {
        loggingProvider.logHandledException(error)
    }

    /**
     * Внедрение зависимостей в презентер
     */
    fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectSelectLangPresenterImpl(this)
    }

    companion object {
    }
}
