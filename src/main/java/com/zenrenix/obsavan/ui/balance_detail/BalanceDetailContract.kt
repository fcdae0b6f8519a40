package com.zenrenix.obsavan.ui.balance_detail

import app.analytics.AnalyticsManager
import app.balancedetail.BalanceDetailView

/** The balance history screen's presenter as its activity drives it. */
interface BalanceDetailContract {
    val analytics: AnalyticsManager

    fun onAttachView(view: BalanceDetailView)

    fun onStart()

    fun onStop()

    fun onDestroy()

    fun setListener(listener: AuthListener)

    fun getListener(): AuthListener?

    fun setLaunchType(launchType: LaunchType)

    fun getLaunchType(): LaunchType

    fun setSelectedClientId(clientId: Int)

    fun getSelectedClientId(): Int

    /** Which history the screen opens with: all operations, the cashless account or the bonus account. */
    enum class LaunchType { USUAL, CASHLESS, BONUS }

    interface AuthListener {
        fun onAuthRequired()
    }
}
