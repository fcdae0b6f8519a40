/*
 * Builds a BundlesHistoryPresenter or a BundlesHistoryView2 from the stored context, new on each
 * call.
 */
package app.di

import android.content.Context
import app.renvino.BundlesHistoryView2
import com.zenrenix.obsavan.ui.renvino.BundlesHistoryPresenter
import com.zenrenix.obsavan.ui.renvino.BundlesHistoryView

class BundlesHistoryModule(@JvmField val context: Context) {
    fun createBundlesHistoryPresenter(): BundlesHistoryView = BundlesHistoryPresenter(context)
    /**
     * The type is written in full because the imported BundlesHistoryView is the other package's
     * contract.
     */
    fun createBundlesHistoryView(): app.renvino.BundlesHistoryView = BundlesHistoryView2(context)
}
