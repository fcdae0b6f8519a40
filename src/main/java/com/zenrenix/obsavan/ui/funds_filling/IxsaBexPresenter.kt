/*
 * Drives a funds top-up screen. It checks the typed amount, builds the payment-method list from
 * loaded cards and provider flags, and pays either through Google Pay or with a stored card. The
 * view must be attached before setupViews or loadCards. Rx chains run on the io scheduler, deliver
 * on the main thread and sit in one CompositeDisposable that onStop disposes. Payment results pass
 * through onTransactionUpdated or onTransactionStatus to success, failure, a confirmation screen
 * or polling. Success sets paymentCompleted, so the action button then finishes the screen. Add
 * rows go through an authorization gate that may open an agreement dialog, a browser or the card
 * form.
 */
package com.zenrenix.obsavan.ui.funds_filling

import app.order.OrderFacade
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.analytics.AnalyticsManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper
import com.zenrenix.obsavan.provider.payment_provider.models.BaseTransaction
import com.zenrenix.obsavan.provider.payment_provider.models.CardForGate
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage
import com.zenrenix.obsavan.provider.payment_provider.models.CashlessTransaction
import com.zenrenix.obsavan.provider.payment_provider.models.DeviceInfo
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions
import com.zenrenix.obsavan.utils.NumberUtils2
import com.zenrenix.obsavan.utils.SystemUtils
import com.zenrenix.obsavan.utils.UrlOpener
import com.zenrenix.obsavan.view.activities.PaymentAuthActivity
import er.SafetyChecker
import app.payment3.PaymentSettings
import java.text.DecimalFormat
import app.payment.PaymentManager
import javax.inject.Inject
import logging.ErrorLogger
import clientinfo.ClientInfoManager
import app.ixsabex.IxsaBexView2
import app.ixsabex.ItemId
import app.dialogs4.CardAgreementDialog
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * openUrl and openPaymentAuth act only when the Context is an AppCompatActivity, while
 * onCashlessSuccess casts it to one directly.
 */
class IxsaBexPresenter(private val context: Context) : IxsaBexContract {

    /**
     * Every provider below is used without a check, so injection must have filled them before any
     * other method runs.
     */
    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var orderProvider: OrderFacade

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var clientInfoProvider: ClientInfoManager

    /**
     * Holds the Rx chains for card loading, the authorization gate and payments. Once onStop
     * disposes it, RxJava disposes any subscription added later at once, so work started after
     * onStop is cancelled immediately.
     */
    private val disposables = CompositeDisposable()
    val numberRegex by lazy { Regex("^\\d*$") }
    /**
     * Accepts digits with an optional dot and at most two fraction digits: 12, 12.5 and 12.50
     * pass, while .5, 12.345 and 1.2.3 fail.
     */
    val cardRegex by lazy { Regex("^\\d+(\\.\\d{0,2})?$") }
    val amountRegex by lazy { Regex("^(\\d+)$") }
    /**
     * Computed once, on first use, from paymentProvider.getMaxSum; 0 means no cap. Being lazy, it
     * does not follow later changes to the maximum sum.
     */
    val maxLength by lazy { parseAmount() }
    val digitsRegex by lazy { Regex("^\\d*$") }
    /**
     * Only all-digit ids count as stored cards in onActionButtonClick; an empty id does not match.
     */
    private val itemRegex by lazy { Regex("^(\\d+)$") }
    /**
     * Kept so the watcher can detach and reattach itself by reference when it rewrites the text.
     */
    private lateinit var watcher: TextWatcher
    /**
     * Last valid amount typed, or 0.0 when the input is empty or invalid; both payment paths read
     * it.
     */
    private var amount: Double = 0.0
    /**
     * setupAmountInput allows this separator as a key besides the digits.
     */
    private val decimalSeparator: String = NumberUtils2.getDecimalSeparator2()
    /**
     * Milliseconds before the payment dialog is drawn again after a non-add item is picked.
     */
    private val delay = 100L
    private var listener: IxsaBexContract.IxsaBexView? = null
    /**
     * Set on every Google Pay token, even an empty one, though only a non-empty token starts the
     * refill.
     */
    private var token: String? = null
    private var gpayCardInfo: PaymentOptions.GpayCardInfo? = null
    /**
     * Polling subscription, kept so that success and failure can stop the polling.
     */
    private var paymentSubscription: Disposable? = null
    /**
     * Card-status watch, held outside disposables, so onStop disposes it by hand.
     */
    private var cardsSubscription: Disposable? = null
    /**
     * Set after a successful payment; makes the action button call onFinish instead of paying
     * again.
     */
    private var paymentCompleted: Boolean = false
    /**
     * When this is null or UNCREATED_ORDER, onCashlessSuccess shows refreshing and changes the
     * button text.
     */
    private var orderState: IxsaBexContract.OrderMode? = null
    private lateinit var view: IxsaBexView2
    /**
     * Lets openPaymentAuth open the confirmation screen only once per payment; each payment start
     * resets it.
     */
    private var authStarted: Boolean = false

    init {
        // Runs in the constructor, so the lateinit providers are ready before any override is
        // called.
        injectDependencies()
    }

    override fun attachView(view: IxsaBexView2) {
        this.view = view
    }

    /**
     * Cancels all work: first the shared composite, then the card-status watch that
     * watchCardsUpdate keeps apart, then hides the keyboard.
     */
    override fun onStop() {
        if (!disposables.isDisposed()) {
            disposables.dispose()
        }
        val subscription = cardsSubscription
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose()
        }
        view.hideKeyboard()
    }

    override fun setupViews() {
        // Must run first, so the input has its key filter and watcher before the user types.
        setupAmountInput()
        view.setActionButtonText(context.getString(R.string.add_funds_bnt_title))
        // The view gets the action handler here, so this callback runs onActionButtonClick.
        view.setOnCloseListener(createButtonClickListener())
        // Stays disabled until the text watcher sees a positive amount.
        view.setActionButtonEnabled(false)
    }

    override fun loadCards() {
        // Progress stays visible until onCardsLoaded or onAddCardFailed hides it.
        view.setProgressVisible(true)
        loadPaymentOptions()
    }

    override fun onGooglePayTokenReceived(token: String) {
        this.token = token
        // An empty token starts nothing. A non-empty one starts the refill with the amount last
        // accepted by the text watcher.
        if (token.isNotEmpty()) {
            startReplenish(token, amount)
        }
    }

    override fun setOrderMode(mode: IxsaBexContract.OrderMode?) {
        orderState = mode
    }

    override fun refreshPaymentList() {
        // Rebuilds the dialog from current provider state. onCardsLoaded, showAddCardError and the
        // delayed redraw in the selection listener use the same argument set, with the cards
        // passed through filterSbpCards.
        view.showPaymentDialog(
            createItemSelectionListener(),
            true,
            isRecurringEnabled(),
            googlePayCommission(),
            isCardAddAllowed(),
            canAddMoreCards(),
            isSbpAvailable(),
            isCardPaymentAllowed(),
            filterSbpCards(cashlessCards()),
            paymentText(),
            { listener?.showMessage(R.string.activity_add_card_limit) },
            !paymentProvider.isCardPaymentSupported()
        )
    }

    override fun showUnableToCancelError() {
        listener?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
    }

    override fun setListener(listener: IxsaBexContract.IxsaBexView) {
        this.listener = listener
    }

    override fun setGpayCardInfo(info: PaymentOptions.GpayCardInfo?) {
        gpayCardInfo = info
    }

    override fun checkCardsUpdate() {
        watchCardsUpdate()
    }

    override fun getLogger(): ErrorLogger = loggingProvider

    override fun onEnter() {
        analyticsProvider.logEvent("on_replenish_enter", Bundle())
    }

    override fun getAnalytics(): AnalyticsManager = analyticsProvider

    override fun getPayments(): PaymentManager = paymentProvider

    fun createTextWatcher(text: EditText): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // A comma is read as a decimal point, so 12,5 becomes 12.5 before the regex check.
            val input = s.toString().replace(',', '.')
            val value = if (cardRegex.matches(input)) input.toDoubleOrNull() else null
            // Invalid or empty input clears the amount and disables the action button.
            if (value == null) {
                amount = 0.0
                view.setActionButtonEnabled(false)
                return
            }
            // Caps only when a limit was parsed. With maxLength 15000, typing 20000 rewrites the
            // field to 15000 and sets amount to 15000.0.
            if (maxLength > 0 && value > maxLength) {
                // Replace the input with the limit without re-triggering this watcher
                text.removeTextChangedListener(watcher)
                val corrected = maxLength.toString()
                text.setText(corrected)
                // Keeps the cursor at the end of the rewritten text.
                text.setSelection(corrected.length)
                text.addTextChangedListener(watcher)
                amount = maxLength.toDouble()
            } else {
                amount = value
            }
            // Enabled only for a positive amount, so 0 or 0.00 keeps the button off.
            view.setActionButtonEnabled(amount > 0)
        }
    }

    fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectIxsaBexPresenter(this)
    }

    /**
     * False when there is no client info.
     */
    private fun isSimpleFamilyUser(): Boolean {
        val info = clientInfoProvider.getClientInfo()
        return info?.isFamilyAccountForSimpleUser() ?: false
    }

    /**
     * Hides the card input until onCardsLoaded shows it; results go to onCardsLoaded and errors go
     * to onAddCardFailed.
     */
    private fun loadPaymentOptions() {
        view.setCardInputVisible(false)
        val subscription = paymentProvider.loadCardsOrDefault(false)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ cards -> onCardsLoaded(cards as List<*>?) }, { e -> onAddCardFailed(e as Throwable) })
        disposables.add(subscription)
    }

    /**
     * Without client info only the two card flags count. With it, the account must also be a
     * family super user, a personal account or an entity client; an account of none of these types
     * gives false even with cards enabled.
     */
    private fun isEligibleAccountValue(): Boolean {
        val info = clientInfoProvider.getClientInfo()
        return if (info == null) {
            paymentProvider.isCardsEnabled() && !paymentProvider.isCardSelectionDisabled()
        } else {
            paymentProvider.isCardsEnabled() && !paymentProvider.isCardSelectionDisabled() &&
                    (info.isFamilyAccountForSuperUser() || info.isPersonalAccount() || info.isEntityClientType())
        }
    }

    /**
     * Error path of the card-status watch: stops the watch, redraws the dialog through
     * showAddCardError, then shows the reload failure message.
     */
    private fun onCardsLoadFailed(e: Throwable) {
        cardsSubscription?.dispose()
        showAddCardError(e)
        listener?.showMessage(R.string.cards_reload_failure_msg)
        loggingProvider.logError(e)
    }

    /**
     * Only a true status counts; false keeps the watch running. On true the watch stops, the list
     * is redrawn from the provider's current cards and the dialog is closed.
     */
    private fun onCardsRefreshed(isNewCardsAvailable: Boolean) {
        if (isNewCardsAvailable) {
            cardsSubscription?.dispose()
            showCardsLoaded(paymentProvider.getCardsList() as List<CardForStorage>?)
            view.dismissDialog()
        }
    }

    private fun onAddCardFailed(e: Throwable) {
        // A blocked account is reported, and the fallback dialog below is still shown.
        if (e is AuthCooldownHelper.AccountBlockedException) {
            listener?.onAccountBlocked()
        }
        view.setProgressVisible(false)
        view.setCardInputVisible(false)
        // Fallback dialog with no cards and no discount text. Only the commission, isSbpAvailable
        // and isCardPaymentAllowed values are computed; the other flags are fixed false, and the
        // last one is true.
        view.showPaymentDialog(
            createItemSelectionListener(),
            false,
            false,
            googlePayCommission(),
            false,
            false,
            isSbpAvailable(),
            isCardPaymentAllowed(),
            null,
            null,
            { listener?.showMessage(R.string.activity_add_card_limit) },
            true
        )
        loggingProvider.logError(e)
        listener?.showMessage(R.string.cards_reload_failure_msg)
    }

    private fun onCardsLoaded(cards: List<*>?) {
        view.setCardInputVisible(true)
        view.setProgressVisible(false)
        // With a null or empty list nothing more happens: no client info, balance or dialog is
        // set; the input is only shown and the progress hidden.
        if (!cards.isNullOrEmpty()) {
            clientInfoProvider.getClientInfo()?.let { view.setClientInfo(it) }
            // balanceText gives null when the balance may not be viewed.
            view.setAmount(balanceText())
            view.showPaymentDialog(
                createItemSelectionListener(),
                true,
                isRecurringEnabled(),
                googlePayCommission(),
                isCardAddAllowed(),
                canAddMoreCards(),
                isSbpAvailable(),
                isCardPaymentAllowed(),
                filterSbpCards(cashlessCards()),
                paymentText(),
                { listener?.showMessage(R.string.activity_add_card_limit) },
                !paymentProvider.isCardPaymentSupported()
            )
        }
    }

    private fun showAddCardError(e: Throwable) {
        // An empty id matches neither google_pay nor itemRegex, so the action button does nothing
        // until the user picks again.
        view.setSelectedPaymentItem(ItemId(""))
        view.showPaymentDialog(
            createItemSelectionListener(),
            true,
            isRecurringEnabled(),
            googlePayCommission(),
            isCardAddAllowed(),
            canAddMoreCards(),
            isSbpAvailable(),
            isCardPaymentAllowed(),
            filterSbpCards(cashlessCards()),
            paymentText(),
            { listener?.showMessage(R.string.activity_add_card_limit) },
            !paymentProvider.isCardPaymentSupported()
        )
        listener?.showMessage(R.string.activity_add_card_error)
        loggingProvider.logError(e)
        // Undoes the disabling done in checkAuthorizationGate.
        view.setListElementClickable(true)
        setAddButtonsEnabled(true)
    }

    /**
     * Disables the list and the add rows until an outcome turns them back on. That is done by the
     * agreement dialog callbacks, the error path without agreement, showAddCardError and
     * showCardsLoaded. The browser and card-form paths leave them disabled here.
     */
    private fun checkAuthorizationGate() {
        view.setListElementClickable(false)
        setAddButtonsEnabled(false)
        val gate = CardForGate("", "", "", "")
        val subscription = paymentProvider.createCommonCardObservable(gate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ card ->
                if (card is CardForGate) {
                    // With the agreement setting on and needToOpenSBOL false, the agreement dialog
                    // opens with the returned authorization path.
                    if (PaymentSettings.isAgreementUsed() && !card.needToOpenSBOL()) {
                        openUrl(card.getAuthorizationPath())
                    } else {
                        val authorizationPath = card.getAuthorizationPath()
                        // A non-empty path opens in a browser and marks the cards for reload;
                        // without a path the card form opens instead.
                        if (card.needToOpenSBOL() && !authorizationPath.isNullOrEmpty()) {
                            UrlOpener.openHttpUrl(context, authorizationPath, loggingProvider)
                            paymentProvider.setReloadRequired(true)
                        } else {
                            listener?.openCardForm(card)
                        }
                    }
                } else if (card is CardForStorage && PaymentSettings.isAgreementUsed()) {
                    // A stored-card result leads only to the agreement dialog without a link, and
                    // only with the agreement setting on. Otherwise nothing is shown and the
                    // controls stay disabled.
                    openUrl(null)
                }
            }, { e ->
                if (PaymentSettings.isAgreementUsed()) {
                    openUrl(null)
                } else {
                    listener?.onCardAddingError("")
                    view.setListElementClickable(true)
                    setAddButtonsEnabled(true)
                }
                ErrorLogger.getInstance().logError(e as Throwable)
            })
        disposables.add(subscription)
    }

    private fun watchCardsUpdate() {
        // Clears the amount input, asks the provider to refresh, then listens on its status
        // subject; results go to onCardsRefreshed and errors go to onCardsLoadFailed.
        view.clearInput()
        paymentProvider.refreshCards()
        val subscription = paymentProvider.getStatusSubject()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ updated -> onCardsRefreshed(updated as Boolean) }, { e -> onCardsLoadFailed(e as Throwable) })
        // Kept only in cardsSubscription, so onCardsRefreshed, onCardsLoadFailed and onStop
        // dispose it directly.
        cardsSubscription = subscription
        if (subscription != null) {
            disposables.remove(subscription)
        }
    }

    // The add-card and add-SberPay rows are switched together
    private fun setAddButtonsEnabled(enabled: Boolean) {
        view.setPaymentEnabled(enabled)
        view.setInputEnabled(enabled)
    }

    private fun canAddMoreCards(): Boolean {
        // A limit of 0 means no cap. With a limit of 3, three saved cards give false and two give
        // true.
        return isCardAddAllowed() && (paymentProvider.getLimit() == 0 ||
                paymentProvider.getCardsList().size < paymentProvider.getLimit())
    }

    private fun isSbpAvailable(): Boolean {
        // All five conditions must hold. A new SafetyChecker is made on each call, and every
        // dialog redraw calls this.
        return paymentProvider.isSbpPayEnabled() && !isSimpleFamilyUser() && !PaymentSettings.isSbpDisabled() &&
                isEligibleAccountValue() && SafetyChecker().isAvailable(context)
    }

    private fun isCardAddAllowed(): Boolean {
        return paymentProvider.isCardsEnabled() && !paymentProvider.isCardSelectionDisabled()
    }

    private fun openUrl(url: String?) {
        // With any other Context nothing opens, and the controls disabled by
        // checkAuthorizationGate stay disabled.
        if (context is AppCompatActivity) {
            val dialog = CardAgreementDialog()
            dialog.link = url
            // The cards are reloaded when the screen comes back from the authorization.
            paymentProvider.setAuthorizationStarted(true)
            // Not cancelable, so what follows is decided by the listener callbacks.
            dialog.isCancelable = false
            dialog.setListener(createAuthCallback())
            dialog.show(context.supportFragmentManager, null)
        }
    }

    // Without bank card payments only SBP and SberPay cards are offered
    private fun filterSbpCards(cards: List<CardForStorage>?): List<CardForStorage>? {
        if (paymentProvider.isCardPaymentSupported()) {
            return cards
        }
        return cards?.filter { card -> card.isSbp() || card.isSberPayCard() }
    }

    /**
     * onConfirm and onDismiss turn the list and add rows back on; onMessage and onConfirmWithCode
     * only report to the listener.
     */
    private fun createAuthCallback(): CardAgreementDialog.AgreementListener = object : CardAgreementDialog.AgreementListener {
        override fun onConfirm() {
            view.setListElementClickable(true)
            setAddButtonsEnabled(true)
        }

        override fun onMessage(messageRes: Int) {
            listener?.showMessage(messageRes)
        }

        override fun onConfirmWithCode(message: String) {
            listener?.onCardAddingError(message)
        }

        override fun onDismiss() {
            view.setListElementClickable(true)
            setAddButtonsEnabled(true)
        }
    }

    // The Google Pay commission percent as the payment list shows it; empty when there is none
    private fun googlePayCommission(): String {
        val percent = PaymentSettings.getGooglePayCommissionPercent()
        // For example, 1.25 gives 1.25 and 2.0 gives 2.
        return if (percent > 0) DecimalFormat("#.##").format(percent) else ""
    }

    private fun cashlessCards(): List<CardForStorage>? {
        return paymentProvider.getCardsList() as List<CardForStorage>?
    }

    private fun paymentText(): String {
        return paymentProvider.getDiscountPercentText()
    }

    /**
     * Each add row clears the other flag before setting its own, then runs the gate, so at most
     * one of the two flags is left true. Any other id, including a card id or google_pay, only
     * redraws the dialog after delay with a fresh listener.
     */
    private fun createItemSelectionListener(): (ItemId) -> Unit = { selectedItem ->
        when (selectedItem.itemId) {
            "add_card" -> {
                paymentProvider.setSbpFlag(false)
                paymentProvider.setSberPayFlag(false)
                checkAuthorizationGate()
            }
            "add_sbp" -> {
                paymentProvider.setSberPayFlag(false)
                paymentProvider.setSbpFlag(true)
                checkAuthorizationGate()
            }
            "add_sber" -> {
                paymentProvider.setSbpFlag(false)
                paymentProvider.setSberPayFlag(true)
                checkAuthorizationGate()
            }
            else -> {
                // Posted on the main looper and not held in disposables, so it still runs if
                // onStop came in between.
                Handler(Looper.getMainLooper()).postDelayed({
                    view.showPaymentDialog(
                        createItemSelectionListener(),
                        true,
                        isRecurringEnabled(),
                        googlePayCommission(),
                        isCardAddAllowed(),
                        canAddMoreCards(),
                        isSbpAvailable(),
                        isCardPaymentAllowed(),
                        filterSbpCards(cashlessCards()),
                        paymentText(),
                        { listener?.showMessage(R.string.activity_add_card_limit) },
                        !paymentProvider.isCardPaymentSupported()
                    )
                }, delay)
            }
        }
    }

    /**
     * Handles Google Pay and poll results. Statuses other than these four do nothing here, while
     * onTransactionUpdated would poll them.
     */
    fun onTransactionStatus(transaction: BaseTransaction) {
        when (transaction.status) {
            BaseTransaction.Status.SUCCESS -> onCashlessSuccess(transaction as CashlessTransaction)
            BaseTransaction.Status.FAILED,
            BaseTransaction.Status.CANCELLED,
            BaseTransaction.Status.UNKNOWN -> onPaymentFailed(null)
            BaseTransaction.Status.WAITING_CONFIRM -> openPaymentAuth(transaction as CashlessTransaction)
            else -> {}
        }
    }

    /**
     * Stops polling, restores the controls and offers a retry that runs onActionButtonClick again
     * with the current selection and amount. A null error comes from a failed status and is not
     * logged.
     */
    fun onPaymentFailed(e: Throwable?) {
        paymentSubscription?.dispose()
        paymentSubscription = null
        view.setSubmitEnabled(false)
        view.setActionButtonEnabled(true)
        view.setEditTextEnabled(true)
        view.setListElementClickable(true)
        listener?.showPaymentError(e) { createContinueAction().invoke() }
        if (e != null) {
            loggingProvider.logError(e)
        }
    }

    /**
     * Only SUCCESS, FAILED, CANCELLED and UNKNOWN act; other statuses are ignored.
     */
    fun onCashlessSuccess(transaction: CashlessTransaction) {
        when (transaction.status) {
            BaseTransaction.Status.SUCCESS -> {
                // Closes the payment confirmation screen
                (context as AppCompatActivity).finishActivity(351)
                // From now on the action button calls onFinish.
                paymentCompleted = true
                paymentSubscription?.dispose()
                view.setSubmitEnabled(false)
                // Clearing the text makes the watcher set amount to 0.0 and disable the action
                // button, so the later setActionButtonEnabled(true) must stay after this line.
                view.getCurrentValueEditText().setText("")
                view.showErrorMessage()
                view.showPaymentSelector()
                view.setActionButtonEnabled(true)
                view.setEditTextEnabled(true)
                view.setListElementClickable(true)
                // Copied to a local so the null check holds for the comparison below.
                val mode = orderState
                // A set mode other than UNCREATED_ORDER stops refreshing. A null mode or
                // UNCREATED_ORDER shows refreshing and switches the button text.
                if (mode != null && mode != IxsaBexContract.OrderMode.UNCREATED_ORDER) {
                    view.setRefreshing(false)
                } else {
                    view.setRefreshing(true)
                    view.setActionButtonText(context.getString(R.string.transfer_confirmed_bnt_text))
                }
                notifyReplenishSuccess()
            }
            BaseTransaction.Status.FAILED,
            BaseTransaction.Status.CANCELLED,
            BaseTransaction.Status.UNKNOWN -> {
                paymentSubscription?.dispose()
                onPaymentFailed(null)
            }
            else -> {}
        }
    }

    fun openPaymentAuth(transaction: CashlessTransaction) {
        val confirmationPath = transaction.getConfirmationPath()
        // Needs a non-empty confirmation path, an activity Context and no earlier start within
        // this payment. The path goes to the PaymentManager singleton before the screen starts.
        if (!confirmationPath.isNullOrEmpty() && context is AppCompatActivity && !authStarted) {
            authStarted = true
            PaymentManager.getInstance().setPaymentUrl(transaction.getConfirmationPath())
            PaymentAuthActivity.startForAlternatePaymentAuth(context)
        }
    }

    /**
     * First result of startPaymentWithDevice; any status not listed starts polling by payment id.
     */
    fun onTransactionUpdated(transaction: BaseTransaction) {
        when (transaction.status) {
            BaseTransaction.Status.SUCCESS -> onCashlessSuccess(transaction as CashlessTransaction)
            BaseTransaction.Status.FAILED,
            BaseTransaction.Status.CANCELLED,
            BaseTransaction.Status.UNKNOWN -> onPaymentFailed(null)
            BaseTransaction.Status.WAITING_CONFIRM -> openPaymentAuth(transaction as CashlessTransaction)
            else -> pollTransaction(transaction as CashlessTransaction)
        }
    }

    /**
     * Redraws with the given cards unfiltered, turns the controls back on after the gate, reports
     * success and logs the added card to analytics.
     */
    fun showCardsLoaded(cards: List<CardForStorage>?) {
        view.setSelectedPaymentItem(ItemId(""))
        view.showPaymentDialog(
            createItemSelectionListener(),
            true,
            isRecurringEnabled(),
            googlePayCommission(),
            isCardAddAllowed(),
            canAddMoreCards(),
            isSbpAvailable(),
            isCardPaymentAllowed(),
            cards,
            paymentText(),
            { listener?.showMessage(R.string.activity_add_card_limit) },
            !paymentProvider.isCardPaymentSupported()
        )
        view.setListElementClickable(true)
        setAddButtonsEnabled(true)
        listener?.showMessage(R.string.activity_add_card_success)
        notifyCardAdded()
    }

    fun notifyCardAdded() {
        analyticsProvider.logEvent("on_card_add", Bundle())
        analyticsProvider.updateCardsCount()
    }

    fun notifyReplenishSuccess() {
        analyticsProvider.logEvent("on_replenish_success", Bundle())
    }

    fun setupAmountInput() {
        val currentValueEditText = view.getCurrentValueEditText()
        // Both branches allow the ten digits plus the separator; if that separator is a comma, the
        // watcher turns it into a dot.
        if (decimalSeparator != ",") {
            currentValueEditText.keyListener = DigitsKeyListener.getInstance("0123456789" + decimalSeparator)
        } else {
            currentValueEditText.keyListener = DigitsKeyListener.getInstance("0123456789,")
        }
        // Stored before it is attached, so afterTextChanged can detach it by reference.
        watcher = createTextWatcher(currentValueEditText)
        currentValueEditText.addTextChangedListener(watcher)
    }

    /**
     * Locks the form, requests device info, and only after that emits creates the cashless
     * payment; the device info value itself is not passed on.
     */
    fun startPaymentWithDevice(cardId: String, value: Double) {
        view.setSubmitEnabled(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)
        // Reset so the confirmation screen can open for this payment.
        authStarted = false
        val subscription = paymentProvider.getDeviceInfoObservable(cardId)
            .flatMap { paymentProvider.createCashlessObservable(cardId, value) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ transaction -> onTransactionUpdated(transaction as BaseTransaction) }, { e -> onPaymentFailed(e as Throwable) })
        disposables.add(subscription)
    }

    fun isCardPaymentAllowed(): Boolean {
        return paymentProvider.isSberPayEnabled() && !isSimpleFamilyUser() &&
                !paymentProvider.isSberPayLegacyMode() && isEligibleAccountValue()
    }

    fun isRecurringEnabled(): Boolean {
        return paymentProvider.isGooglePayEnabled()
    }

    /**
     * Google Pay path: locks the form like startPaymentWithDevice and sends the stored
     * gpayCardInfo, possibly null, with the token and amount. Results go to onTransactionStatus.
     */
    fun startReplenish(paymentToken: String, value: Double) {
        view.setSubmitEnabled(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)
        authStarted = false
        val subscription = paymentProvider.createGpayRefillFlow(gpayCardInfo, paymentToken, value)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ transaction -> onTransactionStatus(transaction as BaseTransaction) }, { e -> onPaymentFailed(e as Throwable) })
        disposables.add(subscription)
    }

    fun pollTransaction(transaction: CashlessTransaction) {
        // Poll results go to onTransactionStatus. The subscription is kept in paymentSubscription
        // so that success or failure can dispose it.
        val subscription = paymentProvider.pollCashlessObservable(transaction.getPaymentId())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ updated -> onTransactionStatus(updated as BaseTransaction) }, { e -> onPaymentFailed(e as Throwable) })
        paymentSubscription = subscription
        if (subscription != null) {
            disposables.add(subscription)
        }
    }

    /**
     * After a success the button finishes the screen. google_pay requests a token, whose arrival
     * starts startReplenish. An all-digit id pays with that card, and anything else, such as an
     * empty id, does nothing.
     */
    fun onActionButtonClick() {
        if (paymentCompleted) {
            listener?.onFinish()
        } else if (view.getSelectedPaymentItem().itemId == "google_pay") {
            listener?.requestGooglePay()
        } else {
            val selectedId = view.getSelectedPaymentItem().itemId
            if (itemRegex.matches(selectedId)) {
                startPaymentWithDevice(selectedId, amount)
            }
        }
    }

    fun createButtonClickListener(): (View) -> Unit = {
        onActionButtonClick()
    }

    /**
     * Null without client info or without the right to view the balance; otherwise the formatted
     * cashless value.
     */
    fun balanceText(): String? {
        val info = clientInfoProvider.getClientInfo()
        if (info != null && info.isObsavanCanViewBalance()) {
            return if (orderProvider.useFractionalAmounts()) {
                paymentProvider.formatSum(info.getCashlessValue())
            } else {
                paymentProvider.formatSum(info.getCashlessValue())
            }
        }
        return null
    }

    fun createContinueAction(): () -> Unit = {
        onActionButtonClick()
    }

    /**
     * Reads the maximum sum and accepts it only if it is all digits. 15000 gives 15000 and
     * 15000.00 gives 0, meaning no cap. 99999999999 overflows toInt, so the error is logged and
     * the result is 0.
     */
    fun parseAmount(): Int {
        val limitText: CharSequence? = paymentProvider.getMaxSum()
        if (limitText!!.isNotEmpty()) {
            val matchResult = amountRegex.find(limitText)
            val groups = matchResult?.groupValues
            if (amountRegex.matches(limitText)) {
                try {
                    val value = groups?.get(1)
                    if (value != null) {
                        return value.toInt()
                    }
                } catch (e: Throwable) {
                    loggingProvider.logError(e)
                }
            }
        }
        return 0
    }
}
