/*
 * Drives a family-account settings screen. It loads the client's employees and payment options in
 * the background, pushes them into a FamilyView2, and sends changes made on screen back through
 * the client info and payment managers. onEvent must supply the view before onStart or any
 * callback runs, because nearly every path reads the lateinit view. Screen state moves between the
 * MAIN, INVITE, EDIT and REQUEST display modes held by the view, and the lambdas built here read
 * that mode and the view's selected items only when they fire. Rx subscriptions go into one
 * CompositeDisposable that onStop clears, results are handled on the main thread, and most
 * outcomes end in a full setPayments redraw.
 */
package com.zenrenix.obsavan.ui.family

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper
import com.zenrenix.obsavan.provider.client_info_provider.internal.ChangeEmployeeRequest
import com.zenrenix.obsavan.provider.client_info_provider.internal.ChangeFamilyAccountRequest
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo
import com.zenrenix.obsavan.provider.payment_provider.models.CardForGate
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage
import com.zenrenix.obsavan.provider.payment_provider.models.CommonCard
import com.zenrenix.obsavan.ui.funds_filling.IxsaBexActivity
import com.zenrenix.obsavan.utils.ArrayUtils
import com.zenrenix.obsavan.view.activities.base.DialogsActivity
import io.reactivex.rxjava3.core.Single
import app.payment.PaymentManager
import app.order.OrderFacade
import dialog.ObsavanBaseDialog
import app.payment3.PaymentAvailability
import app.payment3.PaymentSettings
import app.analytics.AnalyticsManager
import io.reactivex.rxjava3.schedulers.Schedulers
import er.SafetyChecker
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import config.AuthManager
import app.family.FamilyMember
import app.family.ItemId
import logging.ErrorLogger
import clientinfo.ClientInfoManager
import app.drararex.DraraRexManager
import app.dialogs4.CardAgreementDialog
import java.util.Locale
import javax.inject.Inject

/**
 * The injected managers are filled from the application component in init, so they are set before
 * any other member runs. The context doubles as the host activity for dialogs when it is one.
 */
class FamilyAccountPresenter(private val context: Context) : FamilyView {

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var clientInfoProvider: ClientInfoManager

    @Inject
    lateinit var authProvider: AuthManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var applicationProvider: ApplicationProvider

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var orderProvider: OrderFacade

    /**
     * Holds the employee-load, family-account, employee-change and add-card subscriptions. onStop
     * clears it rather than disposing it, so the same container accepts new work when the screen
     * starts again.
     */
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * The card reload subscription from loadCards is kept apart from the container so it can be
     * disposed on its own, either once the load finishes or fails, or in onStop.
     */
    private var requestDisposable: Disposable? = null

    /**
     * Set only by onEvent, and reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var view: FamilyView2
    private var listener: FamilyView.FamilyListener? = null
    /**
     * Snapshot of the member opened for editing, used as the baseline by isMemberChanged.
     */
    private var selectedFamilyMember: FamilyMember? = null

    // Delay before the payment list is redrawn after an item was selected
    private val buttonDelay: Long = 100L

    // Matches the identifiers of stored bank cards
    private val cardRegex: Regex by lazy {
        // Example: a value made only of hex digits and hyphens matches. The fixed item values
        // "cash_less", "bonus", "add_card" and "add_sber" never match, because each has a letter
        // or an underscore outside that set. This is how card items are told apart from the other
        // payment items.
        Regex("[0-9a-fA-F-]+")
    }

    private val phoneRegex: Regex by lazy {
        // Matches every character other than a plus sign or a digit, so replacing the matches with
        // an empty string turns "+7 (900) 123-45-67" into "+79001234567".
        Regex("[^+0-9]")
    }

    init {
        initDependencies()
    }

    override fun onEvent(view: Any?) {
        // The cast throws for null or for any object that is not a FamilyView2.
        this.view = view as FamilyView2
    }

    override fun setListener(listener: FamilyView.FamilyListener) {
        this.listener = listener
    }

    override fun updateCards() {
        loadCards()
    }

    override fun showEmpty() {
        showEmployeeStatus()
    }

    override fun hasCards(): Boolean {
        // Returns false in MAIN mode, leaving the event to the caller. In REQUEST, EDIT or INVITE
        // mode it restores the main layout and title, switches to MAIN, starts an employee reload
        // and returns true.
        return when (view.displayMode) {
            FamilyView2.DisplayMode.MAIN -> false
            FamilyView2.DisplayMode.REQUEST, FamilyView2.DisplayMode.EDIT, FamilyView2.DisplayMode.INVITE -> {
                view.setPaymentSubtitle(familySubtitle)
                view.resetFamilyMember()
                view.hideKeyboard()
                view.showMainContent()
                view.setTopBarTitle(context.getString(R.string.nav_item_favorites_family_msg))
                view.displayMode = FamilyView2.DisplayMode.MAIN
                showEmployeeStatus()
                true
            }
        }
    }

    override fun getPaymentState(): PaymentManager {
        return paymentProvider
    }

    override fun getPresenter(): AnalyticsManager {
        return analyticsProvider
    }

    override fun getCardProvider(): ErrorLogger {
        return loggingProvider
    }

    override fun onStart() {
        // Selected items are built first, so the view starts with the account's current cashless,
        // bonus and card choices. The employee load at the end then fills in the members and
        // payments.
        view.setSelectedItems(buildFamilyActions())
        view.setLocalizedTexts()
        view.setInviteButton(
            context.getString(R.string.family_payments_invite_button),
            isEmployeeInviteEnabled(),
            createInviteAction()
        )
        view.setInviteMemberSendHandler(createInviteSendAction())
        view.setPaymentSubtitle(familySubtitle)
        // An empty string is passed when no formatted phone is stored.
        view.setupInputs(createFamilyMemberChangeListener(), authProvider.getFormattedPhone() ?: "")
        // Send stays disabled until the member change listener sees a valid name and phone.
        view.setInviteMemberSendState(false)
        showEmployeeStatus()
    }

    override fun onStop() {
        // clear disposes the current subscriptions but, unlike dispose, leaves the container
        // usable after the next onStart.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.clear()
        }

        if (requestDisposable != null) {
            if (!requestDisposable!!.isDisposed) {
                requestDisposable!!.dispose()
            }
        }
    }

    override fun onAddCard() {
        // This only re-enables the add-card control. The card flow itself starts from the
        // "add_card" and "add_sber" items in createSelectItemAction.
        if (canAddCard()) {
            view.setAddCardState(true)
        }
    }

    fun addCard() {
        // The control stays disabled while the request runs, and the agreement dialog's confirm or
        // dismiss enables it again.
        view.setAddCardState(false)
        val card = CardForGate("", "", "", "")
        // Outcomes are as follows. A CardForGate opens the agreement dialog with its authorization
        // path when agreements are used, or goes to the listener otherwise. A CardForStorage opens
        // the dialog with no link, but only when agreements are used. An error opens the dialog
        // with no link, or reports an empty path to onCardAdded, and is then logged.
        val disposable = (paymentProvider.createCommonCardObservable(card) as Single<CommonCard>)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { commonCard: CommonCard ->
                    if (commonCard is CardForGate) {
                        if (PaymentSettings.isAgreementUsed()) {
                            handleAccountChangeAuth(commonCard.authorizationPath)
                        } else if (listener != null) {
                            listener!!.onCardSelected(commonCard)
                        }
                    } else if (commonCard is CardForStorage && PaymentSettings.isAgreementUsed()) {
                        handleAccountChangeAuth(null)
                    }
                },
                { throwable ->
                    if (PaymentSettings.isAgreementUsed()) {
                        handleAccountChangeAuth(null)
                    } else if (listener != null) {
                        listener!!.onCardAdded("")
                    }
                    ErrorLogger.getInstance().log(throwable)
                })
        compositeDisposable.add(disposable)
    }

    private fun handleAccountChangeAuth(path: String?) {
        // Nothing is shown when the context is not an AppCompatActivity, since the dialog needs
        // that activity's fragment manager.
        if (context is AppCompatActivity) {
            val dialog = CardAgreementDialog()
            dialog.link = path
            // The dialog is not cancelable, so it can only end through the listener callbacks
            // below.
            dialog.isCancelable = false
            dialog.setListener(createCardDialogListener())
            dialog.show(context.supportFragmentManager, null)
        }
    }

    private fun createCardDialogListener(): CardAgreementDialog.AgreementListener {
        return object : CardAgreementDialog.AgreementListener {
            override fun onConfirm() {
                view.setAddCardState(true)
            }

            override fun onMessage(messageRes: Int) {
                view.showMessage(context.getString(messageRes))
            }

            /**
             * Forwards the path from the dialog to the screen listener. Nothing happens when no
             * listener is set.
             */
            override fun onConfirmWithCode(path: String) {
                if (listener != null) {
                    listener!!.onCardAdded(path)
                }
            }

            override fun onDismiss() {
                view.setAddCardState(true)
            }
        }
    }

    fun initDependencies() {
        // Fills every @Inject field. This must run before any provider is read, which the init
        // block ensures.
        ObsavanApplication.getInstance().injector.component.injectFamilyAccountPresenter(this)
    }

    private val familySubtitle: String
        get() {
            // The subtitle is empty when client info is missing or the client already has
            // employees.
            val clientInfo = clientInfoProvider.getClientInfo() ?: return ""

            return if (clientInfo.hasEmployees()) {
                ""
            } else context.getString(R.string.family_members_subtitle)
        }

    private val clientName: String?
        get() {
            val clientInfo: ClientInfo? = clientInfoProvider.getClientInfo()
            return if (clientInfo != null) {
                clientInfo.name
            } else null
        }

    private val paymentsSubtitle: String
        get() {
            // This getter reads the client, payment and order singletons rather than the injected
            // providers.
            val clientInfo = ClientInfoManager.getInstance().getClientInfo() ?: return ""
            // Builds up to three lines: available cashless, remaining minimum limit, and the most
            // of the current order that may be paid cashless. The second and third lines begin
            // with a line break, so the text starts with one when an earlier line is skipped.
            val builder = StringBuilder()

            val paymentManager: PaymentManager = PaymentManager.getInstance()
            val sAvaliableCashlessValue = paymentManager.getMaxSum()
            // The available line needs a non-empty max sum, permission to view the balance and the
            // min-limit flag. With the short format, the amount is reformatted from
            // PaymentAvailability instead of using the max sum string.
            if (!TextUtils.isEmpty(sAvaliableCashlessValue)
                && clientInfo.isObsavanCanViewBalance
                && clientInfo.useCashlessMinLimit()
            ) {
                if (OrderFacade.getInstance().useShortAmountFormat()) {
                    builder.append(
                        context.getString(
                            R.string.activity_balance_cashless_available,
                            paymentManager.formatSum(PaymentAvailability.getAvailableCashless())
                        )
                    )
                } else {
                    builder.append(
                        context.getString(
                            R.string.activity_balance_cashless_available,
                            sAvaliableCashlessValue
                        )
                    )
                }
            }
            if (clientInfo.useCashlessLeft() && clientInfo.isObsavanCanViewBalance) {
                // Formatted with the payment manager's pattern. sMinLimit feeds only the long
                // format, while the short format formats PaymentAvailability's min limit instead.
                val sMinLimit = String.format(
                    paymentManager.getFormatPattern(),
                    clientInfo.cashlessLeft
                )
                if (!TextUtils.isEmpty(sMinLimit)) {
                    builder.append("\n")
                    if (OrderFacade.getInstance().useShortAmountFormat()) {
                        builder.append(
                            context.getString(
                                R.string.activity_balance_cashless_min_limit,
                                PaymentManager.getInstance().formatSum(PaymentAvailability.getCashlessMinLimit())
                            )
                        )
                    } else {
                        builder.append(
                            context.getString(
                                R.string.activity_balance_cashless_min_limit,
                                sMinLimit
                            )
                        )
                    }
                }
            }
            // Needs both a preliminary cost and a selected crew type. The combined order cost is
            // used only when combined orders are enabled both globally and for this client.
            if (clientInfo.isUseCashlessAccount && clientInfo.isUseMaxCashlessAmount) {
                val iOrderCost: OrderPreliminaryInfo? = OrderFacade.getInstance().getPreliminaryInfo()
                val activeCrewType: CrewType? = DraraRexManager.getInstance().getSelectedCrewType()
                if (iOrderCost != null && activeCrewType != null) {
                    val dCost = iOrderCost
                        .getCostForCrewGroup(activeCrewType)
                    val dOrderCost = if (DraraRexManager.getInstance().isCombinedOrdersEnabled()
                        && clientInfo.isUseCombinedOrders
                    ) dCost.combinedOrderCost else dCost.cost
                    // The cap is the max cashless sum whenever that is in use, else the minimum
                    // limit when that flag is set, else the whole order cost. Example: cost 1000,
                    // no max sum, min limit off and percent 30 give maxCashless(1000, 1000, 30) =
                    // 300.
                    val dCashlessValue = maxCashless(
                        dOrderCost,
                        if (clientInfo.useCashlessMinLimit()
                        ) if (clientInfo.isUseMaxCashlessSum()
                        ) clientInfo.maxCashlessSum else clientInfo.cashlessMinLimit else if (clientInfo.isUseMaxCashlessSum()
                        ) clientInfo.maxCashlessSum else dOrderCost, clientInfo.maxCashlessPercent
                    )
                    // A zero or negative result adds no line.
                    if (dCashlessValue > 0.0) {
                        builder.append("\n")
                        builder.append(
                            context.getString(
                                R.string.activity_balance_cashless_max_used,
                                paymentManager.formatSum(dCashlessValue)
                            )
                        )
                    }
                }
            }
            return builder.toString()
        }

    private val balanceText: String?
        get() {
            // Null hides the balance, which happens when client info is missing or the client may
            // not view the balance.
            val clientInfoModel: ClientInfo = clientInfoProvider.getClientInfo() ?: return null
            if (clientInfoModel.isObsavanCanViewBalance) {
                // The short format shows the bare amount. Otherwise the amount is placed into the
                // funds filling title template.
                if (orderProvider.useShortAmountFormat()) {
                    return paymentProvider.formatSum(clientInfoModel.cashlessValue)
                }
                return String.format(
                    context.getString(R.string.funds_filling_screen_amount_title),
                    paymentProvider.formatSum(clientInfoModel.cashlessValue)
                )
            }
            return null
        }

    private val bonusText: String
        get() {
            val clientInfo = clientInfoProvider.getClientInfo() ?: return ""
            // Formatted with the pattern from PaymentSettings, and empty when client info is
            // missing.
            return String.format(PaymentSettings.getFloatFormat(), clientInfo.bonusValue)
        }

    private val cardsHint: String
        get() = paymentProvider.getPaymentHint(context)

    private fun getStorageCard(): List<CardForStorage> {
        // A null or empty list yields an empty list, never null, and SberPay cards are left out.
        val cards = paymentProvider.getCards() as List<CardForStorage>?
        val noSberCards: MutableList<CardForStorage> = ArrayList()
        if (!cards.isNullOrEmpty()) {
            for (card in cards) {
                if (!card.isSberPayCard) {
                    noSberCards.add(card)
                }
            }
        }
        return noSberCards
    }

    private fun filterStorageCards(storageCards: List<CardForStorage>?): List<CardForStorage>? {
        // When card payment is unsupported the result is an empty list. Otherwise SBP and SberPay
        // cards are removed, and a null input stays null.
        if (paymentProvider.isCardPaymentSupported()) {
            return storageCards?.filter { !it.isSbp && !it.isSberPayCard }
        }
        return emptyList()
    }

    private fun loadCards() {
        // Shows the updating state and drops cached data so the load fetches again. Success is
        // mapped to true and routed to setInitData on the main thread, and failure goes to
        // handleAccountReloadCardsAuth.
        view.showCardsUpdatingState()
        paymentProvider.clearCaches()
        requestDisposable = (paymentProvider.loadCardsOrDefault(true) as Single<Any>).map { true }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { loaded -> setInitData(loaded) },
                { throwable -> handleAccountReloadCardsAuth(throwable) }
            )
        requestDisposable?.let { compositeDisposable.remove(it) }
    }

    private fun setInitData(loaded: Boolean) {
        if (loaded) {
            // Disposes the finished load before redrawing the payments.
            requestDisposable?.dispose()
            view.setPayments(
                createSelectItemAction(),
                createIxsaBexAction(),
                isCashlessAccountUsed(),
                clientName,
                paymentsSubtitle,
                balanceText,
                isCashlessAvailable(),
                showPaymentSetupIfNeeded(),
                canAddCard(),
                paymentProvider.getCards() as List<CardForStorage>?,
                isBonusAccountAvaliable(),
                bonusText,
                cardsHint
            )
        }
    }

    private fun handleAccountReloadCardsAuth(th: Throwable) {
        // The failed load is disposed first. The screen is then redrawn from cached cards by
        // handleCardsLoadError before the reload failure message is shown.
        requestDisposable?.dispose()
        handleCardsLoadError(th)
        view.showMessage(context.getString(R.string.cards_reload_failure_msg))
        loggingProvider.log(th)
    }

    private fun handleCardsLoadError(throwable: Throwable) {
        // Falls back to the cached storage cards, filtered as in the other redraws, and re-enables
        // adding a card.
        view.setPayments(
            createSelectItemAction(),
            createIxsaBexAction(),
            isCashlessAccountUsed(),
            clientName,
            paymentsSubtitle,
            balanceText,
            isCashlessAvailable(),
            showPaymentSetupIfNeeded(),
            canAddCard(),
            filterStorageCards(getStorageCard()),
            isBonusAccountAvaliable(),
            bonusText,
            cardsHint
        )
        view.showMessage(context.getString(R.string.activity_add_card_error))
        loggingProvider.log(throwable)
        view.setAddCardState(true)
    }

    // The part of the order cost that may go cashless: the cap, cut to maxPercent of the cost
    // when a percent is set
    private fun maxCashless(cost: Double, cap: Double, maxPercent: Double): Double {
        // Example: cost 1000, cap 800 and maxPercent 50 give min(800, 500) = 500. With maxPercent
        // 0, the cap of 800 is returned unchanged.
        return if (maxPercent > 0.0) minOf(cap, cost * maxPercent / 100.0) else cap
    }

    private fun isCashlessAvailable(): Boolean {
        // Cards must be enabled and card selection must not be disabled.
        return paymentProvider.isCardsEnabled() && !paymentProvider.isCardSelectionDisabled()
    }

    private fun canAddCard(): Boolean {
        // A limit of 0 means no limit. Example: with a limit of 3, two cards still allow adding
        // and three do not.
        return isCashlessAvailable()
                && paymentProvider.isCardPaymentSupported()
                && (paymentProvider.getLimit() == 0
                || paymentProvider.getCardsList().size < paymentProvider.getLimit())
    }

    /**
     * Whether the SberPay row is offered; checked on every redraw, the device check last.
     */
    private fun showPaymentSetupIfNeeded(): Boolean {
        return paymentProvider.isSbpPayEnabled()
            && !isSimpleUserAccount()
            && !paymentProvider.isSbpFlagCheck()
            && isPaymentSectionCheck()
            && SafetyChecker().isAvailable(context)
    }

    private fun isBonusAccountAvaliable(): Boolean {
        // False when client info is missing.
        val clientInfoModel: ClientInfo = clientInfoProvider.getClientInfo() ?: return false
        return clientInfoModel.useBonus()
    }

    private fun isPaymentSectionCheck(): Boolean {
        val ci = clientInfoProvider.getClientInfo()
        // Without client info, only the card settings count. With client info, the client must
        // also be a family super user, a personal account or an entity client.
        return if (ci == null) {
            (paymentProvider.isCardsEnabled()
                    && !paymentProvider.isCardSelectionDisabled())
        } else {
            (paymentProvider.isCardsEnabled()
                    && !paymentProvider.isCardSelectionDisabled()
                    && (ci.isFamilyAccountForSuperUser
                    || ci.isPersonalAccount
                    || ci.isEntityClientType))
        }
    }

    private fun isCashlessAccountUsed(): Boolean {
        val clientInfoModel: ClientInfo = clientInfoProvider.getClientInfo() ?: return false
        return clientInfoModel.isUseCashlessAccount
    }

    private fun isSimpleUserAccount(): Boolean {
        val info = clientInfoProvider.getClientInfo()
        return (info != null
                && info.isFamilyAccountForSimpleUser)
    }

    private fun needToNotifyAutoRefill(): Boolean {
        val cin = clientInfoProvider.getClientInfo() ?: return false
        // Either notify flag counts only for a family super user, and the result sets the initial
        // state of the matching push toggle.
        return cin.isFamilyAccountForSuperUser() && cin.needToNotifyCreateOrder()
    }

    private fun needToNotifyFinish(): Boolean {
        val cin = clientInfoProvider.getClientInfo() ?: return false
        return cin.isFamilyAccountForSuperUser() && cin.needToNotifyFinishOrder()
    }

    private fun showEmployeeStatus() {
        // Does nothing when not authorized, so the screen keeps its current state. Otherwise the
        // screen stays blocked with progress until the employee load ends, whether it succeeds or
        // fails.
        if (authProvider.isAuthorized()) {
            view.setCommonLoadProgress(true)
            view.setBlocked(true)

            compositeDisposable.add(
                clientInfoProvider.loadEmployees()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { employees -> handleEmployeesLoaded(employees as List<ClientInfo.Employee>?) },
                        { throwable -> handleEmployeesLoadError(throwable as Throwable) })
            )
        }
    }

    private fun handleEmployeesLoaded(employees: List<ClientInfo.Employee>?) {
        // The screen always ends unblocked in MAIN mode with the form cleared. The payments, push
        // toggles and member list are redrawn only when at least one employee came back.
        view.setCommonLoadProgress(false)
        view.setBlocked(false)
        view.resetFamilyMember()
        view.hideKeyboard()
        view.setTopBarTitle(context.getString(R.string.nav_item_favorites_family_msg))
        view.displayMode = FamilyView2.DisplayMode.MAIN
        if (employees != null && employees.isNotEmpty()) {
            view.setPayments(
                createSelectItemAction(),
                createIxsaBexAction(),
                isCashlessAccountUsed(),
                clientName,
                paymentsSubtitle,
                balanceText,
                isCashlessAvailable(),
                showPaymentSetupIfNeeded(),
                canAddCard(),
                filterStorageCards(getStorageCard()),
                isBonusAccountAvaliable(),
                bonusText,
                cardsHint
            )
            // Inviting is enabled only while some payment item is selected.
            view.setInviteMemberButtonState(view.selectedItems.isNotEmpty())
            view.setOrderCreatePushListener(createOrderNotificationListener(), needToNotifyAutoRefill())
            view.setOrderFinishPushListener(finishOrderNotificationListener(), needToNotifyFinish())
            // Members are read again from the client info rather than from the list passed in.
            view.setFamilyMembers(
                clientInfoProvider.getClientInfo()?.employees,
                createEmployeeEditAction(),
                createEmployeeDeleteAction()
            )
        }
    }

    private fun handleEmployeesLoadError(throwable: Throwable) {
        // A blocked account also leaves the screen through the listener. The view is still
        // unblocked and the failure message is shown.
        if (throwable is AuthCooldownHelper.AccountBlockedException) {
            listener?.onBack()
        }
        view.setCommonLoadProgress(false)
        view.setBlocked(false)
        loggingProvider.log(throwable)
        view.showMessage(context.getString(R.string.family_payments_data_load_failure_msg))
    }

    private fun isEmployeeInviteEnabled(): Boolean {
        return true
    }

    /**
     * The toggle value is ignored. The request reads both push toggles and all selections from the
     * view and carries no card id, so no card ownership check runs.
     */
    private fun createOrderNotificationListener(): (Boolean) -> Unit = { _ ->
        applyFamilyAccount(buildFamilyAccountRequest(null))
    }

    private fun finishOrderNotificationListener(): (Boolean) -> Unit = { _ ->
        applyFamilyAccount(buildFamilyAccountRequest(null))
    }

    /**
     * Example: with cashless, bank card and bonus all on, and two filtered cards of which one is
     * family available, the result is "cash_less", "bonus" and that one card id. Bonus is added
     * only alongside cashless or bank card. Without client info the result is an empty list.
     */
    fun buildFamilyActions(): ArrayList<ItemId> {
        val items: ArrayList<ItemId> = ArrayList()

        val clientInfo = ClientInfoManager.getInstance().getClientInfo() ?: return items
        if (clientInfo.isFamilyAccountUseCashless()) {
            items.add(ItemId("cash_less"))
        }
        if (clientInfo.isFamilyAccountUseBonus()
            && (clientInfo.isFamilyAccountUseCashless() || clientInfo.isFamilyAccountUseBankCard())
        ) {
            items.add(ItemId("bonus"))
        }

        if (clientInfo.isFamilyAccountUseBankCard()) {
            val familyStorageCards = filterStorageCards(getStorageCard())
            if (!ArrayUtils.isNullOrEmpty(familyStorageCards) && familyStorageCards != null) {
                for (card in familyStorageCards) {
                    if (card.isFamilyAvailable) {
                        items.add(ItemId(card.cardId))
                    }
                }
            }
        }
        return items
    }

    private fun createEmployeeDeleteAction(): (Int) -> Unit {
        return { id: Int ->
            val request: ChangeEmployeeRequest? = buildDeleteEmployeeRequest(id)
            // No dialog appears, and nothing else happens, when the context is not a
            // DialogsActivity.
            if (context is DialogsActivity) {
                ObsavanBaseDialog.DialogBuilder(context as AppCompatActivity)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessage(getRemoveDialogMessage(getEmployeeById(id)?.name ?: ""))
                    .setButton0Res(R.string.app_yes) {
                        if (request != null) {
                            applyEmployeeRequest(request)
                        } else {
                            view.showMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                        }
                    }
                    .setButton3Res(R.string.app_no, null)
                    .setCancelable(false)
                    .build(ObsavanBaseDialog.DialogBuilder.randomTag())
            }
        }
    }

    private fun getRemoveDialogMessage(name: String?): String {
        return String.format(context.getString(R.string.family_member_remove_dialog_msg), name)
    }

    private fun createEmployeeEditAction(): (Int) -> Unit {
        return { id: Int ->
            val employee = getEmployeeById(id)
            if (employee != null) {
                val name = employee.name
                // Whatever text getPhoneDisplay returns for the stored phone is removed from that
                // phone before it is put into the form.
                val phone = employee.phone?.replace(authProvider.getPhoneDisplay(employee.phone), "")
                val employeeId = employee.id
                // Two separate FamilyMember instances are made, so the baseline kept for
                // isMemberChanged is not the object handed to the view.
                selectedFamilyMember = FamilyMember(name, phone, employeeId)
                view.familyMember = FamilyMember(name, phone, employeeId)
                view.showInviteForm(true)
                view.setSendInviteButtonText(context.getString(R.string.special_transport_set_new_time_btn))
                view.setTopBarTitle(context.getString(R.string.family_members_edit_title))
                view.displayMode = FamilyView2.DisplayMode.EDIT
            }
        }
    }

    /**
     * Opens an empty form in INVITE mode. Sending is then handled by createInviteSendAction, which
     * checks for that mode.
     */
    private fun createInviteAction(): () -> Unit = {
        view.showInviteForm(false)
        view.setTopBarTitle(context.getString(R.string.family_members_invite_title))
        view.setSendInviteButtonText(context.getString(R.string.family_members_invite_btn))
        view.displayMode = FamilyView2.DisplayMode.INVITE
    }

    private fun createInviteSendAction(): () -> Unit = {
        if (view.displayMode == FamilyView2.DisplayMode.INVITE) {
            val request: ChangeEmployeeRequest? = buildInviteEmployeeRequest()
            if (request != null) {
                applyEmployeeRequest(request)
            } else {
                view.showMessage(context.getString(R.string.family_members_creation_error))
            }
        } else if (view.displayMode == FamilyView2.DisplayMode.EDIT) {
            val request: ChangeEmployeeRequest? = buildEditEmployeeRequest(view.familyMember.id)
            if (request != null) {
                applyEmployeeRequest(request)
            } else {
                view.showMessage(context.getString(R.string.family_members_creation_error))
            }
        }
    }

    /**
     * Recomputes the send state on each change to the form. In EDIT mode with no member opened,
     * sending stays enabled. Otherwise it needs a name, a valid phone and, when editing, an actual
     * change.
     */
    private fun createFamilyMemberChangeListener(): (FamilyMember) -> Unit = { member ->
        val hasName = hasName(member)
        val hasPhone = hasValidPhone(member)
        if (view.displayMode == FamilyView2.DisplayMode.INVITE) {
            view.setInviteMemberSendState(hasName && hasPhone)
        } else if (view.displayMode == FamilyView2.DisplayMode.EDIT) {
            if (selectedFamilyMember != null) {
                view.setInviteMemberSendState(hasName && hasPhone && isMemberChanged(member))
            } else {
                view.setInviteMemberSendState(true)
            }
        }
    }

    private fun hasName(member: FamilyMember): Boolean {
        return !member.name.isNullOrEmpty()
    }

    private fun hasValidPhone(member: FamilyMember): Boolean {
        if (member.phone != null) {
            // The phone is formatted first, and a phone that cannot be formatted is validated as
            // an empty string.
            val phone = authProvider.formatPhone(member.phone!!) ?: ""
            return authProvider.isPhoneValid(phone)
        }
        return false
    }

    // True when the edited member differs from the one opened for editing
    private fun isMemberChanged(member: FamilyMember): Boolean {
        // A member with a different id counts as unchanged. For the same id, the phone input is
        // stripped to digits and plus signs before comparing, so "+7 900 123-45-67" equals a
        // stored "+79001234567".
        val selected = selectedFamilyMember ?: return true
        if (member.id == selected.id) {
            if (member.name != selected.name) {
                return true
            }
            val phone = member.phone?.let { Regex("[^\\d+]").replace(it, "") }
            if (phone != selected.phone) {
                return true
            }
        }
        return false
    }

    private fun buildInviteEmployeeRequest(): ChangeEmployeeRequest? {
        val clientInfo: ClientInfo = clientInfoProvider.getClientInfo() ?: return null

        val name = view.familyMemberName
        // An empty name, or a phone left empty after stripping, yields null, which the caller
        // reports as an error.
        if (name.isEmpty()) {
            return null
        }

        val phoneDigits = phoneRegex.replace(view.familyMemberPhone, "")

        return if (phoneDigits.isEmpty()) {
            null
        } else {
            ChangeEmployeeRequest.getForEmployeeCreate(clientInfo.id, name, phoneDigits)
        }
    }

    private fun buildDeleteEmployeeRequest(id: Int): ChangeEmployeeRequest? {
        if (id <= 0) {
            return null
        }
        val clientInfo: ClientInfo? = clientInfoProvider.getClientInfo()
        return if (clientInfo == null) {
            null
        } else ChangeEmployeeRequest.getForEmployeeDelete(clientInfo.id, id)
    }

    private fun buildEditEmployeeRequest(id: Int): ChangeEmployeeRequest? {
        if (id <= 0) {
            return null
        }

        val clientInfo: ClientInfo = clientInfoProvider.getClientInfo() ?: return null
        // An unknown employee gives null.
        val employee: ClientInfo.Employee = getEmployeeById(id) ?: return null
        val name = view.familyMemberName
        val phoneDigits = phoneRegex.replace(view.familyMemberPhone, "")
        // Unchanged fields are sent as null. Example: the same name and a stored phone
        // "+79001234567" with input "+7 900 123-45-67" send null for both, because stripping makes
        // the phones equal.
        return ChangeEmployeeRequest.getForEmployeeEdit(
            clientInfo.id,
            id,
            if (employee.name == name) null else name,
            if (employee.phone != phoneDigits) phoneDigits else null
        )
    }

    private fun getEmployeeById(id: Int): ClientInfo.Employee? {
        // Linear search over the current client info employees. Returns null when client info or
        // its list is missing or no id matches.
        val employees: List<ClientInfo.Employee> = clientInfoProvider.getClientInfo()?.employees ?: return null
        for (employee in employees) {
            if (employee.id == id) {
                return employee
            }
        }
        return null
    }

    private fun createSelectItemAction(): (ItemId) -> Unit {
        // Every item selection arrives here. The two add items set the SberPay flag and start
        // addCard at once. Any other item waits buttonDelay milliseconds, then redraws and sends a
        // family account request built from the view's selections at that moment. The item value
        // is used as the card id only if it matches cardRegex.
        return ({ itemId: ItemId ->
            when (itemId.value) {
                "add_card" -> {
                    paymentProvider.setSberPayFlag(false)
                    addCard()
                }
                "add_sber" -> {
                    paymentProvider.setSberPayFlag(true)
                    addCard()
                }
                else -> {
                    Handler(Looper.getMainLooper()).postDelayed({
                        view.setPayments(
                            createSelectItemAction(),
                            createIxsaBexAction(),
                            isCashlessAccountUsed(),
                            clientName,
                            paymentsSubtitle,
                            balanceText,
                            isCashlessAvailable(),
                            showPaymentSetupIfNeeded(),
                            canAddCard(),
                            filterStorageCards(getStorageCard()),
                            isBonusAccountAvaliable(),
                            bonusText,
                            cardsHint
                        )
                        view.setInviteMemberButtonState(view.selectedItems.isNotEmpty())

                        // Example: selecting "bonus" sends no card id and skips the ownership
                        // check, while a hex card id is sent and checked.
                        applyFamilyAccount(
                            buildFamilyAccountRequest(
                                if (cardRegex.matches(itemId.value)) itemId.value else null
                            )
                        )
                    }, buttonDelay)
                }
            }
        })
    }

    private fun createIxsaBexAction(): () -> Unit {
        return ({
            // Employees and payments are reloaded when the launched flow calls back.
            IxsaBexActivity.launchNewOrder(context) {
                showEmployeeStatus()
            }
        })
    }

    private fun applyFamilyAccount(request: ChangeFamilyAccountRequest?) {
        // A null request, caused by missing client info, is ignored without blocking the screen.
        if (request == null) {
            return
        }
        view.setBlocked(true)
        view.setCommonLoadProgress(true)
        view.dismissSnackbar()

        // The steps run in order: card ownership check, account change, employee reload, then the
        // payment gate owner update. Any error jumps to handleAccountError, and only the last
        // step's Boolean picks the success or error message.
        val disposable = updateCardForFamily2(request)
            .flatMap { clientInfoProvider.changeFamilyAccount(request) }
            .flatMap { clientInfoProvider.loadEmployees() }
            .flatMap { applyFamilyAccountMapper(request) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { success -> handleAccountResult(success) },
                { throwable -> handleAccountError(throwable) }
            )
        compositeDisposable.add(disposable)
    }

    private fun updateCardForFamily2(request: ChangeFamilyAccountRequest?): Single<Boolean> {
        // Only ids matching cardRegex are checked. applyFamilyAccount does not inspect the emitted
        // Boolean; only an error stops the chain.
        if (request != null && request.cardId != null) {
            if (cardRegex.matches(request.cardId!!)) {
                return paymentProvider.checkCardOwnership(
                    request.cardId!!,
                    request.isFamilyAvailable
                ) as Single<Boolean>
            }
        }

        return Single.just(true)
    }

    private fun applyFamilyAccountMapper(request: ChangeFamilyAccountRequest?): Single<Boolean> {
        // Missing client info emits false, which is shown as the change error.
        val clientInfoModel: ClientInfo = clientInfoProvider.getClientInfo() ?: return Single.just(false)

        if (request != null && request.isUseBankCard) {
            val paymentGateOwnerId = clientInfoModel.paymentGateOwnerId
            // When the bank card is in use and the client's payment gate owner id is empty or
            // differs from the application's, the client is updated with the application's id.
            // Otherwise true is emitted without any call.
            if (paymentGateOwnerId.isNullOrEmpty()
                || clientInfoModel.paymentGateOwnerId != applicationProvider.getPaymentGateOwnerId()
            ) {
                return clientInfoProvider
                    .updateClient(
                        authProvider.getStoredLogin(),
                        clientInfoModel.email,
                        clientInfoModel.birthday,
                        clientInfoModel.isUseEmailInforming,
                        applicationProvider.getPaymentGateOwnerId(),
                        null,
                        null,
                        true,
                        true
                    ) as Single<Boolean>
            }
        }
        return Single.just(true)
    }

    private fun handleAccountResult(isSuccess: Boolean) {
        view.setBlocked(false)
        view.setCommonLoadProgress(false)
        // The screen is redrawn from current data whatever the result, and only the message
        // depends on it.
        view.setPayments(
            createSelectItemAction(),
            createIxsaBexAction(),
            isCashlessAccountUsed(),
            clientName,
            paymentsSubtitle,
            balanceText,
            isCashlessAvailable(),
            showPaymentSetupIfNeeded(),
            canAddCard(),
            filterStorageCards(getStorageCard()),
            isBonusAccountAvaliable(),
            bonusText,
            cardsHint
        )

        if (isSuccess) {
            view.showMessage(context.getString(R.string.family_account_change_success))
        } else {
            view.showMessage(context.getString(R.string.family_account_change_error))
        }
    }

    private fun handleAccountError(th: Throwable) {
        if (th is AuthCooldownHelper.AccountBlockedException) {
            listener?.onBack()
        }
        view.setBlocked(false)
        view.setCommonLoadProgress(false)
        view.setPayments(
            createSelectItemAction(),
            createIxsaBexAction(),
            isCashlessAccountUsed(),
            clientName,
            paymentsSubtitle,
            balanceText,
            isCashlessAvailable(),
            showPaymentSetupIfNeeded(),
            canAddCard(),
            filterStorageCards(getStorageCard()),
            isBonusAccountAvaliable(),
            bonusText,
            cardsHint
        )

        view.showMessage(context.getString(R.string.family_account_change_error))
        loggingProvider.log(th)
    }

    private fun buildFamilyAccountRequest(cardId: String?): ChangeFamilyAccountRequest? {
        // Returns null without client info. The flags come from the view's selected items, and a
        // card counts as selected when any selected value matches cardRegex.
        val clientInfo: ClientInfo = clientInfoProvider.getClientInfo() ?: return null

        return ChangeFamilyAccountRequest(
            clientInfo.id,
            containsItem(view.selectedItems, ItemId("cash_less")),
            containsItem(view.selectedItems, ItemId("bonus")),
            hasSelectedCard(view.selectedItems),
            view.isPushCreateChecked,
            view.isPushFinishChecked,
            cardId,
            isValidCounterparty(view.selectedItems, cardId)
        )
    }

    private fun containsItem(items: ArrayList<ItemId>, item: ItemId): Boolean {
        return items.contains(item)
    }

    private fun hasSelectedCard(items: ArrayList<ItemId>): Boolean {
        for (item in items) {
            if (cardRegex.matches(item.value)) {
                return true
            }
        }
        return false
    }

    private fun isValidCounterparty(
        selectedContractPairs: ArrayList<ItemId>,
        selectedContractDoc: String?
    ): Boolean {
        // True only when a card id is given and equals a selected card value, ignoring case.
        // Example: card id "AB-12" with "ab-12" selected gives true, and after that card is
        // unselected it gives false.
        if (selectedContractDoc != null) {
            for (contractPair in selectedContractPairs) {
                if (cardRegex.matches(contractPair.value)
                    && selectedContractDoc.lowercase(Locale.US) == contractPair.value.lowercase(Locale.US)
                ) return true
            }
        }
        return false
    }

    private fun handleEmployeeError(throwable: Throwable) {
        // A blocked account also leaves through the listener. The screen is still unblocked and a
        // failed invite result is shown.
        if (throwable is AuthCooldownHelper.AccountBlockedException) {
            listener?.onBack()
        }
        view.setBlocked(false)
        view.setCommonLoadProgress(false)
        view.showInviteResult(false)
        loggingProvider.log(throwable)
    }

    private fun onEmployeeAdded() {
        view.setBlocked(false)
        view.setCommonLoadProgress(false)
        view.showInviteResult(true)
    }

    private fun onEmployeeEdited() {
        view.setBlocked(false)
        view.setCommonLoadProgress(false)
        view.showInviteResult(true)
    }

    private fun applyEmployeeRequest(request: ChangeEmployeeRequest) {
        // A request whose phone equals the stored phone is refused before any call, with the
        // keyboard hidden and a message shown.
        if (isSelfInviteAttempt(request)) {
            view.hideKeyboard()
            view.showMessage(context.getString(R.string.employee_self_invite_error_msg))
            return
        }
        view.hideKeyboard()
        view.setBlocked(true)
        view.setCommonLoadProgress(true)
        // REQUEST mode lets hasCards return to MAIN while the call is running.
        view.displayMode = FamilyView2.DisplayMode.REQUEST

        // The change is followed by an employee reload, and the result branch depends on the
        // request kind. A delete reloads the whole screen through showEmployeeStatus, an edit or
        // add shows a successful invite result, and any other kind redraws from the loaded
        // employees.
        val disposable = clientInfoProvider
            .changeEmployee(request)
            .subscribeOn(Schedulers.io())
            .flatMap { clientInfoProvider.loadEmployees() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { employees ->
                    view.setPaymentSubtitle(familySubtitle)
                    if (request.isDeleteAction()) {
                        showEmployeeStatus()
                        view.showMessage(context.getString(R.string.family_member_remove_success))
                    } else if (request.isEditAction()) {
                        onEmployeeEdited()
                    } else if (request.isAddAction()) {
                        onEmployeeAdded()
                    } else {
                        handleEmployeesLoaded(employees as List<ClientInfo.Employee>?)
                    }
                },
                { throwable ->
                    handleEmployeeError(throwable as Throwable)
                }
            )
        compositeDisposable.add(disposable)
    }

    private fun isSelfInviteAttempt(request: ChangeEmployeeRequest): Boolean {
        // Compares the stored phone with the request's phone exactly as given, without stripping
        // either one.
        return authProvider.getStoredPhone() == request.phone
    }
}
