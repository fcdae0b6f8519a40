/*
 * Creates a new BalanceDetailPresenter and a new BalanceDetailView2 from the stored Context on
 * each call. It returns them through the BalanceDetailContract and BalanceDetailView types.
 */
package app.di

import android.content.Context
import app.balancedetail.BalanceDetailView
import app.balancedetail.BalanceDetailView2
import com.zenrenix.obsavan.ui.balance_detail.BalanceDetailContract
import com.zenrenix.obsavan.ui.balance_detail.BalanceDetailPresenter

class BalanceDetailModule(@JvmField val context: Context) {
    fun createBalanceDetailPresenter() : BalanceDetailContract = BalanceDetailPresenter(context)
    fun createBalanceDetailView() : BalanceDetailView = BalanceDetailView2(context)
}
