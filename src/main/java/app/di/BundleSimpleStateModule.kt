/*
 * Builds a new BundleSimpleStatePresenter or content view from the stored context on each call.
 */
package app.di

import android.content.Context
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStateContentView
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStatePresenter
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStateView
import app.ui.binding.BundleSimpleStateView as BundleSimpleStateContentViewImpl

class BundleSimpleStateModule(@JvmField val context: Context) {
    fun createBundleSimpleStatePresenter(): BundleSimpleStateView = BundleSimpleStatePresenter(context)
    /**
     * BundleSimpleStateContentViewImpl is the import alias for
     * app.ui.binding.BundleSimpleStateView, whose simple name clashes with the imported presenter
     * contract.
     */
    fun createBundleSimpleStateContentView(): BundleSimpleStateContentView = BundleSimpleStateContentViewImpl(context)
}
