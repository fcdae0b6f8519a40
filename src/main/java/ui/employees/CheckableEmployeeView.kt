/*
 * Shows one employee's name and phone next to a radio-style mark telling whether that employee is
 * selected. Construction inflates the layout and binds the three views. showAlert then copies
 * `employee` into them and picks the icon from `checked`, so callers set both fields before
 * calling it.
 */
package ui.employees

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo
import com.zenrenix.obsavan.utils.BitmapUtils

class CheckableEmployeeView(context: Context) : BaseCustomView(context) {
    lateinit var familyMemberName: TextView
    lateinit var familyMemberPhone: TextView
    lateinit var familyOptionCheck: ImageView
    /**
     * Read only in showAlert, so changing it does not redraw the icon until showAlert runs again.
     */
    var checked = false
    var employee: ClientInfo.Employee? = null

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.checkable_employee_item_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        familyMemberName = findViewById(R.id.family_member_name)
        familyMemberPhone = findViewById(R.id.family_member_phone)
        familyOptionCheck = findViewById(R.id.employee_options_check)
    }

    override fun showAlert() {
        // With a null employee nothing is touched, so the previous texts and icon stay on screen.
        employee?.let {
            familyMemberName.text = it.name
            familyMemberPhone.text = it.phone

            familyOptionCheck.setImageDrawable(when (checked) {
                true -> BitmapUtils.getDrawable(context, R.drawable.icon_radio_button_active)
                false -> BitmapUtils.getTintedDrawable(context, R.drawable.icon_radio_button_inactive_empty, R.color.auth_view_toolbar_action_color)
            })
        }
    }

    /**
     * Comes from the displayed text rather than from `employee`, so it reflects the phone last
     * shown by showAlert, trimmed of surrounding whitespace.
     */
    val phone: String
        get() = familyMemberPhone.text.toString().trim()
}
