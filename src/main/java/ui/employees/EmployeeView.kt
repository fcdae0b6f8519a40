/*
 * Shows an employee's name and masked phone, with a remove label whose visibility and click action
 * the owner controls. Construction inflates the layout, binds the views and sets the label text.
 * Callers assign `employee` and then call showAlert to fill the texts. setOnRemoveEmployeeListener
 * must come after `employee` is set, because the listener is attached only if an employee exists
 * at that moment.
 */
package ui.employees

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.auth_provider.internal.PhoneNumberHelper
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo
import config.AuthManager
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.slots.PredefinedSlots

open class EmployeeView constructor(context: Context): BaseCustomView(context) {
    lateinit var familyMemberName: TextView
    lateinit var familyMemberPhone: TextView
    lateinit var familyMemberRemove: TextView

    var employee: ClientInfo.Employee? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.employee_item_view, this, true)
        bindViews()
        setRemoveLabel()
    }

    private fun bindViews() {
        familyMemberName = findViewById(R.id.family_member_name)
        familyMemberPhone = findViewById(R.id.family_member_phone)
        familyMemberRemove = findViewById(R.id.family_member_remove)
    }

    private fun setRemoveLabel() {
        familyMemberRemove.setText(R.string.order_history_delete_order)
    }

    override fun showAlert() {
        // A null employee leaves the current texts unchanged.
        employee?.run {
            familyMemberName.text = name
            familyMemberPhone.text = formatPhone(phone)
        }
    }

    // Applies the configured phone mask, or the default slots when none is set
    fun formatPhone(phone: String): String? {
        // An empty phone yields null, which clears the phone text instead of showing an empty
        // mask.
        return if (!TextUtils.isEmpty(phone)) {
            // The configured format has each HASH character replaced by UNDERSCORE, ignoring case,
            // so that UnderscoreDigitSlotsParser reads those positions as digit slots. With no
            // configured format, the library's predefined Russian phone slots are used.
            val formattedPhone = AuthManager.getInstance().formattedPhone?.replace(
                PhoneNumberHelper.HASH.toString(), PhoneNumberHelper.UNDERSCORE.toString(), true
            )

            val protocol = when (formattedPhone) {
                null -> PredefinedSlots.RUS_PHONE_NUMBER!!
                else -> UnderscoreDigitSlotsParser().parseSlots(formattedPhone)!!
            }

            // A terminated mask does not grow past its last slot, so digits beyond the slots are
            // not shown; insertFront fills the slots from the start with the raw phone.
            val maskSlots = MaskImpl.createTerminated(protocol)
            maskSlots.insertFront(phone)
            maskSlots.toString()
        } else {
            null
        }
    }

    fun setRemoveVisible(visible: Boolean) {
        familyMemberRemove.visibility = if (visible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    fun setOnRemoveEmployeeListener(removeListener : (Int) -> Unit) {
        // The id is read from `employee` when the label is clicked, not at registration. If
        // `employee` is null here, no listener is attached and any earlier one stays in place.
        if (employee != null) {
            familyMemberRemove.setOnClickListener { removeListener(employee!!.id) }
        }
    }
}
