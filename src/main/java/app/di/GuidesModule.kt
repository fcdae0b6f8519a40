/*
 * Builds a GuidesPresenter typed as GuidesContract and a GuidesView2 typed as GuidesView from the
 * stored context, with one new object per call.
 */
package app.di

import android.content.Context
import com.zenrenix.obsavan.ui.guides.GuidesContract
import com.zenrenix.obsavan.ui.guides.GuidesPresenter
import com.zenrenix.obsavan.ui.guides.GuidesView
import com.zenrenix.obsavan.ui.guides.GuidesView2

class GuidesModule(@JvmField val context: Context) {
    fun createPresenter(): GuidesContract = GuidesPresenter(context)
    fun createView(): GuidesView = GuidesView2(context)
}
