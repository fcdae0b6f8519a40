/*
 * A custom Android view that shows client details, an amount field and a scrollable list of
 * payment options, and tracks which option is selected. Construction inflates the layout and binds
 * its widgets. showPaymentDialog then rebuilds the list: each add method creates a
 * PaymentOptionView, stores it in a field, appends it to cardsContainerLayout and styles it. Taps
 * go through private click handlers that check listElementClickable, store an ItemId in
 * selectedPaymentItem and pass it to the caller's listener. The wait overlay views arrive only
 * through animateProgress, which must run before hideWaitMessage or setSubmitEnabled, because
 * reading an unassigned lateinit property throws.
 */
package app.ixsabex

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.animation_utils.ScreenSwitchAnimations
import com.zenrenix.obsavan.view.view.PaymentOptionView
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import app.map.descriptor.ButtonStyle

/**
 * Implements the IxsaBexView2 contract. Most overrides only toggle widget visibility, text or
 * enabled state, while the option-list methods share the item fields and selectedPaymentItem
 * below.
 */
class IxsaBexView(context: Context) : BaseCustomView(context), IxsaBexView2 {
    /**
     * These lateinit widgets are assigned in bindViews during init, so they are ready as soon as
     * the constructor returns.
     */
    lateinit var titleTextView: TextView
    lateinit var subtitleTextView: TextView
    lateinit var amountTextView: TextView
    lateinit var accountImageView: ImageView

    lateinit var valueEditText: EditText
    lateinit var valueHintTextView: TextView
    lateinit var cardsContainerScroll: NestedScrollView
    lateinit var cardsContainerLayout: LinearLayout
    /**
     * Each field holds the most recently built item of its kind and stays null until the matching
     * add method runs. Until then setPaymentEnabled, setInputEnabled, updateGooglePayItem and
     * updateSbpItem do nothing. removeAllViews in showPaymentDialog does not reset these fields.
     */
    private var addCardItem: PaymentOptionView? = null
    private var googlePayItem: PaymentOptionView? = null
    private var updatingItem: PaymentOptionView? = null
    private var addSberItem: PaymentOptionView? = null
    private var addSbpItem: PaymentOptionView? = null
    /**
     * Holds the saved-card views in creation order. addCards clears it, but the views themselves
     * leave the layout only through removeAllViews.
     */
    private val cardItems: MutableList<PaymentOptionView> = ArrayList<PaymentOptionView>()

    /**
     * Gates every list click handler. Setting it to false ignores taps but leaves each item's look
     * unchanged.
     */
    private var listElementClickable: Boolean = true

    lateinit var actionButton: Button
    lateinit var clientInfoGroup: Group
    lateinit var userInfoLoad: ProgressBar

    lateinit var transferConfirmedMsg: TextView
    lateinit var transferConfirmed: ImageView
    /**
     * Assigned only by animateProgress. Nothing in init sets them.
     */
    private lateinit var waitProgressBar: ProgressBar
    private lateinit var waitShadowView: View
    private lateinit var waitMsgTextView: TextView

    /**
     * An empty itemId means nothing is chosen yet. The first Google Pay item or the first bound
     * card claims it. For example, if Google Pay is visible and the selection is empty,
     * updateGooglePayItem stores "google_pay" before any card is bound, so every card is then
     * drawn as unselected.
     */
    private var selectedPaymentItem: ItemId = ItemId("")

    override fun getSelectedPaymentItem(): ItemId = selectedPaymentItem

    override fun setSelectedPaymentItem(item: ItemId) {
        selectedPaymentItem = item
    }

    // Alpha of the selected and of the unselected payment items
    private val activeAlpha: Float = 1.0F
    /**
     * Selected items draw at full opacity and the others at 35%.
     */
    private val inactiveAlpha: Float = 0.35F

    init {
        initView()
    }

    /**
     * Forwards the button's view to the listener given to setOnCloseListener.
     */
    private fun onActionButtonClick(onClick: (View) -> Unit, view: View) {
        onClick(view)
    }

    /**
     * A null or empty list adds no views, but it still empties cardItems.
     */
    private fun addCards (onClick: (ItemId) -> Unit, cards: List<CardForStorage>?, commission: String?) {
        cardItems.clear()
        if (cards?.isNotEmpty() == true) {
            cards.forEach { createCardItem(onClick, it, commission) }
        }
    }

    /**
     * Each call replaces the action button's previous click listener.
     */
    override fun setOnCloseListener(listener: (View) -> Unit) {
        actionButton.setOnClickListener { view -> onActionButtonClick(listener, view) }
    }

    /**
     * Uses GONE, so the hidden progress bar takes no layout space.
     */
    override fun setProgressVisible(visible: Boolean) {
        userInfoLoad.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun getCurrentValueEditText(): EditText = valueEditText

    /**
     * Restyles the Sber item. When enabled, the icon is fully opaque (alpha 255), the item gets
     * its title and add icon, and it is clickable. When disabled, the icon drops to alpha 75 of
     * 255, the add icon is tinted and the item is not clickable. The title is set only in the
     * enabled branch, so disabling keeps whatever title the item already had.
     */
    override fun setInputEnabled (enabled: Boolean) {
        val addSberItem = addSberItem
        if (addSberItem != null) {
            val sberIconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_sberpay_logo_04)
            if (enabled) {
                sberIconDrawable?.alpha = 255
                addSberItem.setTitle(R.string.add_sber_pay)
                addSberItem.setImage(sberIconDrawable, true, true)
                addSberItem.setActiveTitle(true)
                addSberItem.setCheckIcon(
                    BitmapUtils.loadIcon(
                        context,
                        R.drawable.ic_add_bank_card
                    )
                )
                addSberItem.isClickable = true
            } else {
                sberIconDrawable?.alpha = 75
                addSberItem.setImage(sberIconDrawable, false, false)
                addSberItem.setActiveTitle(false)
                addSberItem.setCheckIcon(
                    BitmapUtils.loadTintedIcon(
                        context, R.drawable.ic_add_bank_card,
                            R.color.footer_button_view_disabled_color
                    )
                )
                addSberItem.isClickable = false
            }
        }
    }

    /**
     * Appends a placeholder "updating cards" item that shows a progress indicator. The existing
     * items are kept. It sets the selection to "update", so no card or Google Pay item matches it
     * when they are next bound.
     */
    override fun clearInput () {
        with(PaymentOptionView(context)) {
            updatingItem = this
            selectedPaymentItem = ItemId("update")
            setImage(
                BitmapUtils.loadTintedDrawable(
                    this.context,
                    R.drawable.ic_bank_card,
                    R.color.icon_disabled_color
                ), false, false
            )
            setTitle(R.string.select_payment_options_updating_cards)
            setActiveTitle(false)
            setCardProgress(true)
            setRemoveCardImageVisibility(false)
        }
        // The item is added after the with block has finished configuring it.
        cardsContainerLayout.addView(updatingItem)
    }

    override fun setActionButtonText (text: String) {
        actionButton.text = text
    }

    /**
     * Shows or hides the action button.
     */
    override fun setRefreshing(visible: Boolean) {
        actionButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setEditTextEnabled (enabled: Boolean) {
        valueEditText.isEnabled = enabled
    }

    /**
     * Posts the scroll to the UI thread 500 ms later. fullScroll uses the content's measured
     * height at that moment, so it reaches the bottom of the items that have been laid out by
     * then.
     */
    override fun dismissDialog () {
        val milliseconds = 500L
        cardsContainerScroll.postDelayed({ scrollCardsDown(this) }, milliseconds)
    }

    /**
     * Stores the overlay views so that setSubmitEnabled and hideWaitMessage can use them, then
     * starts with the overlay hidden and the default message text.
     */
    override fun animateProgress(
        shadow: View,
        bar: ProgressBar,
        message: TextView
    ) {
        waitShadowView = shadow
        waitProgressBar = bar
        waitMsgTextView = message
        hideWaitMessage()
    }

    /**
     * Sets enabled, clickable and focusable together, so a disabled button also drops out of focus
     * navigation.
     */
    override fun setActionButtonEnabled(actifve: Boolean) {
        actionButton.isEnabled = actifve
        actionButton.isClickable = actifve
        actionButton.isFocusable = actifve
    }

    /**
     * Rebuilds the option list in a fixed order: Google Pay, Sber, saved cards, add card, then
     * SBP. The order affects the default selection, because Google Pay claims an empty selection
     * before any card is bound. cardItemsAreEnabled is captured by each add-type item's click
     * handler, where false routes taps to errorHandler. Those items are still drawn as enabled.
     * When enabled is false, the list is only emptied and its visibility is left unchanged.
     */
    override fun showPaymentDialog(
        listener: (ItemId) -> Unit, enabled: Boolean, googlePayItemIsVisible: Boolean,
        googlePayCommission: String?, cardsAreVisible: Boolean, cardItemsAreEnabled: Boolean,
        addSberItemIsVisible: Boolean, addSbpItemIsVisible: Boolean, cards: List<CardForStorage>?,
        cardsCommission: String?, errorHandler: () -> Unit, force: Boolean
    ) {
        // Detaches every previous item, including any placeholder added by clearInput.
        cardsContainerLayout.removeAllViews()
        if (enabled) {
            if (googlePayItemIsVisible) {
                addGooglePayItem(listener, googlePayCommission)
            }
            if (addSberItemIsVisible) {
                addSberItem(listener, cardItemsAreEnabled, errorHandler)
            }
            if (cardsAreVisible) {
                addCards(listener, cards, cardsCommission)
                // When force is true, the add-card entry is left out and only the saved cards are
                // listed.
                if (!force){
                    addAddCardItem(listener, cardItemsAreEnabled, errorHandler)
                }
            }
            if (addSbpItemIsVisible) {
                addSbpItem(listener, cardItemsAreEnabled, errorHandler)
            }
            cardsContainerLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Makes the confirmation image visible through ScreenSwitchAnimations and passes
     * playTransferConfirmedAnimation as its callback.
     */
    override fun showPaymentSelector() {
        ScreenSwitchAnimations.setVisibilityAnimated(
            transferConfirmed, true
        ) { playTransferConfirmedAnimation() }
    }

    /**
     * Does nothing.
     */
    override fun showAlert() {
    }

    /**
     * Hides the client info, the amount input, its hint and the option list, each through the same
     * animated visibility helper.
     */
    override fun showErrorMessage() {
        ScreenSwitchAnimations.setVisibilityAnimated(clientInfoGroup, false, null)
        ScreenSwitchAnimations.setVisibilityAnimated(valueEditText, false, null)
        ScreenSwitchAnimations.setVisibilityAnimated(valueHintTextView, false, null)
        ScreenSwitchAnimations.setVisibilityAnimated(cardsContainerScroll, false, null)
        ScreenSwitchAnimations.setVisibilityAnimated(cardsContainerLayout, false, null)
    }

    /**
     * Restores the default wait text and hides the shadow, the bar and the message. It needs
     * animateProgress to have run first.
     */
    fun hideWaitMessage() {
        waitMsgTextView.text = context.getString(R.string.funds_filling_screen_amount_wait_msg)
        waitShadowView.visibility = View.GONE
        waitProgressBar.visibility = View.GONE
        waitMsgTextView.visibility = View.GONE
    }

    /**
     * Called from initView. It restores the hint and confirmation texts and hides both
     * confirmation views, so a new view starts with no confirmation visible.
     */
    fun resetTexts () {
        valueHintTextView.setText(R.string.funds_filling_screen_amount_hint)
        transferConfirmedMsg.setText(R.string.transfer_confirmed_msg)
        transferConfirmed.visibility = View.GONE
        transferConfirmedMsg.visibility = View.GONE
    }

    /**
     * Delegates to the base class hideKeyboard, passing the amount field.
     */
    override fun hideKeyboard() {
        hideKeyboard(valueEditText)
    }

    /**
     * Starts the image only if its drawable is Animatable, such as an animated vector. The message
     * is shown either way.
     */
    private fun playTransferConfirmedAnimation() {
        if (transferConfirmed.drawable is Animatable) {
            (transferConfirmed.drawable as Animatable).start()
        }
        transferConfirmedMsg.visibility = View.VISIBLE
    }

    /**
     * Runs the given handler directly. The add-item click handlers use it when payment is
     * disabled.
     */
    fun invokeErrorHandler (handleError: () -> Unit) {
        handleError()
    }

    /**
     * The subtitle shows the client name. isEntityClientType chooses both the title text and the
     * icon, business for entities and individual otherwise.
     */
    override fun setClientInfo(info: ClientInfo) {
        subtitleTextView.text = info.name
        if (info.isEntityClientType) {
            titleTextView.text = context.getText(R.string.activity_balance_item_client_type_entity)
            accountImageView.setImageDrawable(
                BitmapUtils.loadDrawable(
                    context,
                    R.drawable.ic_acc_business
                )
            )
        } else {
            titleTextView.text =
                context.getText(R.string.activity_balance_item_client_type_individual)
            accountImageView.setImageDrawable(
                BitmapUtils.loadDrawable(
                    context,
                    R.drawable.ic_individual
                )
            )
        }
    }

    /**
     * Affects only later taps, because the click handlers read the flag each time.
     */
    override fun setListElementClickable (enabled: Boolean) {
        listElementClickable = enabled
    }

    /**
     * Uses INVISIBLE rather than GONE, so the client info keeps its layout space while hidden.
     */
    override fun setCardInputVisible(visible: Boolean) {
        clientInfoGroup.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Animates the whole wait overlay in or out together. The overlay must have been supplied by
     * animateProgress.
     */
    override fun setSubmitEnabled(enabled: Boolean) {
        ScreenSwitchAnimations.setVisibilityAnimated(waitShadowView, enabled, null)
        ScreenSwitchAnimations.setVisibilityAnimated(waitProgressBar, enabled, null)
        ScreenSwitchAnimations.setVisibilityAnimated(waitMsgTextView, enabled, null)
    }

    /**
     * A null amount clears the text.
     */
    override fun setAmount(amount: String?) {
        amountTextView.text = amount
    }

    /**
     * Restyles the add-card item. When enabled, it gets its title, the normal icons and is
     * clickable. When disabled, it gets tinted icons and is not clickable. As in setInputEnabled,
     * the title is set only when enabling.
     */
    override fun setPaymentEnabled(enabled: Boolean) {
        val addCardItem = addCardItem
        if (addCardItem != null) {
            if (enabled) {
                addCardItem.setTitle(R.string.select_payment_options_add_card)
                addCardItem.setImage(
                    BitmapUtils.loadDrawable(
                        context,
                        R.drawable.ic_add_card
                    ), false, false
                )
                addCardItem.setActiveTitle(true)
                addCardItem.setCheckIcon(
                    BitmapUtils.loadIcon(
                        context, R.drawable.ic_add_bank_card
                    )
                )
                addCardItem.isClickable = true
            } else {
                addCardItem.setImage(
                    BitmapUtils.loadTintedDrawable(
                        context,
                        R.drawable.ic_add_card,
                        R.color.icon_disabled_color
                    ), false, false
                )
                addCardItem.setActiveTitle(false)
                addCardItem.setCheckIcon(
                    BitmapUtils.loadTintedIcon(
                        context, R.drawable.ic_add_bank_card,
                            R.color.footer_button_view_disabled_color
                    )
                )
                addCardItem.isClickable = false
            }
        }
    }

    /**
     * Configures the shared top bar with this screen's title and white button styles. Its click
     * listener forwards to onClick only when a callback was given.
     */
    override fun setupTopBar(
        topBarView: TopBarView,
        onClick: Callback?
    ) {
        topBarView.setShouldShowTitle(true)
        topBarView.title = topBarView.context.getString(R.string.funds_filling_screen_title)
        topBarView.configureTitleView()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        topBarView.setClickListener { view -> onTopBarBackClick(onClick, view) }
        topBarView.setBackButtonFlags(true, false)
        topBarView.showAlert()
    }

    /**
     * A null callback makes the back tap a no-op.
     */
    private fun onTopBarBackClick (onClick: Callback?, view: View) {
        if (onClick != null)
            onClick.call()
    }

    /**
     * The layout is inflated without attaching to this view and then added explicitly. bindViews
     * must come after addView so that findViewById can find the children, and resetTexts needs the
     * bound views.
     */
    private fun initView() {
        addView(LayoutInflater.from(context).inflate(R.layout.layout_funds_filling_view, this, false))
        bindViews()
        resetTexts()
    }

    private fun bindViews() {
        titleTextView = findViewById(R.id.item_payment_options_title)
        subtitleTextView = findViewById(R.id.item_payment_options_subtitle)
        amountTextView = findViewById(R.id.item_payment_options_amount)
        accountImageView = findViewById(R.id.account_icon)

        valueEditText = findViewById(R.id.bonus_selected_value)
        valueHintTextView = findViewById(R.id.amount_selected_value_hint)
        cardsContainerScroll = findViewById(R.id.payment_options_list_scroller)
        cardsContainerLayout = findViewById(R.id.payment_options_list_layout)
        actionButton = findViewById(R.id.action_button)
        userInfoLoad = findViewById(R.id.user_info_load_progress)

        clientInfoGroup = findViewById(R.id.account_group)

        transferConfirmed = findViewById(R.id.transfer_confirmed_img)
        transferConfirmedMsg = findViewById(R.id.transfer_confirmed_img_msg)
    }

    /**
     * Styles one saved card from its data. An empty selection is first claimed by this card. The
     * icon is chosen by the first matching flag in this order: Visa, MasterCard, SberPay, SBP, and
     * otherwise a generic bank card. It is shown in colour when the card is selected and tinted
     * when it is not. For example, with an empty selection and two cards, the first card becomes
     * selected at alpha 1.0 and the second gets alpha 0.35.
     */
    private fun bindCardItem(cardItem: PaymentOptionView, data: CardForStorage) {
        // This is true whenever the call comes from createCardItem, which adds the view to
        // cardItems before binding it.
        if (cardItems.isNotEmpty()) {
            if (selectedPaymentItem.itemId == "") {
                selectedPaymentItem = ItemId(data.cardId)
            }
            val isSelected = selectedPaymentItem.itemId == data.cardId
            var icon: Drawable? = null
            if (data.isBrandVisa) {
                icon = if (isSelected) ContextCompat.getDrawable(context, R.drawable.ic_visa) else BitmapUtils.loadTintedDrawable(
                        context,
                        R.drawable.ic_visa,
                        R.color.icon_disabled_color
                )
            } else if (data.isBrandMasterCard) {
                icon = if (isSelected) ContextCompat.getDrawable(context, R.drawable.ic_mastercard) else BitmapUtils.loadTintedDrawable(
                        context,
                        R.drawable.ic_mastercard,
                        R.color.icon_disabled_color
                )
            } else if (data.isSberPayCard) {
                icon = if (isSelected) ContextCompat.getDrawable(context, R.drawable.ic_sberpay_logo_04) else BitmapUtils.loadTintedDrawable(
                        context,
                        R.drawable.ic_sberpay_logo_04,
                        R.color.icon_disabled_color
                )
            } else if (data.isSbp) {
                icon = if (isSelected) ContextCompat.getDrawable(context, R.drawable.ic_sbp) else BitmapUtils.loadTintedDrawable(
                        context,
                        R.drawable.ic_sbp,
                        R.color.icon_disabled_color
                )
            } else {
                icon = if (isSelected) BitmapUtils.loadDrawable(
                        context,
                        R.drawable.ic_bank_card
                ) else BitmapUtils.loadTintedDrawable(
                        context,
                        R.drawable.ic_bank_card,
                        R.color.icon_disabled_color
                )
            }
            cardItem.setImage(icon, false, false)
            // An SBP entry replaces the card-number title set by createCardItem with a formatted,
            // trimmed SBP title and skips setActiveTitle. Other cards keep their number and only
            // switch the active-title styling.
            if (data.isSbp) {
                val sbpMsg: String =
                    context.getString(R.string.sbp_payment_option_title)
                        .format(data.number)
                        .trim()
                cardItem.setTitle(sbpMsg)
            } else {
                cardItem.setActiveTitle(isSelected)
            }
            // A filled radio icon marks the selected card and an empty one marks the rest.
            cardItem.setCheckIcon(
                    if (isSelected) BitmapUtils.loadIcon(
                        context,
                        R.drawable.icon_radio_button_active
                    ) else ContextCompat.getDrawable(
                            context, R.drawable.icon_radio_button_inactive_empty
                    )
            )
            cardItem.alpha = if (isSelected) activeAlpha else inactiveAlpha
        }
    }

    /**
     * Records "google_pay" and notifies the caller. No item is restyled here. The look changes
     * only when items are bound again.
     */
    private fun onGooglePayClick (onItemClick: (ItemId) -> Unit, view: View) {
        if (listElementClickable) {
            selectedPaymentItem = (ItemId("google_pay"))
            onItemClick(selectedPaymentItem)
        }
    }

    /**
     * Builds one saved-card row. The commission comment appears only for a non-null, non-empty
     * value other than the exact string "0", so "0.00" would still be shown. The row is added to
     * cardItems and to the layout before bindCardItem runs, which satisfies bindCardItem's
     * non-empty check.
     */
    private fun createCardItem(onItemClick: (ItemId) -> Unit, data: CardForStorage, commission: String?) {
        with(PaymentOptionView(context)) {
            val view = this
            setClickListener { view -> onCardClick(data, onItemClick, view) }
            setTitle(data.number)
            if (commission != null && commission.isNotEmpty() && commission != "0") {
                setComment(
                    context.getString(
                        R.string.select_payment_options_card_commission,
                        commission
                    )
                )
            }
            setRemoveCardImageVisibility(false)
            cardItems.add(this)
            cardsContainerLayout.addView(this)
            bindCardItem(view, data)
        }
    }

    /**
     * paymentEnabled is the value captured when the item was created, not the item's current look.
     * A tap is ignored while the list is not clickable. Otherwise it selects "add_card" or calls
     * the error handler.
     */
    private fun onAddCardClick (paymentEnabled: Boolean, onItemClick: (ItemId) -> Unit, handleError: () -> Unit, view: View) {
        if (listElementClickable) {
            if (paymentEnabled) {
                selectedPaymentItem = (ItemId("add_card"))
                onItemClick(selectedPaymentItem)
            } else {
                invokeErrorHandler(handleError)
            }
        }
    }

    /**
     * Selects the tapped card by its cardId and notifies the caller. The rows are not re-bound
     * here.
     */
    private fun onCardClick (data: CardForStorage, onItemClick: (ItemId) -> Unit, view: View) {
        if (listElementClickable) {
            selectedPaymentItem = (ItemId(data.cardId))
            onItemClick(selectedPaymentItem)
        }
    }

    /**
     * Same flow as onAddCardClick, storing "add_sber" when payment is enabled.
     */
    private fun onAddSberClick (paymentEnabled: Boolean, onItemClick: (ItemId) -> Unit, handleError: () -> Unit, view: View) {
        if (listElementClickable) {
            if (paymentEnabled) {
                selectedPaymentItem = (ItemId("add_sber"))
                onItemClick(selectedPaymentItem)
            } else {
                invokeErrorHandler(handleError)
            }
        }
    }

    /**
     * Same flow as onAddCardClick, storing "add_sbp" when payment is enabled.
     */
    private fun onAddSbpClick (paymentEnabled: Boolean, onItemClick: (ItemId) -> Unit, handleError: () -> Unit, view: View) {
        if (listElementClickable) {
            if (paymentEnabled) {
                selectedPaymentItem  = (ItemId("add_sbp"))
                onItemClick(selectedPaymentItem)
            } else {
                invokeErrorHandler(handleError)
            }
        }
    }

    /**
     * Scrolls the given view's card scroller to its end.
     */
    private fun scrollCardsDown (fundsView: IxsaBexView) {
        fundsView.cardsContainerScroll.fullScroll(View.FOCUS_DOWN)
    }

    // region init items
    fun addAddCardItem(onItemClick: (ItemId) -> Unit, paymentEnabled: Boolean, handleCardError: () -> Unit) {
        // The field must be assigned before setPaymentEnabled(true), because that method styles
        // whatever item the field holds, so reversing the two steps would leave this item
        // unstyled.
        val addCardItem = PaymentOptionView(context)
        addCardItem.setClickListener { view -> onAddCardClick(paymentEnabled, onItemClick, handleCardError, view) }
        addCardItem.setRemoveCardImageVisibility(false)
        addCardItem.setRippleBackground()
        this.addCardItem = addCardItem
        cardsContainerLayout.addView(addCardItem)
        setPaymentEnabled(true)
    }

    /**
     * Google Pay gets a fixed title and shows a commission only under the same rule used for
     * cards.
     */
    fun addGooglePayItem(onItemClick: (ItemId) -> Unit, googlePayCommission: String?) {
        val item = PaymentOptionView(context)
        item.setTitle("Google Pay")
        item.setRemoveCardImageVisibility(false)
        item.setClickListener { view -> onGooglePayClick(onItemClick, view) }
        googlePayItem = item
        if (googlePayCommission != null && googlePayCommission.isNotEmpty() && googlePayCommission != "0") {
            googlePayItem!!.setComment(
                context.getString(
                    R.string.select_payment_options_card_commission,
                    googlePayCommission
                )
            )
        }
        // Runs before any card is bound during showPaymentDialog, so Google Pay takes an empty
        // selection ahead of the cards.
        updateGooglePayItem()
        cardsContainerLayout.addView(googlePayItem)
    }

    /**
     * Follows the add-card pattern: store the field first, then let setInputEnabled(true) style
     * the stored item.
     */
    fun addSberItem(onItemClick: (ItemId) -> Unit, paymentEnabled: Boolean, handleCardError: () -> Unit) {
        val addSberItem = PaymentOptionView(context)
        addSberItem.setClickListener { view -> onAddSberClick(paymentEnabled, onItemClick, handleCardError, view) }
        addSberItem.setRemoveCardImageVisibility(false)
        addSberItem.setRippleBackground()
        this.addSberItem = addSberItem
        cardsContainerLayout.addView(addSberItem)
        setInputEnabled(true)
    }

    /**
     * Follows the same pattern, styling through updateSbpItem(true) after the field is set.
     */
    fun addSbpItem(onItemClick: (ItemId) -> Unit, paymentEnabled: Boolean, handleCardError: () -> Unit) {
        val addSbpItem = PaymentOptionView(context)
        addSbpItem.setClickListener { view -> onAddSbpClick(paymentEnabled, onItemClick, handleCardError, view) }
        addSbpItem.setRemoveCardImageVisibility(false)
        addSbpItem.setRippleBackground()
        this.addSbpItem = addSbpItem
        cardsContainerLayout.addView(addSbpItem)
        updateSbpItem(true)
    }
    // endregion

    fun updateGooglePayItem() {
        // Claims an empty selection for Google Pay, then draws it as selected (active title,
        // filled radio, plain mark, full alpha) or unselected (empty radio, tinted mark on a white
        // background, 35% alpha).
        val googlePayItem = googlePayItem
        if (googlePayItem != null) {
            if (selectedPaymentItem.itemId == "") {
                selectedPaymentItem = ItemId("google_pay")
            }
            val isSelected = selectedPaymentItem.itemId == "google_pay"
            googlePayItem.setActiveTitle(isSelected)
            googlePayItem.setCheckIcon(
                if (isSelected) BitmapUtils.loadIcon(
                    context,
                    R.drawable.icon_radio_button_active
                ) else ContextCompat.getDrawable(
                    context,
                    R.drawable.icon_radio_button_inactive_empty
                )
            )
            googlePayItem.setImage(
                if (isSelected) ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_google_pay_mark_800_gray
                ) else BitmapUtils.loadTintedDrawableOnColor(
                    R.drawable.ic_google_pay_mark_800_gray,
                    R.color.icon_disabled_color,
                    Color.parseColor("#FFFFFF")
                ), true, false
            )
            googlePayItem.alpha = if (isSelected) activeAlpha else inactiveAlpha
        }
    }

    /**
     * Mirrors setInputEnabled for the SBP item. When enabled, the icon has alpha 255 and the item
     * has a title and is clickable. When disabled, the icon has alpha 75, the add icon is tinted
     * and the item is not clickable, and the existing title is kept.
     */
    fun updateSbpItem(paymentEnabled: Boolean) {
        val addSbpItem = addSbpItem
        if (addSbpItem != null) {
            val sbpIconDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_sbp)
            if (paymentEnabled) {
                sbpIconDrawable?.alpha = 255
                addSbpItem.setTitle(R.string.add_sbp_pay)
                addSbpItem.setImage(sbpIconDrawable, true, true)
                addSbpItem.setActiveTitle(true)
                addSbpItem.setCheckIcon(
                    BitmapUtils.loadIcon(
                        context,
                        R.drawable.ic_add_bank_card
                    )
                )
                addSbpItem.isClickable = true
            } else {
                sbpIconDrawable?.alpha = 75
                addSbpItem.setImage(sbpIconDrawable, false, false)
                addSbpItem.setActiveTitle(false)
                addSbpItem.setCheckIcon(
                    BitmapUtils.loadTintedIcon(
                        context, R.drawable.ic_add_bank_card,
                            R.color.footer_button_view_disabled_color
                    )
                )
                addSbpItem.isClickable = false
            }
        }
    }
}
