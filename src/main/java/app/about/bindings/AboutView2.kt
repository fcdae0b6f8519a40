/*
 * Builds an about screen as a custom view: the constructor inflates a layout into itself and
 * caches its child views, and then a caller fills the screen through the AboutView methods, which
 * set the app name, icon, version, limited-mode text, update button and menu rows. Each menu row
 * is bound from a click lambda and a visibility flag, and that flag also shows or hides the row's
 * divider. setTopBar configures an external top bar, while showDialog keeps a single Snackbar in a
 * field and reuses it.
 */
package app.about.bindings

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.R.id as ViewIds
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

/**
 * The lateinit views below are assigned by bindViews during construction, so every interface
 * setter can touch them.
 */
class AboutView2 @JvmOverloads constructor(
    context: Context) : BaseCustomView(context), AboutView {
    /**
     * showDialog uses this layout as the Snackbar's parent view.
     */
    lateinit var rootLayout: ConstraintLayout
    lateinit var iconImageView: ImageView
    private lateinit var appNameTextView: TextView
    private lateinit var updateButton: Button
    private lateinit var privacyTextView: TextView
    private lateinit var privacyDivider: View
    private lateinit var userDataTextView: TextView
    private lateinit var userDataChangeDivider: View
    private lateinit var demoTextView: TextView
    private lateinit var demoTextViewDivider: View
    private lateinit var yandexMapTermsView: TextView
    private lateinit var yandexMapTermsDivider: View
    private lateinit var versionTextView: TextView
    private lateinit var limitedModeTextView: TextView
    private lateinit var appSubSectionView: TextView
    private lateinit var appSubSectionDivider: View

    /**
     * Stays null until the first showDialog call creates it; later calls reuse the same instance.
     */
    private var snackbar: Snackbar? = null
    init {
        inflateLayout()
    }
    private fun inflateLayout() {
        // Passing this as parent with attachToRoot false gives the inflated root proper layout
        // params, and inflate returns that root, which addView then attaches.
        val view =
            LayoutInflater.from(context).inflate(R.layout.layout_about_view, this, false)
        addView(view)

        bindViews()
    }

    /**
     * Must run after addView, because findViewById only searches children that are already
     * attached under this view.
     */
    private fun bindViews() {
        rootLayout = findViewById(ViewIds.about_root_view)
        iconImageView = findViewById(ViewIds.about_icon)
        appNameTextView = findViewById(ViewIds.about_title)
        updateButton = findViewById(ViewIds.about_update)
        privacyTextView = findViewById(ViewIds.about_view_privacy)
        privacyDivider = findViewById(ViewIds.about_view_privacy_divider)
        userDataTextView = findViewById(ViewIds.about_view_user_data_change)
        demoTextView = findViewById(ViewIds.about_view_demo)
        demoTextViewDivider = findViewById(ViewIds.about_view_demo_divider)
        yandexMapTermsView = findViewById(ViewIds.about_view_map_terms)
        yandexMapTermsDivider = findViewById(ViewIds.about_view_map_terms_divider)
        versionTextView = findViewById(ViewIds.about_view_version)
        limitedModeTextView = findViewById(ViewIds.about_view_limit_mode)
        userDataChangeDivider = findViewById(ViewIds.about_view_user_data_change_divider)
        appSubSectionView = findViewById(ViewIds.about_view_app_sub_section)
        appSubSectionDivider = findViewById(ViewIds.about_view_app_sub_section_divider)
    }

    /**
     * These click helpers ignore the View argument and just run the lambda they were given.
     */
    private fun onDemoClick(onShowDemo: () -> Unit, v: View) {
        onShowDemo.invoke()
    }

    private fun onYandexClick(onYandexClick: () -> Unit, v: View) {
        onYandexClick.invoke()
    }

    private fun onAppSubSectionClick(onClickAppSubsection: () -> Unit, v: View) {
        onClickAppSubsection.invoke()
    }

    private fun onPrivacyClick(onShowPrivacy: () -> Unit, v: View?) {
        onShowPrivacy.invoke()
    }

    private fun onUserDataClick(onUserDataChange: () -> Unit, v: View?) {
        onUserDataChange.invoke()
    }

    private fun onUpdateClick(handler: () -> Unit, v: View?) {
        handler.invoke()
    }

    private fun onTopBarBackClick(callback: Callback?, v: View?) {
        callback?.call()
    }

    /**
     * Dismisses the shared Snackbar before running the callback; the snackbar field is already set
     * because showDialog assigns it before attaching this action.
     */
    private fun onSnackbarActionClick(
        callback: (() -> Unit)?,
        v: View,
    ) {
        snackbar!!.dismiss()
        callback?.invoke()
    }

    override fun showAlert() {}

    /**
     * Hands each flag and lambda pair to its row's bind helper; only the app sub-section row takes
     * its text from the caller, and the others load text from string resources.
     */
    override fun setMenuItems(
        onShowPrivacy: () -> Unit,
        isPrivacyVisible: Boolean,
        onUserDataChange: () -> Unit,
        isUserDataVisible: Boolean,
        onShowDemo: () -> Unit,
        isDemoVisible: Boolean,
        onYandexClick: () -> Unit,
        isYandexTermsVisible: Boolean,
        onClickAppSubsection: () -> Unit,
        isAppSubSectionVisible: Boolean,
        appSubSectionText: String?
    ) {
        bindPrivacy(
            onShowPrivacy = onShowPrivacy,
            isVisible = isPrivacyVisible
        )
        bindUserData(
            onUserDataChange = onUserDataChange,
            isVisible = isUserDataVisible
        )
        bindDemo(
            onShowDemo = onShowDemo,
            isVisible = isDemoVisible
        )
        bindYandexMapTerms(
            onYandexClick = onYandexClick,
            isVisible = isYandexTermsVisible
        )
        bindAppSubSection(
            onClickAppSubsection = onClickAppSubsection,
            isVisible = isAppSubSectionVisible,
            appSubSectionText = appSubSectionText
        )
    }

    private fun bindPrivacy(
        onShowPrivacy: () -> Unit,
        isVisible: Boolean
    ) {
        // A hidden row returns early, so text and a click listener set by an earlier call stay on
        // the view; only its visibility changes.
        if (!isVisible) {
            privacyTextView.visibility = GONE
            privacyDivider.visibility = GONE
            return
        }

        privacyDivider.visibility = VISIBLE

        privacyTextView.apply {
            visibility = VISIBLE
            text = resources.getString(R.string.activity_privacy_policy_title)
            setOnClickListener {
                onPrivacyClick(
                    onShowPrivacy = onShowPrivacy,
                    v = it
                )
            }
        }
    }

    private fun bindUserData(
        onUserDataChange: () -> Unit,
        isVisible: Boolean
    ) {
        if (!isVisible) {
            userDataTextView.visibility = GONE
            userDataChangeDivider.visibility = GONE
            return
        }

        userDataChangeDivider.visibility = VISIBLE

        userDataTextView.apply {
            visibility = VISIBLE
            text = resources.getString(R.string.personal_data_request)
            setOnClickListener {
                onUserDataClick(
                    onUserDataChange = onUserDataChange,
                    v = it
                )
            }
        }
    }

    private fun bindDemo(
        onShowDemo: () -> Unit,
        isVisible: Boolean
    ) {
        // Unlike the privacy and user-data rows, this row always gets its text and listener, even
        // when the flag hides it.
        demoTextView.apply {
            text = resources.getString(R.string.menu_bottom_item_guide)
            setOnClickListener { onDemoClick(onShowDemo, it) }
            visibility = if (isVisible) VISIBLE else GONE
        }

        demoTextViewDivider.visibility = if (isVisible) VISIBLE else GONE
    }

    private fun bindYandexMapTerms(
        onYandexClick: () -> Unit,
        isVisible: Boolean
    ) {
        yandexMapTermsView.apply {
            // Reads the resources of the outer view explicitly, while the other rows read them
            // through the TextView inside apply.
            text = this@AboutView2.resources.getString(R.string.yandex_map_terms)
            // The name onYandexClick is both the private method and the lambda parameter; the call
            // with two arguments resolves to the method, which then invokes the lambda.
            setOnClickListener { onYandexClick(onYandexClick, it) }
            visibility = if (isVisible) VISIBLE else GONE
        }

        yandexMapTermsDivider.visibility = if (isVisible) VISIBLE else GONE
    }

    private fun bindAppSubSection(
        onClickAppSubsection: () -> Unit,
        isVisible: Boolean,
        appSubSectionText: String?
    ) {
        appSubSectionView.apply {
            // A null appSubSectionText leaves the row with no text.
            text = appSubSectionText

            setOnClickListener {
                onAppSubSectionClick(
                    onClickAppSubsection = onClickAppSubsection,
                    v = it
                )
            }
            visibility = if (isVisible) VISIBLE else GONE
        }

        appSubSectionDivider.visibility = if (isVisible) VISIBLE else GONE
    }

    /**
     * Forwards back-button clicks to callback, so a null callback makes the back tap do nothing.
     */
    override fun setTopBar(topBarView: TopBarView, callback: Callback?) {
        topBarView.run {
            setShouldShowTitle(true)
            title = context.getString(R.string.activity_about_company_title)
            configureTitleView()
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            setClickListener { onTopBarBackClick(callback, it) }
            setBackButtonFlags(true, false)
            showAlert()
        }
    }

    override fun showDialog(text: String, btnText: String?, callback: (() -> Unit)?) {
        // A Snackbar that is still showing is dismissed first, so two quick calls show only the
        // second message.
        snackbar?.let {
            if (it.isShown) {
                it.dismiss()
            }
        }
        // The Snackbar is created only once, anchored to rootLayout; the text passed here is
        // replaced by setText on every call anyway.
        snackbar ?: run {
            snackbar = Snackbar.make(
                rootLayout,
                text,
                Snackbar.LENGTH_SHORT
            )
        }

        snackbar!!.setText(text)

        // When btnText is null, the action label falls back to a string resource; each call
        // replaces the previous action and its callback.
        snackbar!!.setAction(btnText ?: context.getString(R.string.app_error_dialog_btn)) {
            onSnackbarActionClick(callback, it)
        }
        snackbar!!.show()
    }

    override fun setAppName(name: String) {
        appNameTextView.text = name
    }

    override fun setIcon(icon: Bitmap) {
        iconImageView.setImageBitmap(icon)
    }

    override fun setLimitedMode(text: String?) {
        // Only text that is non-null and non-empty shows the label; for example, null or "" clears
        // the text and sets the view to GONE.
        if (!text.isNullOrEmpty() && text.isNotEmpty()) {
            limitedModeTextView.text = text
            limitedModeTextView.visibility = VISIBLE
        } else {
            limitedModeTextView.text = null
            limitedModeTextView.visibility = GONE
        }
    }

    override fun setObsavanVersion(version: String) {
        versionTextView.text = version
    }

    /**
     * Each call replaces the button's previous listener, and the button label always comes from a
     * string resource.
     */
    override fun setUpdateHandler(handler: () -> Unit) {
        updateButton.apply {
            text = context.getString(R.string.about_update_btn_text)
            setOnClickListener { onUpdateClick(handler, it) }
        }
    }
}
