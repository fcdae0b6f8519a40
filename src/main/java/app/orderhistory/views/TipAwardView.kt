/*
 * Builds the tip screen for an order-history entry: an amount field with plus and minus steppers,
 * and a vertical list of payment rows (Google Pay, saved cards, add card, sberPay and sbp) inside
 * cardsContainer. The host sets the canShow* flags, tips and listener, calls
 * attachAmountListeners, then showAlert, which rebuilds the list and re-renders the amount from
 * tips. Typed text goes through the watcher from createAmountWatcher, which normalises digits,
 * separators and bounds and writes the parsed number back into tips; the stepper buttons write
 * tips first and the text after. Tapping a row stores selectedPaymentItem after a short posted
 * delay. The add-card, sberPay and sbp flows disable those rows, may open agreement or
 * confirmation dialogs, and report through TipAwardCallback, while the send button reports
 * onTipSubmitted.
 */
package app.orderhistory.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.ui.base.BaseCustomView
import app.payment.PaymentManager as PaymentProvider
import app.payment3.PaymentSettings
import app.dialogs4.CardAgreementDialog
import app.dialogs4.CardAgreementDialog.AgreementListener
import app.dialogs4.SberConfirmationDialog
import app.dialogs4.SberConfirmationDialog.SberConfirmationListener
import app.ui.RequirementsAdapter2
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.FractionFormatter
import com.zenrenix.obsavan.utils.NumberUtils
import com.zenrenix.obsavan.utils.NumberUtils2
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.utils.TextHelper
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween.EndListener
import com.zenrenix.obsavan.view.activities.base.PermissionsActivity
import com.zenrenix.obsavan.view.view.PaymentOptionView
import com.zenrenix.obsavan.view.view.order_finish.AwardView
import com.zenrenix.obsavan.view.view.special_transport_attrs.AccelerationAttrNumber
import logging.ErrorLogger
import java.text.DecimalFormat
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.max
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

/**
 * Takes only a Context and inflates in init, so every child view exists right after construction,
 * but no payment row is listed until rebuildOptions or showAlert runs.
 */
@SuppressLint("ViewConstructor")
class TipAwardView(context: Context) : BaseCustomView(context) {
    /**
     * Used by the sbp and sberPay flows for their flags, the limit check and the push-payment
     * check; addSavedCardOptions, maxDecimals and isTipEnabled read PaymentProvider.getInstance()
     * instead.
     */
    var paymentProvider: PaymentProvider? = null
    var historyItem: OrdersHistoryItem? = null
    /**
     * The canShow* flags and canUseSimpleCards are read only by rebuildOptions, so changing them
     * has no visible effect until the list is rebuilt.
     */
    var canShowGooglePay = false
    var canShowAddCard = false
    var canShowAddSperPay = false
    var canShowAddSBP = false
    /**
     * Gates the saved-card, add-card, sberPay and sbp rows together; the Google Pay row is outside
     * this gate.
     */
    var canShowCards = false
    /**
     * Needed, on top of their own flags, by both the saved-card rows and the add-card row, but not
     * by the sberPay or sbp rows.
     */
    var canUseSimpleCards = false

    /**
     * Number widget that owns the edit text and, inside it, the minus and plus buttons looked up
     * in inflateView.
     */
    private var awardAmountView: AccelerationAttrNumber? = null
    private var minusButton: View? = null
    private var plusButton: View? = null

    private var cardsContainer: LinearLayout? = null
    /**
     * Saved-card rows of the current build. It is cleared by addSavedCardOptions, and each row is
     * added here before bindCardOption runs, because that method styles a row only when this list
     * is non-empty.
     */
    private val cardViews: MutableList<PaymentOptionView> = ArrayList()
    /**
     * These four rows are replaced by fresh views from their add* methods on each rebuild; the
     * matching update* methods return early while a field is still null.
     */
    private var googlePayOption: PaymentOptionView? = null
    private var addCardOption: PaymentOptionView? = null
    private var sberPayOption: PaymentOptionView? = null
    private var sbpOption: PaymentOptionView? = null

    private var loadProgressBar: ProgressBar? = null
    private var transferConfirmedImage: ImageView? = null
    private var transferConfirmedMessage: TextView? = null
    private var sendTipButton: Button? = null
    private var whiteFlapView: View? = null
    private var paymentOptionsScroller: NestedScrollView? = null
    /**
     * Checked before any selection, flow or stepper click is acted on; it starts as true and is
     * not reassigned anywhere in this class.
     */
    private var active = true
    /**
     * Current payment choice keyed by paymentId: a card id, or one of "google_pay", "add_card",
     * "add_sber", "add_sbp", "update" or "". Both "" and "update" count as unset, so the next
     * Google Pay or saved-card row that is bound claims the selection.
     */
    var selectedPaymentItem = AwardView.SelectedPayment("")
        private set
    /**
     * Requirement whose value holds the tip amount with its min, max, step and decimal settings;
     * the watcher and the steppers write it, and updateAmountDisplay and isTipEnabled read it.
     */
    var tips: Requirement? = null
    var listener: TipAwardCallback? = null
    var cards: List<CardForStorage>? = null
    /**
     * One shared instance, detached and re-attached around programmatic setText calls so those
     * writes do not run the watcher again.
     */
    private var amountWatcher: TextWatcher? = null
    /**
     * Used only in right-to-left layouts: the watcher's own digit rewrite fires onTextChanged a
     * second time, and this flag makes that nested call return at once and reset itself.
     */
    private var ignoreTextChange = false
    /**
     * Placeholder row created once with the view and reused by showCardsUpdating; rebuildOptions
     * removes it together with the other children.
     */
    private val updatingCardsOption = PaymentOptionView(context)

    init {
        inflateView()
    }

    /**
     * Inflates the layout into this view and caches its children. The watcher is created here but
     * attached only by attachAmountListeners, and the step buttons stay null if awardAmountView is
     * missing.
     */
    private fun inflateView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_award_view, this, true)
        awardAmountView = findViewById(R.id.award_view_award)
        cardsContainer = findViewById(R.id.award_view_cards_container)
        minusButton = awardAmountView?.findViewById(R.id.value_minus)
        plusButton = awardAmountView?.findViewById(R.id.value_plus)
        transferConfirmedImage = findViewById(R.id.transfer_confirmed_img)
        transferConfirmedMessage = findViewById(R.id.transfer_confirmed_img_msg)
        paymentOptionsScroller = findViewById(R.id.payment_options_list_scroller)
        whiteFlapView = findViewById(R.id.white_flap)
        loadProgressBar = findViewById(R.id.load_progress)
        sendTipButton = findViewById(R.id.send_tip)
        sendTipButton?.text = context.getText(R.string.tips_bnt_title)
        transferConfirmedMessage?.setText(R.string.award_success_msg)
        amountWatcher = createAmountWatcher()
        awardAmountView?.attrName = resources.getString(R.string.award_amount_hint)
        // The send button's enabled state is not set here; it changes only when the watcher runs
        // or refreshAmount is called while the view is shown.
        sendTipButton?.setOnClickListener { view: View? -> onSendTipClicked() }
    }

    /**
     * Clears and refills cardsContainer in a fixed order: Google Pay, saved cards, add card,
     * sberPay, sbp. Saved cards need canShowCards, canUseSimpleCards and a non-empty cards field,
     * though the rows themselves are built from PaymentProvider.getInstance().cards. Example:
     * canShowGooglePay, canShowCards and canShowAddCard true with canUseSimpleCards false gives
     * only the Google Pay row.
     */
    fun rebuildOptions() {
        // Dropping all children also removes the updating placeholder and every row from the
        // previous build before new views are created below.
        cardsContainer!!.removeAllViews()
        if (canShowGooglePay) {
            addGooglePayOption()
        }
        if (canShowCards) {
            if (cards != null && !cards!!.isEmpty() && canUseSimpleCards) {
                addSavedCardOptions()
            }
            if (canShowAddCard && canUseSimpleCards) {
                addAddCardOption()
            }
            if (canShowAddSperPay) {
                addSberPayOption()
            }
            if (canShowAddSBP) {
                addSbpOption()
            }
        }
        cardsContainer!!.visibility = VISIBLE
    }

    /**
     * Sets the stored tip to 0 without touching the text; refreshAmount or updateAmountDisplay has
     * to run afterwards for the field to show it.
     */
    fun resetTipValue() {
        if (tips != null && tips!!.value != null) {
            tips!!.value.setCurrentValue(0.0)
        }
    }

    /**
     * Starts the sbp path: sets the provider flags, checks the limit, greys out the sbp and
     * add-card rows, then either opens the agreement dialog or reports "add_sbp" at once.
     * Dismissing the dialog re-enables the rows through endListener. Unlike the other flows, this
     * one leaves the sberPay row enabled.
     */
    fun runSbpFlow() {
        // The flags are set before the limit check, so they stay changed even when the flow stops
        // at the limit message.
        paymentProvider?.bonusFlag = false
        paymentProvider?.sbpFlag = true
        // A getLimit of 0 means no limit. Otherwise a crewTypeId at or above it shows the
        // limit message before any option is disabled.
        val maxCards = paymentProvider?.getLimit() ?: 0
        if (maxCards != 0) {
            // Example: getLimit 3 with crewTypeId 3 shows the message and returns with every row
            // still enabled; crewTypeId 2 goes on to the steps below.
            if ((paymentProvider?.crewTypeId ?: 0) >= maxCards) {
                listener?.showMessage(R.string.activity_add_card_limit)
                return
            }
        }
        updateSbpOption(false)
        updateAddCardOption(false)
        // When active is false the rows stay disabled and no selection is stored or reported.
        if (active) {
            if (canShowAddCard) {
                selectedPaymentItem = AwardView.SelectedPayment("add_sbp")
                // With the agreement in use the choice is reported only after the agreement is confirmed
                // with a code. Otherwise it is reported at once.
                if (PaymentSettings.isAgreementUsed()) {
                    showCardAgreementDialog(startListener, endListener)
                } else {
                    listener?.onPaymentSelected(selectedPaymentItem)
                }
            } else {
                listener!!.showMessage(R.string.activity_add_card_limit)
            }
        }
    }

    /**
     * Overrides the base hook to rebuild the row list and re-render the amount; selectGooglePay
     * and selectCard call it after changing selectedPaymentItem so every row restyles to the new
     * choice.
     */
    public override fun showAlert() {
        rebuildOptions()
        refreshAmount()
    }

    /**
     * Appends one saved-card row and records it in cardViews before bindCardOption, so that
     * method's non-empty check passes for the first card too. A tap runs selectCard after
     * clickDelay on the main looper.
     */
    fun addCardView(card: CardForStorage, isSberPay: Boolean) {
        val optionView = PaymentOptionView(
            this.context
        )
        optionView.setClickListener {
            Handler(Looper.getMainLooper()).postDelayed(
                { selectCard(card, isSberPay) },
                clickDelay
            )
        }
        optionView.setTitle(card.number)
        optionView.setRemoveCardImageVisibility(false)
        cardViews.add(optionView)
        cardsContainer!!.addView(optionView)
        bindCardOption(optionView, card)
    }

    /**
     * Has to run after tips is set: the step buttons capture the tips reference present at this
     * moment, and bindAmountButton binds nothing while it or its value is null. Removing the
     * watcher first keeps repeated calls from stacking duplicate watchers.
     */
    fun attachAmountListeners() {
        awardAmountView?.editText?.removeTextChangedListener(amountWatcher)
        awardAmountView?.editText?.addTextChangedListener(amountWatcher)
        bindAmountButton(
            plusButton,
            awardAmountView?.editText,
            RequirementsAdapter2.StepDirection.ADD,
            tips,
            decimalSeparator.value
        )
        bindAmountButton(
            minusButton,
            awardAmountView?.editText,
            RequirementsAdapter2.StepDirection.SUB,
            tips,
            decimalSeparator.value
        )
    }

    /**
     * Switches the add-card row between a usable state and a greyed one. Only the enabled branch
     * sets the title, so the title comes from the enabled call that addAddCardOption makes.
     */
    fun updateAddCardOption(enabled: Boolean) {
        if (addCardOption == null) {
            return
        }
        if (enabled) {
            addCardOption!!.setTitle(R.string.select_payment_options_add_card)
            addCardOption!!.setImage(
                BitmapUtils.getIcon(
                    this.context,
                    R.drawable.ic_add_card
                ), false, false
            )
            addCardOption!!.setActiveTitle(true)
            addCardOption!!.setCheckIcon(
                BitmapUtils.getCheckIcon(
                    this.context,
                    R.drawable.ic_add_bank_card
                )
            )
            addCardOption!!.isClickable = true
        } else {
            // The disabled state swaps in tinted icons and clears clickability; showAllOptions and
            // setCardAddingAvailability switch it back.
            val disabledIcon =
                BitmapUtils.getTintedIcon(context, R.drawable.ic_add_card, R.color.icon_disabled_color)
            addCardOption!!.setImage(disabledIcon, false, false)
            addCardOption!!.setActiveTitle(false)
            val inactiveCheck = BitmapUtils.getTintedCheckIcon(
                context, R.drawable.ic_add_bank_card,
                R.color.footer_button_view_disabled_color
            )
            addCardOption!!.setCheckIcon(inactiveCheck)
            addCardOption!!.isClickable = false
        }
    }

    /**
     * Unlike the add-card row, the title is set in both states, and the logo is dimmed by its
     * alpha: 255 is fully opaque and 75 leaves it faint.
     */
    fun updateSberPayOption(enabled: Boolean) {
        if (sberPayOption == null) {
            return
        }
        sberPayOption!!.setTitle(R.string.add_sber_pay)
        val sberDrawable = AppCompatResources.getDrawable(this.context, R.drawable.ic_sberpay_logo_04)
        if (enabled) {
            if (sberDrawable != null) {
                // mutate gives this drawable its own state, so the alpha change does not carry
                // over to other drawables loaded from the same resource.
                val mutable = sberDrawable.mutate()
                mutable.alpha = 255
                sberPayOption!!.setImage(mutable, true, true)
            }
            sberPayOption!!.setActiveTitle(true)
            sberPayOption!!.setCheckIcon(
                BitmapUtils.getCheckIcon(
                    this.context,
                    R.drawable.ic_add_bank_card
                )
            )
            sberPayOption!!.isClickable = true
        } else {
            // If the logo cannot be loaded, the row keeps whatever image it showed before.
            if (sberDrawable != null) {
                val mutable = sberDrawable.mutate()
                mutable.alpha = 75
                sberPayOption!!.setImage(mutable, true, true)
            }
            sberPayOption!!.setActiveTitle(false)
            val inactiveCheck = BitmapUtils.getTintedCheckIcon(
                context, R.drawable.ic_sberpay_logo_04,
                R.color.footer_button_view_disabled_color
            )
            sberPayOption!!.setCheckIcon(inactiveCheck)
            sberPayOption!!.isClickable = false
        }
    }

    /**
     * Mirrors updateSberPayOption for the sbp row with its own logo: the title is set in both
     * states, and alpha, check icon and clickability follow the enabled flag.
     */
    fun updateSbpOption(enabled: Boolean) {
        if (sbpOption == null) {
            return
        }
        sbpOption!!.setTitle(R.string.add_sbp_pay)
        val sbpDrawable = AppCompatResources.getDrawable(this.context, R.drawable.ic_sbp)
        if (enabled) {
            if (sbpDrawable != null) {
                val mutable = sbpDrawable.mutate()
                mutable.alpha = 255
                sbpOption!!.setImage(mutable, true, true)
            }
            sbpOption!!.setActiveTitle(true)
            sbpOption!!.setCheckIcon(
                BitmapUtils.getCheckIcon(
                    this.context,
                    R.drawable.ic_add_bank_card
                )
            )
            sbpOption!!.isClickable = true
        } else {
            if (sbpDrawable != null) {
                val mutable = sbpDrawable.mutate()
                mutable.alpha = 75
                sbpOption!!.setImage(mutable, true, true)
            }
            sbpOption!!.setActiveTitle(false)
            val inactiveCheck = BitmapUtils.getTintedCheckIcon(
                context, R.drawable.ic_sbp,
                R.color.footer_button_view_disabled_color
            )
            sbpOption!!.setCheckIcon(inactiveCheck)
            sbpOption!!.isClickable = false
        }
    }

    /**
     * Builds the watcher that keeps the amount text valid and mirrors it into tips. onTextChanged
     * trims zeros, and afterTextChanged normalises the separator, limits the decimals, clamps to
     * min and max, writes the text back, stores the parsed value in tips and refreshes the send
     * button.
     */
    fun createAmountWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                val text = charSequence.toString()
                // In right-to-left layouts the text is rewritten through latinToArabicDigits. That
                // setText fires the watcher again; the flag makes the nested onTextChanged return
                // while this outer call continues with the text it already read.
                if (SystemUtils.isRightToLeft()) {
                    if (ignoreTextChange) {
                        ignoreTextChange = false
                        return
                    } else {
                        ignoreTextChange = true
                        val latin = NumberUtils2.latinToArabicDigits(text)
                        awardAmountView?.editText?.setText(latin)
                    }
                }
                // Example: "000" matches onlyZerosPattern and becomes "0"; "007" matches
                // leadingZeroPattern and becomes "7". "0100" matches neither, because the captured
                // part cannot contain a 0.
                val onlyZeros =
                    onlyZerosPattern.value
                        .matcher(text)
                val leadingZero = leadingZeroPattern.value
                    .matcher(text)
                if (onlyZeros.matches()) {
                    // The watcher is detached for the replacement write, and the caret is then
                    // moved to the end of the new text.
                    awardAmountView?.editText?.removeTextChangedListener(amountWatcher)
                    awardAmountView?.editText?.setText("0")
                    awardAmountView?.editText?.addTextChangedListener(amountWatcher)
                    awardAmountView?.editText?.setSelection(awardAmountView?.editText?.length() ?: 0)
                } else if (leadingZero.matches() && leadingZero.groupCount() == 1) {
                    awardAmountView?.editText?.removeTextChangedListener(amountWatcher)
                    awardAmountView?.editText?.setText(leadingZero.group(1))
                    awardAmountView?.editText?.addTextChangedListener(amountWatcher)
                    awardAmountView?.editText?.setSelection(awardAmountView?.editText?.length() ?: 0)
                }
            }

            /**
             * Rewrites textForStruct in steps and writes the result once, with the watcher
             * detached. Empty text is instead replaced by "0" with the watcher still attached, so
             * a further pass runs on "0".
             */
            override fun afterTextChanged(editable: Editable) {
                val text = editable.toString()
                var textForStruct = text
                if (!textForStruct.isEmpty()) {
                    // A configured minimum or maximum of 0 or less counts as unset: the minimum
                    // falls back to 0 and the maximum to Int.MAX_VALUE.
                    val minValue =
                        if (tips != null && tips!!.value != null && tips!!.value.typeNumMinValue > 0.0) tips!!
                            .value.typeNumMinValue else 0.0
                    val maxValue =
                        if (tips != null && tips!!.value != null && tips!!.value.typeNumMaxValue > 0.0) tips!!
                            .value.typeNumMaxValue else Int.MAX_VALUE.toDouble()
                    // Number of decimal places allowed, read from the provider's format pattern on
                    // each call; 0 means whole numbers only.
                    val maxDecimals = maxDecimals
                    // Stays detached until the addTextChangedListener call after both branches, so
                    // none of the setText calls in between re-enter the watcher.
                    awardAmountView?.editText?.removeTextChangedListener(amountWatcher)
                    // Left-to-right: the locale separator, for example ",", becomes "." so the
                    // text can be parsed. Right-to-left with a non-"." separator: every character
                    // matched by the non-digit class becomes ".".
                    if (SystemUtils.isLeftToRight()) {
                        if (decimalSeparator.value != ".") {
                            textForStruct = textForStruct.replace(decimalSeparator.value, ".")
                        }
                    } else if (decimalSeparator.value != ".") {
                        textForStruct = "[\\D]".toRegex().replace(textForStruct, ".")
                    }
                    if (SystemUtils.isRightToLeft() && textForStruct.startsWith("\u0660")) {
                        textForStruct = textForStruct.replace(Regex("^\u0660+(?=[\u0660-\u0669])"), "")
                    }
                    val hasPoint = textForStruct.contains(".")
                    if (hasPoint) {
                        try {
                            // A doubled separator collapses, for example "5..2" becomes "5.2".
                            if (textForStruct.contains("..")) {
                                textForStruct = textForStruct.replace("..", ".")
                            }
                            // With no decimals allowed, a trailing "." is dropped, for example
                            // "12." becomes "12".
                            if (maxDecimals == 0.0 && textForStruct.endsWith(".")) {
                                textForStruct = textForStruct.substring(0, textForStruct.length - 1)
                            }
                            // With decimals allowed, one character is cut from the end when the
                            // fraction is too long. Example: maxDecimals 2 and "3.456" gives
                            // fraction "456", whose length 3 reaches 2 + 1, so the text becomes
                            // "3.45".
                            if (maxDecimals > 0.0) {
                                val num = textForStruct.substring(textForStruct.indexOf(".") + 1)
                                if (num.length >= maxDecimals + 1) {
                                    textForStruct =
                                        textForStruct.substring(0, textForStruct.length - 1)
                                }
                            }
                            // Matches only text that ends in a second dot, and keeps the part
                            // before it; for example "1.5." becomes "1.5", while "1.5.3" does not
                            // match.
                            val findAny = singleDotPattern.value.matcher(textForStruct)
                            if (findAny.matches() && findAny.groupCount() == 1) {
                                textForStruct = findAny.group(1)
                            }
                            // The number is parsed and rounded to two places only for the bounds
                            // check; the text written back is textForStruct, not this value.
                            val i: Double = if (SystemUtils.isLeftToRight()) {
                                NumberUtils2.round(textForStruct.toDouble(), 2)
                            } else {
                                NumberUtils2.round(
                                    NumberUtils2.arabicToLatinDigits(textForStruct).toDouble(),
                                    2
                                )
                            }
                            textForStruct =
                                if (SystemUtils.isRightToLeft()) NumberUtils2.latinToArabicDigits(textForStruct) else textForStruct
                            // An out-of-range value is replaced by the bound in
                            // PaymentSettings.getFloatFormat. Example: a minimum of 10 with "5.5"
                            // typed shows 10 in that format.
                            if (i < minValue) {
                                awardAmountView?.editText?.setText(
                                    String.format(
                                        PaymentSettings.getFloatFormat(),
                                        minValue
                                    )
                                )
                            } else if (i > maxValue) {
                                awardAmountView?.editText?.setText(
                                    String.format(
                                        PaymentSettings.getFloatFormat(),
                                        maxValue
                                    )
                                )
                            } else if (decimalSeparator.value != ".") {
                                awardAmountView?.editText?.setText(
                                    textForStruct.replace(
                                        "\\.".toRegex(),
                                        decimalSeparator.value
                                    )
                                )
                            } else {
                                awardAmountView?.editText?.setText(textForStruct)
                            }
                        } catch (e: NumberFormatException) {
                            awardAmountView?.editText?.setText("")
                        } catch (e: NullPointerException) {
                            awardAmountView?.editText?.setText("")
                        }
                    } else {
                        if (textForStruct.isEmpty()) {
                            textForStruct =
                                if (SystemUtils.isRightToLeft()) NumberUtils2.latinToArabicDigits("0") else "0"
                        }
                        try {
                            // Whitespace is removed before toInt. A number beyond Int range throws
                            // NumberFormatException, so the field is cleared and the error logged.
                            val erased = textForStruct.replace("\\s".toRegex(), "")
                            val value = erased.toInt()
                            val valueDouble = value.toDouble()
                            if (valueDouble < minValue) {
                                awardAmountView?.editText?.setText(
                                    String.format(
                                        PaymentSettings.getFloatFormat(),
                                        minValue
                                    )
                                )
                            } else if (valueDouble > maxValue) {
                                awardAmountView?.editText?.setText(
                                    String.format(
                                        PaymentSettings.getFloatFormat(),
                                        maxValue
                                    )
                                )
                            } else {
                                // Left-to-right writes value.toString(), which drops any leading
                                // zeros; right-to-left rewrites the digits of textForStruct
                                // through latinToArabicDigits.
                                if (SystemUtils.isLeftToRight()) {
                                    awardAmountView?.editText?.setText(value.toString())
                                } else {
                                    val digitsOnly = NumberUtils2.latinToArabicDigits(textForStruct)
                                    awardAmountView?.editText?.setText(digitsOnly)
                                }
                            }
                        } catch (e: NumberFormatException) {
                            // Unlike the decimal branch, parse failures here are also sent to
                            // ErrorLogger.
                            awardAmountView?.editText?.setText("")
                            ErrorLogger.getInstance().logException(e)
                        } catch (e: NullPointerException) {
                            awardAmountView?.editText?.setText("")
                            ErrorLogger.getInstance().logException(e)
                        }
                    }
                    awardAmountView?.editText?.addTextChangedListener(amountWatcher)
                } else {
                    // The watcher is still attached at this point, so writing "0" triggers another
                    // full pass on "0".
                    awardAmountView?.editText?.setText("0")
                }
                // Moves the caret to the end after any rewrite, but only when the field is not
                // empty.
                if (awardAmountView?.editText?.text != null) {
                    if (awardAmountView?.editText?.text.toString().length > 0) {
                        awardAmountView?.editText?.setSelection(awardAmountView?.editText?.text?.length ?: 0)
                    }
                }
                // Reads the text as finally shown and stores it in tips: left-to-right turns ","
                // into ".", right-to-left turns "٫" into "." and converts the digits. Example:
                // "3,45" stores 3.45, and an empty field stores 0.
                try {
                    var value = 0.0
                    val current = awardAmountView?.editText?.text.toString()
                    if (!current.isEmpty()) {
                        value = if (SystemUtils.isLeftToRight()) {
                            current.replace(",", ".").toDouble()
                        } else {
                            val latinDigits =
                                NumberUtils2.arabicToLatinDigits(current.replace("٫", "."))
                            latinDigits.toDouble()
                        }
                    }
                    if (tips != null && tips!!.value != null) {
                        tips!!.value.setCurrentValue(value)
                    }
                } catch (e: NumberFormatException) {
                    ErrorLogger.getInstance().logException(e)
                }
                // The send button is refreshed only while the view is shown; isTipEnabled reads
                // the value stored in tips just above.
                if (this@TipAwardView.isShown) {
                    val isTipEnabled = isTipEnabled
                    if (sendTipButton != null) {
                        sendTipButton!!.isEnabled = isTipEnabled
                        sendTipButton!!.isClickable = isTipEnabled
                        sendTipButton!!.isFocusable = isTipEnabled
                    }
                }
            }
        }
    }

    /**
     * Lists the cards from PaymentProvider.getInstance().cards, not the cards field that
     * rebuildOptions checks. Each card's isSberPayCard flag is passed through, so selectCard can
     * mark the selection with it.
     */
    fun addSavedCardOptions() {
        cardViews.clear()
        val cards = PaymentProvider.getInstance().cards
        if (cards != null && !cards.isEmpty()) {
            for (storage in cards) {
                addCardView(storage as CardForStorage, storage.isSberPayCard)
            }
        }
    }

    /**
     * Creates the sberPay row in the enabled state and runs runSberPayFlow after clickDelay on
     * tap. The updateSbpOption call acts on whatever sbpOption refers to at this moment;
     * addSbpOption creates a new sbp row later in rebuildOptions.
     */
    fun addSberPayOption() {
        sberPayOption = PaymentOptionView(
            this.context
        )
        updateSberPayOption(true)
        updateSbpOption(true)
        sberPayOption!!.setClickListener {
            Handler(Looper.getMainLooper()).postDelayed(
                { runSberPayFlow() },
                clickDelay
            )
        }
        sberPayOption!!.setRemoveCardImageVisibility(false)
        sberPayOption!!.setRippleBackground()
        cardsContainer!!.addView(sberPayOption)
    }

    /**
     * Creates the sbp row in the enabled state, last in the list; a tap runs runSbpFlow after
     * clickDelay.
     */
    fun addSbpOption() {
        sbpOption = PaymentOptionView(
            this.context
        )
        updateSbpOption(true)
        sbpOption!!.setClickListener {
            Handler(Looper.getMainLooper()).postDelayed(
                { runSbpFlow() },
                clickDelay
            )
        }
        sbpOption!!.setRemoveCardImageVisibility(false)
        sbpOption!!.setRippleBackground()
        cardsContainer!!.addView(sbpOption)
    }

    /**
     * The row is added to the container first, and only then does updateAddCardOption(true) give
     * it its title and icons.
     */
    fun addAddCardOption() {
        addCardOption = PaymentOptionView(
            this.context
        )
        addCardOption!!.setClickListener {
            Handler(Looper.getMainLooper()).postDelayed(
                { runAddCardFlow() },
                clickDelay
            )
        }
        addCardOption!!.setRemoveCardImageVisibility(false)
        addCardOption!!.setRippleBackground()
        cardsContainer!!.addView(addCardOption)
        updateAddCardOption(true)
    }

    /**
     * The title is fixed here; all styling comes from updateGooglePayOption, which may also claim
     * the selection.
     */
    fun addGooglePayOption() {
        googlePayOption = PaymentOptionView(
            this.context
        )
        googlePayOption!!.setTitle("Google Pay")
        googlePayOption!!.setRemoveCardImageVisibility(false)
        googlePayOption!!.setClickListener {
            Handler(Looper.getMainLooper()).postDelayed(
                { selectGooglePay() },
                clickDelay
            )
        }
        updateGooglePayOption()
        cardsContainer!!.addView(googlePayOption)
    }

    /**
     * Stores Google Pay as the choice and rebuilds the list so every row restyles to it.
     */
    private fun selectGooglePay() {
        if (this.active) {
            selectedPaymentItem = AwardView.SelectedPayment("google_pay")
            showAlert()
        }
    }

    /**
     * Card rows are keyed by cardId; the isSberPay flag goes with the selection to the listener.
     */
    private fun selectCard(card: CardForStorage, isSberPay: Boolean) {
        if (active) {
            selectedPaymentItem = AwardView.SelectedPayment(card.cardId)
            selectedPaymentItem.isSberPay = isSberPay
            showAlert()
        }
    }

    /**
     * Because rebuildOptions adds Google Pay first, an unset choice ("" or "update") becomes
     * "google_pay" whenever this row is shown, and the saved-card rows bound afterwards find the
     * choice taken. A selected row gets the active radio icon and full alpha; otherwise the mark
     * is tinted on white and the row drops to 0.35 alpha.
     */
    private fun updateGooglePayOption() {
        if (googlePayOption == null) {
            return
        }
        if (selectedPaymentItem.paymentId == "" || selectedPaymentItem.paymentId == "update") {
            selectedPaymentItem = AwardView.SelectedPayment("google_pay")
        }
        val selected = selectedPaymentItem.paymentId == "google_pay"
        googlePayOption!!.setActiveTitle(selected)
        val checkDrawable =
            if (selected) BitmapUtils.getCheckIcon(
                this.context,
                R.drawable.icon_radio_button_active
            ) else ContextCompat.getDrawable(this.context, R.drawable.icon_radio_button_inactive_empty)
        googlePayOption!!.setCheckIcon(checkDrawable)
        val payDrawable = if (selected) ContextCompat.getDrawable(
            this.context,
            R.drawable.ic_google_pay_mark_800_gray
        ) else BitmapUtils.getTintedIconOnBackground(
            R.drawable.ic_google_pay_mark_800_gray,
            R.color.icon_disabled_color, Color.parseColor("#FFFFFF")
        )
        googlePayOption!!.setImage(payDrawable, true, false)
        googlePayOption!!.alpha = (if (selected) activeAlpha else inactiveAlpha)
    }

    /**
     * Styles one saved-card row. It claims the choice for this card while it is still unset, picks
     * the icon in the order Visa, MasterCard, sberPay, sbp, plain bank card, and uses tinted icons
     * when the card is not selected. Example: with "" selected and no Google Pay row, the first
     * card bound becomes the selection and the others show as inactive.
     */
    private fun bindCardOption(optionView: PaymentOptionView, card: CardForStorage) {
        if (cardViews.isNotEmpty()) {
            if (selectedPaymentItem.paymentId == "" || selectedPaymentItem.paymentId == "update") {
                selectedPaymentItem = AwardView.SelectedPayment(card.cardId)
                selectedPaymentItem.isSberPay = card.isSberPayCard
            }
            val selected = selectedPaymentItem.paymentId == card.cardId
            if (card.isBrandVisa) {
                val visaDrawable = if (selected) ContextCompat.getDrawable(
                    this.context,
                    R.drawable.ic_visa
                ) else BitmapUtils.getTintedIcon(context, R.drawable.ic_visa, R.color.icon_disabled_color)
                optionView.setImage(visaDrawable, false, false)
            } else if (card.isBrandMasterCard) {
                val masterDrawable =
                    if (selected) ContextCompat.getDrawable(
                        this.context,
                        R.drawable.ic_mastercard
                    ) else BitmapUtils.getTintedIcon(
                        context, R.drawable.ic_mastercard,
                        R.color.icon_disabled_color
                    )
                optionView.setImage(masterDrawable, false, false)
            } else if (card.isSberPayCard) {
                val sber = if (selected) ContextCompat.getDrawable(
                    this.context,
                    R.drawable.ic_sberpay_logo_04
                ) else BitmapUtils.getTintedIcon(
                    context, R.drawable.ic_sberpay_logo_04,
                    R.color.icon_disabled_color
                )
                optionView.setImage(sber, false, false)
            } else if (card.isSbp) {
                val sbp = if (selected) ContextCompat.getDrawable(
                    this.context,
                    R.drawable.ic_sbp
                ) else BitmapUtils.getTintedIcon(context, R.drawable.ic_sbp, R.color.icon_disabled_color)
                optionView.setImage(sbp, false, false)
            } else {
                val bank = if (selected) BitmapUtils.getIcon(
                    this.context,
                    R.drawable.ic_bank_card
                ) else BitmapUtils.getTintedIcon(context, R.drawable.ic_bank_card, R.color.icon_disabled_color)
                optionView.setImage(bank, false, false)
            }
            // sbp cards put the number into a string template and trim the result; all other cards
            // show the number as it is.
            if (card.isSbp) {
                val factory = context.getString(R.string.sbp_payment_option_title)
                val title = String.format(factory, card.number).trim { it <= ' ' }
                optionView.setTitle(title)
            } else {
                optionView.setTitle(card.number)
            }
            val checkDrawable =
                if (selected) BitmapUtils.getCheckIcon(
                    this.context,
                    R.drawable.icon_radio_button_active
                ) else ContextCompat.getDrawable(
                    this.context,
                    R.drawable.icon_radio_button_inactive_empty
                )
            optionView.setCheckIcon(checkDrawable)
            optionView.alpha = (if (selected) activeAlpha else inactiveAlpha)
        }
    }

    /**
     * The getter builds a new listener on each read. Passed as the dismiss callback, it re-enables
     * the add-card, sberPay and sbp rows.
     */
    private val endListener: EndListener
        get() = EndListener { showAllOptions() }

    /**
     * Passed as the confirm callback, it reports selectedPaymentItem as it stands when the dialog
     * confirms.
     */
    private val startListener: EndListener
        get() = EndListener { notifyPaymentSelected() }

    private fun showAllOptions() {
        updateSberPayOption(true)
        updateAddCardOption(true)
        updateSbpOption(true)
    }

    private fun notifyPaymentSelected() {
        listener?.onPaymentSelected(selectedPaymentItem)
    }

    /**
     * Reads the decimals count from a printf-style format pattern. Example: "%.2f" gives 2.0; an
     * empty pattern, a pattern that does not match, or an empty digit group gives 0.0.
     */
    private val maxDecimals: Double
        get() {
            val format: CharSequence = PaymentProvider.getInstance().formatPattern
            if (format.isEmpty()) {
                return 0.0
            }
            val matcher = maxDecimalsPattern.value
                .matcher(format)
            if (!matcher.matches() || matcher.groupCount() != 1) {
                return 0.0
            }
            val tmp = matcher.group(1)
            if (tmp == null || tmp.isEmpty()) {
                return 0.0
            }
            return try {
                tmp.toDouble()
            } catch (e: NumberFormatException) {
                ErrorLogger.getInstance().logException(e)
                0.0
            }
        }

    /**
     * If adding a card is allowed, disables the three add rows and selects "add_card". With the
     * agreement in use the choice is reported only after confirmation with a code, and a dismiss
     * re-enables the rows. Without it the choice is reported at once, and the rows stay disabled
     * until setCardAddingAvailability or a rebuild.
     */
    private fun runAddCardFlow() {
        paymentProvider?.bonusFlag = false
        if (active) {
            if (canShowAddCard) {
                updateAddCardOption(false)
                updateSberPayOption(false)
                updateSbpOption(false)
                selectedPaymentItem = AwardView.SelectedPayment("add_card")
                if (PaymentSettings.isAgreementUsed()) {
                    showCardAgreementDialog(startListener, endListener)
                } else {
                    listener?.onPaymentSelected(selectedPaymentItem)
                }
            } else {
                listener!!.showMessage(R.string.activity_add_card_limit)
            }
        }
    }

    /**
     * Opens a non-cancelable agreement dialog with no preset code. onConfirm does nothing: only
     * onConfirmWithCode runs startListener and only onDismiss runs endListener. The context has to
     * be a FragmentActivity, or the cast throws.
     */
    private fun showCardAgreementDialog(
        startListener: EndListener?,
        endListener: EndListener?
    ) {
        val dialog = CardAgreementDialog()
        dialog.agreementCode = null
        dialog.isCancelable = false
        dialog.listener = object : AgreementListener {
            override fun onConfirm() {
            }

            override fun onMessage(messageId: Int) {
                // Messages reach the screen only when the host is a PermissionsActivity; otherwise
                // they are dropped.
                if (context is PermissionsActivity) {
                    (context as PermissionsActivity).showContentMessageRes(messageId)
                }
            }

            override fun onConfirmWithCode(code: String) {
                if (startListener != null) {
                    startListener.onEnd()
                }
            }

            override fun onDismiss() {
                if (endListener != null) {
                    endListener.onEnd()
                }
            }
        }
        val manager = (context as FragmentActivity).supportFragmentManager
        // This is the same tag that hideAgreement looks up, so either agreement dialog built here
        // can be closed through it.
        dialog.commitFragment(manager, "CARD_AGREEMENT_DIALOG_TAG")
    }

    /**
     * Closes the card agreement dialog when it is showing.
     */
    fun hideAgreement() {
        // Returns quietly when the host is not a FragmentActivity or no dialog with the tag
        // exists; dismissing with state loss allowed lets this run after the activity has saved
        // its state.
        val manager = (context as? FragmentActivity)?.supportFragmentManager ?: return
        (manager.findFragmentByTag("CARD_AGREEMENT_DIALOG_TAG") as? DialogFragment)?.dismissAllowingStateLoss()
    }

    /**
     * Same dialog as showCardAgreementDialog, but confirming with a code opens
     * showSberConfirmation and passes both listeners on, so the start callback runs only after
     * both steps are confirmed.
     */
    fun showSberAgreementDialog(
        startListener: EndListener?,
        endListener: EndListener?
    ) {
        val dialog = CardAgreementDialog()
        dialog.agreementCode = null
        dialog.isCancelable = false
        dialog.listener = object : AgreementListener {
            override fun onConfirm() {
            }

            override fun onMessage(messageId: Int) {
                if (context is PermissionsActivity) {
                    (context as PermissionsActivity).showContentMessageRes(messageId)
                }
            }

            override fun onConfirmWithCode(code: String) {
                showSberConfirmation(startListener, endListener)
            }

            override fun onDismiss() {
                if (endListener != null) {
                    endListener.onEnd()
                }
            }
        }
        val manager = (context as FragmentActivity).supportFragmentManager
        dialog.commitFragment(manager, "CARD_AGREEMENT_DIALOG_TAG")
    }

    /**
     * Second step of the sberPay push path: onConfirmed runs startListener and onDismiss runs
     * endListener. The context has to be an AppCompatActivity, or the cast throws.
     */
    private fun showSberConfirmation(
        startListener: EndListener?,
        endListener: EndListener?
    ) {
        val baseActivity = context as AppCompatActivity
        val dialog = SberConfirmationDialog(object : SberConfirmationListener {
            override fun onConfirmed() {
                if (startListener != null) {
                    startListener.onEnd()
                }
            }

            override fun onDismiss() {
                if (endListener != null) {
                    endListener.onEnd()
                }
            }
        })
        dialog.isCancelable = false
        dialog.show(baseActivity.supportFragmentManager, "SBER_CONFIRMATION_DIALOG")
    }

    /**
     * True only when the field holds non-blank text, the provider has saved cards or reports
     * payment as active, and tips holds a decimal value above 0. Example: text "0" with saved
     * cards present gives false, because the stored value is 0.
     */
    val isTipEnabled: Boolean
        get() {
            val tipText = awardAmountView?.editText?.text.toString().trim { it <= ' ' }
            if (TextUtils.isEmpty(tipText)) {
                return false
            }
            val paymentActive = PaymentProvider.getInstance().isPaymentActive
            val cards = PaymentProvider.getInstance().cards
            return if (cards != null && !cards.isEmpty() || paymentActive) {
                if (tips != null) tips!!.value.decimalValue > 0.0 else false
            } else {
                false
            }
        }

    /**
     * Sets bonusFlag, clears sbpFlag, applies the same limit check as runSbpFlow, then disables
     * the add rows. For push payments it goes through the sberPay agreement and confirmation
     * dialogs without checking active or changing selectedPaymentItem. Otherwise it selects
     * "add_sber" and follows the same pattern as runAddCardFlow.
     */
    fun runSberPayFlow() {
        paymentProvider?.sbpFlag = false
        paymentProvider?.bonusFlag = true
        val maxCards = paymentProvider?.getLimit() ?: 0
        if (maxCards != 0) {
            if ((paymentProvider?.crewTypeId ?: 0) >= maxCards) {
                listener?.showMessage(R.string.activity_add_card_limit)
                return
            }
        }
        updateSberPayOption(false)
        updateAddCardOption(false)
        updateSbpOption(false)
        if (paymentProvider != null && paymentProvider!!.isPushPayment) {
            updateSberPayOption(false)
            updateAddCardOption(false)
            if (PaymentSettings.isAgreementUsed()) {
                showSberAgreementDialog(startListener, endListener)
            } else {
                showSberConfirmation(startListener, endListener)
            }
        } else {
            paymentProvider?.bonusFlag = true
            updateSberPayOption(false)
            updateAddCardOption(false)
            updateSbpOption(false)
            if (active) {
                if (canShowAddCard) {
                    selectedPaymentItem = AwardView.SelectedPayment("add_sber")
                    if (PaymentSettings.isAgreementUsed()) {
                        showCardAgreementDialog(startListener, endListener)
                    } else {
                        listener?.onPaymentSelected(selectedPaymentItem)
                    }
                } else {
                    listener!!.showMessage(R.string.activity_add_card_limit)
                }
            }
        }
    }

    /**
     * Scrolls the option list to its bottom after scrollDelay; the scroller found in inflateView
     * has to exist.
     */
    fun scrollPaymentOptionsDelayed() {
        paymentOptionsScroller!!.postDelayed({ scrollPaymentOptions() }, scrollDelay)
    }

    private fun scrollPaymentOptions() {
        paymentOptionsScroller!!.fullScroll(FOCUS_DOWN)
    }

    /**
     * Refreshes the amount widget, the send button (only while shown) and then the text from tips.
     * The button check reads the text before updateAmountDisplay rewrites it; if the watcher is
     * attached, the rewrite runs it and the button is checked again.
     */
    fun refreshAmount() {
        awardAmountView!!.showAlert()
        if (isShown) {
            val available = isTipEnabled
            if (sendTipButton != null) {
                sendTipButton!!.isEnabled = available
                sendTipButton!!.isClickable = available
                sendTipButton!!.isFocusable = available
            }
        }
        updateAmountDisplay()
    }

    /**
     * Writes a requirement value using the given separator. For decimal values the Float string
     * has its "." replaced and is padded with zeros up to typeNumFracLen: with "," and a length of
     * 2, "3.5" becomes "3,50". When the separator starts with ".", the Float string is written
     * unchanged. Whole-number values are written from numberValue.
     */
    fun setDecimalAmountText(item: Requirement, editText: EditText, separator: String) {
        val value = item.value ?: return
        if (value.isDecimalValue) {
            var currentValue = value.decimalValue.toFloat().toString()

            if (currentValue.isEmpty() || currentValue.contains(separator)
                || separator.startsWith(".", true)
            ) {
                editText.setText(currentValue)
            } else {
                currentValue = currentValue.replace("[.]".toRegex(), separator)
                val len =
                    currentValue.substring(currentValue.indexOf(separator) + 1).length
                editText.setText(
                    if (len < value.typeNumFracLen) {
                        // pad the fraction with zeros up to the configured length
                        currentValue + TextHelper.repeat(
                            "0",
                            value.typeNumFracLen - len
                        )
                    } else {
                        currentValue
                    }
                )
            }
        } else {
            editText.setText(java.lang.Long.toString(value.numberValue))
        }
    }

    /**
     * Returns without writing anything while tips or its value is missing. For decimal values, a
     * fractional part goes through FractionFormatter with as many digits as countDecimalPlaces
     * reports, and a whole value goes through the integer format. When item is decimal but tips is
     * not, the numberValue of tips is shown.
     */
    fun setAmountText(editText: EditText, item: Requirement) {
        if (tips == null || tips!!.value == null) return
        val value = item.value
            ?: return
        if (value.isDecimalValue) {
            if (tips!!.value.isDecimalValue) {
                val reqValue = value.decimalValue.toFloat()
                val strValue = reqValue.toString()
                val countDecimalPlaces = NumberUtils2.countDecimalPlaces(reqValue)
                if (countDecimalPlaces > 0) {
                    // The minimum fraction digits on this view's lazily created format are reset
                    // to 0 before use, so FractionFormatter decides how many digits appear.
                    decimalFormat.value!!.minimumFractionDigits = 0
                    editText.setText(
                        FractionFormatter(
                            decimalFormat.value as DecimalFormat,
                            countDecimalPlaces
                        )
                            .formatWithDigitsOf(strValue, reqValue.toDouble())
                    )
                } else {
                    editText.setText(integersFormat.value!!.format(reqValue.toInt()))
                }
            } else {
                editText.setText(java.lang.Long.toString(tips!!.value.numberValue))
            }
        } else {
            editText.setText(java.lang.Long.toString(value.numberValue))
        }
    }

    /**
     * Renders tips into the field: a whole value such as 25.0 is written as "25" with Locale.US, a
     * fractional value such as 2.5 through PaymentSettings.getFloatFormat, and a zero, negative or
     * missing value as "0".
     */
    fun updateAmountDisplay() {
        if (tips != null && tips!!.value != null) {
            val currentValue = tips!!.value.decimalValue
            if (currentValue > 0.0) {
                val rem = currentValue.toInt()
                if ((currentValue - rem) == 0.0) {
                    awardAmountView!!.editText
                        .setText(String.format(Locale.US, "%d", rem))
                } else {
                    awardAmountView!!.editText
                        .setText(
                            String.format(
                                PaymentSettings.getFloatFormat(), currentValue
                            )
                        )
                }
                return
            }
        }
        awardAmountView!!.editText.setText("0")
    }

    /**
     * Steps the value by typeNumIncrement, floors it at 0, clamps it to min and max, stores it and
     * rewrites the text. Example: decimal value 4.0 with step 5 and SUB gives max(0, -1) = 0; with
     * min 1 and max 100 the stored value becomes 1.
     */
    private fun onAmountButtonClicked(
        item: Requirement,
        direction: RequirementsAdapter2.StepDirection?,
        editText: EditText,
        separator: String
    ) {
        if (!active) return
        if (item.value.isDecimalValue) {
            val curVal = item.value.decimalValue
            val maxValue = item.value.typeNumMaxValue
            val minValue = item.value.typeNumMinValue
            val step = item.value.typeNumIncrement
            // The result passes through Float before the range check, so the stored value is that
            // Float widened back to Double.
            val newValue = max(0.0, curVal + if (direction == RequirementsAdapter2.StepDirection.ADD) step else -step)
                .toFloat()
            if (minValue <= newValue && newValue <= maxValue) {
                item.value.setCurrentValue(newValue.toDouble())
            } else if (newValue > maxValue) {
                item.value.setCurrentValue(maxValue)
            } else {
                item.value.setCurrentValue(minValue)
            }
            setAmountText(editText, item)
        } else {
            val curVal = item.value.numberValue
            // The whole-number path works in Long, with the bounds truncated, so a maximum of 10.9
            // allows at most 10.
            val maxValue = item.value.typeNumMaxValue.toLong()
            val minValue = item.value.typeNumMinValue.toLong()
            val step = item.value.typeNumIncrement.toLong()
            var newValue = (max(
                0.0,
                (curVal + if (direction == RequirementsAdapter2.StepDirection.ADD) step else -step).toDouble()
            )).toLong()
            newValue = if (minValue <= newValue && newValue <= maxValue) {
                newValue
            } else if (newValue > maxValue) {
                maxValue
            } else {
                minValue
            }
            item.value.setCurrentValue(newValue)
            setDecimalAmountText(item, editText, separator)
        }
    }

    /**
     * Binds the click only when every argument and item.value are present; otherwise the button
     * keeps whatever listener it had. The item and separator are captured now, so a later change
     * to tips needs another attachAmountListeners call.
     */
    fun bindAmountButton(
        button: View?,
        editText: EditText?,
        direction: RequirementsAdapter2.StepDirection?,
        item: Requirement?,
        separator: String
    ) {
        if (button != null && editText != null && direction != null && item != null &&
            item.value != null
        ) {
            button.setOnClickListener { view: View? ->
                onAmountButtonClicked(
                    item,
                    direction,
                    editText,
                    separator
                )
            }
        }
    }

    /**
     * Sets the choice to "update", which the next Google Pay or card binding treats as unset, and
     * shows the reused placeholder row with its progress indicator. The indexOfChild check keeps
     * the row from being added twice.
     */
    fun showCardsUpdating() {
        selectedPaymentItem = AwardView.SelectedPayment("update")
        val disabledIcon =
            BitmapUtils.getTintedIcon(context, R.drawable.ic_bank_card, R.color.icon_disabled_color)
        updatingCardsOption.setImage(disabledIcon, false, false)
        updatingCardsOption.setTitle(R.string.select_payment_options_updating_cards)
        updatingCardsOption.setActiveTitle(false)
        updatingCardsOption.setCardProgress(true)
        updatingCardsOption.setRemoveCardImageVisibility(false)
        updatingCardsOption.visibility = VISIBLE
        if (cardsContainer!!.indexOfChild(updatingCardsOption) == -1) {
            cardsContainer!!.addView(updatingCardsOption)
        }
    }

    /**
     * Switches the add-card, sberPay and sbp rows together, but only while the view is attached to
     * a window; calls made while detached change nothing.
     */
    fun setCardAddingAvailability(visible: Boolean) {
        if (isAttachedToWindow) {
            updateAddCardOption(visible)
            updateSberPayOption(visible)
            updateSbpOption(visible)
        }
    }

    /**
     * Reports the current selectedPaymentItem; the amount is not passed here and is held in tips.
     */
    private fun onSendTipClicked() {
        listener?.onTipSubmitted(selectedPaymentItem)
    }

    /**
     * A negative stored value reads as 0 here, while tipsValue below returns the stored value
     * unchanged.
     */
    val awardAmount: Double
        get() = if (tips != null && tips!!.value != null) max(tips!!.value.decimalValue, 0.0) else 0.0

    val tipsValue: Double
        get() = if (tips != null && tips!!.value != null) tips!!.value.decimalValue else 0.0

    /**
     * Host callbacks: showMessage receives a string resource id, onPaymentSelected is called from
     * the add-card, sberPay and sbp flows, and onTipSubmitted from the send button.
     */
    interface TipAwardCallback {
        fun showMessage(message: Int)
        fun onTipSubmitted(selectedPayment: AwardView.SelectedPayment)
        fun onPaymentSelected(selectedPayment: AwardView.SelectedPayment)
    }

    /**
     * Patterns are compiled on first use and shared by the watcher and maxDecimals.
     */
    private val onlyZerosPattern = lazy { Pattern.compile("^0{2,}$") }
    private val leadingZeroPattern = lazy { Pattern.compile("^0+([1-9]+)$") }
    /**
     * Captures the digits after "%" and any one character, up to "f"; for example "%.2f" yields
     * "2".
     */
    private val maxDecimalsPattern = lazy { Pattern.compile("^%.(\\d+)f.*") }
    private val singleDotPattern = lazy { Pattern.compile("^(.+?\\..+)\\.") }
    /**
     * Separator taken from NumberUtils2 and resolved once per view; the !! throws on first use if
     * it is null.
     */
    private val decimalSeparator = lazy { NumberUtils2.getDecimalSeparator2()!! }
    private val decimalFormat = lazy { NumberUtils.getGroupedFormat() }
    private val integersFormat = lazy { NumberUtils.getIntegerFormat() }
    /**
     * Row opacity: a selected row is fully opaque, any other row 0.35.
     */
    private val activeAlpha = 1.0f
    private val inactiveAlpha = 0.35f
    /**
     * Delays in milliseconds: 500 ms before scrolling the options, 100 ms between a row tap and
     * its handler.
     */
    private val scrollDelay = 500L
    private val clickDelay = 100L
}
