/*
 * Runs an add-card screen that either collects card details in the app or hands the user to a web
 * authorization page, depending on payment settings read in onContinue. Typed fields collect in
 * AddCardParamsKeeper, and a submit wraps them in a CardForGate sent through
 * createCommonCardObservable. A CardForStorage result ends the flow through the listener. A
 * CardForGate result leads to a web page at its authorizationPath or to an app authorization
 * dialog, whose code goes to addCardObservable. bindView must come before any other call that
 * touches view, and every request shares one CompositeDisposable that onDetach disposes.
 */
package com.zenrenix.obsavan.ui.add_card

import activity.BaseActivity2
import app.addcard.AddCardView
import app.analytics.AnalyticsManager
import android.content.Context
import android.os.Bundle
import app.addcard2.AddCardWebView
import app.addcard2.CardInputView
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.payment_provider.models.CardForGate
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage
import com.zenrenix.obsavan.provider.payment_provider.models.CommonCard
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.dialogs4.CardAuthDialog
import javax.inject.Inject
import logging.ErrorLogger
import app.payment.PaymentManager
import obsavan.analytics.Screens
import app.ui.base2.Callback
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class AddCardPresenter(private val context: Context) : AddCardContract {

    /**
     * Holds every request started here so onDetach can cancel them together; in RxJava a disposed
     * CompositeDisposable disposes anything added later at once, so requests made after onDetach
     * never deliver.
     */
    private val disposables = CompositeDisposable()

    /**
     * Set only by bindView; any view call before that throws UninitializedPropertyAccessException.
     */
    private lateinit var view: AddCardView
    private var listener: AddCardContract.Listener? = null

    /**
     * Stays NONE until onContinue runs resolveMode; isAppMode and every submit guard read it.
     */
    private var mode = AddCardContract.Mode.NONE
    private var params = AddCardParamsKeeper()
    /**
     * Last card sent to the gate; needsWebAuthorization reads it, and the code dialog passes it
     * back to addCardObservable.
     */
    private var gateCard: CardForGate? = null
    /**
     * Supplied from outside via setAuthorizationPath; when non-empty in web mode, dispatchByMode
     * shows it directly instead of requesting a new one.
     */
    private var authorizationPath: String? = null

    @Inject
    lateinit var analyticsProvider: AnalyticsManager
    @Inject
    lateinit var paymentProvider: PaymentManager
    @Inject
    lateinit var loggingProvider: ErrorLogger

    init {
        // Runs during construction so the @Inject fields are filled before any other method can
        // use them.
        injectDependencies()
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectAddCardPresenter(this)
    }

    override fun bindView(view: AddCardView) {
        this.view = view
    }

    /**
     * Each change callback trims its text and stores it in params; onCvvDone submits only when
     * isFormFilled passes and mode is TYPE_APP, otherwise it shows the fill-in warning.
     */
    private fun createCardInputListener(): CardInputView.CardListener {
        return object : CardInputView.CardListener {
            override fun onCvvDone() {
                if (isFormFilled() && mode == AddCardContract.Mode.TYPE_APP) {
                    submitAppCard()
                } else {
                    view.showConfirmDialog(
                            context.getString(R.string.activity_add_card_need_to_fill_warning),
                            context.getString(R.string.app_error_dialog_btn),
                            null)
                }
            }

            override fun onCvvChanged(s: String) {
                // Trimming makes whitespace-only input count as empty in isFormFilled, for example
                // "  " becomes "" and fails isNotEmpty.
                params.cvv = s?.trim()
            }

            override fun onDateChanged(s: String) {
                params.expiration = s?.trim()
            }

            override fun onHolderChanged(s: String) {
                params.owner = s?.trim()
            }

            override fun onNumberChanged(s: String) {
                params.cardNumber = s?.trim()
            }
        }
    }

    private fun createWebAuthListener(): AddCardWebView.Listener {
        return object : AddCardWebView.Listener {
            /**
             * A finished page load resets the view and hides the progress that loadWebAuthInfo or
             * a submit turned on.
             */
            override fun onPageLoaded() {
                view.refresh()
                view.finishScreen()
                view.setProgressVisible(false)
            }

            /**
             * A failed load offers a retry that requests the web authorization data again.
             */
            override fun onPageError() {
                view.showConfirmDialog(
                        context.getString(R.string.activity_add_card_error),
                        context.getString(R.string.chat_msg_send_error_repeat),
                        { loadWebAuthInfo() })
            }
        }
    }

    /**
     * The same fill check and submit as onCvvDone, handed to showMessage in showAppCardForm as the
     * button action.
     */
    private fun createFillWarningAction(): () -> Unit {
            return {
                if (isFormFilled() && mode == AddCardContract.Mode.TYPE_APP) {
                    submitAppCard()
                } else {
                    view.showConfirmDialog(
                            context.getString(R.string.activity_add_card_need_to_fill_warning),
                            context.getString(R.string.app_error_dialog_btn),
                            null)
                }
            }
    }

    /**
     * Определяет то, как будем отображать форму, исходя из настроек
     */
    private fun resolveMode(): AddCardContract.Mode {
        // The branches are checked in order, so when both settings are true the web form wins.
        return when {
            paymentProvider.isWebformPayment() -> AddCardContract.Mode.TYPE_WEB
            paymentProvider.isApplicationPayment() -> AddCardContract.Mode.TYPE_APP
            else -> AddCardContract.Mode.NONE
        }
    }

    private fun isFormFilled(): Boolean {
        val cardNumber = params.cardNumber
        val expDate = params.expiration
        val cvv = params.cvv

        // The holder only has to be non-null, so an empty holder passes, while number, expiration
        // and cvv must each be non-empty; for example cvv "" returns false.
        return cardNumber != null && params.owner != null &&
                expDate != null && cvv != null &&
                cardNumber.isNotEmpty() && expDate.isNotEmpty() &&
                cvv.isNotEmpty() && cvv.isNotEmpty()
    }

    /**
     * Asks the gate for authorization data using an empty card, since no card details exist in web
     * mode; the form stays disabled and progress shown until a result arrives.
     */
    private fun loadWebAuthInfo() {
        view.refresh()

        view.finishScreen()
        view.setProgressVisible(true)
        view.setFormEnabled(false)

        //Пустая карта, поскольку нет данных
        gateCard = CardForGate.getEmpty()

        // The request runs on the io scheduler and results come back on the main thread, because
        // both handlers touch the view.
        disposables.add(
            paymentProvider.createCommonCardObservable(gateCard)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onLoadWebAuthInfoSuccess(it as CommonCard) }, { onLoadWebAuthInfoFailure(it as Throwable) }))
    }

    /**
     * Picks the next step from the result type; any other result, including null, leads to no
     * action.
     */
    private fun onAddAppCardSuccess(card: CommonCard?) {
        when (card) {
            is CardForStorage -> {
                //токен получен, перейти на следующий экран
                listener?.onCardStored()
            }
            is CardForGate -> {
                //На данной итерации уже надо решить что данное состояние подразумевает:
                //1. запрос авторизации на апп
                //2. запрос на авторизацию в вебе

                gateCard = card

                // Web authorization is checked first, so a card asking for both goes to the web
                // page; a card asking for neither leads to no action.
                if (card.requiresWebAuthorization()) {
                    //Падаем на вебку, чтобы авторизовать карту.
                    paymentProvider.setPaymentDescription(card.authorizationPath)

                    view.refresh()

                    view.finishScreen()
                    view.setProgressVisible(false)
                    view.setFormEnabled(false)

                    view.showOptions(card.authorizationPath, createWebAuthListener())
                } else if (card.requiresAppAuthorization()) {
                    //команда на авторизацию
                    listener?.onRequireAppAuthorization()
                }
            }
        }
    }

    /**
     * Only notifies the listener; the stored card itself is not used here.
     */
    private fun onAuthorizeCardSuccess(card: CardForStorage) {
        listener?.onCardStored()
    }

    /**
     * Shows the card input with a message whose action runs the fill check, then enables the input
     * fields.
     */
    private fun showAppCardForm() {
        view.setFormEnabled(false)
        view.showCardType(createCardInputListener())
        view.showMessage(
                context.getString(R.string.select_payment_options_add_card),
                true,
                createFillWarningAction())
        view.setInputEnabled(true)
    }

    /**
     * Restores progress, input and button so the user can try again; this dialog offers no retry
     * action.
     */
    private fun onAuthorizeCardFailure(e: Throwable) {
        view.setProgressVisible(false)
        view.setInputEnabled(true)
        view.setActionButtonState(true)
        view.showConfirmDialog(
                context.getString(R.string.activity_add_card_error),
                context.getString(R.string.app_error_dialog_btn),
                null)
        loggingProvider.logError(e)
    }

    /**
     * The retry action repeats the fill check and resubmits with whatever params now hold.
     */
    private fun onAddAppCardFailure(e: Throwable) {
        view.setProgressVisible(false)
        view.setInputEnabled(true)
        view.setActionButtonState(true)
        view.showConfirmDialog(
                context.getString(R.string.activity_add_card_error),
                context.getString(R.string.chat_msg_send_error_repeat),
                {
                    if (isFormFilled() && mode == AddCardContract.Mode.TYPE_APP) {
                        submitAppCard()
                    } else {
                        view.showConfirmDialog(
                                context.getString(R.string.activity_add_card_need_to_fill_warning),
                                context.getString(R.string.app_error_dialog_btn),
                                null)
                    }
                })
        loggingProvider.logError(e)
    }

    /**
     * Progress stays visible in the CardForGate branch until the page listener hides it; any other
     * card type is treated as an error with a retry.
     */
    private fun onLoadWebAuthInfoSuccess(card: CommonCard) {
        if (card is CardForGate) {
            view.setFormEnabled(false)
            view.showOptions(card.authorizationPath, createWebAuthListener())
        } else {
            view.showConfirmDialog(
                    context.getString(R.string.activity_add_card_error),
                    context.getString(R.string.chat_msg_send_error_repeat),
                    { loadWebAuthInfo() })
        }
    }

    /**
     * Unlike the success path, this re-enables the form as well as input and button before
     * offering a retry.
     */
    private fun onLoadWebAuthInfoFailure(e: Throwable) {
        view.setProgressVisible(false)
        view.setInputEnabled(true)
        view.setActionButtonState(true)
        view.setFormEnabled(true)
        view.showConfirmDialog(
                context.getString(R.string.activity_add_card_error),
                context.getString(R.string.chat_msg_send_error_repeat),
                { loadWebAuthInfo() })
        loggingProvider.logError(e)
    }

    /**
     * NONE, meaning neither payment setting is on, ends in a dialog whose OK calls
     * listener.onFinish.
     */
    private fun dispatchByMode() {
        when (mode) {
            AddCardContract.Mode.TYPE_APP -> showAppCardForm()
            AddCardContract.Mode.TYPE_WEB -> {
                //Проверить наличие данных об авторизации. Если присутствуют на чекауте - значит, делаем
                //вебочку и заливаем данные внутрь для взаимодействия. В противном случае, пока что не понятно что
                //делать.

                if (!authorizationPath.isNullOrEmpty()) {
                    view.setFormEnabled(false)
                    view.showOptions(authorizationPath, createWebAuthListener())
                } else {
                    loadWebAuthInfo()
                }

            }
            else -> showCannotCancelDialog()
        }
    }

    private fun showCannotCancelDialog() {
        view.setFormEnabled(true)
        view.showConfirmDialog(
                context.getString(R.string.dialog_about_unable_to_cancel_order_title),
                context.getString(R.string.app_error_dialog_btn),
        {
            listener?.onFinish()
        })
        // Called right after the dialog is shown, not from its OK action.
        view.finishScreen()
    }

    /**
     * Reached only after an isFormFilled and TYPE_APP check, so the card is built from filled
     * fields; input and button stay disabled while the request runs.
     */
    private fun submitAppCard() {
        view.setProgressVisible(true)
        view.setInputEnabled(false)
        view.setActionButtonState(false)

        val card = CardForGate(params.cardNumber, params.owner, params.expiration, params.cvv)
        gateCard = card //Это карточка для проверки
        disposables.add(paymentProvider.createCommonCardObservable(card)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onAddAppCardSuccess(it as CommonCard?) }, { onAddAppCardFailure(it as Throwable) }))

    }

    override fun needsWebAuthorization(): Boolean {
        // True in web mode or when the last gate card asked for web authorization; in app mode
        // before any submit, gateCard is null and this gives false.
        return paymentProvider.isWebformPayment() || (gateCard?.requiresWebAuthorization() ?: false)
    }

    override fun isCardFlag() = paymentProvider.isCardFlag()

    override fun onStart() {
        //nothing else
    }

    override fun onStop() {
        // Publishes false on the payment manager's subject each time the screen stops.
        paymentProvider.getPaymentSubject().onNext(false)
    }

    override fun onContinue() {
        // Recomputed on every continue, so a change in payment settings applies the next time the
        // screen resumes.
        mode = resolveMode()

        dispatchByMode()
    }

    override fun initTopBar(topBarView: TopBarView, tabletCallback: Callback?) {
        view.initTopBar(
                topBarView,
                tabletCallback,
                context.getString(R.string.select_payment_options_add_card))
    }

    override fun openScreen(activity: BaseActivity2, classOfScreen: Class<*>) {
        // Reports this screen to analytics with an empty Bundle.
        analyticsProvider.setCurrentScreen(activity, Screens.ADD_CARD, classOfScreen, Bundle())
    }

    override fun onDetach() {
        view.refresh()
        // Cancels pending requests so their callbacks do not reach a detached view.
        disposables.dispose()
    }

    override fun setListener(listener: AddCardContract.Listener) {
        this.listener = listener
    }

    override fun createCardAuthListener(): CardAuthDialog.CardAuthListener {

        return object : CardAuthDialog.CardAuthListener {
            override fun onCancel() {
                //заглушка
            }
            override fun onOk(value: String?) {
                // A null or empty code is ignored without feedback, and onCancel also does
                // nothing, so the dialog's result only matters when text is entered.
                value?.let {
                    if (it.isNotEmpty()) {
                        view.setProgressVisible(true)
                        view.setInputEnabled(false)
                        view.setActionButtonState(false)

                        //Проверить пришедшую информацию на верность. Придет CardForStorage, если все хорошо
                        disposables.add(
                                paymentProvider.addCardObservable(gateCard, it)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(
                                                { onAuthorizeCardSuccess(it as CardForStorage) },
                                                { onAuthorizeCardFailure(it as Throwable) }))

                    }
                }
            }

        }

    }

    override fun setAuthorizationPath(path: String?) {
        authorizationPath = path
    }

    override fun isAppMode(): Boolean = mode == AddCardContract.Mode.TYPE_APP

    /**
     * Mutable holder for trimmed input; each field stays null until its first change callback.
     */
    data class AddCardParamsKeeper(
            var cardNumber: String? = null,
            var owner: String? = null,
            var expiration: String? = null,
            var cvv: String? = null)
}
