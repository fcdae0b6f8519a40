/*
 * Builds a settings screen from an inflated layout and lets a caller fill it through the
 * SettingsItemsView setters. Rows fall into two kinds: link rows (city, language, day/night, code
 * reset), each with a separate overlay view, and checkbox rows (geolocation, push, mail, SMS,
 * calls) that report the new switch state to a callback. Each setter styles its row, attaches the
 * caller's callback through a small dispatch helper and sets visibility. setDayNightMode swaps the
 * scroll container for a light-mode picker, and refreshSettings swaps it back. Construction
 * inflates and binds every view except the top bar, so initTopBar with an instance must run before
 * setTitle or the no-argument initTopBar.
 */
package app.settings2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.core.widget.NestedScrollView
import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.application_provider.models.DarkMode
import com.zenrenix.obsavan.ui.settings.SettingsItemsView
import com.zenrenix.obsavan.ui.settings.views.LightModeSelectView
import com.zenrenix.obsavan.view.view.ObsavanCheckbox
import com.zenrenix.obsavan.view.view.main_menu.LinkToOtherViewView
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

class SettingsView constructor(context: Context) : BaseCustomView(context),
    SettingsItemsView {
    /**
     * Scrollable area holding all rows; it is hidden while the light-mode picker is shown and
     * restored by refreshSettings.
     */
    private lateinit var container: NestedScrollView

    private lateinit var changeCityView: LinkToOtherViewView
    /**
     * Overlay views sit over their link rows, and their visibility is toggled together with the
     * row and its divider.
     */
    private lateinit var changeCityClickable: View
    private lateinit var changeLanguageView: LinkToOtherViewView
    private lateinit var changeLanguageClickable: View

    private lateinit var navigationItem: ObsavanCheckbox
    private lateinit var pushInfoItem: ObsavanCheckbox
    private lateinit var mailInfoItem: ObsavanCheckbox
    private lateinit var smsNotifyItem: ObsavanCheckbox
    private lateinit var callsNotifyItem: ObsavanCheckbox

    private lateinit var codeResetView: LinkToOtherViewView
    private lateinit var codeResetClickable: View
    private lateinit var codeResetDivider: View

    private lateinit var dayNightView: LinkToOtherViewView
    private lateinit var dayNightClickable: View
    private lateinit var dayNightDivider: View
    private lateinit var lightModeSelectView: LightModeSelectView

    /**
     * Not bound by findViews; it is only assigned in initTopBar, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var topBarView: TopBarView

    /**
     * Runs during construction, so every view except topBarView is bound before any interface
     * setter can be called.
     */
    init {
        setupView()
    }

    private fun setupView() {

        // Inflating with attachToRoot false lets this view build layout params from the XML root,
        // and addView then attaches the layout explicitly.
        val layout = LayoutInflater.from(context).inflate(R.layout.layout_settings_view, this, false)
        addView(layout)

        // Must follow addView, because findViewById searches this view's own hierarchy and would
        // find none of the inflated rows before it.
        findViews()

        setClickListeners()

        // Needs container, which findViews has just assigned.
        disableOverScroll(container)
    }

    private fun findViews() {

        container = findViewById(R.id.scrollable_container)

        changeCityView = findViewById(R.id.layout_settings_change_city)
        changeCityClickable = findViewById(R.id.layout_settings_change_city_clickable)
        changeLanguageView = findViewById(R.id.layout_settings_change_language)
        changeLanguageClickable = findViewById(R.id.layout_settings_change_language_clickable)

        navigationItem = findViewById(R.id.layout_settings_geo_location)
        pushInfoItem = findViewById(R.id.layout_settings_push_info)
        mailInfoItem = findViewById(R.id.layout_settings_mail_info)
        smsNotifyItem = findViewById(R.id.layout_settings_disable_sms)
        callsNotifyItem = findViewById(R.id.layout_settings_disable_calls)

        codeResetView = findViewById(R.id.layout_settings_code_reset)
        codeResetClickable = findViewById(R.id.layout_settings_code_reset_clickable)
        codeResetDivider = findViewById(R.id.divider_7)

        dayNightView = findViewById(R.id.day_night_change_anchor)
        dayNightClickable = findViewById(R.id.day_night_change_anchor_clickable)
        dayNightDivider = findViewById(R.id.divider_8)

        lightModeSelectView = findViewById(R.id.light_mode_select_view)
    }


    // Taps on the row overlays are forwarded to the inner clickable of the row on the next frame
    private fun setClickListeners() {
        // Inside these listener lambdas, this is the SettingsView, and it is the tapped overlay,
        // whose message queue runs the forwarded click.
        changeCityClickable.setOnClickListener { postChangeCityClick(this, it) }
        changeLanguageClickable.setOnClickListener { postChangeLanguageClick(this, it) }
    }

    /**
     * Fires whatever listener setOnCityClickListener put on the language row's inner clickable;
     * until that setter runs, no caller callback is reached.
     */
    private fun performChangeLanguageClick(settingsView: SettingsView) {
        settingsView.changeLanguageView.clickable.performClick()
    }

    /**
     * The inner clickable's listener comes from setOnSmsNotifyClick, so the city callback runs
     * only after that setter has been called.
     */
    private fun performChangeCityClick(settingsView: SettingsView) {
        settingsView.changeCityView.clickable.performClick()
    }

    private fun postChangeLanguageClick(settingsView: SettingsView, view: View) {
        // Posting runs the forwarded click after the current touch event has finished dispatching,
        // not inside it.
        view.post { performChangeLanguageClick(settingsView) }
    }

    private fun postChangeCityClick(settingsView: SettingsView, view: View) {
        view.post { performChangeCityClick(settingsView) }
    }

    /**
     * Each dispatch helper forwards straight to the caller's function, and the boolean variants
     * pass the switch state they receive from the checkbox listener.
     */
    private fun dispatchDayNightClick(onDayNightClick: () -> Unit, view: View) {
        onDayNightClick.invoke()
    }

    private fun dispatchCodeResetClick(onCodeReset: () -> Unit, view: View) {
        onCodeReset.invoke()
    }

    private fun dispatchBackClick(onBackCallback: Callback?, view: View) {
        // With a null callback, a back tap does nothing.
        onBackCallback?.call()
    }

    private fun dispatchChangeLanguageClick(onChangeLanguage: () -> Unit, view: View) {
        onChangeLanguage.invoke()
    }

    private fun dispatchChangeCityClick(onChangeCity: () -> Unit, view: View) {
        onChangeCity.invoke()
    }

    private fun dispatchNavChange(onChangeNav: (Boolean) -> Unit, value: Boolean) {
        onChangeNav.invoke(value)
    }

    private fun dispatchPushChange(onChangePush: (Boolean) -> Unit, value: Boolean) {
        onChangePush.invoke(value)
    }

    private fun dispatchMailInfoChange(onChangeMailInfo: (Boolean) -> Unit, value: Boolean) {
        onChangeMailInfo.invoke(value)
    }

    private fun dispatchSmsChange(onChange: (Boolean) -> Unit, value: Boolean) {
        onChange.invoke(value)
    }

    private fun dispatchChange(onChange: (Boolean) -> Unit, value: Boolean) {
        onChange.invoke(value)
    }

    /**
     * The when covers every DarkMode value, so a new enum constant must get a string here; for
     * example, DARK shows the night message under the fixed day/night title.
     */
    override fun setChangeDayNightSubtitle(darkMode: DarkMode) {
        val colorModeText = when (darkMode) {
            DarkMode.WHITE -> context.getString(R.string.day_night_sittings_msg_day)
            DarkMode.DARK -> context.getString(R.string.day_night_sittings_msg_night)
            DarkMode.SYSTEM -> context.getString(R.string.day_night_sittings_msg_system)
        }
        dayNightView.setTextResource(R.string.day_night_sittings_title)
        dayNightView.setSubtitle(colorModeText)
    }

    /**
     * Opens the picker preselected to mode and hides the whole settings list; the list stays
     * hidden until refreshSettings is called.
     */
    override fun setDayNightMode(mode: DarkMode) {
        lightModeSelectView.selectedMode = mode
        lightModeSelectView.showAlert()
        lightModeSelectView.visibility = View.VISIBLE
        container.visibility = View.GONE
    }

    override fun setChangeCityTitle(title: Int) {
        // A resource id of 0 means no resource on Android, so a zero title keeps the current text.
        if (title != 0) {
            changeCityView.setTextResource(title)
        }
    }

    override fun setChangeCitySubtitle(subTitle: String) {
        changeCityView.setSubtitle(subTitle)
    }

    override fun setChangeLanguageTitle(title: Int) {
        changeLanguageView.setTextResource(title)
    }

    override fun setChangeLanguageSubtitle(subTitle: String) {
        changeLanguageView.setSubtitle(subTitle)
    }

    /**
     * Only toggles enabled state; checked state and switch listener stay as the setup setters left
     * them.
     */
    override fun setSMSNotifyItemState(active: Boolean) {
        smsNotifyItem.isEnabled = active
    }

    override fun setCallsNotifyItemState(active: Boolean) {
        callsNotifyItem.isEnabled = active
    }

    override fun setMailInfoItemState(active: Boolean) {
        mailInfoItem.isEnabled = active
    }

    override fun setChangeCodeResetTitle(title: Int) {
        if (title != 0) {
            codeResetView.setTextResource(title)
        }
    }

    override fun setChangeCodeResetSubTitle(subTitle: String) {
        codeResetView.setSubtitle(subTitle)
    }

    /**
     * Replaces the title set in initTopBar with the given string resource and re-shows the bar.
     */
    override fun setTitle(title: Int) {
        topBarView.setTitle(context.getString(title))
        topBarView.showAlert()
    }

    override fun initTopBar(topBarViewInstance: TopBarView, onBackCallback: Callback?) {
        // Stores the bar for later setTitle and initTopBar() calls, then applies title, white
        // styling and the back handler before showing it.
        topBarView = topBarViewInstance
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.context.getString(R.string.nav_item_settings))
        topBarView.configureTitleView()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        topBarView.setClickListener { dispatchBackClick(onBackCallback, it) }
        topBarView.setBackButtonFlags(true, false)
        topBarView.showAlert()
    }

    override fun initTopBar() {
        // Only re-shows the bar already configured by the two-argument initTopBar.
        topBarView.showAlert()
    }

    /**
     * Configures the geolocation checkbox: GPS texts, initial checked state, and a listener that
     * passes each switch change to onChangeNav.
     */
    override fun setOnLanguageClickListener(onChangeNav: (Boolean) -> Unit, isChecked: Boolean) {
        navigationItem.setTitleText(R.string.gps_request)
        navigationItem.setTitleStyleBold(true)
        navigationItem.setDescText(R.string.gps_request_description)
        navigationItem.setChecked(isChecked)
        navigationItem.setSwitchListener {
            dispatchNavChange(value = it, onChangeNav = onChangeNav)
        }
    }

    /**
     * Configures the language link row; its inner clickable calls onChangeLanguage, and the
     * language overlay reaches the same callback through performChangeLanguageClick.
     */
    override fun setOnCityClickListener(onChangeLanguage: () -> Unit) {
        changeLanguageView.makeTitleBold()
        changeLanguageView.setArrowColor(R.color.accent)
        changeLanguageView.setTextColor(R.color.settings_text_color)
        changeLanguageView.clickable.setOnClickListener {
            return@setOnClickListener dispatchChangeLanguageClick(onChangeLanguage, it)
        }
        changeLanguageView.showAlert()
    }

    /**
     * Configures the day/night link row; show hides or reveals the row, its divider and its
     * overlay together, while styling and the listener are applied either way.
     */
    override fun setOnTitleClick(onDayNightClick: () -> Unit, show: Boolean) {
        dayNightView.setArrowColor(R.color.accent)
        dayNightView.makeTitleBold()
        dayNightView.setTextColor(R.color.settings_text_color)
        dayNightView.clickable.setOnClickListener { return@setOnClickListener dispatchDayNightClick(onDayNightClick, it) }
        dayNightView.setTextResource(R.string.day_night_sittings_title)
        dayNightView.showAlert()
        if (show) {
            dayNightView.visibility = View.VISIBLE
            dayNightDivider.visibility = View.VISIBLE
            dayNightClickable.visibility = View.VISIBLE
        } else {
            dayNightView.visibility = View.GONE
            dayNightDivider.visibility = View.GONE
            dayNightClickable.visibility = View.GONE
        }
    }

    /**
     * Configures the calls checkbox; when isVisible is false the row is only hidden, so texts,
     * state and listener from earlier calls stay as they were.
     */
    override fun setOnCodeResetClick(onChange: (Boolean) -> Unit, isChecked: Boolean, isVisible: Boolean, isActive: Boolean) {
        if (!isVisible) {
            callsNotifyItem.visibility = View.GONE
        } else {
            callsNotifyItem.setTitleText(R.string.settings_calls_notify_title)
            callsNotifyItem.setTitleStyleBold(true)
            callsNotifyItem.setDescText(R.string.settings_calls_notify_desc)
            callsNotifyItem.setEnabled(isActive)
            callsNotifyItem.setChecked(isChecked)
            callsNotifyItem.visibility = View.VISIBLE
            callsNotifyItem.setSwitchListener {
                dispatchChange(value = it, onChange = onChange)
            }
        }
    }

    /**
     * Configures the code-reset link row, with show controlling the row, divider and overlay
     * together; the click listener is attached even when the row is hidden.
     */
    override fun setCallsNotifyItemClick(onCodeReset: () -> Unit, show: Boolean) {
        codeResetView.setArrowColor(R.color.accent)
        codeResetView.makeTitleBold()
        codeResetView.setTextColor(R.color.settings_text_color)
        codeResetView.clickable.setOnClickListener { return@setOnClickListener dispatchCodeResetClick(onCodeReset, it) }
        codeResetView.showAlert()
        if (show) {
            codeResetView.visibility = View.VISIBLE
            codeResetDivider.visibility = View.VISIBLE
            codeResetClickable.visibility = View.VISIBLE
        } else {
            codeResetView.visibility = View.GONE
            codeResetDivider.visibility = View.GONE
            codeResetClickable.visibility = View.GONE
        }
    }

    /**
     * Configures the SMS checkbox in the same way as the calls row: hidden alone when not visible,
     * otherwise texts, enabled and checked state, and a listener forwarding to onChange.
     */
    override fun setOnDayNightClick(onChange: (Boolean) -> Unit, isChecked: Boolean, isVisible: Boolean, isActive: Boolean) {
        if (!isVisible) {
            smsNotifyItem.visibility = View.GONE
        } else {
            smsNotifyItem.setTitleText(R.string.settings_sms_notify_title)
            smsNotifyItem.setTitleStyleBold(true)
            smsNotifyItem.setDescText(R.string.settings_sms_notify_desc)
            smsNotifyItem.setEnabled(isActive)
            smsNotifyItem.setChecked(isChecked)
            smsNotifyItem.visibility = View.VISIBLE
            smsNotifyItem.setSwitchListener { dispatchSmsChange(value = it, onChange = onChange) }
        }
    }

    /**
     * Configures the mail checkbox; texts and checked state are always set, the switch listener is
     * attached only when isActive is true, and visibility is applied last from isVisible.
     */
    override fun setOnColorModeClick(onChangeMailInfo: (Boolean) -> Unit, isChecked: Boolean, isVisible: Boolean, isActive: Boolean) {
        mailInfoItem.setTitleText(R.string.about_company_activity_mail_informing)
        mailInfoItem.setTitleStyleBold(true)
        mailInfoItem.setDescText(R.string.about_company_activity_mail_informing_comment)
        mailInfoItem.setChecked(isChecked)
        if (isActive) {
            mailInfoItem.setSwitchListener {
                dispatchMailInfoChange(value = it, onChangeMailInfo = onChangeMailInfo)
            }
        }
        mailInfoItem.isClickable = isActive
        mailInfoItem.isFocusable = isActive
        mailInfoItem.setEnabled(isActive)
        // Unlike the SMS and calls rows, this row is fully configured even when it ends up hidden.
        mailInfoItem.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Sets up the city row. The row and its overlay are shown or hidden together, so a hidden
     * row leaves no tap target behind.
     */
    override fun setOnSmsNotifyClick(onChangeCity: () -> Unit, show: Boolean) {
        changeCityView.setArrowColor(R.color.accent)
        changeCityView.makeTitleBold()
        changeCityView.setTextColor(R.color.settings_text_color)
        changeCityView.clickable.setOnClickListener { return@setOnClickListener dispatchChangeCityClick(onChangeCity, it) }
        changeCityView.showAlert()
        changeCityView.visibility = if (show) View.VISIBLE else View.GONE
        changeCityClickable.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Configures the push checkbox; there is no visibility parameter, so this row's visibility is
     * left unchanged.
     */
    override fun setOnMailNotifyClick(onChangePush: (Boolean) -> Unit, isChecked: Boolean, isActive: Boolean) {
        pushInfoItem.setTitleText(R.string.push_request)
        pushInfoItem.setTitleStyleBold(true)
        pushInfoItem.setDescText(R.string.push_request_description)
        pushInfoItem.setChecked(isChecked)
        pushInfoItem.isEnabled = isActive
        pushInfoItem.setSwitchListener {
            dispatchPushChange(value = it, onChangePush = onChangePush)
        }
    }

    override fun setColorModeListener(listener: ((DarkMode) -> Unit)?) {
        // Wraps the nullable function in the picker's Listener, so a null listener makes mode
        // selections do nothing.
        lightModeSelectView.listener = (object : LightModeSelectView.Listener {
            override fun onModeSelected(mode: DarkMode) {
                listener?.invoke(mode)
            }
        })
    }

    /**
     * Reverses setDayNightMode by hiding the picker and showing the settings list again.
     */
    override fun refreshSettings() {
        lightModeSelectView.visibility = View.GONE
        container.visibility = View.VISIBLE
    }

    override fun showAlert() {

    }

}
