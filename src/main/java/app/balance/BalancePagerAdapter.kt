/*
 * Feeds a view pager one BalanceDetailFragment per AccountModel from the list last passed to
 * setAccounts; pages are built on demand and only the visible one is resumed.
 */
package app.balance

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import app.balance.detail.BalanceDetailFragment
import com.zenrenix.obsavan.ui.balance_detail.models.AccountModel

/**
 * One balance page per account of the balance detail screen.
 */
class BalancePagerAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var accounts: List<AccountModel> = emptyList()

    fun setAccounts(accounts: List<AccountModel>) {
        this.accounts = accounts
    }

    override fun getCount(): Int = accounts.size

    /**
     * A new fragment is made on each request; valid positions run from zero to getCount() minus
     * one.
     */
    override fun getItem(position: Int): Fragment = BalanceDetailFragment.newInstance(accounts[position])
}
