package app.di

import android.content.Context
import app.address.view.NewAddressView
import app.address.view.NewAddressesView
import com.zenrenix.obsavan.ui.new_addresses.NewAddressPresenter

class NewAddressesModule(@JvmField val context: Context) {
    /** Qualified because the imported NewAddressesView names the view contract here. */
    fun createPresenter(): com.zenrenix.obsavan.ui.new_addresses.NewAddressesView = NewAddressPresenter(context)
    fun createView(): NewAddressesView = NewAddressView(context)
}
