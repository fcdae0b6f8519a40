/*
 * Builds an AboutPresenter, or an AboutView2 typed as AboutView, from the stored context, with a
 * new object on every call.
 */
package app.di

import android.content.Context
import app.about.bindings.AboutView
import app.about.bindings.AboutView2
import com.zenrenix.obsavan.ui.about.AboutPresenter

class AboutModule(@JvmField val context: Context) {
    fun createAboutPresenter(): AboutPresenter = AboutPresenter(context)
    fun createAboutView(): AboutView = AboutView2(context)
}
