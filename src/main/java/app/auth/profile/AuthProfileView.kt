/*
 * A compound profile form view that inflates its own layout during construction and keeps
 * references to the avatar, rating, four input fields and an action button. Callers then use the
 * bind methods to show or hide each field, set its starting text and pass each edit back through a
 * callback. For every field, the layout's top padding is zero while the field is empty and
 * unfocused, and `R.dimen.small_margin` otherwise; this rule is applied both at bind time and in
 * each field's focus listener. When the view is detached it hides the keyboard for every input
 * before the base class runs.
 */
package app.auth.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import quaneza.InputFieldBase
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.utils.BitmapUtils

internal class AuthProfileView : InputFieldBase {

    /**
     * These stay null until `findViews` runs inside the constructor, so every bind method reaches
     * them through safe calls.
     */
    private var userIcon: ImageView? = null
    private var userRating: TextView? = null
    private var nameLayout: TextInputLayout? = null
    private var nameInput: TextInputEditText? = null
    private var nameFlap: View? = null
    private var phoneLayout: TextInputLayout? = null
    private var phoneInput: TextInputEditText? = null
    private var phoneFlap: View? = null
    private var mailLayout: TextInputLayout? = null
    private var mailInput: TextInputEditText? = null
    private var birthDayLayout: TextInputLayout? = null
    private var birthDayInput: TextInputEditText? = null
    private var birthDayClear: ImageView? = null
    private var birthDayFlap: View? = null
    private var startAuthButton: Button? = null

    /**
     * Gives callers read-only access to the button without exposing the field that `findViews`
     * assigns.
     */
    val actionButton: Button? get() = startAuthButton

    /**
     * The layout is inflated and its children looked up here, so every later bind or set call
     * finds the views already wired.
     */
    constructor(context: Context) : super(context) {
        setUpViews()
    }

    override fun showAlert() {
    }

    /**
     * The keyboard is hidden for each input while the view is still attached, and only then is the
     * base class detach called.
     */
    override fun onDetachedFromWindow() {
        hideKeyboard(nameInput)
        hideKeyboard(phoneInput)
        hideKeyboard(mailInput)
        hideKeyboard(birthDayInput)

        super.onDetachedFromWindow()
    }

    fun setProfileImage(drawable: Drawable?) {
        userIcon?.setImageDrawable(drawable)
    }

    fun setProfileImage(bitmap: Bitmap?) {
        userIcon?.setImageBitmap(bitmap)
    }

    /**
     * `hasNext` picks the keyboard action key: NEXT moves focus to the next field, DONE ends input
     * on the phone field.
     */
    fun setPhoneImeOptions(hasNext: Boolean) {
        if (hasNext) {
            phoneInput?.imeOptions = EditorInfo.IME_ACTION_NEXT
        } else {
            phoneInput?.imeOptions = EditorInfo.IME_ACTION_DONE
        }
    }

    /**
     * `mask` is given to the inherited text filter, and `prefix` is put into the field when it
     * gains focus while empty. For example, with `phone = ""` the top padding starts at 0;
     * focusing the field switches it to `small_margin` and inserts `prefix`. Because the field is
     * then non-empty, the margin stays after focus is lost.
     */
    fun bindPhone(phone: String?, prefix: String, inputHandler: (String) -> Unit, mask: String, editing: Boolean) {
        if (phone.isNullOrEmpty()) {
            phoneLayout?.setPadding(phoneLayout!!.paddingLeft, 0, phoneLayout!!.paddingRight, phoneLayout!!.paddingBottom)
        } else {
            phoneLayout?.setPadding(phoneLayout!!.paddingLeft, resources.getDimension(R.dimen.small_margin).toInt(), phoneLayout!!.paddingRight, phoneLayout!!.paddingBottom)
        }

        phoneFlap?.apply {
            // The flap is shown only when editing is off; editing on removes it with GONE.
            visibility = if (!editing) View.VISIBLE else View.GONE
        }

        phoneInput?.apply {
            // With `editing` false the field cannot take focus, so the focus listener below, and
            // with it the prefix insertion, never runs.
            isFocusable = editing
            onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
                if (hasFocus || text?.isNullOrEmpty() == false) {
                    phoneLayout?.setPadding(phoneLayout!!.paddingLeft, resources.getDimension(R.dimen.small_margin).toInt(), phoneLayout!!.paddingRight, phoneLayout!!.paddingBottom)
                } else {
                    phoneLayout?.setPadding(phoneLayout!!.paddingLeft, 0, phoneLayout!!.paddingRight, phoneLayout!!.paddingBottom)
                }

                // Pre-fill the prefix when an empty field gains focus
                if (text?.isEmpty() == true && hasFocus) {
                    setText(prefix)
                }
            }

            // The filter is installed before `setText`, so the starting value is set with the
            // filter already in place.
            applyTextFilter(this, mask)

            setText(phone)
            // The listener is added after the starting text is set, so that value is not reported
            // to `inputHandler`. A prefix inserted later on focus is reported.
            addTextChangedListener(TextChangedListener { s, _, _, _ -> inputHandler.invoke(s.toString()) })
        }
    }

    /**
     * A null `nameHandler` hides the field and returns early, so no text or listeners are set.
     * Unlike the phone field, focusability here does not depend on `editing`; only the flap does.
     */
    fun bindName(name: String?, nameHandler: ((String) -> Unit)?, editing: Boolean) {
        if (nameHandler == null) {
            nameLayout?.visibility = View.GONE
            nameInput?.visibility = View.GONE
            return
        } else {
            nameLayout?.visibility = View.VISIBLE
            nameInput?.visibility = View.VISIBLE
        }

        if (name.isNullOrEmpty()) {
            nameLayout?.setPadding(nameLayout!!.paddingLeft, 0, nameLayout!!.paddingRight, nameLayout!!.paddingBottom)
        } else {
            nameLayout?.setPadding(nameLayout!!.paddingLeft, resources.getDimension(R.dimen.small_margin).toInt(), nameLayout!!.paddingRight, nameLayout!!.paddingBottom)
        }

        nameFlap?.visibility = if (!editing) View.VISIBLE else View.GONE

        nameInput?.apply {
            onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
                if (hasFocus || text?.isNullOrEmpty() == false) {
                    nameLayout?.setPadding(nameLayout!!.paddingLeft, resources.getDimension(R.dimen.small_margin).toInt(), nameLayout!!.paddingRight, nameLayout!!.paddingBottom)
                } else {
                    nameLayout?.setPadding(nameLayout!!.paddingLeft, 0, nameLayout!!.paddingRight, nameLayout!!.paddingBottom)
                }
            }

            // The text is set before the watcher is added, so the bound name is not echoed back to
            // `nameHandler`.
            setText(name)
            addTextChangedListener(TextChangedListener { s, _, _, _ -> nameHandler.invoke(s.toString()) })
        }
    }

    /**
     * This works like `bindName` but has no flap or editing flag, so the mail field's
     * interactivity never changes here.
     */
    fun bindMail(mail: String?, mailHandler: ((String) -> Unit)?) {
        if (mailHandler == null) {
            mailLayout?.visibility = View.GONE
            mailInput?.visibility = View.GONE
            return
        } else {
            mailLayout?.visibility = View.VISIBLE
            mailInput?.visibility = View.VISIBLE
        }

        if (mail.isNullOrEmpty()) {
            mailLayout?.setPadding(mailLayout!!.paddingLeft, 0, mailLayout!!.paddingRight, mailLayout!!.paddingBottom)
        } else {
            mailLayout?.setPadding(mailLayout!!.paddingLeft, resources.getDimension(R.dimen.small_margin).toInt(), mailLayout!!.paddingRight, mailLayout!!.paddingBottom)
        }

        mailInput?.apply {
            onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
                if (hasFocus || text?.isNullOrEmpty() == false) {
                    mailLayout?.setPadding(mailLayout!!.paddingLeft, resources.getDimension(R.dimen.small_margin).toInt(), mailLayout!!.paddingRight, mailLayout!!.paddingBottom)
                } else {
                    mailLayout?.setPadding(mailLayout!!.paddingLeft, 0, mailLayout!!.paddingRight, mailLayout!!.paddingBottom)
                }
            }

            setText(mail)
            addTextChangedListener(TextChangedListener { s, _, _, _ -> mailHandler.invoke(s.toString()) })
        }
    }

    /**
     * The birthday text has no change watcher. Taps on the flap go to `clickHandler`, and the
     * clear icon goes to `dDayClearClickHandler`. In the code shown, only `setBirthDay` changes
     * the displayed date afterwards. A null `clickHandler` hides the field and its clear icon and
     * returns before any listener is attached.
     */
    fun bindBirthDay(date: String?, clickHandler: (() -> Unit)?, dDayClearClickHandler: () -> Unit) {
        if (clickHandler == null) {
            birthDayLayout?.visibility = View.GONE
            birthDayInput?.visibility = View.GONE
            birthDayClear?.visibility = View.GONE
            return
        } else {
            birthDayLayout?.visibility = View.VISIBLE
            birthDayInput?.visibility = View.VISIBLE
            birthDayClear?.visibility = View.VISIBLE
        }

        if (date.isNullOrEmpty()) {
            birthDayLayout?.setPadding(birthDayLayout!!.paddingLeft, 0, birthDayLayout!!.paddingRight, birthDayLayout!!.paddingBottom)
        } else {
            birthDayLayout?.setPadding(birthDayLayout!!.paddingLeft, resources.getDimension(R.dimen.small_margin).toInt(), birthDayLayout!!.paddingRight, birthDayLayout!!.paddingBottom)
        }

        birthDayInput?.apply {
            onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
                if (hasFocus || text?.isNullOrEmpty() == false) {
                    birthDayLayout?.setPadding(birthDayLayout!!.paddingLeft, resources.getDimension(R.dimen.small_margin).toInt(), birthDayLayout!!.paddingRight, birthDayLayout!!.paddingBottom)
                } else {
                    birthDayLayout?.setPadding(birthDayLayout!!.paddingLeft, 0, birthDayLayout!!.paddingRight, birthDayLayout!!.paddingBottom)
                }
            }

            setText(date)
        }

        birthDayFlap?.setOnClickListener {
            clickHandler.invoke()
        }

        birthDayClear?.setOnClickListener {
            dDayClearClickHandler.invoke()
        }
    }

    /**
     * This applies the same empty-versus-filled padding rule as the bind methods without replacing
     * any listeners. Inside the layout's `apply`, the padding getters read that layout's own
     * values.
     */
    fun setBirthDay(date: String?) {
        birthDayInput?.apply {
            setText(date)
        }

        birthDayLayout?.apply {
            if (date.isNullOrEmpty()) {
                setPadding(paddingLeft, 0, paddingRight, paddingBottom)
            } else {
                setPadding(paddingLeft, resources.getDimension(R.dimen.small_margin).toInt(), paddingRight, paddingBottom)
            }
        }
    }

    /**
     * The image is cleared before the click listener is attached, so the icon shows nothing until
     * one of the `setProfileImage` overloads is called.
     */
    fun setDrawableHandler(imageClickHandler: () -> Unit) {
        userIcon?.apply {
            setImageDrawable(null)
            setOnClickListener {
                imageClickHandler.invoke()
            }
        }
    }

    /**
     * An empty or null rating uses INVISIBLE rather than GONE, so the view keeps its space, and
     * its text and icon are cleared. Otherwise `unactivatedRating = true` picks the smile icon and
     * `false` picks the empty rating icon, placed to the left of the text.
     */
    fun setRating(rating: String?, unactivatedRating: Boolean) {
        userRating?.apply {
            if (rating.isNullOrEmpty()) {
                visibility = View.INVISIBLE
                text = null
                setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            } else {
                visibility = View.VISIBLE
                text = rating
                if (!unactivatedRating) {
                    setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getDrawable(context, R.drawable.icon_rating_empty), null, null, null)
                } else {
                    setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.getDrawable(context, R.drawable.ic_smile_profile_small), null, null, null)
                }
            }
        }
    }

    /**
     * Each call replaces the button's click listener, so only the last `saveHandler` set is
     * invoked.
     */
    fun setSaveHandler(saveHandler: () -> Unit) {
        startAuthButton?.apply {
            setOnClickListener {
                saveHandler.invoke()
            }
        }
    }

    /**
     * Hints go on the `TextInputLayout`s rather than the inner edit texts, and the clear icon
     * image is set here instead of in the bind step.
     */
    private fun applyDefaultTexts() {
        nameLayout?.hint = resources.getString(R.string.auth_view_name_hint)
        phoneLayout?.hint = resources.getString(R.string.auth_view_phone_hint)
        mailLayout?.hint = resources.getString(R.string.auth_view_email_hint)
        birthDayLayout?.hint = resources.getString(R.string.auth_view_b_day_hint)

        startAuthButton?.text = resources.getString(R.string.special_transport_set_new_time_btn)

        birthDayClear?.setImageResource(R.drawable.clear_phone)
    }

    private fun setUpViews() {
        // The layout is inflated without attaching and then added by hand. `findViews` runs after
        // `addView` because its `findViewById` calls resolve against this view's hierarchy, which
        // contains the inflated children only once they are added.
        LayoutInflater.from(context).inflate(R.layout.layout_auth_profile_view, this, false).apply {
            addView(this)

            findViews()
            applyDefaultTexts()
        }
    }

    /**
     * These IDs must exist in `layout_auth_profile_view`; any that are missing leave the field
     * null, and safe calls then skip it. The `!!` padding reads in the bind methods sit behind the
     * same null checks.
     */
    private fun findViews() {
        userIcon = findViewById(R.id.auth_view_user_icon)
        userRating = findViewById(R.id.auth_view_user_rating)
        nameLayout = findViewById(R.id.user_name_layout)
        nameInput = findViewById(R.id.user_name)
        nameFlap = findViewById(R.id.user_name_layout_flap)
        phoneLayout = findViewById(R.id.user_phone_layout)
        phoneInput = findViewById(R.id.user_phone)
        phoneFlap = findViewById(R.id.user_phone_layout_flap)
        mailLayout = findViewById(R.id.user_mail_layout)
        mailInput = findViewById(R.id.user_mail)
        birthDayLayout = findViewById(R.id.b_day_layout)
        birthDayInput = findViewById(R.id.b_day)
        birthDayClear = findViewById(R.id.b_day_clear)
        birthDayFlap = findViewById(R.id.b_day_layout_flap)
        startAuthButton = findViewById(R.id.auth_view_start_auth)
    }

}
