/*
 * Builds an IxsaBexPresenter typed as IxsaBexContract and an IxsaBexView typed as IxsaBexView2
 * from the stored context, new on each call.
 */
package app.di

import android.content.Context
import app.ixsabex.IxsaBexView
import app.ixsabex.IxsaBexView2
import com.zenrenix.obsavan.ui.funds_filling.IxsaBexContract
import com.zenrenix.obsavan.ui.funds_filling.IxsaBexPresenter

class IxsaBexModule(@JvmField val context: Context) {
    fun createIxsaBexPresenter(): IxsaBexContract = IxsaBexPresenter(context)
    fun createIxsaBexView(): IxsaBexView2 = IxsaBexView(context)
}
