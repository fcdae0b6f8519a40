/*
 * Shows one account's details. newInstance stores an AccountModel in the fragment arguments, and
 * onViewCreated binds the AccountItemView and then calls updateViews. updateViews reads the model
 * back through accountModel, then sets the title from getTypeTitle, the subtitle, an icon chosen
 * by account type and a balance that may be hidden. It must run only after itemView is assigned,
 * which its initialization check enforces.
 */
package app.balance.detail

import app.payment3.PaymentSettings
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.payment.PaymentManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ui.balance_detail.models.AccountModel
import com.zenrenix.obsavan.ui.balance_detail.models.AccountModel.Type
import com.zenrenix.obsavan.ui.balance_detail.views.AccountItemView
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.view.fragments.base.BaseFragment

class BalanceDetailFragment : BaseFragment() {

    lateinit var itemView : AccountItemView
    /**
     * Reads and casts the arguments on every access rather than caching the model, and gives null
     * when no account argument was stored.
     */
    private val accountModel: AccountModel? get() = arguments?.getSerializable(ACCOUNT) as AccountModel?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View? {
        return inflater.inflate(R.layout.layout_balance_detail_pager_fragment, container, false)
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)

        // Assigned before updateViews, because updateViews returns early while this is
        // uninitialized.
        itemView = view.findViewById(R.id.item)

        updateViews()
    }

    private fun updateViews() {
        // Nothing to update until the view has been created
        if (!::itemView.isInitialized) {
            return
        }

        itemView.titleTextView?.text = getTypeTitle(accountModel?.type)

        // For ADDITIONAL the title already shows the model's name (see getTypeTitle), so the
        // subtitle shows accountName instead.
        itemView.subtitleTextView?.text = if (accountModel?.type == AccountModel.Type.ADDITIONAL) {
            accountModel?.accountName
        } else {
            accountModel?.name
        }

        if (accountModel != null) {
            // The getter-backed property cannot be smart-cast, hence the non-null assertion after
            // the check. ADDITIONAL reuses the business icon, and a null model leaves the icon
            // unchanged.
            when(accountModel!!.type) {
                Type.BUSINESS -> {
                    itemView.iconImageView?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_acc_business))
                }
                Type.PERSONAL -> {
                    itemView.iconImageView?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_acc_personal))
                }
                Type.BONUS -> {
                    itemView.iconImageView?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_bonus))
                }
                Type.FAMILY -> {
                    itemView.iconImageView?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_acc_family))
                }
                Type.ADDITIONAL -> {
                    itemView.iconImageView?.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_acc_business))
                }
            }
        }

        val floatFormat = PaymentSettings.getFloatFormat()
        // The value is formatted with the payment settings' float format before showBalance is
        // checked. Only showBalance == true displays it; false or a missing model clears the text.
        val balance: String = String.format(floatFormat, accountModel?.value)

        itemView.valueTextView?.text = if (accountModel?.showBalance == true) {
            balance
        } else {
            null
        }

    }

    fun getTypeTitle(type: AccountModel.Type?): String {
        // A null type gets the same string as PERSONAL.
        if (type == null) {
            return requireContext().getString(R.string.activity_balance_item_client_type_individual)
        }
        return when(type) {
            Type.BUSINESS -> {
                requireContext().getString(R.string.activity_balance_item_client_type_entity)
            }
            Type.PERSONAL -> {
                requireContext().getString(R.string.activity_balance_item_client_type_individual)
            }
            Type.BONUS -> {
                requireContext().getString(R.string.balance_detail_bonus_item)
            }
            Type.FAMILY -> {
                requireContext().getString(R.string.nav_item_favorites_family_msg)
            }
            Type.ADDITIONAL -> {
                // Gives an empty title when no model is present.
                accountModel?.name ?: ""
            }
        }
    }

    companion object {

        /**
         * Arguments key shared by newInstance and the accountModel getter.
         */
        private const val ACCOUNT = "account"

        /**
         * The model goes into the arguments, so a fragment the system recreates (rotation, process
         * restore) still has it when updateViews in onViewCreated reads it.
         */
        fun newInstance(account: AccountModel): BalanceDetailFragment {
            return BalanceDetailFragment().apply {
                arguments = Bundle().apply { putSerializable(ACCOUNT, account) }
            }
        }

    }

}
