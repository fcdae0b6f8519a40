/*
 * Builds a sign-in form from an inflated layout: optional name and email fields, a phone field
 * with an optional separate prefix, a city-reset row, a privacy checkbox or agreements block, and
 * a start button. The constructor inflates the layout, looks up the child views and sets hints.
 * The host then calls the bind and set methods to show fields and attach listeners; text watchers
 * pass each edit to the host's handler only while the view is attached. setAcceptCheckBox reads
 * the agreements held by agreementsView, so the agreements should be loaded before it runs.
 */
package auth.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import app.agreement.UserAgreementView
import quaneza.InputFieldBase
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.auth_provider.models.UserAgreement
import com.zenrenix.obsavan.utils.ArrayUtils
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.view.fragments.WebFragment

internal class AuthPhoneInputView : InputFieldBase {

	/**
	 * Tap target over the prefix field; showAlert shows and wires it only when separatePrefix is
	 * non-null.
	 */
	private var phonePrefixClickable: View? = null
	private var phonePrefixLayout: TextInputLayout? = null
	private var phonePrefixInput: TextInputEditText? = null
	private var startAuthButton: Button? = null

	private var userNameLayout: TextInputLayout? = null
	private var userNameInput: TextInputEditText? = null
	private var mailLayout: TextInputLayout? = null
	private var mailInput: TextInputEditText? = null

	private var phoneLayout: TextInputLayout? = null
	private var phoneInput: TextInputEditText? = null

	private var privacyContent: FrameLayout? = null
	private var privacyCheckBox: AppCompatCheckBox? = null
	/**
	 * These lateinit views are assigned in bindViews during construction, so setCityResetInfo can
	 * use them without null checks.
	 */
	private lateinit var cityResetSupTitle: TextView
	private lateinit var cityResetTitle: TextView
	private lateinit var cityResetImageView: ImageView
	private lateinit var cityResetClickableView: View
	private lateinit var cityResetDivider: View
	/**
	 * Created in code rather than found in the layout; showAgreements puts it into the privacy
	 * container only when there are agreements to show.
	 */
	private var agreementsView: UserAgreementView? = null

	/**
	 * showAlert reads this, so set it before calling showAlert.
	 */
	var separatePrefix: String? = null
	/**
	 * Called from onPrefixClick; when it is null, a tap on the prefix does nothing.
	 */
	var prefixClickHandler: (() -> Unit)? = null


	constructor(context: Context) : super(context) {
		initView()
	}

	/**
	 * A null handler hides the email field and returns without attaching listeners. The email
	 * value only picks the starting padding; it is not written into the field.
	 */
	fun bindMailInput(email: String?, codeActionInputHandler: ((email: String) -> Unit?)?) {
		if (codeActionInputHandler == null) {
			mailLayout?.visibility = View.GONE
			mailInput?.visibility = View.GONE
			return
		}

		mailLayout?.visibility = View.VISIBLE
		mailInput?.visibility = View.VISIBLE

		// An empty email gives top padding 0, and a non-empty one gives small_margin truncated to
		// an Int. This is the same rule onMailFocusChanged applies later.
		if (email.isNullOrEmpty()) {
			mailLayout?.setPadding(
				mailLayout!!.paddingLeft,
				0,
				mailLayout!!.paddingRight,
				mailLayout!!.paddingBottom
			)
		} else {
			mailLayout?.setPadding(
				mailLayout!!.paddingLeft,
				resources.getDimension(R.dimen.small_margin).toInt(),
				mailLayout!!.paddingRight,
				mailLayout!!.paddingBottom
			)
		}

		// addTextChangedListener adds a watcher rather than replacing one, so calling this method
		// twice makes each edit reach the handler twice. The focus listener, by contrast, is
		// replaced.
		mailInput?.let { input ->
			input.setOnFocusChangeListener { v, hasFocus ->
				onMailFocusChanged(input, v, hasFocus)
			}
			val watcher = TextChangedListener(
				onChanged = { s, _, _, _ ->
					if (isAttachedToWindow) {
						codeActionInputHandler.invoke(s.toString())
					}
				}
			)
			input.addTextChangedListener(watcher)
		}
	}

	/**
	 * Same flow as bindMailInput: a null handler hides the name field, and the name only decides
	 * the starting padding.
	 */
	fun bindUserNameInput(name: String?, codeActionInputHandler: ((name: String) -> Unit?)?) {
		if (codeActionInputHandler == null) {
			userNameLayout?.visibility = View.GONE
			userNameInput?.visibility = View.GONE
			return
		}

		userNameLayout?.visibility = View.VISIBLE
		userNameInput?.visibility = View.VISIBLE

		if (name.isNullOrEmpty()) {
			userNameLayout?.setPadding(
				userNameLayout!!.paddingLeft,
				0,
				userNameLayout!!.paddingRight,
				userNameLayout!!.paddingBottom
			)
		} else {
			userNameLayout?.setPadding(
				userNameLayout!!.paddingLeft,
				resources.getDimension(R.dimen.small_margin).toInt(),
				userNameLayout!!.paddingRight,
				userNameLayout!!.paddingBottom
			)
		}

		userNameInput?.let { input ->
			input.setOnFocusChangeListener { v, hasFocus ->
				onUserNameFocusChanged(input, v, hasFocus)
			}
			val watcher = TextChangedListener(
				onChanged = { s, _, _, _ ->
					if (isAttachedToWindow) {
						codeActionInputHandler.invoke(s.toString())
					}
				}
			)
			input.addTextChangedListener(watcher)
		}
	}

	/**
	 * Unlike the other bind methods, this one never changes the phone field's visibility, and it
	 * writes the given phone into the field.
	 */
	fun bindPhoneInput(phone: String?,
					   phonePrefix: String,
					   phoneActionInputHandler: ((phone: String) -> Unit),
					   mask: String
	) {
		if (phone.isNullOrEmpty()) {
			phoneLayout?.setPadding(
				phoneLayout!!.paddingLeft,
				0,
				phoneLayout!!.paddingRight,
				phoneLayout!!.paddingBottom
			)
		} else {
			phoneLayout?.setPadding(
				phoneLayout!!.paddingLeft,
				resources.getDimension(R.dimen.small_margin).toInt(),
				phoneLayout!!.paddingRight,
				phoneLayout!!.paddingBottom
			)
		}

		phoneInput?.let { input ->
			input.setOnFocusChangeListener { v, hasFocus ->
				onPhoneFocusChanged(input, phonePrefix, v, hasFocus)
			}
			// An empty mask string leaves the field without a text filter.
			if (mask.isNotEmpty()) {
				applyTextFilter(input, mask)
			}
			// Both setText calls run before the watcher is added, so the initial value does not
			// reach phoneActionInputHandler.
			input.setText("")
			input.setText(phone)
			val watcher = TextChangedListener(
				onChanged = { s, _, _, _ ->
					if (isAttachedToWindow) {
						phoneActionInputHandler.invoke(s.toString())
					}
				}
			)
			input.addTextChangedListener(watcher)
		}
	}

	/**
	 * Shows or hides the whole prefix block depending on separatePrefix. In the hidden case the
	 * click listener and the prefix text are also cleared, so a stale prefix or tap handler
	 * doesn't linger.
	 */
	override fun showAlert() {
		if (separatePrefix != null) {
			phonePrefixLayout?.visibility = View.VISIBLE
			phonePrefixInput?.visibility = View.VISIBLE
			phonePrefixClickable?.visibility = View.VISIBLE
			phonePrefixClickable?.isClickable = true
			phonePrefixClickable?.isFocusable = true
			phonePrefixInput?.setText(separatePrefix)
			phonePrefixClickable?.setOnClickListener(this::onPrefixClick)
		} else {
			phonePrefixLayout?.visibility = View.GONE
			phonePrefixInput?.visibility = View.GONE
			phonePrefixClickable?.visibility = View.GONE
			phonePrefixClickable?.isClickable = false
			phonePrefixClickable?.isFocusable = false
			phonePrefixClickable?.setOnClickListener(null)
			phonePrefixInput?.setText(null)
		}
	}

	/**
	 * Exposes the start button so the host can read or change it directly.
	 */
	val actionButton: Button?
		get() = this.startAuthButton

	/**
	 * Reads the list held by agreementsView; setAcceptCheckBox treats null and empty alike.
	 */
	val agreements: List<UserAgreement>?
		get() = agreementsView?.agreements


	/**
	 * The keyboard is hidden before the host's action runs.
	 */
	private fun onStartAuthClick(authActionInputHandler: () -> Unit, v: View) {
		hideKeyboard(this)
		authActionInputHandler()
	}

	/**
	 * Each input gets its own hideKeyboard call before the base class handles the detach.
	 */
	override fun onDetachedFromWindow() {
		hideKeyboard(userNameInput)
		hideKeyboard(phonePrefixInput)
		hideKeyboard(phoneInput)
		hideKeyboard(mailInput)
		super.onDetachedFromWindow()
	}

	private fun onCityResetClick(handler: () -> Unit, v: View) {
		handler.invoke()
	}

	private fun onPrivacyCheckedChanged(checkActionInputHandler: (isChecked: Boolean) -> Unit,
										b: CompoundButton,
										isChecked: Boolean
	) {
		checkActionInputHandler.invoke(isChecked)
	}

	/**
	 * Focused or non-empty gives top padding small_margin; otherwise it is 0. For example, leaving
	 * the field with text in it keeps small_margin, and leaving it empty drops the padding to 0.
	 */
	private fun onMailFocusChanged(mailInput: TextInputEditText, v: View, hasFocus: Boolean) {
		if (hasFocus || mailInput.text?.isNotEmpty() == true) {
			mailLayout?.setPadding(
				mailLayout!!.paddingLeft,
				resources.getDimension(R.dimen.small_margin).toInt(),
				mailLayout!!.paddingRight,
				mailLayout!!.paddingBottom
			)
		} else {
			mailLayout?.setPadding(
				mailLayout!!.paddingLeft,
				0,
				mailLayout!!.paddingRight,
				mailLayout!!.paddingBottom
			)
		}
	}

	/**
	 * Same padding rule as onMailFocusChanged, applied to the name layout.
	 */
	private fun onUserNameFocusChanged(userNameInput: TextInputEditText, v: View, hasFocus: Boolean) {
		if (hasFocus || userNameInput.text?.isNotEmpty() == true) {
			userNameLayout?.setPadding(
				userNameLayout!!.paddingLeft,
				resources.getDimension(R.dimen.small_margin).toInt(),
				userNameLayout!!.paddingRight,
				userNameLayout!!.paddingBottom
			)
		} else {
			userNameLayout?.setPadding(
				userNameLayout!!.paddingLeft,
				0,
				userNameLayout!!.paddingRight,
				userNameLayout!!.paddingBottom
			)
		}
	}

	/**
	 * Applies the same padding rule to the phone layout, then may insert the prefix.
	 */
	private fun onPhoneFocusChanged(phoneInput: TextInputEditText, phonePrefix: String, v: View, hasFocus: Boolean) {
		if (hasFocus || phoneInput.text?.isNotEmpty() == true) {
			phoneLayout?.setPadding(
				phoneLayout!!.paddingLeft,
				resources.getDimension(R.dimen.small_margin).toInt(),
				phoneLayout!!.paddingRight,
				phoneLayout!!.paddingBottom
			)
		} else {
			phoneLayout?.setPadding(
				phoneLayout!!.paddingLeft,
				0,
				phoneLayout!!.paddingRight,
				phoneLayout!!.paddingBottom
			)
		}
		// An empty phone field gets the prefix as soon as it takes focus
		if (phoneInput.text?.isEmpty() == true && hasFocus) {
			// By the time focus arrives, the watcher from bindPhoneInput is attached, so this
			// setText sends the prefix to phoneActionInputHandler as the current value.
			phoneInput.setText(phonePrefix)
		}
	}

	/**
	 * Runs once, from initView; hints are not reapplied later.
	 */
	private fun applyHints() {
		userNameLayout?.setHint(R.string.auth_view_name_hint)
		phoneLayout?.setHint(R.string.auth_view_phone_hint)
		mailLayout?.setHint(R.string.auth_view_email_hint_new)
		phonePrefixLayout?.setHint(R.string.user_phone_prefix_hint)
	}

	private fun onPrefixClick(v: View) {
		prefixClickHandler?.invoke()
	}

	/**
	 * The layout is inflated without attaching and then added as a child, so bindViews can find
	 * the inner views through this view's findViewById.
	 */
	private fun initView() {
		val rootView = LayoutInflater.from(context).inflate(R.layout.layout_auth_phone_input_view, this, false)
		addView(rootView)
		bindViews()
		applyHints()
	}

	private fun bindViews() {
		this.userNameLayout = this.findViewById(R.id.user_name_layout)
		this.userNameInput = this.findViewById(R.id.user_name)
		this.privacyContent = this.findViewById(R.id.auth_view_privacy_content)
		this.phonePrefixLayout = this.findViewById(R.id.user_phone_prefix_layout)
		this.phonePrefixInput = this.findViewById(R.id.user_phone_prefix)
		this.phonePrefixClickable = this.findViewById(R.id.user_phone_prefix_clickable)
		this.phoneLayout = this.findViewById(R.id.user_phone_layout)
		this.phoneInput = this.findViewById(R.id.user_phone)
		this.mailLayout = this.findViewById(R.id.user_mail_layout)
		this.mailInput = this.findViewById(R.id.user_mail)
		this.startAuthButton = this.findViewById(R.id.auth_view_start_auth)
		this.privacyCheckBox = this.findViewById(R.id.auth_view_privacy_accept)
		this.cityResetSupTitle = this.findViewById(R.id.city_reset_sup_title)
		this.cityResetTitle = this.findViewById(R.id.city_reset_title)
		this.cityResetImageView = this.findViewById(R.id.city_reset_arrow)
		this.cityResetClickableView = this.findViewById(R.id.city_reset_clickable)
		this.cityResetDivider = this.findViewById(R.id.city_reset_sup_divider)
		this.agreementsView = UserAgreementView(context)
	}

	/**
	 * A null function hides all five city-reset views. A non-null one fills the label, city text
	 * and arrow, and makes the row clickable. A null city leaves the title empty.
	 */
	fun setCityResetInfo(city: String?, function: (() -> Unit)?) {
		if (function != null) {
			this.cityResetSupTitle.setText(R.string.auth_view_citi_reset_sup_title)
			this.cityResetTitle.text = city
			this.cityResetImageView.setImageDrawable(BitmapUtils.getDrawable(context, R.drawable.ic_attrs_more))
			this.cityResetClickableView.setOnClickListener { v -> onCityResetClick(function, v) }

			this.cityResetSupTitle.visibility = View.VISIBLE
			this.cityResetTitle.visibility = View.VISIBLE
			this.cityResetImageView.visibility = View.VISIBLE
			this.cityResetClickableView.visibility = View.VISIBLE
			this.cityResetDivider.visibility = View.VISIBLE
		} else {
			this.cityResetSupTitle.visibility = View.GONE
			this.cityResetTitle.visibility = View.GONE
			this.cityResetImageView.visibility = View.GONE
			this.cityResetClickableView.visibility = View.GONE
			this.cityResetDivider.visibility = View.GONE
		}
	}

	/**
	 * The checkbox is visible and enabled only when isVisible is true and there are no agreements.
	 * For example, isVisible true with two agreements gives GONE and disabled; isVisible true with
	 * a null list gives VISIBLE and enabled.
	 */
	fun setAcceptCheckBox(isVisible: Boolean) {
		val agreementEmpty = if (agreements.isNullOrEmpty()) true else false
		privacyCheckBox?.visibility = if (isVisible && agreementEmpty)
			View.VISIBLE
		else
			View.GONE

		privacyCheckBox?.isEnabled = if (isVisible && agreementEmpty) true else false
	}

	/**
	 * Sets the checkbox label and forwards every checked-state change to the handler.
	 */
	fun setAcceptCheckHandler(checkActionInputHandler: (isChecked: Boolean) -> Unit) {
		privacyCheckBox?.setText(R.string.privacy_policy_title)
		privacyCheckBox?.setOnCheckedChangeListener { b, isChecked ->
			onPrivacyCheckedChanged(
				checkActionInputHandler,
				b,
				isChecked
			)
		}
	}

	/**
	 * The argument goes straight to isEnabled, so passing true enables the button.
	 */
	fun setActionButton(isDisabled: Boolean) {
		startAuthButton?.isEnabled = isDisabled
	}

	/**
	 * Picks the keyboard action for the phone field: Next when another field follows, otherwise
	 * Done.
	 */
	fun setPhoneImeOptions(isNextAction: Boolean) {
		if (isNextAction) {
			phoneInput?.imeOptions = EditorInfo.IME_ACTION_NEXT
		} else {
			phoneInput?.imeOptions = EditorInfo.IME_ACTION_DONE
		}
	}

	/**
	 * Passes the list and appId through to agreementsView unchanged.
	 */
	fun updateAgreements(agreementList: List<UserAgreement>?, appId: Int?) {
		agreementsView?.updateAgreements(agreementList, appId)
	}

	/**
	 * A non-empty list hides the checkbox and puts the configured agreementsView into the privacy
	 * container. An empty or null list shows the fragment there instead and allows the checkbox.
	 * That branch runs only when the context is an AppCompatActivity; for any other context the
	 * method does nothing.
	 */
	fun showAgreements(stubBeAgreementView: WebFragment,
					   agreement: List<UserAgreement>?,
					   agreementListener: UserAgreementView.AgreementListener?,
					   aboutAppText: String?
	) {
		val isEmpty = ArrayUtils.isNullOrEmpty(agreement)

		if (!isEmpty) {
			// Called before agreementsView receives the list, so the false argument alone hides
			// the checkbox here.
			setAcceptCheckBox(false)
			agreementsView?.updateAgreements(agreement)
			agreementsView?.listener = agreementListener
			agreementsView?.aboutAppText = aboutAppText

			// Uses the base class helper to put agreementsView in place of the view with this id.
			replaceViewInGroupById(R.id.auth_view_privacy_content, agreementsView)
		} else {
			if (context is AppCompatActivity) {
				setAcceptCheckBox(true)

				val transaction = (context as AppCompatActivity).supportFragmentManager.beginTransaction()
				transaction.replace(R.id.auth_view_privacy_content, stubBeAgreementView)
				// commitNow runs the replacement synchronously, so the fragment is already in the
				// container when the padding below is set.
				transaction.commitNow()

				// Only the left and right padding change, to smallest_margin; top and bottom keep
				// their current values.
				val padding = this.resources.getDimension(R.dimen.smallest_margin).toInt()
				privacyContent?.let { content ->
					content.setPadding(padding, content.paddingTop, padding, content.paddingBottom)
				}
			}
		}
	}

	/**
	 * Sets the button title and click action together; a null title leaves the button text empty.
	 */
	fun setAuthActionHandler(authActionInputHandler: () -> Unit, nextButtonTitle: String?) {
		this.startAuthButton?.text = nextButtonTitle
		this.startAuthButton?.setOnClickListener { v -> onStartAuthClick(authActionInputHandler, v) }
	}
}
