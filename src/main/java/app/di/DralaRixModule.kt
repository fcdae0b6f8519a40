/*
 * Builds two objects from one context: a DralaRixPresenter exposed as DralaRixContract and a
 * SharingMainView exposed as DralaRixView. Each call returns a new object.
 */
package app.di

import android.content.Context
import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixContract
import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixPresenter
import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixView
import com.zenrenix.obsavan.ui.vehicle_sharing.SharingMainView

class DralaRixModule(@JvmField val context: Context) {
    fun createDralaRixPresenter(): DralaRixContract = DralaRixPresenter(context)
    fun createDralaRixView(): DralaRixView = SharingMainView(context)
}
