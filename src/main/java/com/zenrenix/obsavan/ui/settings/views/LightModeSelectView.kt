/*
 * Shows a three-row picker for WHITE, DARK and SYSTEM mode, with a check icon on the selected row.
 * init inflates the outer layout. showAlert clears root_view and adds one row per mode, and each
 * row's icon reflects selectedMode at that moment. Tapping a row's title sets selectedMode,
 * notifies the listener and redraws all three icons. Set selectedMode before showAlert to mark the
 * starting row.
 */
package com.zenrenix.obsavan.ui.settings.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.utils.BitmapUtils
import app.ui.base.BaseCustomView

class LightModeSelectView(
    context: Context,
    attrs: AttributeSet?
) : BaseCustomView(context, attrs) {

    interface Listener {
        fun onModeSelected(mode: DarkMode)
    }

    /**
     * With no listener, taps still change the selection and the icons.
     */
    var listener: Listener? = null

    /**
     * Assigning this does not redraw anything. Call refreshIcons or showAlert to show the change.
     */
    var selectedMode: DarkMode = DarkMode.SYSTEM

    /**
     * Assigned only inside the add*Option methods. Calling refreshIcons before showAlert throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var whiteIcon: ImageView
    private lateinit var darkIcon: ImageView
    private lateinit var systemIcon: ImageView

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        val inflater = LayoutInflater.from(context)
        // attachToRoot is true, so the inflated layout becomes this view's child.
        inflater.inflate(R.layout.light_mode_select_view, this, true)
    }

    override fun showAlert() {
        // Clearing first keeps repeated showAlert calls from adding duplicate rows.
        clearContainer()

        addWhiteOption()
        addDarkOption()
        addSystemOption()
    }

    private fun clearContainer() {
        val root = findViewById<LinearLayout>(R.id.root_view)
        root.removeAllViews()
    }


    fun addWhiteOption() {
        val root = findViewById<LinearLayout>(R.id.root_view)

        // Inflated with a null parent, so the row root's layout_ attributes are ignored and
        // addView applies the LinearLayout defaults.
        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater).inflate(R.layout.list_item_city, null)

        val title = view.findViewById<TextView>(R.id.item_city_title)
        title.setText(R.string.day_night_sittings_msg_day)

        // Each call overwrites the field, so after a rebuild it points at the newest row's icon.
        whiteIcon = view.findViewById(R.id.item_city_icon)
        updateIcon(DarkMode.WHITE, whiteIcon)

        // Only the title responds to taps, not the icon.
        title.setOnClickListener { onWhiteSelected(it) }

        root.addView(view)
    }

    fun addDarkOption() {
        val root = findViewById<LinearLayout>(R.id.root_view)

        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater).inflate(R.layout.list_item_city, null)

        val title = view.findViewById<TextView>(R.id.item_city_title)
        title.setText(R.string.day_night_sittings_msg_night)

        darkIcon = view.findViewById(R.id.item_city_icon)
        updateIcon(DarkMode.DARK, darkIcon)

        title.setOnClickListener { onDarkSelected(it) }

        root.addView(view)
    }

    fun addSystemOption() {
        val root = findViewById<LinearLayout>(R.id.root_view)

        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater).inflate(R.layout.list_item_city, null)

        val title = view.findViewById<TextView>(R.id.item_city_title)
        title.setText(R.string.day_night_sittings_msg_system)

        systemIcon = view.findViewById(R.id.item_city_icon)
        updateIcon(DarkMode.SYSTEM, systemIcon)

        title.setOnClickListener { onSystemSelected(it) }

        root.addView(view)
    }

    // -------------------------
    // Обработчики
    // -------------------------

    private fun onWhiteSelected(v: View) {
        // selectedMode is updated before the listener is notified, so the listener already sees
        // the new value.
        selectedMode = DarkMode.WHITE
        listener?.onModeSelected(DarkMode.WHITE)
        refreshIcons()
    }

    private fun onDarkSelected(v: View) {
        selectedMode = DarkMode.DARK
        listener?.onModeSelected(DarkMode.DARK)
        refreshIcons()
    }

    private fun onSystemSelected(v: View) {
        selectedMode = DarkMode.SYSTEM
        listener?.onModeSelected(DarkMode.SYSTEM)
        refreshIcons()
    }

    // -------------------------
    // Обновление иконок
    // -------------------------

    fun updateIcon(mode: DarkMode, view: ImageView) {
        if (mode == selectedMode) {
            view.setImageDrawable(
                BitmapUtils.getTinted(context, R.drawable.icon_checkbox_active)
            )
        } else {
            view.setImageResource(R.drawable.icon_chek_inactive)
        }
    }

    fun refreshIcons() {
        updateIcon(DarkMode.WHITE, whiteIcon)
        updateIcon(DarkMode.DARK, darkIcon)
        updateIcon(DarkMode.SYSTEM, systemIcon)
    }
}
