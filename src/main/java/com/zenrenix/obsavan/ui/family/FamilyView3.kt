/*
 * Builds the family payments screen as a custom view that implements FamilyView2. It inflates one
 * layout and switches it by visibility between three states: main content (payment options, family
 * members and push switches), an invite form with name and phone inputs, and an invite result.
 * Payment rows are rebuilt on each setPayments call and share one selection list of ItemId values;
 * card, personal and bonus clicks toggle entries in it before passing the id to the caller's
 * listener. One isInputEnabled flag, set through setBlocked, gates most click and switch
 * callbacks. Text watchers from setupInputs copy the trimmed inputs into familyMember and run the
 * validator on each edit, and setupTopBar must run before setTopBarTitle.
 */
package com.zenrenix.obsavan.ui.family

import android.content.Context
import android.graphics.drawable.Animatable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import app.family.FamilyMember
import app.family.ItemId
import app.map.descriptor.ButtonStyle
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.watchers.MaskFormatWatcher
import ru.tinkoff.decoro.watchers.FormatWatcher
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.auth_provider.internal.PhoneNumberHelper
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.view.view.ObsavanCheckbox
import com.zenrenix.obsavan.view.view.PaymentOptionView
import com.zenrenix.obsavan.view.view.IndividualOptionView
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import logging.ErrorLogger
import ui.employees.EmployeeView

class FamilyView3(context: Context) : BaseCustomView(context), FamilyView2 {

    /**
     * Assigned only in setupTopBar, not by bindViews, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var topBarView: TopBarView
    lateinit var scrollView: NestedScrollView
    lateinit var rootLayout: ConstraintLayout
    lateinit var actionInProgress: ProgressBar
    private lateinit var familyPaymentsTitleTextView: TextView
    private lateinit var familyPaymentsTitleDividerView: View
    private lateinit var familyPaymentsSubtitleTextView: TextView
    private lateinit var familyPaymentsSubtitleDividerView: View
    private lateinit var paymentsContainerLayout: LinearLayout
    private lateinit var familyMembersTitleTextView: TextView
    private lateinit var familyMembersSubtitleTextView: TextView
    private lateinit var familyMembersLayout: LinearLayout
    private lateinit var inviteFamilyMemberButton: Button
    private lateinit var whiteFlap: View
    private lateinit var paymentsDelimiterView: View
    private lateinit var pushDelimiterView: View
    private lateinit var familyPushTitleTextView: TextView
    private lateinit var familyPushTitleDividerView: View
    private lateinit var familyPushSubtitleTextView: TextView
    private lateinit var familyOrderCreatePush: ObsavanCheckbox
    private lateinit var familyOrderFinishPush: ObsavanCheckbox
    private lateinit var nameTextInput: TextInputEditText
    private lateinit var phoneTextInput: TextInputEditText
    private lateinit var inviteFamilyMemberSendButton: Button
    private lateinit var familyInviteResultComment: TextView
    private lateinit var familyInviteResultImage: ImageView

    /**
     * Holds the most recent snackbar so that showMessage can dismiss it before showing another
     * one, and dismissSnackbar can close it.
     */
    private var snackbar: Snackbar? = null
    private var individualView: IndividualOptionView? = null
    private var bonusView: PaymentOptionView? = null
    private var addCardView: PaymentOptionView? = null
    private var addSberView: PaymentOptionView? = null
    private var updatingCardsView: PaymentOptionView? = null
    /**
     * Stays null until setPhoneMaskAndWatcher succeeds; until then clearPhoneFormatter and
     * attachPhoneFormatter do nothing.
     */
    private var phoneFormatter: FormatWatcher? = null
    /**
     * Card rows added by addCardOption. The list is cleared at the start of addCardOptions, and
     * updateCardView returns without drawing while it is empty.
     */
    private val paymentOptionViews: ArrayList<PaymentOptionView> = arrayListOf()
    /**
     * False while setBlocked(true) is in effect. Option clicks, push switch callbacks and the
     * invite button handler check it and do nothing while it is false.
     */
    private var isInputEnabled = true
    /**
     * Ids of the selected payment options, kept free of duplicates by selectItem. Card entries use
     * the card id; the other rows use the constants in the companion object.
     */
    private var selectedItemsList: ArrayList<ItemId> = arrayListOf()

    override var displayMode: FamilyView2.DisplayMode = FamilyView2.DisplayMode.MAIN
    override var familyMember = FamilyMember()
    /**
     * Button states captured on blocking and restored on unblocking. Null means nothing was saved,
     * and in that case the button is restored as disabled.
     */
    private var savedInviteEnabled: Boolean? = null
    private var savedSendEnabled: Boolean? = null

    override val isPushCreateChecked: Boolean get() = familyOrderCreatePush.isSwitchChecked
    override val isPushFinishChecked: Boolean get() = familyOrderFinishPush.isSwitchChecked
    /**
     * Read from the field and trimmed on every access. familyMember holds the same text only after
     * a watcher from setupInputs has run.
     */
    override val familyMemberName: String get() = nameTextInput.text.toString().trim()

    override val familyMemberPhone: String get() = phoneTextInput.text.toString().trim()

    /**
     * Returns the live selection list, not a copy, so a caller that changes the list changes the
     * view's selection directly.
     */
    override val selectedItems: ArrayList<ItemId>
        get() = selectedItemsList

    /**
     * Copies the ids into a new list but redraws no rows. Rows read the selection when setPayments
     * creates them, so this call has to come before setPayments for the selection to show.
     */
    override fun setSelectedItems(items: List<ItemId>) {
        selectedItemsList = ArrayList(items)
    }

    /**
     * Runs during construction, so every lateinit view except topBarView is bound before any
     * FamilyView2 method can be called.
     */
    init {
        initView()
    }

    private fun initView() {
        // attachToRoot is true, so the inflated views become children of this view and bindViews
        // can find them by id.
        LayoutInflater.from(context).inflate(R.layout.layout_family_view, this, true)
        bindViews()
        // scrollView is read here, so this line must stay after bindViews.
        disableOverScroll(this.scrollView)
    }

    private fun bindViews() {
        scrollView = findViewById(R.id.family_root_view)
        rootLayout = findViewById(R.id.root_view)
        actionInProgress = findViewById(R.id.load_progress)
        familyPaymentsTitleTextView = findViewById(R.id.family_payments_title)
        familyPaymentsTitleDividerView = findViewById(R.id.family_payments_title_divider_0)
        familyPaymentsSubtitleTextView = findViewById(R.id.family_payments_subtitle)
        familyPaymentsSubtitleDividerView = findViewById(R.id.family_members_divider)
        paymentsContainerLayout = findViewById(R.id.family_payments_items)
        familyMembersTitleTextView = findViewById(R.id.family_members_title)
        familyMembersSubtitleTextView = findViewById(R.id.family_members_subtitle)
        familyMembersLayout = findViewById(R.id.family_members)
        inviteFamilyMemberButton = findViewById(R.id.invite_family_members)
        whiteFlap = findViewById(R.id.white_flap)
        paymentsDelimiterView = findViewById(R.id.family_payments_delimiter)
        pushDelimiterView = findViewById(R.id.family_push_delimiter)
        familyPushTitleTextView = findViewById(R.id.family_push_title)
        familyPushTitleDividerView = findViewById(R.id.family_push_title_divider)
        familyPushSubtitleTextView = findViewById(R.id.family_push_subtitle)
        familyOrderCreatePush =
            findViewById(R.id.layout_settings_push_info_family_order_create)
        familyOrderFinishPush =
            findViewById(R.id.layout_settings_push_info_family_order_finish)
        nameTextInput = findViewById(R.id.family_payments_name_value)
        phoneTextInput = findViewById(R.id.family_payments_phone_value)
        inviteFamilyMemberSendButton = findViewById(R.id.family_payments_invite_send)
        familyInviteResultComment = findViewById(R.id.family_invite_result_header)
        familyInviteResultImage = findViewById(R.id.family_invite_result_img)
    }

    private fun selectItem(itemId: ItemId) {
        // The contains check keeps each id at most once, which hasNonBonusSelection relies on.
        if (!selectedItemsList.contains(itemId)) {
            selectedItemsList.add(itemId)
        }
    }

    private fun deselectItem(itemId: ItemId) {
        selectedItemsList.remove(itemId)
    }

    private fun isItemSelected(itemId: ItemId): Boolean {
        return selectedItemsList.contains(itemId)
    }

    /**
     * Tells whether anything besides the bonus entry is selected. Examples: [] gives false,
     * [bonus] gives false, [card id] gives true, and two entries give true, because selectItem
     * cannot store the bonus id twice.
     */
    private fun hasNonBonusSelection(): Boolean {
        return when {
            selectedItemsList.size > 1 -> true
            selectedItemsList.isEmpty() -> false
            else -> selectedItemsList.first().value != CLIENT_BONUS_ACCOUNT_ID
        }
    }

    /**
     * Builds a mask from the template, turns each PhoneNumberHelper.HASH character into an
     * underscore slot, and installs the mask on the phone input as phoneFormatter. Any exception
     * is logged and leaves the earlier formatter, or null, in place. setupInputs calls it only
     * with a non-empty template.
     */
    private fun setPhoneMaskAndWatcher(maskTemplate: String?) {
        try {
            // A null or empty template falls back to the Russian phone slots. A null value there
            // throws at !! and is logged below.
            val templateSlots = if (maskTemplate.isNullOrEmpty()) {
                PredefinedSlots.RUS_PHONE_NUMBER!!
            } else {
                PhoneNumberUnderscoreSlotsParser().parseSlots(
                    maskTemplate.replace(
                        PhoneNumberHelper.HASH.toString(),
                        PhoneNumberHelper.UNDERSCORE.toString()
                    )
                )!!
            }
            // createTerminated builds a mask that ends at its last slot instead of growing with
            // extra input.
            val maskSlots = MaskImpl.createTerminated(templateSlots)
            phoneFormatter = MaskFormatWatcher(maskSlots)
            phoneFormatter!!.installOn(phoneTextInput)
        } catch (e: Exception) {
            ErrorLogger.getInstance().logException(e)
        }
    }

    /**
     * Switches the add-card row between its normal look and a grey-tinted, non-clickable one. It
     * does nothing until setPayments has created the row. The row's click still checks the
     * isCanAddCards value captured when the row was built.
     */
    override fun setAddCardState(enabled: Boolean) {
        addCardView?.let {
            if (enabled) {
                it.setTitle(R.string.select_payment_options_add_card)
                it.setImage(BitmapUtils.getDrawable(context, R.drawable.ic_add_card), false, false)
                it.setActiveTitle(true)
                it.setCheckIcon(BitmapUtils.getDrawable(context, R.drawable.ic_add_bank_card))
                it.setClickable(true)
            } else {
                it.setImage(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_add_card,
                        R.color.icon_disabled_color
                    ), false, false
                )
                it.setActiveTitle(false)
                it.setCheckIcon(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                )
                it.setClickable(false)
            }
        }
    }

    /**
     * The saved value is applied before the listener is attached, so this listener never reports
     * it. Later toggles reach onChangeState only while input is enabled.
     */
    override fun setOrderCreatePushListener(onChangeState: (Boolean) -> Unit, value: Boolean) {
        familyOrderCreatePush.setChecked(value)
        familyOrderCreatePush.setSwitchListener { isChecked ->
            if (isInputEnabled) {
                onChangeState(isChecked)
            }
        }
    }

    /**
     * Adds one row for a saved card. A click toggles the card id. If no non-bonus entry is left,
     * the whole selection is cleared, which also drops a bonus chosen with it, and then the id
     * goes to the listener. Example: from [card, bonus], a click on the card leaves [bonus], which
     * is then cleared to [].
     */
    private fun addCardOption(
        listener: (ItemId) -> Unit,
        card: CardForStorage,
        commission: String?
    ) {
        val cardView = PaymentOptionView(context)
        cardView.setClickListener {
            if (isInputEnabled) {
                val itemId = ItemId(card.cardId)
                if (!isItemSelected(itemId)) {
                    selectItem(itemId)
                } else {
                    deselectItem(itemId)
                }
                if (!hasNonBonusSelection()) {
                    selectedItemsList.clear()
                    // Only the bonus row is redrawn here; the clicked row keeps the look that
                    // updateCardView gave it when it was added.
                    updateBonusView()
                }
                listener(itemId)
            }
        }

        // SBP entries format the card number into a string template; other cards show the number
        // as it is.
        if (card.isSbp) {
            cardView.setTitle(
                String.format(
                    context.getString(R.string.sbp_payment_option_title),
                    card.number
                )
            )
        } else {
            cardView.setTitle(card.number)
        }

        // A commission of null, "0" or empty text adds no comment line to the row.
        if (commission != null && commission != "0" && commission != "") {
            cardView.setComment(
                context.getString(
                    R.string.select_payment_options_card_commission,
                    commission
                )
            )
        }

        cardView.setRemoveCardImageVisibility(false)
        // The row goes into paymentOptionViews before updateCardView runs, because that method
        // returns early on an empty list.
        paymentOptionViews.add(cardView)
        paymentsContainerLayout.addView(cardView)
        updateCardView(cardView, card)
    }

    private fun addValidator(editText: TextInputEditText, validator: (FamilyMember) -> Unit) {
        // All the work is in afterTextChanged: it copies both trimmed inputs into familyMember and
        // passes familyMember to the validator. Text set from code, as in showInviteForm, fires
        // this watcher too.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                updateFamilyMemberFromInputs()
                validator(familyMember)
            }
        })
    }

    /**
     * Hides the keyboard from whichever input has focus, or from this view when neither input has
     * focus.
     */
    override fun hideKeyboard() {
        if (nameTextInput.hasFocus()) {
            hideKeyboard(nameTextInput)
        } else if (phoneTextInput.hasFocus()) {
            hideKeyboard(phoneTextInput)
        } else {
            hideKeyboard(this)
        }
    }

    /**
     * Applies the enabled state, the title and the click handler. The handler is skipped while
     * input is blocked.
     */
    override fun setInviteButton(
        title: String?,
        enable: Boolean,
        clickHandler: () -> Unit
    ) {
        setInviteMemberButtonState(enable)
        inviteFamilyMemberButton.text = title
        inviteFamilyMemberButton.setOnClickListener {
            if (isInputEnabled) {
                clickHandler()
            }
        }
    }

    private fun clearPhoneFormatter() {
        phoneFormatter?.removeFromTextView()
    }

    private fun attachPhoneFormatter() {
        phoneFormatter?.installOn(phoneTextInput)
    }

    override fun showAlert() {}

    /**
     * Hides all main and result content, then shows the two inputs and the send button. The inputs
     * are reached through each edit text's grandparent cast to TextInputLayout, so a different
     * nesting in the layout throws ClassCastException. With needFetchCredentials the inputs are
     * filled from familyMember; otherwise both are emptied.
     */
    override fun showInviteForm(needFetchCredentials: Boolean) {
        familyPaymentsTitleTextView.visibility = View.GONE
        familyPaymentsSubtitleTextView.visibility = View.GONE
        paymentsContainerLayout.visibility = View.GONE
        familyMembersTitleTextView.visibility = View.GONE
        familyMembersSubtitleTextView.visibility = View.GONE
        familyMembersLayout.visibility = View.GONE
        inviteFamilyMemberButton.visibility = View.GONE
        whiteFlap.visibility = View.GONE
        paymentsDelimiterView.visibility = View.GONE
        familyPaymentsTitleDividerView.visibility = View.GONE
        familyPaymentsSubtitleDividerView.visibility = View.GONE
        pushDelimiterView.visibility = View.GONE
        familyPushTitleTextView.visibility = View.GONE
        familyPushTitleDividerView.visibility = View.GONE
        familyPushSubtitleTextView.visibility = View.GONE
        familyOrderCreatePush.visibility = View.GONE
        familyOrderFinishPush.visibility = View.GONE
        familyInviteResultComment.visibility = View.GONE
        familyInviteResultImage.visibility = View.GONE

        if (needFetchCredentials) {
            // Both values are read before any setText call. Setting the name fires the watchers
            // from setupInputs, and they would rewrite familyMember.phone from the phone field
            // before that field is filled.
            val name = familyMember.name
            val phone = familyMember.phone
            nameTextInput.setText(name)
            phoneTextInput.setText(phone)
        } else {
            nameTextInput.setText("")
            // The formatter is taken off while the phone field is emptied and put back afterwards,
            // so the clearing change does not pass through the mask.
            clearPhoneFormatter()
            phoneTextInput.setText("")
            attachPhoneFormatter()
        }

        (nameTextInput.parent.parent as TextInputLayout).visibility = View.VISIBLE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = View.VISIBLE
        inviteFamilyMemberSendButton.visibility = View.VISIBLE
    }

    private fun showCardLimitMessage() {
        showMessage(context.getString(R.string.activity_add_card_limit))
    }

    /**
     * Rebuilds the member list from scratch; a null list leaves it empty. Tapping a member posts
     * editListener with the member's id to the main thread after 150 ms. Remove taps go straight
     * to removeListener.
     */
    override fun setFamilyMembers(
        members: List<ClientInfo.Employee>?,
        editListener: (Int) -> Unit,
        removeListener: (Int) -> Unit
    ) {
        familyMembersLayout.removeAllViews()
        members?.forEach { employee ->
            val employeeView = EmployeeView(context)
            employeeView.employee = employee
            employeeView.setRemoveVisible(true)
            employeeView.setOnClickListener {
                val delayedEditPageNavigationMilliseconds = 150L
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    editListener(
                        employee.id
                    )
                }, delayedEditPageNavigationMilliseconds)
            }
            employeeView.setOnRemoveEmployeeListener(removeListener)
            familyMembersLayout.addView(employeeView)
        }
    }

    /**
     * Adds the add-card row. While input is enabled, a click passes the add-card id to the
     * listener if cards may be added, or shows the card limit message if not. The id is never put
     * in the selection list.
     */
    private fun addAddCardOption(listener: (ItemId) -> Unit, isCanAddCards: Boolean) {
        addCardView = PaymentOptionView(context).apply {
            setClickListener {
                if (isInputEnabled) {
                    if (isCanAddCards) {
                        listener(ItemId(CLIENT_ADD_CARD_ACCOUNT_ID))
                    } else {
                        showCardLimitMessage()
                    }
                }
            }
            setRemoveCardImageVisibility(false)
            setRippleBackground()
            // Keeps the row's own left, top and bottom padding and replaces only the right padding
            // with the smallest_margin dimension, truncated to whole pixels.
            val standardLeftPadding = paddingLeft
            val standardTopPadding = paddingTop
            val reducedRightPadding = context.resources.getDimension(R.dimen.smallest_margin).toInt()
            val standardBottomPadding = paddingBottom
            setPadding(
                standardLeftPadding,
                standardTopPadding,
                reducedRightPadding,
                standardBottomPadding
            )
        }
        paymentsContainerLayout.addView(addCardView)
        updateAddCardView()
    }

    /**
     * Works like the add-card row but uses the add-Sber id, keeps the default padding and has its
     * own look from updateAddSberView.
     */
    private fun addSberOption(listener: (ItemId) -> Unit, isCanAddCards: Boolean) {
        addSberView = PaymentOptionView(context).apply {
            setClickListener {
                if (isInputEnabled) {
                    if (isCanAddCards) {
                        listener(ItemId(CLIENT_ADD_SBER_ACCOUNT_ID))
                    } else {
                        showCardLimitMessage()
                    }
                }
            }
            setRemoveCardImageVisibility(false)
            setRippleBackground()
        }
        paymentsContainerLayout.addView(addSberView)
        updateAddSberView()
    }

    /**
     * Adds the bonus row with its amount. Its click reacts only while input is enabled and
     * something is already selected, so the bonus can be chosen only together with another option;
     * from [] a click does nothing.
     */
    private fun addBonusOption(listener: (ItemId) -> Unit, bonusAmount: String?) {
        val itemId = ItemId(CLIENT_BONUS_ACCOUNT_ID)
        bonusView = PaymentOptionView(context).apply {
            setTitle(R.string.select_payment_options_bonus)
            setAmount(bonusAmount)
            setRemoveCardImageVisibility(false)
            setClickListener {
                if (isInputEnabled && selectedItemsList.isNotEmpty()) {
                    if (!isItemSelected(itemId)) {
                        selectItem(itemId)
                    } else {
                        deselectItem(itemId)
                    }
                    listener(itemId)
                }
            }
        }
        paymentsContainerLayout.addView(bonusView)
        updateBonusView()
    }

    /**
     * Clears the tracked card rows, then adds one row per card. A null or empty list adds no rows.
     */
    private fun addCardOptions(
        listener: (ItemId) -> Unit,
        cards: List<CardForStorage>?,
        commission: String?
    ) {
        paymentOptionViews.clear()
        cards?.let {
            if (it.isEmpty()) return
            it.forEach { card ->
                addCardOption(listener, card, commission)
            }
        }
    }

    /**
     * Adds the personal account row with balance, limit and remaining amount. A click toggles the
     * personal id under the same rule as card rows: if only the bonus would remain, the selection
     * is cleared. Add funds runs only while input is enabled and the personal id is selected.
     */
    private fun addIndividualOption(
        listener: (ItemId) -> Unit,
        addFundListener: () -> Unit,
        balance: String?,
        limit: String?,
        remainingAmount: String?
    ) {
        individualView = IndividualOptionView(context).apply {
            setTitle(R.string.activity_balance_item_client_type_individual)
            setSubTitle(balance)
            setComment(limit)
            setAmount(remainingAmount)

            val itemId = ItemId(CLIENT_PERSONAL_ACCOUNT_ID)
            setClickListener {
                if (isInputEnabled) {
                    if (!isItemSelected(itemId)) {
                        selectItem(itemId)
                    } else {
                        deselectItem(itemId)
                    }
                    if (!hasNonBonusSelection()) {
                        selectedItemsList.clear()
                        updateBonusView()
                    }
                    listener(itemId)
                }
            }
            setAddFundsClickListener {
                if (isInputEnabled && isItemSelected(itemId)) {
                    addFundListener()
                }
            }
        }
        paymentsContainerLayout.addView(individualView)
        updateIndividualView()
    }

    /**
     * topBarView must already be set by setupTopBar.
     */
    override fun setTopBarTitle(title: String?) {
        topBarView.setTitle(title)
        topBarView.showAlert()
    }

    /**
     * Stores the bar for later title changes, gives it a white style, sends its clicks to callback
     * when one is given, and sets the default title.
     */
    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        this.topBarView = topBarView
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonFlags(true, false)
        topBarView.configureTitleView()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        topBarView.setClickListener { callback?.call() }
        val title = topBarView.context.getString(R.string.nav_item_favorites_family_msg)
        topBarView.setTitle(title)
        topBarView.showAlert()
    }

    /**
     * Hides everything except the result text and image. On success it shows the check drawable
     * and starts it if it is Animatable; on failure it shows a still error mark.
     */
    override fun showInviteResult(isSuccess: Boolean) {
        familyPaymentsTitleTextView.visibility = View.GONE
        familyPaymentsSubtitleTextView.visibility = View.GONE
        paymentsContainerLayout.visibility = View.GONE
        familyMembersTitleTextView.visibility = View.GONE
        familyMembersSubtitleTextView.visibility = View.GONE
        familyMembersLayout.visibility = View.GONE
        inviteFamilyMemberButton.visibility = View.GONE
        whiteFlap.visibility = View.GONE
        paymentsDelimiterView.visibility = View.GONE
        familyPaymentsTitleDividerView.visibility = View.GONE
        familyPaymentsSubtitleDividerView.visibility = View.GONE
        pushDelimiterView.visibility = View.GONE
        familyPushTitleTextView.visibility = View.GONE
        familyPushTitleDividerView.visibility = View.GONE
        familyPushSubtitleTextView.visibility = View.GONE
        familyOrderCreatePush.visibility = View.GONE
        familyOrderFinishPush.visibility = View.GONE
        (nameTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        inviteFamilyMemberSendButton.visibility = View.GONE
        familyInviteResultComment.visibility = View.VISIBLE
        familyInviteResultImage.visibility = View.VISIBLE

        if (isSuccess) {
            familyInviteResultComment.text =
                context.getText(R.string.family_member_invite_success)
            familyInviteResultImage.setImageResource(R.drawable.animated_check)
            val image = familyInviteResultImage.drawable
            if (image is Animatable) {
                image.start()
            }
        } else {
            familyInviteResultComment.text = context.getText(R.string.family_member_invite_error)
            familyInviteResultImage.setImageResource(R.drawable.error_mark)
        }
    }

    /**
     * Gives the add-card row its enabled look when the row is created; setAddCardState(true)
     * applies the same settings later.
     */
    private fun updateAddCardView() {
        addCardView?.let {
            it.setTitle(R.string.select_payment_options_add_card)
            it.setImage(BitmapUtils.getDrawable(context, R.drawable.ic_add_card), false, false)
            it.setActiveTitle(true)
            it.setCheckIcon(BitmapUtils.getDrawable(context, R.drawable.ic_add_bank_card))
            it.setClickable(true)
        }
    }

    /**
     * Appends a grey, non-clickable row with a progress indicator after the current rows. Nothing
     * here removes it; the next setPayments clears it along with the rest of the container.
     */
    override fun showCardsUpdatingState() {
        updatingCardsView = PaymentOptionView(context).apply {
            setImage(
                BitmapUtils.getTintedDrawable(
                    context,
                    R.drawable.ic_bank_card,
                    R.color.icon_disabled_color
                ), false, false
            )
            setTitle(R.string.select_payment_options_updating_cards)
            setActiveTitle(false)
            setCardProgress(true)
            setRemoveCardImageVisibility(false)
        }
        paymentsContainerLayout.addView(updatingCardsView)
    }

    private fun updateAddSberView() {
        addSberView?.let {
            it.setTitle(R.string.add_sber_pay)
            it.setImage(
                AppCompatResources.getDrawable(context, R.drawable.ic_sberpay_logo_04),
                true,
                true
            )
            it.setActiveTitle(true)
            it.setCheckIcon(BitmapUtils.getDrawable(context, R.drawable.ic_add_bank_card))
            it.setClickable(true)
        }
    }

    /**
     * Draws the bonus row from the current selection: active icons and full opacity when the bonus
     * id is selected, tinted icons at half opacity otherwise. It does nothing before the row
     * exists.
     */
    private fun updateBonusView() {
        val isSelected = isItemSelected(ItemId(CLIENT_BONUS_ACCOUNT_ID))
        bonusView?.let {
            it.setActiveTitle(isSelected)
            it.setActiveAmount(isSelected)
            it.setCheckIcon(
                if (isSelected) BitmapUtils.getDrawable(
                    context,
                    R.drawable.icon_checkbox_active
                ) else ContextCompat.getDrawable(
                    context,
                    R.drawable.icon_radio_button_inactive_empty
                )
            )
            it.setImage(
                if (isSelected) BitmapUtils.getDrawable(context, R.drawable.ic_bonus) else BitmapUtils.getTintedDrawable(
                    context,
                    R.drawable.ic_bonus,
                    R.color.icon_disabled_color
                ), false, false
            )
            it.setCheckIcon(
                if (isSelected) BitmapUtils.getDrawable(
                    context,
                    R.drawable.icon_checkbox_active
                ) else ContextCompat.getDrawable(
                    context,
                    R.drawable.icon_radio_button_inactive_empty
                )
            )
            it.alpha = if (isSelected) 1.0f else 0.5f
        }
    }

    override fun dismissSnackbar() {
        snackbar?.dismiss()
    }

    /**
     * Picks the logo by testing SBP first, then Visa, then Mastercard, with a generic card icon as
     * the fallback. Each logo is tinted grey unless the card is selected. Selected rows are fully
     * opaque; the others are drawn at 0.5 alpha.
     */
    private fun updateCardView(paymentOptionView: PaymentOptionView, card: CardForStorage) {
        if (paymentOptionViews.isEmpty()) return
        val isSelected = isItemSelected(ItemId(card.cardId))
        paymentOptionView.apply {
            if (card.isSbp) {
                setImage(
                    if (isSelected) ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_sbp
                    ) else BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_sbp,
                        R.color.icon_disabled_color
                    ), false, false
                )
            } else if (card.isBrandVisa) {
                setImage(
                    if (isSelected) ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_visa
                    ) else BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_visa,
                        R.color.icon_disabled_color
                    ), false, false
                )
            } else if (card.isBrandMasterCard) {
                setImage(
                    if (isSelected) ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_mastercard
                    ) else BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_mastercard,
                        R.color.icon_disabled_color
                    ), false, false
                )
            } else {
                setImage(
                    if (isSelected) BitmapUtils.getDrawable(
                        context,
                        R.drawable.ic_bank_card
                    ) else BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_bank_card,
                        R.color.icon_disabled_color
                    ), false, false
                )
            }

            setActiveTitle(isSelected)
            setCheckIcon(
                if (isSelected) BitmapUtils.getDrawable(
                    context,
                    R.drawable.icon_checkbox_active
                ) else ContextCompat.getDrawable(
                    context,
                    R.drawable.icon_radio_button_inactive_empty
                )
            )
            setAlpha(if (isSelected) 1.0f else 0.5f)
        }
    }

    /**
     * Draws the personal row the same way as the card rows: the normal icon and full opacity when
     * the personal id is selected, a tinted icon at half opacity when it is not.
     */
    private fun updateIndividualView() {
        val isSelected = isItemSelected(ItemId(CLIENT_PERSONAL_ACCOUNT_ID))
        individualView?.let {
            it.setActiveTitle(isSelected)
            it.setIcon(
                if (isSelected) BitmapUtils.getDrawable(
                    context,
                    R.drawable.ic_individual
                ) else BitmapUtils.getTintedDrawable(
                    context,
                    R.drawable.ic_individual,
                    R.color.icon_disabled_color
                )
            )
            it.setCheckIcon(
                if (isSelected) BitmapUtils.getDrawable(
                    context,
                    R.drawable.icon_checkbox_active
                ) else ContextCompat.getDrawable(
                    context,
                    R.drawable.icon_radio_button_inactive_empty
                )
            )
            it.setAlpha(if (isSelected) 1.0f else 0.5f)
        }
    }

    /**
     * Called by the text watchers before each validation, so familyMember mirrors the trimmed
     * inputs.
     */
    private fun updateFamilyMemberFromInputs() {
        familyMember.name = nameTextInput.text.toString().trim()
        familyMember.phone = phoneTextInput.text.toString().trim()
    }

    /**
     * A snackbar that is shown or queued is dismissed first, so messages replace one another
     * instead of stacking. The new short snackbar sits on rootLayout, and its action button
     * dismisses the snackbar held in the field.
     */
    override fun showMessage(message: String) {
        snackbar?.let {
            if (it.isShownOrQueued) {
                it.dismiss()
            }
        }
        snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT).apply {
            setAction(R.string.app_error_dialog_btn) {
                snackbar!!.dismiss()
            }
            show()
        }
    }

    /**
     * Applies the string resources and the two input hints. Both push switches get plain, non-bold
     * titles and no description.
     */
    override fun setLocalizedTexts() {
        familyPaymentsTitleTextView.setText(R.string.family_payments_title)
        familyPaymentsSubtitleTextView.setText(R.string.family_payments_subtitle)
        familyMembersTitleTextView.setText(R.string.family_members_title)
        familyPushTitleTextView.setText(R.string.push_request)
        familyPushSubtitleTextView.setText(R.string.family_members_push_subtitle)
        familyOrderCreatePush.setTitleText(R.string.family_members_push_create_order)
        familyOrderCreatePush.setTitleStyleBold(false)
        familyOrderCreatePush.setDescText(null)
        familyOrderFinishPush.setTitleText(R.string.family_members_push_finish_order)
        familyOrderFinishPush.setTitleStyleBold(false)
        familyOrderFinishPush.setDescText(null)
        (nameTextInput.parent.parent as TextInputLayout).hint =
            context.getString(R.string.auth_view_name_hint)
        (phoneTextInput.parent.parent as TextInputLayout).hint =
            context.getString(R.string.auth_view_phone_hint)
    }

    override fun setCommonLoadProgress(inProgress: Boolean) {
        actionInProgress.visibility = if (inProgress) View.VISIBLE else View.GONE
    }

    /**
     * Sets enabled, clickable and focusable together, so a disabled button takes neither clicks
     * nor focus.
     */
    override fun setInviteMemberButtonState(isEnabled: Boolean) {
        inviteFamilyMemberButton.isEnabled = isEnabled
        inviteFamilyMemberButton.isClickable = isEnabled
        inviteFamilyMemberButton.isFocusable = isEnabled
    }

    /**
     * Unlike the other handlers this one does not check isInputEnabled; setBlocked disables the
     * send button instead.
     */
    override fun setInviteMemberSendHandler(clickHandler: () -> Unit) {
        inviteFamilyMemberSendButton.setOnClickListener {
            clickHandler()
        }
    }

    override fun setInviteMemberSendState(isEnabled: Boolean) {
        inviteFamilyMemberSendButton.isEnabled = isEnabled
        inviteFamilyMemberSendButton.isClickable = isEnabled
        inviteFamilyMemberSendButton.isFocusable = isEnabled
    }

    /**
     * Puts the text in the members subtitle and shows it when the text is non-empty, and hides it
     * otherwise. showMainContent later uses the same text length to choose the subtitle's
     * visibility.
     */
    override fun setPaymentSubtitle(text: String?) {
        if (text != null && text.length > 0) {
            familyMembersSubtitleTextView.text = text
            familyMembersSubtitleTextView.visibility = View.VISIBLE
        } else {
            familyMembersSubtitleTextView.text = null
            familyMembersSubtitleTextView.visibility = View.GONE
        }
    }

    override fun setSendInviteButtonText(text: String) {
        inviteFamilyMemberSendButton.text = text
    }

    /**
     * Replaces familyMember with a new empty one. The inputs keep their text until the next edit
     * or showInviteForm.
     */
    override fun resetFamilyMember() {
        this.familyMember = FamilyMember()
    }

    /**
     * Blocking clears isInputEnabled, shows the white flap, fades the invite button to 0.15 alpha,
     * disables both push switches, and saves and then disables both buttons. Unblocking undoes
     * each step, restores the saved button states and sets isInputEnabled again last.
     */
    override fun setBlocked(block: Boolean) {
        if (block) {
            this.isInputEnabled = false
            whiteFlap.visibility = View.VISIBLE
            inviteFamilyMemberButton.alpha = 0.15f
            familyOrderCreatePush.isEnabled = false
            familyOrderFinishPush.isEnabled = false
            // Saved before the button is disabled, so that unblocking can give back the state the
            // caller last set.
            savedInviteEnabled = inviteFamilyMemberButton.isEnabled
            inviteFamilyMemberButton.isEnabled = false
            savedSendEnabled = inviteFamilyMemberSendButton.isEnabled
            inviteFamilyMemberSendButton.isEnabled = false
        } else {
            whiteFlap.visibility = View.GONE
            inviteFamilyMemberButton.alpha = 1.0f
            familyOrderCreatePush.isEnabled = true
            familyOrderFinishPush.isEnabled = true
            inviteFamilyMemberButton.isEnabled = savedInviteEnabled ?: false
            inviteFamilyMemberSendButton.isEnabled = savedSendEnabled ?: false
            this.isInputEnabled = true
        }
    }

    /**
     * Each call adds two more watchers, so calling it again runs the validator several times per
     * edit. An empty template leaves the phone field without a mask.
     */
    override fun setupInputs(validator: (FamilyMember) -> Unit, maskTemplate: String) {
        if (maskTemplate.isNotEmpty()) {
            setPhoneMaskAndWatcher(maskTemplate)
        }
        addValidator(nameTextInput, validator)
        addValidator(phoneTextInput, validator)
    }

    // Hides the invite form and result, shows payments, members and push settings
    override fun showMainContent() {
        (nameTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        inviteFamilyMemberSendButton.visibility = View.GONE
        familyInviteResultComment.visibility = View.GONE
        familyInviteResultImage.visibility = View.GONE
        familyPaymentsTitleTextView.visibility = View.VISIBLE
        familyPaymentsSubtitleTextView.visibility = View.VISIBLE
        paymentsContainerLayout.visibility = View.VISIBLE
        familyMembersTitleTextView.visibility = View.VISIBLE
        // The subtitle shows only if setPaymentSubtitle left text in it.
        if (familyMembersSubtitleTextView.text.length > 0) {
            familyMembersSubtitleTextView.visibility = View.VISIBLE
        } else {
            familyMembersSubtitleTextView.visibility = View.GONE
        }
        familyMembersLayout.visibility = View.VISIBLE
        inviteFamilyMemberButton.visibility = View.VISIBLE
        paymentsDelimiterView.visibility = View.VISIBLE
        familyPaymentsTitleDividerView.visibility = View.VISIBLE
        familyPaymentsSubtitleDividerView.visibility = View.VISIBLE
        pushDelimiterView.visibility = View.VISIBLE
        familyPushTitleTextView.visibility = View.VISIBLE
        familyPushTitleDividerView.visibility = View.VISIBLE
        familyPushSubtitleTextView.visibility = View.VISIBLE
        familyOrderCreatePush.visibility = View.VISIBLE
        familyOrderFinishPush.visibility = View.VISIBLE
    }

    /**
     * Rebuilds all payment rows in a fixed order (personal, bonus, Sber, add card, then saved
     * cards), each only when its flag is set. Rows read the current selection when they are
     * created. The add-card row is built only when isCanAddCards is true, so its limit message is
     * reached from here only through the Sber row.
     */
    override fun setPayments(
        listener: (ItemId) -> Unit,
        addFundListener: () -> Unit,
        isPersonal: Boolean,
        balance: String?,
        limit: String?,
        remainingMaxSum: String?,
        isHaveCards: Boolean,
        hasSberPay: Boolean,
        isCanAddCards: Boolean,
        cards: List<CardForStorage>?,
        isHaveBonus: Boolean,
        bonusAmount: String,
        commission: String?
    ) {
        // Also removes any row added by showCardsUpdatingState.
        paymentsContainerLayout.removeAllViews()
        if (isPersonal) {
            addIndividualOption(listener, addFundListener, balance, limit, remainingMaxSum)
        }
        if (isHaveBonus) {
            addBonusOption(listener, bonusAmount)
        }
        if (hasSberPay) {
            addSberOption(listener, isCanAddCards)
        }
        if (isCanAddCards) {
            addAddCardOption(listener, isCanAddCards)
        }
        if (isHaveCards) {
            addCardOptions(listener, cards, commission)
        }
    }

    /**
     * Follows the same rules as setOrderCreatePushListener, for the order finish switch.
     */
    override fun setOrderFinishPushListener(onChangeState: (Boolean) -> Unit, value: Boolean) {
        familyOrderFinishPush.setChecked(value)
        familyOrderFinishPush.setSwitchListener { isChecked ->
            if (isInputEnabled) {
                onChangeState(isChecked)
            }
        }
    }

    /**
     * ItemId values for the rows that are not cards; card rows use the card's own id.
     */
    companion object {
        private const val CLIENT_BONUS_ACCOUNT_ID = "bonus"
        private const val CLIENT_ADD_CARD_ACCOUNT_ID = "add_card"
        private const val CLIENT_ADD_SBER_ACCOUNT_ID = "add_sber"
        private const val CLIENT_PERSONAL_ACCOUNT_ID = "cash_less"
    }
}
