/*
 * Holds a context that Java sees as a public field, and builds from it a new
 * AccountDeletePresenter or AccountDeleteView2 on each call.
 */
package app.di

import android.content.Context
import app.accountdelete.AccountDeleteView
import app.accountdelete.AccountDeleteView2
import com.zenrenix.obsavan.ui.account_delete.AccountDeletePresenter

class AccountDeleteModule(@JvmField val context: Context) {
    fun createPresenter(): AccountDeletePresenter = AccountDeletePresenter(context)
    fun createView(): AccountDeleteView = AccountDeleteView2(context)
}
