package com.zenrenix.obsavan.ui.funds_filling

import app.analytics.AnalyticsManager
import app.ixsabex.IxsaBexView2
import app.payment.PaymentManager
import com.zenrenix.obsavan.provider.payment_provider.models.CommonCard
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions
import com.zenrenix.obsavan.view.activities.base.BaseActivity
import logging.ErrorLogger

/** The top-up screen's presenter as its activity drives it. */
interface IxsaBexContract {
    fun attachView(view: IxsaBexView2)

    fun onStop()

    fun setupViews()

    fun loadCards()

    fun onGooglePayTokenReceived(token: String)

    fun setOrderMode(mode: OrderMode?)

    fun refreshPaymentList()

    fun showUnableToCancelError()

    fun setListener(listener: IxsaBexView)

    fun setGpayCardInfo(info: PaymentOptions.GpayCardInfo?)

    fun checkCardsUpdate()

    fun getLogger(): ErrorLogger

    fun onEnter()

    fun getAnalytics(): AnalyticsManager

    fun getPayments(): PaymentManager

    /** The order the top-up is made for: a new one, a created one, or one being edited. */
    enum class OrderMode { UNCREATED_ORDER, CREATED_ORDER, ORDER_EDIT }

    /** What the presenter asks of the screen. */
    interface IxsaBexView {
        fun showMessage(messageRes: Int)

        fun onAccountBlocked()

        fun openCardForm(card: CommonCard?)

        fun onCardAddingError(authorizationPath: String?)

        fun showPaymentError(e: Throwable?, retry: BaseActivity.OnCompleteListener2?)

        fun onFinish()

        fun requestGooglePay()
    }
}
