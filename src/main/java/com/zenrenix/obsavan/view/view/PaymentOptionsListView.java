/*
 * Builds a scrollable list of payment-method rows and records the user's choice, either in the
 * shared PaymentOptions from PaymentManager or, during order edit, in a separate
 * PaymentOptionsForEdit. The rows cover promo link, bonus link, entity and individual balances,
 * family, cash, QR, Google Pay, saved cards, add-card, SberPay and SBP. refresh() empties the
 * container and re-adds every row in a fixed order, then updatePaymentViews() and bindCardViews()
 * restyle the rows by asking isPaymentTypeUsed which option is active. viewState decides which
 * screen's rules apply and which client getSelectedClientInfo returns. Adding and deleting cards
 * run through RxJava subscriptions kept in one CompositeDisposable, with results delivered on the
 * main thread and reported to an optional PaymentOptionsCallback. Attaching starts card and promo
 * loading, and detaching clears subscriptions and the progress dialog.
 */
package com.zenrenix.obsavan.view.view;

import app.order.OrderFacade;

import dialog.DialogFragmentBase;
import dialog.ObsavanBaseDialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForGate;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.provider.payment_provider.models.CommonCard;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewPropertyTween;
import com.zenrenix.obsavan.view.activities.FinishOrderActivity;
import com.zenrenix.obsavan.view.activities.base.BaseActivity;
import com.zenrenix.obsavan.view.activities.base.DialogsActivity;
import com.zenrenix.obsavan.view.view.main_menu.LinkToPaymentOptionView;
import com.zenrenix.obsavan.view.view.main_menu.PaymentOptionsMenuView;

import app.analytics.AnalyticsManager;
import app.drararex.DraraRexManager;
import app.dialogs4.CardAgreementDialog;
import dialogs.ProgressDialog;
import app.map.descriptor.OrderScreen2;
import app.payment.PaymentManager;
import app.promotion.PromoCodeController;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import androidx.appcompat.app.AppCompatActivity;
import io.reactivex.rxjava3.core.Completable;

/**
 * Most methods branch on viewState, editedPaymentOptions and listener, which the host sets through
 * the setters near the end. onAttachedToWindow already reads viewState in loadCardsWithTimeout and
 * loadPromoCodesIfMain, so setViewState has to run before attach for those loads to follow the
 * intended screen.
 */
public class PaymentOptionsListView extends PaymentMethodView {

    public NestedScrollView     scrollView;
    public TextView titleView;
    public LinearLayout         container;

    /**
     * Row fields are reassigned each time refresh() rebuilds the container. Several add methods
     * set their field to null when the row is not offered, so the methods that update these rows
     * mostly check for null before touching them.
     */
    public PaymentOptionView cashView;
    public PaymentOptionView googlePayView;
    public PaymentOptionView addCardView;
    public PaymentOptionView loadingCardView;
    /**
     * Optional host callback; every call made on it in this class is guarded by a null check, so a
     * view without a listener still selects options but reports nothing.
     */
    public PaymentOptionsCallback listener;

    /**
     * onScrollChanged forwards scroll state only while this is true; onDetachedFromWindow resets
     * it to false through setActive.
     */
    public boolean active;

    public PaymentOptionView sberView;
    public PaymentOptionView sbpView;
    public PaymentOptionView qrView;
    public PaymentOptionView familyView;
    /**
     * refresh() always creates both balance rows before updatePaymentViews runs.
     * updateBalanceViews dereferences them without null checks, so it relies on that order.
     */
    public IndividualOptionView individualView;
    public IndividualOptionView entityView;
    public LinkToPaymentOptionView bonusView;
    public LinkToPaymentOptionView promoView;

    /**
     * Stops showCardsLoadingDialog from committing a second progress dialog while one is up;
     * hideProgressDialog resets it.
     */
    public boolean progressShown;
    /**
     * Reset to false on attach and set to true by finishBalanceUpdate once individualView exists;
     * while true, showBalanceProgress leaves the balance rows without spinners.
     */
    public boolean userDataLoadComplete;
    /**
     * Re-entrancy guard for refreshCards, so a nested call during the rebuild returns at once
     * instead of clearing card rows mid-loop.
     */
    public boolean               refreshingCards;
    /**
     * Set by confirmCardDelete and read by deleteSelectedCard when the user confirms, so it holds
     * the card from the most recent confirmation dialog.
     */
    public CardForStorage        cardToDelete;
    /**
     * When non-null and viewState is ORDER_EDIT, selections write here instead of the shared
     * options; see isOrderEdit.
     */
    public PaymentOptionsForEdit editedPaymentOptions;
    public OrderScreen2          viewState = OrderScreen2.MAIN_SCREEN;

    /**
     * Kept parallel to cards by index: bindCardViews pairs cards.get(i) with cardViews.get(i), so
     * refreshCards rebuilds both lists together.
     */
    public final List<PaymentOptionView> cardViews              = new ArrayList<>();

    public       List<CardForStorage> cards                   = new ArrayList<>();
    /**
     * Snapshot of the payment type at construction; isPaymentTypeChanged compares the current type
     * against it.
     */
    public       String               initialPaymentType;

    /**
     * Cleared on detach. The adding and deleting subscriptions are removed from it before they are
     * replaced, so at most one of each kind is live.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Also added to disposables, but tracked separately so disposeLoadCards can cancel a pending
     * timed card load, as reloadOptions does before starting a new one.
     */
    public       Disposable          loadCardsDisposable;
    /**
     * Not added to the composite; disposePaymentSubscription releases it on detach, and
     * subscribePaymentSubject replaces it on each attach.
     */
    public       Disposable          paymentSubjectDisposable;
    private      Disposable          addingCardDisposable;
    private      Disposable          deletingCardDisposable;

    /**
     * Only inflates and wires the layout through initView; subscriptions and loads start in
     * onAttachedToWindow, and rows appear only after the first refresh().
     */
    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }


    /**
     * Above API level R (30) overscroll is always on; on R and below it is turned off for the
     * scroll view.
     */
    private void updateOverScrollMode() {
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel > Build.VERSION_CODES.R) {
            scrollView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * The title shows only on ORDER_EDIT; on other screens it is cleared and set to GONE, so it
     * takes no layout space.
     */
    private void updateTitle() {
        if (viewState == OrderScreen2.ORDER_EDIT) {
            titleView.setText(R.string.nav_item_payments_methods);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Follow-up step after the card list is loaded; the loaded list itself is not used.
     */
    public static CompletableSource loadCardsForList(PaymentManager paymentManager, List clientInfo) {
        // ignoreElements drops the emitted items, so the chain built in loadCardsWithTimeout
        // finishes only when loadFamilyPayments(true) completes or fails.
        return paymentManager.loadFamilyPayments(true)
                             .ignoreElements();
    }
    /**
     * With no created order the user counts as the owner, so the cards loading dialog still shows
     * before an order exists.
     */
    private boolean isOrderOwner() {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        return createdOrder == null || createdOrder.isOrderOwner();
    }

    /**
     * Replaces all card rows with one placeholder row that shows a progress indicator while an add
     * or delete runs. removeCardViews first drops any earlier placeholder, so at most one is in
     * the container.
     */
    private void showLoadingCard() {
        removeCardViews();
        loadingCardView = new PaymentOptionView(getContext());
        // The icon is fetched through the inherited runInBackground; loadUncheckedBankCardIcon
        // applies it on the UI thread and gives up if loadingCardView has become null.
        runInBackground(this::loadUncheckedBankCardIcon);
        loadingCardView.setTitle(R.string.select_payment_options_updating_cards);
        loadingCardView.setActiveTitle(false);
        loadingCardView.setCardProgress(true);
        loadingCardView.setRemoveCardImageVisibility(false);
        container.addView(loadingCardView);
    }
    /**
     * Hooks the view tree's scroll callback, so every scroll of the list re-evaluates
     * onScrollChanged.
     */
    private void initScrollListener() {
        scrollView.getViewTreeObserver()
                  .addOnScrollChangedListener(this::onScrollChanged);
    }
    public static void logError(Throwable throwable) {
        ErrorLogger.getInstance()
                   .logError(throwable);
    }
    /**
     * Switches the add-card row between enabled and disabled look and clickability. The add flows
     * disable it on click, and every success, error and dismiss path calls it again with true.
     * Does nothing when the row was not created.
     */
    private void setAddCardEnabled(boolean enable) {
        if (null == addCardView) {
            return;
        }
        addCardView.setTitle(R.string.select_payment_options_add_card);
        if (enable) {
            runInBackground(this::loadAddCardCheckedImage);
            addCardView.setActiveTitle(true);
            runInBackground(this::loadAddBankCardCheckedIcon);
            addCardView.setClickable(true);
        } else {
            runInBackground(this::loadAddCardUncheckedImage);
            addCardView.setActiveTitle(false);
            runInBackground(this::loadAddBankCardUncheckedIcon);
            addCardView.setClickable(false);
        }
    }

    /**
     * Family simple users need both the family-level cashless switch and their own cashless flag.
     * Example: isFamilyAccountUseCashless false and isUseCashlessAccount true gives false, while
     * the same flags for a non-family user give true.
     */
    public static boolean isCashlessAccountUsable(ClientInfo clientInfo) {
        if (null == clientInfo) {
            return false;
        }

        if (clientInfo.isFamilyAccountForSimpleUser()) {
            return clientInfo.isFamilyAccountUseCashless() && clientInfo.isUseCashlessAccount();
        }

        return clientInfo.isUseCashlessAccount();
    }

    /**
     * Alpha of the SberPay icon (255 or 75) is set in loadSberIcon on a background call; the title
     * and clickability change here at once.
     */
    private void setSberEnabled(boolean enable) {
        if (null == sberView) {
            return;
        }
        sberView.setTitle(R.string.add_sber_pay);
        runInBackground(() -> loadSberIcon(enable));
        if (enable) {
            sberView.setActiveTitle(true);
            sberView.setClickable(true);
        } else {
            sberView.setActiveTitle(false);
            sberView.setClickable(false);
        }
    }
    /**
     * Returns early when the view is detached or the manager has no status subject.
     * CompositeDisposable.remove also disposes the earlier subscription, so only the newest one
     * delivers add results.
     */
    private void getAddingCardUpdates() {
        Observable statusSubject = PaymentManager.getInstance()
                                          .getStatusSubject();
        if (!isAttachedToWindow() || null == statusSubject) {
            return;
        }
        if (addingCardDisposable != null) {
            disposables.remove(addingCardDisposable);
        }
        // Emissions are cast to Boolean for onCardAddResult; errors go to onAddCardError, which
        // re-enables all three add buttons.
        addingCardDisposable = statusSubject.subscribeOn(Schedulers.io())
                                      .observeOn(AndroidSchedulers.mainThread())
                                      .subscribe(given0 -> onCardAddResult((Boolean) given0),
                                          given0 -> onAddCardError((Throwable) given0));
        disposables.add(addingCardDisposable);
    }

    /**
     * Confirm re-enables card, SberPay and SBP buttons; dismiss re-enables only card and SberPay.
     * A confirmation with a code is forwarded to listener.onMessage.
     */
    private CardAgreementDialog.AgreementListener getCardAgreementDialogListener() {
        return new CardAgreementDialog.AgreementListener() {
            @Override
            public void onConfirm() {
                setAddCardEnabled(true);
                setSberEnabled(true);
                setSbpEnabled(true);
            }
            @Override
            public void onMessage(int messageId) {
                requestPermissionsFor(messageId);
            }
            @Override
            public void onConfirmWithCode(String code) {
                if (listener != null) {
                    listener.onMessage(code);
                }
            }
            @Override
            public void onDismiss() {
                setAddCardEnabled(true);
                setSberEnabled(true);
            }
        };
    }

    /**
     * Same as the card agreement listener except that a confirmation with a code shows the
     * phone-number message instead of going to the listener.
     */
    private CardAgreementDialog.AgreementListener getCardAgreementDialogListenerForSber() {
        return new CardAgreementDialog.AgreementListener() {
            @Override
            public void onConfirm() {
                setAddCardEnabled(true);
                setSberEnabled(true);
                setSbpEnabled(true);
            }

            @Override
            public void onMessage(int messageId) {
                requestPermissionsFor(messageId);
            }

            @Override
            public void onConfirmWithCode(String code) {
                showPhoneNumberMessage(code);
            }

            @Override
            public void onDismiss() {
                setAddCardEnabled(true);
                setSberEnabled(true);
            }
        };
    }


    /**
     * Family simple users see only the gate owner's cards, and none when family card use is off;
     * other clients get their own list. Both lists pass through isCardVisible, and a null client
     * yields an empty list.
     */
    private List <CardForStorage> getCards() {
        ClientInfo clientInfo = getSelectedClientInfo();

        if (null == clientInfo) {
            return new ArrayList <>();
        }

        if (clientInfo.isFamilyAccountForSimpleUser()) {
            if (clientInfo.isFamilyAccountUseBankCard()) {
                String paymentGateOwnerId = clientInfo.getPaymentGateOwnerId();
                List <CardForStorage> storages = PaymentManager.getInstance()
                                                    .getCardsForGate(paymentGateOwnerId);
                return filterVisibleCards(storages);
            } else {
                return new ArrayList <>();
            }
        } else {
            List <CardForStorage> storages = PaymentManager.getInstance()
                                                    .getCards();
            return filterVisibleCards(storages);
        }
    }

    /**
     * Builds up to three lines joined by newlines: the available cashless amount, the remaining
     * minimum limit, and the maximum cashless share of this trip. Returns an empty string when
     * there is no client, which the callers treat as no comment.
     */
    private String getCashLessComment() {
        ClientInfo clientInfo = getSelectedClientInfo();
        if (null == clientInfo) {
            return "";
        }
        StringBuilder comment = new StringBuilder();
        PaymentManager instance = PaymentManager.getInstance();
        String format = instance.getMaxSum();
        // The first line needs a non-empty max-sum text, a client using the minimum limit and a
        // visible balance. With support mode on, it formats the commission rate instead of the
        // max-sum text.
        if (!TextUtils.isEmpty(format) && clientInfo.useCashlessMinLimit() && clientInfo.isObsavanCanViewBalance()) {
            if (OrderFacade.getInstance()
                           .isSupportOn()) {
                Object[] objArr = { instance.formatSum(instance.getCommissionRate()) };
                comment.append(getContext().getString(R.string.activity_balance_cashless_available, objArr));
            } else {
                comment.append(getContext().getString(R.string.activity_balance_cashless_available, format));
            }
        }
        if (clientInfo.useCashlessLeft()) {
            // The remaining amount is formatted with the manager's pattern; in support mode the
            // line shows formatSum of getMinSum instead of that text.
            String format2 = String.format(instance.getFormatPattern(), clientInfo.getCashlessLeft());
            if (!TextUtils.isEmpty(format2)) {
                if (comment.length() > 0) {
                    comment.append("\n");
                }
                if (OrderFacade.getInstance()
                               .isSupportOn()) {
                    Object[] objArr2 = { instance.formatSum(instance.getMinSum()) };
                    comment.append(getContext().getString(R.string.activity_balance_cashless_min_limit, objArr2));
                } else {
                    comment.append(getContext().getString(R.string.activity_balance_cashless_min_limit, format2));
                }
            }
        }
        if (clientInfo.isUseCashlessAccount() && clientInfo.isUseMaxCashlessAmount()) {
            OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance()
                                                             .getPreliminaryInfo();
            // On order edit and finish screens an empty OrderPreliminaryInfo replaces the facade's
            // info; getTotalSumForCost reads totals from the payment options there and does not
            // use the cost it is given.
            if (isOrderEdit() || isFinishOrderScreen()) {
                preliminaryInfo = new OrderPreliminaryInfo();
            }
            CrewType currentCrewType = DraraRexManager.getInstance()
                                                       .getCurrentCrewType();
            if (preliminaryInfo != null && currentCrewType != null) {
                double todayCost = getTotalSumForCost(instance, clientInfo, preliminaryInfo.getCostForCrewGroup(currentCrewType));
                // The cap passed to getHelperRate is chosen as follows. With the minimum limit on,
                // it is the max cashless sum when one is set, otherwise the minimum limit; with it
                // off, it is the max cashless sum when set, otherwise the whole trip cost.
                // Example: both flags off and todayCost 500 gives a cap of 500, passed with
                // getMaxCashlessPercent.
                double cashlessUsed = instance.getHelperRate(todayCost, clientInfo.useCashlessMinLimit() ? clientInfo.isUseMaxCashlessSum() ? clientInfo.getMaxCashlessSum() : clientInfo.getCashlessMinLimit() : clientInfo.isUseMaxCashlessSum() ? clientInfo.getMaxCashlessSum() : todayCost, clientInfo.getMaxCashlessPercent());
                // A zero or negative result adds no line, so the comment can stay empty and the
                // row then shows none.
                if (cashlessUsed > 0) {
                    if (!comment.toString()
                                .isEmpty()) {
                        comment.append("\n");
                    }
                    comment.append(getContext().getString(R.string.activity_balance_cashless_max_used, instance.formatBonus(cashlessUsed)));
                }
            }
        }
        return comment.toString();
    }

    /**
     * Same replace-then-subscribe pattern as getAddingCardUpdates, but on the card subject and
     * with no attachment check. Results go to onCardDeleted and errors to onDeleteCardError.
     */
    private void getDeletingCardUpdates() {
        if (deletingCardDisposable != null) {
            disposables.remove(deletingCardDisposable);
        }
        deletingCardDisposable = PaymentManager.getInstance()
                                       .getCardSubject()
                                       .subscribeOn(Schedulers.io())
                                       .observeOn(AndroidSchedulers.mainThread())
                                       .subscribe(given0 -> onCardDeleted((Boolean) given0),
                                           given0 -> onDeleteCardError((Throwable) given0));
        disposables.add(deletingCardDisposable);
    }
    /**
     * Adapts enableAddCardButtons to the tween end callback used by the SberPay dialogs and the
     * pay-wait dialog; it re-enables card and SberPay, not SBP.
     */
    private ViewPropertyTween.EndListener getEndListener() {
        return this::enableAddCardButtons;
    }
    private BaseActivity.FinishCallback getFamilyEditClickListener() {
        return this::postFamilyEdit;
    }
    /**
     * Start callback for the SberPay dialogs; it runs the same phone check and addCard path as the
     * plain add-card button.
     */
    private ViewPropertyTween.EndListener getStartListener() {
        return this::onAddCardRequested;
    }
    /**
     * Delay before card loading in loadCardsWithTimeout: 2000 ms when hosted by
     * FinishOrderActivity, otherwise 1000 ms.
     */
    private long getTimeOut() {
        Context context = getContext();
        return context instanceof FinishOrderActivity ? 2000L : 1000L;
    }

    /**
     * When the client has no referral code from other users but the controller still holds one,
     * resets promo state and rebuilds the list so the promo row no longer shows that code.
     */
    private void clearPromoIfNoReferral() {
        ClientInfo clientInfo = ClientInfoManager.getInstance()
                                                 .getCurrentClient();
        if (clientInfo != null) {
            String referralCode = PromoCodeController.getInstance()
                                                     .getReferralCode();
            String refCodeFromUsers = clientInfo.getRefCodeFromUsers();
            if ((refCodeFromUsers == null || refCodeFromUsers.isEmpty()) && referralCode != null && !referralCode.isEmpty()) {
                PromoCodeController.getInstance()
                                   .resetState();
                refresh();
            }
        }
    }

    private void initView()
    {
        // Inflates with attachToRoot true, so the layout's children become children of this view
        // and findViewById below finds them.
        LayoutInflater.from( getContext()).inflate( R.layout.layout_payment_options_list_view, this, true );

        titleView = findViewById( R.id.payments_view_title);
        container = findViewById( R.id.payment_options_list_layout);
        scrollView = findViewById( R.id.scroller);

        // Taken before any user action in this view, so isPaymentTypeChanged reports changes made
        // while the list was open.
        initialPaymentType = PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType();

        AnalyticsManager.getInstance().logSplashShown();
        initScrollListener();
        updateOverScrollMode();
    }
    /**
     * Runs scrollToBottom 500 ms later through the scroll view's message queue. onAddingCard calls
     * it right after appending the placeholder row at the end of the card rows.
     */
    private void scheduleScrollToBottom() {
        if (null == scrollView) {
            return;
        }
        scrollView.postDelayed(this::scrollToBottom, 500L);
    }

    /**
     * Family simple users get no SberPay row. Others get one only when card payments are
     * supported, no SberPay card exists yet, a super user is available and SberPay is available.
     * The second early return leaves sberView as it was.
     */
    private void addSberOption() {
        if (isFamilySimpleUser(false)) {
            sberView = null;
            return;
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.isCardPaymentSupported() || paymentManager.hasSberPayCard() || !isSuperUserAvailable() || !isSberPayAvailable()) {
            return;
        }
        sberView = new PaymentOptionView(getContext());
        setSberEnabled(true);
        // The click lambda captures this PaymentManager instance, which onSberAddClick uses for
        // its flags and limit check.
        sberView.setClickListener(view -> onSberAddClick(paymentManager, view));
        sberView.setRemoveCardImageVisibility(false);
        sberView.setRippleBackground();
        container.addView(sberView);
    }

    /**
     * Writes the card into the shared options, then restyles. On the finish screen it also marks
     * the card sum changed and reports CARD; on the main screen it reports the card id through
     * onCardSelected. Other screens get no listener call.
     */
    private void setUseCard(String cardId) {
        PaymentManager.getInstance().getPaymentOptions().setUseCard(cardId);
        refreshPaymentOptions();
        if (viewState == OrderScreen2.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().setCardSumChanged();
            if (listener != null) {
                listener.onPaymentOptionSelected(PaymentType.CARD);
            }
        } else if (viewState == OrderScreen2.MAIN_SCREEN && listener != null) {
            listener.onCardSelected(cardId);
        }
    }

    /**
     * Edit-mode counterpart that writes into editedPaymentOptions and always reports CARD; the
     * guard makes it do nothing outside order edit.
     */
    private void setUseCardForOrderEdit(String cardId) {
        if (isOrderEdit()) {
            editedPaymentOptions.setUseCard(cardId);
            refreshPaymentOptions();
            if (listener != null) {
                listener.onPaymentOptionSelected(PaymentType.CARD);
            }
        }
    }
    /**
     * Stores the SberPay card with setUseSber rather than setUseCard, so in edit mode SberPay is
     * kept apart from plain cards.
     */
    private void setUseSberForOrderEdit(String cardId) {
        if (isOrderEdit()) {
            editedPaymentOptions.setUseSber(cardId);
            refreshPaymentOptions();
            if (listener != null) {
                listener.onPaymentOptionSelected(PaymentType.SBER);
            }
        }
    }
    /**
     * Like addSberOption but gated on the payment system being available and no SBP card existing;
     * there is no separate SBP availability check.
     */
    private void addSbpOption() {
        if (isFamilySimpleUser(false)) {
            sbpView = null;
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();

        boolean skipCreation = !paymentManager.isPaymentSystemAvailable()
                                || paymentManager.hasSbpCard()
                                || !isSuperUserAvailable();

        if (skipCreation) {
            return;
        }

        sbpView = new PaymentOptionView(getContext());
        setSbpEnabled(true);
        sbpView.setClickListener(view -> onSbpAddClick(paymentManager, view));
        sbpView.setRemoveCardImageVisibility(false);
        sbpView.setRippleBackground();
        container.addView(sbpView);
    }
    /**
     * Creates the individual balance row every time. The title names a plain individual only for
     * clients without employees and outside a family simple account; otherwise the family title is
     * used. Tapping selects CASHLESS.
     */
    public final void addIndividualOption() {
        individualView = new IndividualOptionView(getContext());
        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
        ClientInfo clientInfo = getSelectedClientInfo();
        if (clientInfoManager.hasClientsLoaded() && clientInfo != null) {
            if (!clientInfo.hasEmployees() && !clientInfo.isFamilyAccountForSimpleUser()) {
                individualView.setTitle(R.string.activity_balance_item_client_type_individual);
            } else {
                individualView.setTitle(R.string.nav_item_favorites_family_msg);
            }
            individualView.setSubTitle(clientInfo.getName());
        }
        individualView.setClickListener(this::onIndividualClicked);
        // The captured clientInfo is the one selected at build time; onIndividualAddFunds asks the
        // listener only when that client can refill the balance by bank card.
        individualView.setAddFundsClickListener(v -> onIndividualAddFunds(clientInfo, v));
        container.addView(individualView);
        String commentValue = getCashLessComment();
        // The cashless comment appears only when it is non-empty and the client may view the
        // balance; otherwise any old comment is cleared.
        if (!commentValue.isEmpty() && clientInfo != null && clientInfo.isObsavanCanViewBalance()) {
            individualView.setComment(commentValue);
        } else {
            individualView.setComment(null);
        }
        // Both amounts are refreshed here. entityView already exists because refresh() adds the
        // entity row just before this one.
        updateIndividualAmount();
        updateEntityAmount();
        // Family edit mode shows only on MAIN_SCREEN and only when isFamilyEditAllowed holds; its
        // click runs postFamilyEdit.
        individualView.setFamilyEditMode(isFamilyEditAllowed() && viewState == OrderScreen2.MAIN_SCREEN, getFamilyEditClickListener());
    }
    public final void onIndividualClicked(View view) {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    /**
     * Outside the finish screen only the shared options and the row styling change; the listener
     * hears about it only on the finish screen, after the cash sum is marked changed.
     */
    public final void selectCash() {
        PaymentManager.getInstance().getPaymentOptions().setUseCash();
        refreshPaymentOptions();
        if (viewState == OrderScreen2.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().setCashSumChanged();
            if (listener != null) {
                listener.onPaymentOptionSelected(PaymentType.CASH);
            }
        }
    }

    /**
     * Family simple users get no row and googlePayView becomes null. During order edit no row is
     * added and the field is left unchanged. Otherwise the row appears when isGooglePayVisible
     * holds.
     */
    public final void addGooglePayOption() {
        if (isFamilySimpleUser(true)) {
            googlePayView = null;
        } else if (isOrderEdit()) {
        } else if (isGooglePayVisible()) {
            PaymentManager instance = PaymentManager.getInstance();
            googlePayView = new PaymentOptionView(getContext());
            googlePayView.setTitle("Google Pay");
            googlePayView.setRemoveCardImageVisibility(false);
            googlePayView.setClickListener(this::onGooglePayClicked);
            container.addView(googlePayView);
            boolean useGooglePay = instance.getPaymentOptions().useGooglePay();
            googlePayView.setActiveTitle(useGooglePay);
            String bonusLabel = instance.getBonusText();
            // A label of exactly "0" is treated like an empty label, so no commission comment is
            // shown.
            if (!TextUtils.isEmpty(bonusLabel) && !bonusLabel.equals("0")) {
                googlePayView.setComment(getContext().getString(R.string.select_payment_options_card_commission, bonusLabel));
            }
        }
    }

    public final void onIndividualAddFunds(ClientInfo clientInfo, View view) {
        if (listener != null && null != clientInfo && clientInfo.isCanRefillBalanceByBankCard()) {
            listener.onAddFundsRequested();
        }
    }

    /**
     * Unlike the shared path, this marks the cash sum changed and reports CASH on every screen
     * while editing.
     */
    public final void selectCashInOrderEdit() {
        if (isOrderEdit()) {
            editedPaymentOptions.setUseCash();
            editedPaymentOptions.setCashSumChanged();
            refreshPaymentOptions();
            if (listener != null) {
                listener.onPaymentOptionSelected(PaymentType.CASH);
            }
        }
    }
    /**
     * The promo row appears only on MAIN_SCREEN, outside order edit, for a selected client who is
     * not a family simple user, and only when promo codes can be used.
     */
    public final void addPromoLink() {
        if (isOrderEdit()) {
            return;
        }
        ClientInfo clientInfo = getSelectedClientInfo();
        boolean enabled = PromoCodeController.getInstance()
                                              .canUsePromoCodes();
        boolean skipCreation = viewState != OrderScreen2.MAIN_SCREEN || clientInfo == null ||
                               clientInfo.isFamilyAccountForSimpleUser();
        if (skipCreation || !enabled) {
            return;
        }
        promoView = new LinkToPaymentOptionView(getContext());
        updatePromoTitle();
        updatePromoSubtitle();
        promoView.setVisibility(VISIBLE);
        runInBackground(this::loadPromoIcon);
        promoView.setIconPadding(R.dimen.smallest_margin);
        runInBackground(this::loadPromoLinkIcon);
        promoView.setClickListener(this::onPromoCodesClicked);
        container.addView(promoView);
        // When bonus payments are off, the promo row gets a small bottom margin. The params come
        // from the container after addView and are checked for null before use.
        if (!PaymentManager.getInstance()
                           .isBonusPaymentEnabled()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) promoView.getLayoutParams();

            if (params != null) {
                params.bottomMargin =
                    (int) getResources().getDimension(R.dimen.small_margin);
                promoView.setLayoutParams(params);
                requestLayout();
            }
        }
    }
    public final void onGooglePayClicked(View view) {
        selectPaymentType(PaymentType.GP, null);
    }
    /**
     * Mirrors selectCash: the cashless sum is marked changed and CASHLESS is reported only on the
     * finish screen.
     */
    public final void selectCashless() {
        PaymentOptions paymentOptions = PaymentManager.getInstance()
                                                      .getPaymentOptions();
        paymentOptions.setUseCashless();
        refreshPaymentOptions();
        if (viewState == OrderScreen2.FINISH_ORDER_SCREEN) {
            paymentOptions.setCashlessSumChanged();
            if (listener != null) {
                listener.onPaymentOptionSelected(PaymentType.CASHLESS);
            }
        }
    }
    /**
     * Gated by isCardPaymentAllowed, the same check updateQrState uses before restyling qrView.
     */
    public final void addQrOption() {
        if (!PaymentManager.getInstance()
                           .isCardPaymentAllowed()) {
            qrView = null;
            return;
        }
        qrView = new PaymentOptionView(getContext());
        qrView.setTitle(R.string.select_payment_options_qr);
        qrView.setClickListener(this::onQrClicked);
        container.addView(qrView);
        qrView.setRemoveCardImageVisibility(false);
    }

    public final void setPromoIcon(Drawable drawable) {
        promoView.setIcon(drawable);
    }

    /**
     * Edit-mode cashless selection: it marks the cashless sum changed and always reports CASHLESS
     * to the listener.
     */
    public final void selectCashlessInOrderEdit() {
        if (isOrderEdit()) {
            editedPaymentOptions.setUseCashless();
            editedPaymentOptions.setCashlessSumChanged();
            refreshPaymentOptions();
            if (listener != null) {
                listener.onPaymentOptionSelected(PaymentType.CASHLESS);
            }
        }
    }

    /**
     * Runs through runInBackground. The drawable is fetched off the caller, and the method stops
     * when there is none, the context is not an AppCompatActivity or the promo row is gone;
     * otherwise it posts setPromoIcon to the UI thread. The other load*Icon methods follow the
     * same pattern.
     */
    public final void loadPromoIcon() {
        Drawable drawable = getReferral();
        if (drawable == null) {
            return;
        }
        Context context = getContext();
        if (!(context instanceof AppCompatActivity) || promoView == null) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(() -> setPromoIcon(drawable));
    }

    /**
     * Without a stored phone it only asks for authorization and leaves the selection unchanged.
     * Otherwise it logs analytics, resets the analytics session and applies the selection.
     */
    public final void selectGooglePay() {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            requestPermissionsFor(R.string.auth_required);
            return;
        }
        PaymentManager.getInstance().getPaymentOptions().setUseGooglePay();
        Bundle bundle = new Bundle();
        AnalyticsManager.getInstance().logEventWithBundle("on_gpay_select", bundle);
        AnalyticsManager.getInstance().resetSession();
        refreshPaymentOptions();
        if (viewState == OrderScreen2.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().setCardSumChanged();
            if (listener != null) {
                listener.onPaymentOptionSelected(PaymentType.GP);
            }
        }
    }
    /**
     * Follows getSelectedClientInfo, so on finish and edit screens it checks the order's client
     * rather than the current client.
     */
    public boolean isEntityClient() {
        ClientInfo clientInfo = getSelectedClientInfo();
        return clientInfo != null && clientInfo.isEntityClientType();
    }
    public final void setPromoLinkIcon(Drawable drawable) {
        promoView.setLinkIcon(drawable);
    }

    public final void selectQr() {
        PaymentManager.getInstance().getPaymentOptions().setUseQR();
        refreshPaymentOptions();
        if (viewState == OrderScreen2.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().setCashSumChanged();
            if (listener != null) {
                listener.onPaymentOptionSelected(PaymentType.QR);
            }
        }
    }
    public boolean isIndividualClient() {
        ClientInfo clientInfo = getSelectedClientInfo();
        return clientInfo != null && clientInfo.isIndividualClientType();
    }
    public final void loadPromoLinkIcon() {
        Drawable promoLinkIcon = getAttrsMore();
        if (promoLinkIcon == null) {
            return;
        }
        Context context = getContext();
        if (!(context instanceof AppCompatActivity) || promoView == null) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(() -> setPromoLinkIcon(promoLinkIcon));
    }

    public final void selectQrInOrderEdit() {
        if (isOrderEdit()) {
            editedPaymentOptions.setUseQR();
            refreshPaymentOptions();
            if (listener != null) {
                listener.onPaymentOptionSelected(PaymentType.QR);
            }
        }
    }

    /**
     * The first check returns false for an entity client or a client who is not a family super
     * user. A null client passes it, and the result then depends only on the current employee.
     * Example: client is a family super user with employees and the employee is a super user
     * without employees, giving true.
     */
    public final boolean isFamilySuperUserWithoutEmployees() {
        ClientInfo clientInfo = ClientInfoManager.getInstance()
                                                 .getCurrentClient();
        if (clientInfo != null && (clientInfo.isEntityClientType() || !clientInfo.isFamilyAccountForSuperUser())) {
            return false;
        }
        ClientInfo currentEmployee = ClientInfoManager.getInstance()
                                                      .getCurrentEmployee();
        boolean isCurrentClientSuperUser = clientInfo != null && clientInfo.isFamilyAccountForSuperUser() &&
                                           !clientInfo.hasEmployees();
        boolean isCurrentEmployeeSuperUser = currentEmployee != null &&
                                             currentEmployee.isFamilyAccountForSuperUser() &&
                                             !currentEmployee.hasEmployees();
        return isCurrentClientSuperUser || isCurrentEmployeeSuperUser;
    }
    public final void onPromoCodesClicked() {
        if (listener != null) {
            listener.onPromoCodesOpened();
            AnalyticsManager.getInstance()
                            .logEventWithBundle("on_codes_opened", new Bundle());
        }
    }
    /**
     * A current client qualifies only when exactly one client is loaded and it has employees; the
     * current employee qualifies when it is a family super user with employees.
     */
    public final boolean isFamilyEditAllowed() {
        ClientInfo clientInfo = ClientInfoManager.getInstance()
                                                 .getCurrentClient();
        if (clientInfo != null && (clientInfo.isEntityClientType() || !clientInfo.isFamilyAccountForSuperUser())) {
            return false;
        }
        List <ClientInfo> clientInfos = ClientInfoManager.getInstance()
                                                         .getClients();
        ClientInfo currentEmployee = ClientInfoManager.getInstance()
                                                      .getCurrentEmployee();
        boolean isCurrentClientSuperUser = clientInfo != null && clientInfo.isFamilyAccountForSuperUser() &&
                                           clientInfos != null &&
                                           clientInfos.size() == 1 && clientInfo.hasEmployees();
        boolean isCurrentEmployeeSuperUser = currentEmployee != null &&
                                             currentEmployee.isFamilyAccountForSuperUser() &&
                                             currentEmployee.hasEmployees();
        return isCurrentClientSuperUser || isCurrentEmployeeSuperUser;
    }

    public final void onQrClicked(View view) {
        selectPaymentType(PaymentType.QR, null);
    }

    /**
     * Non-cancelable agreement dialog with the card listener. It shares its fragment tag with
     * showSberAgreement, so both register under one tag.
     */
    public final void showCardAgreement(String authCode) {
        CardAgreementDialog cardAgreementDialog = new CardAgreementDialog();
        cardAgreementDialog.setAgreementCode(authCode);
        cardAgreementDialog.setCancelable(false);
        cardAgreementDialog.setListener(getCardAgreementDialogListener());
        cardAgreementDialog.commitFragment( ((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }
    /**
     * Both conditions are needed: ORDER_EDIT without edited options falls back to the
     * shared-options paths.
     */
    public final boolean isOrderEdit() {
        return editedPaymentOptions != null && viewState == OrderScreen2.ORDER_EDIT;
    }
    public final void setLoadingCardImage(Drawable drawable) {
        loadingCardView.setImage(drawable, false, false);
    }
    public final void showSberAgreement(String authCode) {
        CardAgreementDialog cardAgreementDialog = new CardAgreementDialog();
        cardAgreementDialog.setAgreementCode(authCode);
        cardAgreementDialog.setCancelable(false);
        cardAgreementDialog.setListener(getCardAgreementDialogListenerForSber());
        cardAgreementDialog.commitFragment( ((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }
    public final boolean isFinishOrderScreen() {
        return viewState == OrderScreen2.FINISH_ORDER_SCREEN;
    }
    public final void loadUncheckedBankCardIcon() {
        Drawable drawable = getUncheckedBankCard();
        if (drawable == null) {
            return;
        }
        Context context = getContext();
        if (!(context instanceof AppCompatActivity) || loadingCardView == null) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(() -> setLoadingCardImage(drawable));
    }
    /**
     * Spinners are skipped once balances have arrived (userDataLoadComplete) or when the client
     * may not view balances. They show only on MAIN_SCREEN or ORDER_EDIT, and only on visible
     * balance rows.
     */
    public final void showBalanceProgress() {
        ClientInfo clientInfo = getSelectedClientInfo();
        if (userDataLoadComplete) {
            return;
        }
        if (clientInfo == null || !clientInfo.isObsavanCanViewBalance()) {
            return;
        }
        if (viewState == OrderScreen2.MAIN_SCREEN || viewState == OrderScreen2.ORDER_EDIT) {
            if (entityView != null && entityView.getVisibility() == VISIBLE) {
                entityView.setProgress(true);
            }
            if (individualView != null && individualView.getVisibility() == VISIBLE) {
                individualView.setProgress(true);
            }
        }
    }
    /**
     * Answers from editedPaymentOptions in order edit and from the shared options otherwise. CARD,
     * SBP and SBER all check useCard(cardId). In edit mode a positive cashless sum counts as
     * cashless use, so a cashless sum of 150 marks the CASHLESS row used even with cash selected,
     * and GP is always false there.
     */
    public final boolean isPaymentTypeUsed(PaymentType moneyType, String cardId) {
        if (moneyType == null) {
            return false;
        }
        if (isOrderEdit()) {
            switch (moneyType) {
                case CASH:
                    return editedPaymentOptions.useCash();
                case CASHLESS:
                    return editedPaymentOptions.useCashless() || editedPaymentOptions.useCashlessAndCash() || editedPaymentOptions.getCashlessSum() > 0;
                case CARD:
                case SBP:
                case SBER:
                    return editedPaymentOptions.useCard(cardId);
                case QR:
                    return editedPaymentOptions.useQR();
                default: return false;
            }
        } else {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            if (paymentOptions == null) {
                return false;
            }
            switch (moneyType) {
                case CASH:
                    return paymentOptions.useCash();
                case CASHLESS:
                    return paymentOptions.useCashless() || paymentOptions.useCashlessAndCash();
                case CARD:
                case SBP:
                case SBER:
                    return paymentOptions.useCard(cardId);
                case QR:
                    return paymentOptions.useQR();
                case GP:
                    return paymentOptions.useGooglePay();
                default:
                    return false;
            }
        }
    }

    /**
     * Does nothing when a dialog is already marked shown or the context cannot host fragments. The
     * dialog is non-cancelable and is later dismissed by tag in hideProgressDialog.
     */
    public final void showCardsLoadingDialog() {
        Context context  = getContext();
        if (progressShown || !(context instanceof AppCompatActivity)) {
            return;
        }
        progressShown = true;
        ProgressDialog obsavanProgressDialog = new ProgressDialog();
        obsavanProgressDialog.setCancelable(false);
        obsavanProgressDialog.setMessage( getContext().getString(R.string.payment_option_cards_load_msg));
        obsavanProgressDialog.commitFragment( ( (AppCompatActivity) context).getSupportFragmentManager(), "OBSAVAN_PROGRESS_DIALOG_TAG");
    }
    /**
     * Completion handler of loadCardsWithTimeout; it closes the dialog before rebuilding, so
     * refresh() runs without the modal on top.
     */
    public final void onCardsLoaded() {
        hideProgressDialog();
        refresh();
    }
    /**
     * Calls getParent().getParent(), so the view needs a parent whenever refresh() runs. It
     * reloads the menu only when the grandparent is a PaymentOptionsMenuView.
     */
    public final void refreshParentMenu() {
        ViewParent parent = getParent().getParent();
        if (!(parent instanceof PaymentOptionsMenuView)) {
            return;
        }
        ( (PaymentOptionsMenuView) parent).loadPaymentOptions();
    }

    /**
     * A null current type counts as unchanged; otherwise any difference from the snapshot taken at
     * construction counts.
     */
    public boolean isPaymentTypeChanged() {
        String currentPaymentType = PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType();
        return currentPaymentType != null && !currentPaymentType.equals(initialPaymentType);
    }

    /**
     * After logging and rebuilding, it hides the add-card row that refresh() may have just added,
     * so a failed load leaves no add button.
     */
    public final void onCardsLoadError(Throwable throwable) {
        hideProgressDialog();
        ErrorLogger.getInstance().logError(throwable);
        refresh();
        if (addCardView != null && addCardView.getVisibility() == VISIBLE) {
            addCardView.setVisibility(GONE);
        }
    }

    /**
     * Every emission re-enables all add buttons whatever its Boolean value. Errors are only
     * logged, and there is no subscribeOn, so subscription happens on the calling thread.
     */
    public final void subscribePaymentSubject() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentSubjectDisposable = paymentManager.getPaymentSubject()
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(given0 -> enableAddButtons((Boolean) given0),
                                                given0 -> logError((Throwable) given0));
    }
    @Override
    public void showAlert() { refresh(); }

    /**
     * Rows are appended in call order, which is their on-screen order. Entity comes before
     * individual because addIndividualOption updates the entity amount. Cards load before the add
     * rows so saved cards sit above them. updatePaymentViews needs both balance rows to exist.
     */
    public void refresh() {
        updateTitle();

        container.removeAllViews();
        addPromoLink();
        updateBonusOption();
        addEntityOption();
        addIndividualOption();
        addFamilyOption();
        addCashOption();
        addQrOption();
        addGooglePayOption();
        loadCardsIfNeeded();
        addAddCardOption();
        addSberOption();
        addSbpOption();
        updatePaymentViews();
        showBalanceProgress();
        refreshParentMenu();
        hideKeyboard(this);
    }

    /**
     * Direction 1 means down and -1 up. Example: at the bottom of a long list canScrollDown is
     * false and canScrollUp is true, so (false, true) is reported.
     */
    public final void onScrollChanged() {
        boolean canScrollDown = scrollView.canScrollVertically( 1);
        boolean canScrollUp   = scrollView.canScrollVertically( -1);

        if (listener != null && active) {
            // Content that does not scroll at all is reported as scrollable down.
            listener.onScrollStateChanged(canScrollDown || canScrollUp ? canScrollDown : true, canScrollUp);
        }
    }
    public final void scrollToBottom() {
        if (null != scrollView) {
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * Disposes and clears the reference, so a second call does nothing.
     */
    public final void disposePaymentSubscription() {
        if (paymentSubjectDisposable!=null) {
            paymentSubjectDisposable.dispose();
            paymentSubjectDisposable=null;
        }
    }
    public final void setAddCardCheckedImage(Drawable image) {
        addCardView.setImage(image, false, false);
    }

    public final void setCashIcons(Drawable icon, Drawable checkIcon) {
        if (null != cashView) {
            cashView.setImage(icon, true, false);
            cashView.setCheckIcon(checkIcon);
        }
    }

    /**
     * Clears the value when there is no bonus row, the balance is hidden or clients are not
     * loaded. It also clears it when bonus is already in use in the shared or edited options.
     * Otherwise it shows the exchange rate formatted with the pattern from getCrewName(), or the
     * no-bonus subtitle when the rate is zero or below.
     */
    public final void updateBonusView()
    {
        ClientInfo clientInfo = getSelectedClientInfo();

        if( null == clientInfo)
            return;

        if (null == bonusView || !clientInfo.isObsavanCanViewBalance()) {
            if (null != bonusView) {
                bonusView.setValue(null);
            }
            return;
        }

        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
        if ( !clientInfoManager.hasClientsLoaded()) {
            bonusView.setValue(null);
            return;
        }

        PaymentManager pm = PaymentManager.getInstance();
        PaymentOptions paymentOptions = pm.getPaymentOptions();
        PaymentOptions paymentOptionsForEdit = getPaymentOptions();
        if ((paymentOptions != null && paymentOptions.useBonus()) ||
            (paymentOptionsForEdit != null && (paymentOptionsForEdit.useBonus() || paymentOptionsForEdit.getBonusSum() > 0))) {
            bonusView.setValue(null);
        } else {
            double bonusValue = pm.getExchangeRate();
            if (bonusValue > 0) {
                String valueStr = String.format(pm.getCrewName(), bonusValue);
                bonusView.setValue(valueStr);
            } else {
                bonusView.setValue(null);
                bonusView.setSubtitle(R.string.no_bonus_str);
            }
        }
    }

    public final void loadAddCardCheckedImage() {
        Drawable drawable = addCardIcon( true);
        if (drawable == null) {
            return;
        }
        Context context = getContext();
        if (!(context instanceof AppCompatActivity) || addCardView == null) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(() -> setAddCardCheckedImage(drawable));
    }

    /**
     * Both drawables are built on the background call; only applying them is posted to the UI
     * thread, and nothing is applied when the context is not an AppCompatActivity.
     */
    public final void loadCashIcon(boolean isChecked) {
        Drawable icon = cashIcon(isChecked);
        Drawable checkIcon = isChecked ? getCheckedIcon() : getUncheckedIcon();
        Context context = getContext();
        if (!(context instanceof AppCompatActivity)) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(() -> setCashIcons(icon, checkIcon));
    }
    /**
     * Only entity clients get an amount. In support mode the raw formatSum text is shown;
     * otherwise formatBonus is put into the amount title template. A client who may not view the
     * balance gets null.
     */
    public final void updateEntityAmount() {
        if (entityView != null) {
            ClientInfo clientInfo = getSelectedClientInfo();
            if (clientInfo != null && clientInfo.isEntityClientType()) {
                if (clientInfo.isObsavanCanViewBalance()) {
                    if (OrderFacade.getInstance().isSupportOn()) {
                        String valueText = PaymentManager.getInstance().formatSum(clientInfo.getCashlessValue());
                        entityView.setAmount(valueText);
                    } else {
                        Object[] objArr = new Object[]{PaymentManager.getInstance().formatBonus(clientInfo.getCashlessValue())};
                        entityView.setAmount(String.format(getResources().getString(R.string.funds_filling_screen_amount_title), objArr));
                    }
                } else {
                    entityView.setAmount(null);
                }
            }
        }
    }

    public final void setAddBankCardCheckIcon(Drawable drawable) {
        addCardView.setCheckIcon(drawable);
    }

    public final void setEntityIcons(Drawable icon, Drawable checkIcon) {
        if (null == entityView) {
            return;
        }
        entityView.setIcon(icon);
        entityView.setCheckIcon(checkIcon);
    }

    /**
     * Only when the manager reports payment eligibility and the row exists. An unselected row is
     * dimmed to 0.3 alpha, the same dimming used for cash, QR, balance and card rows.
     */
    public final void updateGooglePayState() {
        PaymentManager instance = PaymentManager.getInstance();
        if (instance.isEligibleForPayment() && googlePayView != null) {
            boolean paymentUsed = isPaymentTypeUsed(PaymentType.GP, null);
            googlePayView.setActiveTitle(paymentUsed);
            runInBackground(() -> loadGooglePayIcon(paymentUsed));
            googlePayView.setAlpha(paymentUsed ? 1.0f : 0.3f);
        }
    }
    public final void loadAddBankCardCheckedIcon() {
        Drawable drawable = addBankCardIcon(true);
        if (drawable == null) {
            return;
        }
        Context context = getContext();
        if (!(context instanceof AppCompatActivity) || addCardView == null) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(() -> setAddBankCardCheckIcon(drawable));
    }
    public final void loadEntityIcon(boolean isChecked) {
        Drawable icon = accBusinessIcon(isChecked);
        Drawable checkIcon = isChecked ? getCheckedIcon() : getUncheckedIcon();
        Context context = getContext();
        if (!(context instanceof AppCompatActivity)) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(() -> setEntityIcons(icon, checkIcon));
    }
    /**
     * Same rules as updateEntityAmount, applied to individual clients and the individual row.
     */
    public final void updateIndividualAmount() {
        if (individualView != null) {
            ClientInfo clientInfo = getSelectedClientInfo();
            if (clientInfo != null && clientInfo.isIndividualClientType()) {
                if (clientInfo.isObsavanCanViewBalance()) {
                    if (OrderFacade.getInstance().isSupportOn()) {
                        String valueText = PaymentManager.getInstance().formatSum(clientInfo.getCashlessValue());
                        individualView.setAmount(valueText);
                    } else {
                        Object[] objArr = new Object[]{PaymentManager.getInstance().formatBonus(clientInfo.getCashlessValue())};
                        individualView.setAmount(String.format(getResources().getString(R.string.funds_filling_screen_amount_title), objArr));
                    }
                } else {
                    individualView.setAmount(null);
                }
            }
        }
    }

    public final void setAddCardUncheckedImage(Drawable uncheckedImage) {
        addCardView.setImage(uncheckedImage, false, false);
    }

    public final void setIndividualIcons(Drawable icon, Drawable checkIcon) {
        if (null == entityView) {
            return;
        }
        individualView.setIcon(icon);
        individualView.setCheckIcon(checkIcon);
    }

    /**
     * Without a current client it completes at once, so loadPromoCodesIfMain still reaches
     * refresh().
     */
    public final Completable loadPromoCodesCompletable() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo != null) {
            return PromoCodeController.getInstance()
                                      .loadPromoCodes(clientInfo.getId())
                                      .ignoreElement();

        } else {
            return Completable.complete();
        }
    }

    public final void loadAddCardUncheckedImage() {
        Drawable drawable = addCardIcon( false);
        if (drawable == null) {
            return;
        }
        Context context = getContext();
        if (!(context instanceof AppCompatActivity) || addCardView == null) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(() -> setAddCardUncheckedImage(drawable));
    }

    public final void loadIndividualIcon(boolean isChecked) {
        Drawable icon = individualIcon(isChecked);
        Drawable checkIcon = isChecked ? getCheckedIcon() : getUncheckedIcon();
        Context context = getContext();
        if (!(context instanceof AppCompatActivity)) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(() -> setIndividualIcons(icon, checkIcon));
    }

    /**
     * Restyles existing rows without rebuilding them; it runs at the end of refresh() and from
     * refreshPaymentOptions after a selection.
     */
    public final void updatePaymentViews() {
        updateBalanceViews();
        updateCashView();
        updateQrState();
        updateGooglePayState();
    }

    public final void setAddBankCardUncheckIcon(Drawable drawable) {
        addCardView.setCheckIcon(drawable);
    }

    public final void setQrIcons(Drawable icon, Drawable checkIcon) {
        if (null != qrView) {
            qrView.setImage(icon, false, false);
            qrView.setCheckIcon(checkIcon);
        }
    }

    /**
     * && binds before ||, so a null client is always restricted. Otherwise the client is
     * restricted when it lacks a cashless account and it is not the case that cashless is enabled
     * while isCashAllowed is false. Example: no cashless account, cashless enabled, isCashAllowed
     * false gives false.
     */
    public boolean isCashlessRestricted() {
        ClientInfo clientInfo = ClientInfoManager.getInstance()
                                                 .getCurrentClient();
        PaymentManager paymentManager = PaymentManager.getInstance();
        return clientInfo == null || !clientInfo.isUseCashlessAccount() &&
               !(paymentManager.isCashlessEnabled() && !paymentManager.isCashAllowed());
    }
    public final void loadAddBankCardUncheckedIcon() {
        Drawable drawable = addBankCardIcon( false);
        if (drawable == null) {
            return;
        }
        Context context = getContext();
        if ( !(context instanceof AppCompatActivity) || addCardView == null) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(() -> setAddBankCardUncheckIcon(drawable));
    }
    public final void loadQrIcon(boolean isChecked) {
        Drawable icon = qrIcon(isChecked);
        Drawable checkIcon = isChecked ? getCheckedIcon() : getUncheckedIcon();
        Context context = getContext();
        if (!(context instanceof AppCompatActivity)) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(() -> setQrIcons(icon, checkIcon));
    }

    public final void setFamilyIcons(Drawable icon, Drawable checkIcon) {
        if (null != familyView) {
            familyView.setImage(icon, false, false);
            familyView.setCheckIcon(checkIcon);
        }
    }
    /**
     * The Boolean value is ignored; any emission re-enables card, SberPay and SBP.
     */
    public final void enableAddButtons(Boolean enabled) {
        setAddCardEnabled(true);
        setSberEnabled(true);
        setSbpEnabled(true);
    }
    /**
     * Hidden without a current client or for cash-denied clients; otherwise both
     * isEligibleForPayment and isCashOnly must be true.
     */
    public final boolean isGooglePayVisible() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return false;
        }
        if (clientInfo.isCashDenied()) {
            return false;
        }
        return PaymentManager.getInstance().isEligibleForPayment() && PaymentManager.getInstance().isCashOnly();
    }

    /**
     * The family item icon goes in as the image and the add-card icon as the check icon; nothing
     * is applied when the family icon is missing.
     */
    public final void loadFamilyIcons() {
        Drawable checkItemIcon = addFamilyItemIcon( true);
        Drawable addItemIcon = addBankCardIcon( true);
        if (checkItemIcon == null) {
            return;
        }
        Context context = getContext();
        if (!(context instanceof AppCompatActivity)) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(() -> setFamilyIcons(checkItemIcon, addItemIcon));
    }

    /**
     * Shown when there is no client. Also shown when cashless is disabled, the client has no
     * cashless account and isCashAllowed() is true. Otherwise shown only when
     * isCashAllowed() is false and the client is not cash-denied.
     */
    public final boolean isCashOptionVisible() {
        ClientInfo clientInfo = ClientInfoManager.getInstance()
                                                 .getCurrentClient();
        if (clientInfo == null) {
            return true;
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        boolean isCashlessEnabled = paymentManager.isCashlessEnabled();
        boolean isCashless = clientInfo.isUseCashlessAccount();
        boolean isCashAllowed = !paymentManager.isCashAllowed();
        if (!isCashlessEnabled && !isCashless && !isCashAllowed) {
            return true;
        }
        return !clientInfo.isCashDenied() && isCashAllowed;
    }

    public final void setFamilyIconsUnchecked(Drawable icon, Drawable checkIcon) {
        if (null != familyView) {
            familyView.setImage(icon, false, false);
            familyView.setCheckIcon(checkIcon);
        }
    }

    public final void setGooglePayIcons(Drawable icon, Drawable checkIcon) {
        if (null != googlePayView) {
            googlePayView.setImage(icon, true, false);
            googlePayView.setCheckIcon(checkIcon);
        }
    }

    /**
     * Only acts on a live subscription, so a finished load keeps its reference until a later call.
     */
    public final void disposeLoadCards() {
        if (loadCardsDisposable != null && !loadCardsDisposable.isDisposed()) {
            loadCardsDisposable.dispose();
            loadCardsDisposable = null;
        }
    }
    public final void loadFamilyIconsUnchecked() {
        Drawable checkItemIcon = addFamilyItemIcon( false);
        Drawable addItemIcon = addBankCardIcon( false);
        if (checkItemIcon == null) {
            return;
        }
        Context context = getContext();
        if (!(context instanceof AppCompatActivity)) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(() -> setFamilyIconsUnchecked(checkItemIcon, addItemIcon));
    }

    public final void loadGooglePayIcon(boolean isChecked) {
        Drawable googlePayIcon = googlePayIcon(isChecked);
        Drawable checkedIcon =
            isChecked ? getCheckedIcon() : getUncheckedIcon();
        Context context = getContext();
        if (!(context instanceof AppCompatActivity)) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(
                () -> setGooglePayIcons(googlePayIcon, checkedIcon));
    }

    /**
     * Starts removal of the card picked in confirmCardDelete, puts the placeholder row in place of
     * the card rows, then listens on the card subject for the result.
     */
    public void deleteSelectedCard() {
        PaymentManager.getInstance().removeCard(cardToDelete);
        showLoadingCard();
        getDeletingCardUpdates();
    }

    /**
     * The SberPay image is always set with both flags true; the check icon is the checked add-card
     * icon when enabled and the unchecked one otherwise.
     */
    public final void setSberCheckIcon(Drawable sberPayIcon, boolean isChecked, Drawable addCardIcon, Drawable unsetCheckIcon) {
        if (sberView == null) {
            return;
        }
        sberView.setImage(sberPayIcon, true, true);
        if (isChecked) {
            sberView.setCheckIcon(addCardIcon);
        } else {
            sberView.setCheckIcon(unsetCheckIcon);
        }
    }

    /**
     * A null card is never visible. On MAIN_SCREEN only SBP cards are shown, unless
     * isCardsEnabled() is true. Elsewhere, non-simple cards are always shown. Simple cards are
     * shown only when the options use a card payment system and there are no SBP or enabled
     * SberPay cards. Edited options take priority whenever they are set, whatever the viewState.
     */
    public final boolean isCardVisible(CardForStorage storage) {
        if (storage != null) {
            PaymentOptions paymentOptions = editedPaymentOptions == null ? PaymentManager.getInstance().getPaymentOptions() : editedPaymentOptions;
            PaymentManager paymentManager = PaymentManager.getInstance();
            if (viewState == OrderScreen2.MAIN_SCREEN) {
                return paymentManager.isCardsEnabled() || storage.isSbp();
            }
            if (paymentOptions != null) {
                if (paymentManager.isCardsEnabled()) {
                    return true;
                } else if (paymentOptions.isCardPaymentSystem() && storage.isSimpleCard() && !paymentManager.hasSbpCards() && !paymentManager.hasSberPayCardEnabled()) {
                    return true;
                } else {
                    return !storage.isSimpleCard();
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Alpha 255 draws the SberPay icon fully and 75 dims it for the disabled state; both check
     * icons are prepared before posting to the UI thread.
     */
    public final void loadSberIcon(boolean isChecked) {
        Drawable sberPayIcon = getCheckedSberPay();
        if (isChecked) {
            sberPayIcon.setAlpha(255);
        } else {
            sberPayIcon.setAlpha(75);
        }
        Drawable sberPayIcon2 = addBankCardIcon(true);
        Drawable sberPayIcon3 = addBankCardIcon(false);
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).runOnUiThread(
                    () -> setSberCheckIcon(sberPayIcon, isChecked,
                                           sberPayIcon2, sberPayIcon3));
        }
    }

    /**
     * Mirrors setAddCardEnabled for the family row: icons load in the background and clickability
     * follows the flag. Does nothing without a family row.
     */
    public final void setFamilyEnabled(boolean enable) {
        if ( null == familyView) {
            return;
        }
        familyView.setTitle( R.string.add_family_acc_item_title);
        if (enable) {
            runInBackground(this::loadFamilyIcons);
            familyView.setActiveTitle( true);
            familyView.setClickable( true);
        } else {
            runInBackground(this::loadFamilyIconsUnchecked);
            familyView.setActiveTitle( false);
            familyView.setClickable( false);
        }
    }
    /**
     * Without a stored phone it asks for authorization and re-enables the add buttons that the
     * click handlers disabled; with a phone it starts addCard.
     */
    public final void onAddCardRequested() {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            requestPermissionsFor(R.string.auth_required);
            setAddCardEnabled(true);
            setSberEnabled(true);
            setSbpEnabled(true);
        } else {
            addCard();
        }
    }
    /**
     * SBP counterpart of setSberCheckIcon; does nothing when sbpView was not created.
     */
    public final void setSbpCheckIcon(Drawable buttonIcon, boolean isChecked, Drawable addBankCardIcon, Drawable cancelBankCardICon) {
        if (sbpView == null) {
            return;
        }
        sbpView.setImage(buttonIcon, true, true);
        if (isChecked) {
            sbpView.setCheckIcon(addBankCardIcon);
        } else {
            sbpView.setCheckIcon(cancelBankCardICon);
        }
    }
    /**
     * Same alpha scheme as loadSberIcon (255 enabled, 75 disabled), applied to the SBP image.
     */
    public final void loadSbpIcon(boolean isChecked) {
        Drawable checkedSBP = getCheckedSBP();
        if (isChecked) {
            checkedSBP.setAlpha(255);
        } else {
            checkedSBP.setAlpha(75);
        }
        Drawable checkedSBP2 = addBankCardIcon(true);
        Drawable uncheckedIcon = addBankCardIcon(false);
        Context context = getContext();
        if (!(context instanceof AppCompatActivity)) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(
                () -> setSbpCheckIcon(checkedSBP, isChecked, checkedSBP2,
                                      uncheckedIcon));
    }

    /**
     * CARD, SBER and SBP are all card-backed: isPaymentTypeUsed checks each through
     * useCard(cardId). Outside order edit, selectPaymentType stores each of them with setUseCard.
     */
    public enum PaymentType {
        CASH,
        CASHLESS,
        CARD,
        QR,
        GP,
        SBER,
        SBP
    }

    /**
     * Routes to the edit-mode or shared-options handler. CARD and SBP fall through into default
     * after their call, which only returns. In edit mode GP has no case and is ignored, and a null
     * type does nothing.
     */
    public final void selectPaymentType(PaymentType paymentType, String cardId) {
        if (paymentType == null) {
            return;
        }
        if (isOrderEdit()) {
            switch (paymentType) {
                case CASH:
                    selectCashInOrderEdit();
                    return;
                case CASHLESS:
                    selectCashlessInOrderEdit();
                    return;
                case CARD:
                case SBP:
                    setUseCardForOrderEdit(cardId);
                default:
                    return;
                case SBER:
                    setUseSberForOrderEdit(cardId);
                    return;
                case QR:
                    selectQrInOrderEdit();
                    return;
            }
        } else {
            switch (paymentType) {
                case CASH:
                    selectCash();
                    return;
                case CASHLESS:
                    selectCashless();
                    return;
                case CARD:
                case SBP:
                    setUseCard(cardId);
                default:
                    return;
                case SBER:
                    setUseCard(cardId);
                    return;
                case QR:
                    selectQr();
                    return;
                case GP:
                    selectGooglePay();
                    return;
            }
        }
    }

    /**
     * Same as setSberEnabled for the SBP row; the early return after enabling skips the disabling
     * calls.
     */
    public final void setSbpEnabled(boolean active) {
        if (sbpView != null) {
            sbpView.setTitle(R.string.add_sbp_pay);
            runInBackground(() -> loadSbpIcon(active));
            if (active) {
                sbpView.setActiveTitle(true);
                sbpView.setClickable(true);
                return;
            }
            sbpView.setActiveTitle(false);
            sbpView.setClickable(false);
        }
    }

    /**
     * Error handler for promo loading. A blocked account on a DialogsActivity triggers its
     * onMapReady; every error is logged.
     */
    public final void handleCardsLoadError(Throwable err) {
        if ((err instanceof AuthCooldownHelper.AccountBlockedException) &&
            (getContext() instanceof DialogsActivity)) {

            ( (DialogsActivity) getContext()).onMapReady();
        }

        ErrorLogger.getInstance().logError(err);
    }
    /**
     * Run when the list becomes visible: it stops the bonus spinner, fills balances and clears a
     * stale referral promo.
     */
    public void onShown() {
        refreshBonusView();
        finishBalanceUpdate();
        clearPromoIfNoReferral();
    }
    /**
     * Asks the manager to reload cards, shows the placeholder, subscribes to the add result and
     * scrolls so the placeholder is in view.
     */
    public void onAddingCard() {
        PaymentManager.getInstance().refreshCards();
        showLoadingCard();
        getAddingCardUpdates();
        scheduleScrollToBottom();
    }
    /**
     * A result that is not a CardForGate ends the flow: a stored card that needs agreement opens
     * the agreement without a code, then the SBP flag and progress are cleared. For a gate card
     * with push payment and the bonus flag, an authorization id opens the pay-wait dialog and its
     * absence shows an error message.
     */
    public final void handleCardResult(PaymentManager paymentManager, CommonCard operationResult) {
        if (!(operationResult instanceof CardForGate)) {
            if ((operationResult instanceof CardForStorage) && paymentManager.isCardAgreementRequired()) {
                showCardAgreement(null);
            }
            paymentManager.setSbpFlag(false);
            if (listener != null) {
                listener.onProgressChanged(false);
                return;
            }
            return;
        }
        CardForGate cardForGate = ( (CardForGate) operationResult);
        if (paymentManager.isPushPayment() && paymentManager.isBonusFlag()) {
            if (cardForGate.getAuthorizationId() != null) {
                showPayWaitDialog(getEndListener());
            } else {
                requestPermissionsFor(R.string.dialog_about_unable_to_cancel_order_title);
            }
            if (listener != null) {
                listener.onProgressChanged(false);
                return;
            }
            return;
        }
        // Agreement needed without SBOL opens the card agreement with the authorization path. SBOL
        // needed opens the SberPay agreement or the phone-number message. Otherwise the path goes
        // to listener.onMessage.
        if (paymentManager.isCardAgreementRequired() && !cardForGate.needToOpenSBOL()) {
            showCardAgreement(cardForGate.getAuthorizationPath());
        } else if (cardForGate.needToOpenSBOL()) {
            if (paymentManager.isCardAgreementRequired()) {
                showSberAgreement(cardForGate.getAuthorizationPath());
            } else {
                showPhoneNumberMessage(cardForGate.getAuthorizationPath());
            }
        } else if (listener != null) {
            listener.onMessage(cardForGate.getAuthorizationPath());
        }
        paymentManager.setSbpFlag(false);
        if (listener != null) {
            listener.onProgressChanged(false);
        }
    }
    /**
     * Rebuilds the card rows from the manager, shows the failure message, logs, and re-enables all
     * three add buttons.
     */
    public final void onAddCardError( Throwable throwable )
    {
        refreshCards();
        requestPermissionsFor( R.string.activity_add_card_error );
        ErrorLogger.getInstance().logError( throwable );
        setAddCardEnabled( true );
        setSberEnabled( true );
        setSbpEnabled( true );
    }

    /**
     * Returns the edit options, which may be null; updateBonusView reads it as a second
     * PaymentOptions source.
     */
    public PaymentOptionsForEdit getPaymentOptions() {
        return editedPaymentOptions;
    }
    @Override
    public ClientInfo getSelectedClientInfo()
    {
        // On finish and edit screens it looks for the order's client by id among loaded clients.
        // Iterating a copy means changes to the manager's list during the loop do not affect it. A
        // client id of 0, no order, or no match falls back to the current client.
        if( viewState == OrderScreen2.FINISH_ORDER_SCREEN
         || viewState == OrderScreen2.ORDER_EDIT)
        {
            CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();

            if( null != createdOrder)
            {
                int clientId = createdOrder.getClientId();

                if( clientId > 0)
                {
                    List <ClientInfo> clientInfos = ClientInfoManager.getInstance().getClients();

                    if( !ArrayUtils.isNullOrEmpty( clientInfos))
                    {
                        List <ClientInfo> clientInfosCopy = new ArrayList <>( clientInfos);
                        if( !ArrayUtils.isNullOrEmpty( clientInfosCopy))
                        {
                            for( ClientInfo clientInfo : clientInfosCopy)
                            {
                                if( null != clientInfo && clientInfo.getId() == clientId)
                                    return clientInfo;
                            }
                        }
                    }
                }
            }
        }

        return ClientInfoManager.getInstance().getCurrentClient();
    }

    /**
     * Main screen only. On success the whole list is rebuilt; errors go to handleCardsLoadError.
     */
    public final void loadPromoCodesIfMain() {
        if (viewState != OrderScreen2.MAIN_SCREEN) {
            return;
        }
        PromoCodeController.getInstance().resetFlagC0();
        Disposable disposable = loadPromoCodesCompletable()
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(this::refresh, this::handleCardsLoadError);
        disposables.add(disposable);
    }
    /**
     * Resets both the SBP and bonus flags so the next add attempt starts clean, after re-enabling
     * buttons and stopping progress.
     */
    public final void onCardOperationError( PaymentManager paymentManager, Throwable throwable )
    {
        setSberEnabled( true );
        setAddCardEnabled( true );
        setSbpEnabled( true );
        if( listener != null)
        {
            listener.onProgressChanged( false);
        }
        requestPermissionsFor( R.string.dialog_about_unable_to_cancel_order_title);
        paymentManager.setSbpFlag( false);
        paymentManager.setBonusFlag( false);
        ErrorLogger.getInstance().logError( throwable);
    }
    /**
     * Only a successful save shows the success message, re-enables buttons, logs analytics and
     * selects the first card; both outcomes end with a full rebuild.
     */
    public final void onCardAddResult( boolean isCardSavedToRemote )
    {
        if (isCardSavedToRemote) {
            requestPermissionsFor( R.string.activity_add_card_success);
            setAddCardEnabled( true);
            setSberEnabled( true);
            setSbpEnabled( true);
            AnalyticsManager.getInstance().logEventWithBundle("on_card_add", new Bundle());
            AnalyticsManager.getInstance().initRemoteConfig();
            selectDefaultCard();
        }
        refresh();
    }

    /**
     * Builds an empty CardForGate. A pending promo name is copied into its phone field and then
     * cleared from the manager, so it is used for one attempt only.
     */
    public final void addCard()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();

        String promoCode = paymentManager.getPromoName();
        CardForGate cardForGate = new CardForGate( "", "", "", "");
        if( null != promoCode && !promoCode.isEmpty())
        {
            cardForGate.setCardPhone( promoCode);
            paymentManager.setPromoName( null);
        }

        if( listener != null)
        {
            listener.onProgressChanged( true);
        }

        // The result is cast to CommonCard, so handleCardResult can tell gate cards from stored
        // cards.
        Disposable disposable = paymentManager.createCommonCardObservable( cardForGate)
                                                      .subscribeOn( Schedulers.io())
                                                      .observeOn( AndroidSchedulers.mainThread())
                                                      .subscribe(result -> handleCardResult( paymentManager, (CommonCard) result),
                                                                 throwable -> onCardOperationError( paymentManager, (Throwable) throwable));
        disposables.add( disposable);
    }
    /**
     * The Boolean payload is ignored; any emission counts as a completed delete.
     */
    public final void onCardDeleted(Boolean ignored) {
        refreshAfterCardDelete();
    }

    public final void onDeleteCardError(Throwable error) {
        refreshCards();
        requestPermissionsFor(R.string.activity_delete_card_error);
        ErrorLogger.getInstance().logError(error);
    }

    public final void enableAddCardButtons() {
        setSberEnabled(true);
        setAddCardEnabled(true);
    }

    /**
     * The Sber and SBP rows may be re-added first, but refresh() later empties the container and
     * rebuilds everything. Cards are refreshed and a default option chosen before
     * refreshPaymentOptions and the rebuild, and the success message comes last.
     */
    public final void refreshAfterCardDelete() {
        addSberOption();
        addSbpOption();
        refreshCards();
        selectDefaultPaymentOption();
        refreshPaymentOptions();
        refresh();
        requestPermissionsFor(R.string.activity_delete_card_success);
    }

    /**
     * Removes the placeholder and every saved-card row, then empties cardViews so bindCardViews
     * skips binding until refreshCards adds rows again.
     */
    public final void removeCardViews() {
        container.removeView(loadingCardView);
        for (View cardView : cardViews) {
            container.removeView(cardView);
        }
        cardViews.clear();
    }
    public final void onFamilyEditConfirmed() {
        if (listener != null) {
            listener.onFamilyEditRequested();
            logEditFamilyAccount();
        }
    }

    /**
     * Always reads the shared options, even in edit mode. The whole-trip sum is reset for the
     * current type unless the hold is insufficient or the screen is ORDER_EDIT. The finish-order
     * notice comes before restyling, and onPaymentOptionsChanged after the card rows are rebound.
     */
    public final void refreshPaymentOptions() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
        boolean isHoldFailed = paymentOptions.isHoldInsufficient();
        if ( !isHoldFailed && viewState != OrderScreen2.ORDER_EDIT) {
            paymentOptions.setWholeTripSumForCurrentPaymentType();
        }
        if (viewState == OrderScreen2.FINISH_ORDER_SCREEN && listener != null) {
            listener.onFinishOrderPaymentChanged();
        }
        updatePaymentViews();
        bindCardViews();
        if (listener != null) {
            listener.onPaymentOptionsChanged();
        }
        if (viewState == OrderScreen2.FINISH_ORDER_SCREEN) {
            logPaymentOptionChange();
        }
    }
    /**
     * Priority: cash when isCashAllowed() is false, then the cashless account, then QR when
     * preferred, then the first card. With no cards, all client payments are cleared. This writes
     * only the shared options, never editedPaymentOptions.
     */
    public final void selectDefaultPaymentOption() {
        // Family simple users take cards from the gate owner's list, unfiltered by isCardVisible,
        // unlike getCards.
        List<CardForStorage> cards;
        ClientInfo clientInfo = getSelectedClientInfo();
        if (clientInfo != null) {
            PaymentManager instance = PaymentManager.getInstance();
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                cards = instance.getCardsForGate(clientInfo.getPaymentGateOwnerId());
            } else {
                cards = instance.getCards();
            }
            if (!instance.isCashAllowed()) {
                instance.getPaymentOptions().setUseCash();
            } else if (clientInfo.isUseCashlessAccount()) {
                instance.getPaymentOptions().setUseCashless();
            } else if (instance.isQrPaymentEnabled()) {
                instance.getPaymentOptions().setUseQR();
            } else if (cards == null || cards.isEmpty()) {
                instance.clearAllClientPayments();
            } else {
                CardForStorage cardForStorage = cards.get(0);
                if (cardForStorage != null) {
                    instance.getPaymentOptions().setUseCard(cardForStorage.getCardId());
                }
            }
        }
    }
    /**
     * Delays the family-edit callback by 100 ms on a Handler bound to the calling thread's looper.
     */
    public final void postFamilyEdit() {
        new Handler().postDelayed(this::onFamilyEditConfirmed, 100L);
    }
    public final void logAddFamilyAccount() {
        AnalyticsManager.getInstance().logEventWithBundle("on_add_family_account", new Bundle());
    }
    /**
     * A null or empty list is returned as the same reference; otherwise a new list keeps only
     * cards for which isCardVisible is true.
     */
    public final List<CardForStorage> filterVisibleCards(List<CardForStorage> cards) {
        if (ArrayUtils.isNullOrEmpty(cards)) {
            return cards;
        }
        List<CardForStorage> result = new ArrayList<>();
        for (CardForStorage storage : cards) {
            if (isCardVisible(storage)) {
                result.add(storage);
            }
        }
        return result;
    }

    /**
     * A getLimit of 0 means no limit. Otherwise getCrewTypeId must be below it: with limit 3, ids
     * 0 to 2 start the add flow and 3 shows the limit message. The bonus flag is cleared first so
     * handleCardResult treats this as a plain card.
     */
    public final void onAddCardClick(PaymentManager paymentManager, View view) {
        PaymentManager.getInstance().setBonusFlag(false);
        int crewTypeNumber = paymentManager.getLimit();
        if (crewTypeNumber == 0 || paymentManager.getCrewTypeId() < crewTypeNumber) {
            setAddCardEnabled(false);
            setSberEnabled(false);
            setSbpEnabled(false);
            onAddCardRequested();
            return;
        }
        requestPermissionsFor(R.string.activity_add_card_limit);
    }

    public final void logEditFamilyAccount() {
        AnalyticsManager.getInstance().logEventWithBundle("on_edit_family_account", new Bundle());
    }

    /**
     * Also clears the family icon kept by each balance row, which the inherited cache reset does
     * not reach.
     */
    @Override
    public void resetIconCache() {
        super.resetIconCache();

        if( null != entityView)
            entityView.resetFamilyIcon();

        if( null != individualView)
            individualView.resetFamilyIcon();
    }

    /**
     * Order edit uses the edited total, the finish screen the shared total (0 without options),
     * and other screens the cost. The combined-order cost is used only when combined orders are
     * enabled globally and for the client.
     */
    public final double getTotalSumForCost(PaymentManager paymentManager, ClientInfo clientInfo, OrderPreliminaryInfo.Cost cost) {
        double totalSum;
        if (isOrderEdit()) {
            totalSum = editedPaymentOptions.getTotalSum();
        } else if (isFinishOrderScreen()) {
            PaymentOptions options = paymentManager.getPaymentOptions();
            totalSum = options != null ? options.getTotalSum() : 0;
        } else {
            boolean useCombinedOrders = DraraRexManager.getInstance().isCombinedOrdersEnabled() && clientInfo.isUseCombinedOrders();
            totalSum = useCombinedOrders ? cost.getCombinedOrderCost() : cost.getCost();
        }
        return totalSum;
    }

    /**
     * Runs the same delayed family-edit path as the edit mode on balance rows, then logs the
     * add-family event.
     */
    public final void onFamilyAddClick(View view) {
        getFamilyEditClickListener().onComplete();
        logAddFamilyAccount();
    }

    public final void logPaymentOptionChange() {
        AnalyticsManager.getInstance().logEventWithBundle("on_payment_option_change", new Bundle());
    }

    /**
     * Dismisses by the tag used in showCardsLoadingDialog and resets progressShown even when the
     * context cannot host fragments.
     */
    public final void hideProgressDialog() {
        if (getContext() instanceof AppCompatActivity) {
            DialogFragmentBase.dismissFragmentByTag(((AppCompatActivity) getContext()).getSupportFragmentManager(), "OBSAVAN_PROGRESS_DIALOG_TAG");
        }
        progressShown = false;
    }

    /**
     * Sets the bonus flag, which handleCardResult checks for the push-payment branch. Within the
     * limit, push payment opens the agreement dialog when required, otherwise the SberPay
     * confirmation; without push payment it goes to onAddCardRequested.
     */
    public final void onSberAddClick(PaymentManager paymentManager, View view) {
        paymentManager.setSbpFlag(false);
        paymentManager.setBonusFlag(true);
        int crewTypeNumber = paymentManager.getLimit();
        if (crewTypeNumber == 0 || paymentManager.getCrewTypeId() < crewTypeNumber) {
            setSberEnabled(false);
            setAddCardEnabled(false);
            setSbpEnabled(false);
            if (paymentManager.isPushPayment()) {
                setSberEnabled(false);
                setAddCardEnabled(false);
                if (paymentManager.isCardAgreementRequired()) {
                    showCardAgreementDialog(getStartListener(), getEndListener());
                } else {
                    showSberConfirmationDialog(getStartListener(), getEndListener());
                }
            } else {
                paymentManager.setBonusFlag(true);
                setSberEnabled(false);
                setAddCardEnabled(false);
                onAddCardRequested();
            }
        } else {
            requestPermissionsFor(R.string.activity_add_card_limit);
        }
    }

    /**
     * Main screen only, and only when not cash-only, cashless is enabled and a phone is stored.
     * The dialog shows only for the order owner. After the delay from getTimeOut, cards load, then
     * family payments; success rebuilds through onCardsLoaded and errors go to onCardsLoadError.
     */
    public final void loadCardsWithTimeout() {
        if (viewState != OrderScreen2.MAIN_SCREEN) {
            return;
        }
        PaymentManager manager = PaymentManager.getInstance();
        if (!manager.isCashOnly() && manager.isCashlessEnabled() && AuthManager.getInstance().hasStoredPhone()) {
            if (isOrderOwner()) {
                showCardsLoadingDialog();
            }
            loadCardsDisposable = Completable.timer(getTimeOut(), TimeUnit.MILLISECONDS)
                                             .andThen(manager.loadCardsOrDefault(false))
                                             .flatMapCompletable(clients -> loadCardsForList(manager, (List) clients))
                                             .subscribeOn(Schedulers.io())
                                             .observeOn(AndroidSchedulers.mainThread())
                                             .subscribe(this::onCardsLoaded, this::onCardsLoadError);
            disposables.add(loadCardsDisposable);
        }
    }
    /**
     * Loads the cards from the gate again and rebuilds the rows, as when the list is attached.
     */
    public void reloadOptions() {
        disposeLoadCards();
        loadCardsWithTimeout();
    }
    /**
     * Resets the balance flag so spinners can show again, then starts the payment subject, the
     * timed card load and the promo load.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        userDataLoadComplete = false;
        subscribePaymentSubject();
        loadCardsWithTimeout();
        loadPromoCodesIfMain();
    }
    /**
     * Clears subscriptions and the dialog, then records the visible card count for analytics from
     * getCards. Deactivates scroll reporting before the parent detach.
     */
    @Override
    public void onDetachedFromWindow()
    {
        disposables.clear();
        disposeLoadCards();
        hideProgressDialog();
        cards = getCards();
        AnalyticsManager.getInstance().setHasBankCard( cards.size());
        disposePaymentSubscription();

        setActive( false);
        super.onDetachedFromWindow();
    }

    /**
     * SBP counterpart of onAddCardClick: the SBP flag is set and the bonus flag cleared before the
     * same limit check.
     */
    public final void onSbpAddClick(PaymentManager paymentManager, View view) {
        paymentManager.setBonusFlag(false);
        paymentManager.setSbpFlag(true);
        int crewTypeNumber = paymentManager.getLimit();
        if (crewTypeNumber == 0 || paymentManager.getCrewTypeId() < crewTypeNumber) {
            setSberEnabled(false);
            setAddCardEnabled(false);
            setSbpEnabled(false);
            onAddCardRequested();
            return;
        }
        requestPermissionsFor(R.string.activity_add_card_limit);
    }

    /**
     * Added only when isSuperUserAvailable() and isCardsEnabled() are both true.
     */
    public final void addAddCardOption() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (isSuperUserAvailable() && paymentManager.isCardsEnabled()) {
            addCardView = new PaymentOptionView(getContext());
            setAddCardEnabled(true);
            addCardView.setClickListener(view -> onAddCardClick(paymentManager, view));
            addCardView.setRemoveCardImageVisibility(false);
            addCardView.setRippleBackground();
            container.addView(addCardView);
        }
    }

    public final void setBonusIcon(Drawable drawable) {
        bonusView.setIcon(drawable);
    }

    /**
     * Works only on MAIN_SCREEN or ORDER_EDIT with an existing bonus row; it hides the spinner,
     * then recomputes the value.
     */
    public final void refreshBonusView() {
        if (bonusView == null || viewState != OrderScreen2.MAIN_SCREEN && viewState != OrderScreen2.ORDER_EDIT) {
            return;
        }
        bonusView.setProgressVisible(false);
        updateBonusView();
    }

    /**
     * Main screen only, for a family super user without employees whose cashless access is not
     * restricted.
     */
    public final void addFamilyOption() {
        if (viewState != OrderScreen2.MAIN_SCREEN || !isFamilySuperUserWithoutEmployees() || isCashlessRestricted()) {
            return;
        }
        familyView = new PaymentOptionView(getContext());
        setFamilyEnabled(true);
        familyView.setClickListener(this::onFamilyAddClick);
        familyView.setRemoveCardImageVisibility(false);
        familyView.setRippleBackground();
        container.addView(familyView);
    }

    public final void loadBonusIcon() {
        Drawable bonusIcon = getBonus();
        if (bonusIcon == null) {
            return;
        }
        Context context = getContext();
        if (!(context instanceof AppCompatActivity) || bonusView == null) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(() -> setBonusIcon(bonusIcon));
    }

    /**
     * Picks the brand icon in the order Visa, Mastercard, SberPay, SBP, generic; only the generic
     * icon is set with false as the second flag. Selection is checked as CARD with the card id, so
     * SberPay and SBP rows highlight through useCard as well.
     */
    public final void bindCardView(CardForStorage storage, PaymentOptionView cardView) {
        boolean isCardSelected = isPaymentTypeUsed(PaymentType.CARD, storage.getCardId());
        if (storage.isBrandVisa()) {
            cardView.setImage(isCardSelected ? getCheckedVisa() : getUncheckedVisa(), true, false);
        } else if (storage.isBrandMasterCard()) {
            cardView.setImage(isCardSelected ? getCheckedMastercard() : getUncheckedMastercard(), true, false);
        } else if (storage.isSberPayCard()) {
            cardView.setImage(isCardSelected ? getCheckedSberPay() : getUncheckedSberPay(), true, false);
        } else if (storage.isSbp()) {
            cardView.setImage(isCardSelected ? getCheckedSBP() : getUncheckedSBP(), true, false);
        } else {
            cardView.setImage(isCardSelected ? getCheckedBankCard() : getUncheckedBankCard(), false, false);
        }
        cardView.setActiveTitle(isCardSelected);
        cardView.setCheckIcon(isCardSelected ? getCheckedIcon() : getUncheckedIcon());
        cardView.setAlpha(isCardSelected ? 1.0f : 0.3f);
    }

    /**
     * Puts rows into loading state. The bonus value is cleared and its spinner shown only when no
     * bonus is in use and the bonus sum is 0. The entity amount is cleared but the individual
     * amount is kept, and spinners show only on visible rows.
     */
    public void updateBalances() {
        PaymentManager manager = PaymentManager.getInstance();
        PaymentOptions options = manager.getPaymentOptions();

        if (null != bonusView) {
            if (options != null && !options.useBonus() && options.getBonusSum() == 0) {
                bonusView.setValue(null);
                bonusView.setProgressVisible(true);
            }
        }

        ClientInfo clientInfo = getSelectedClientInfo();
        if (entityView != null && clientInfo != null && clientInfo.isObsavanCanViewBalance()) {
            entityView.setAmount(null);
            if (entityView.getVisibility() == VISIBLE) {
                entityView.setProgress(true);
            }
        }

        if (individualView != null && clientInfo != null && clientInfo.isObsavanCanViewBalance()) {
            if (individualView.getVisibility() == VISIBLE) {
                individualView.setProgress(true);
            }
        }
    }

    public final void setBonusLinkIcon(Drawable drawable) {
        bonusView.setLinkIcon(drawable);
    }

    public final void bindCardViews() {
        if (!ArrayUtils.isNullOrEmpty(cardViews)) {
            // Indexes cardViews by the size of cards, so it relies on refreshCards having built
            // one view per card.
            for (int i = 0; i < cards.size(); i++) {
                bindCardView(cards.get(i), cardViews.get(i));
            }
        }
    }

    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    public void setListener(PaymentOptionsCallback paymentOptionsCallback) {
        this.listener = paymentOptionsCallback;
    }

    public void setPaymentOptions(PaymentOptionsForEdit paymentOptionsForEdit) {
        this.editedPaymentOptions = paymentOptionsForEdit;
    }

    public void setUserDataLoadComplete(boolean loadComplete) {
        this.userDataLoadComplete = loadComplete;
    }

    public void setViewState(OrderScreen2 viewState) {
        this.viewState = viewState;
    }

    public final void loadBonusLinkIcon() {
        Drawable bonusGoIcon = getAttrsMore();
        if (bonusGoIcon == null) {
            return;
        }
        Context context = getContext();
        if ( !(context instanceof AppCompatActivity) || bonusView == null) {
            return;
        }
        ((AppCompatActivity) context).runOnUiThread(() -> setBonusLinkIcon(bonusGoIcon));
    }

    public final void updateCashView() {
        if (!isCashOptionVisible() || cashView == null) {
            return;
        }
        boolean paymentUsed = isPaymentTypeUsed(PaymentType.CASH, null);
        runInBackground(() -> loadCashIcon(paymentUsed));
        cashView.setActiveTitle(paymentUsed);
        cashView.setAlpha(paymentUsed ? 1.0f : 0.3f);
    }

    public final void updateBonusOption() {
        ClientInfo clientInfo = getSelectedClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Only ORDER_EDIT reads the edited options here; isOrderEdit would also need them
        // non-null.
        PaymentOptions paymentOptions = viewState == OrderScreen2.ORDER_EDIT ? editedPaymentOptions : paymentManager.getPaymentOptions();
        // Family simple users without family bonus use, and clients on ORDER_EDIT with no bonus
        // balance, get no bonus row; a null client leaves bonusView unchanged.
        if (clientInfo != null && clientInfo.isFamilyAccountForSimpleUser() && !clientInfo.isFamilyAccountUseBonus()) {
            bonusView = null;
        } else if (clientInfo != null && viewState == OrderScreen2.ORDER_EDIT && clientInfo.getBonusValue() <= 0) {
            bonusView = null;
        } else if (clientInfo != null) {
            // The row is built when bonus payment is enabled on MAIN_SCREEN or ORDER_EDIT, or
            // enabled on the finish screen with the order saved and bonus on finish allowed, or
            // whenever canUseImplicitBonus is true. Example: finish screen, bonus enabled, order
            // not saved, no implicit bonus returns early and keeps the old bonusView.
            if ((!paymentManager.isBonusPaymentEnabled() || (viewState != OrderScreen2.MAIN_SCREEN && viewState != OrderScreen2.ORDER_EDIT)) && ((!paymentManager.isBonusPaymentEnabled() || viewState != OrderScreen2.FINISH_ORDER_SCREEN || !paymentManager.isOrderSaved() || !paymentManager.isBonusOnFinishAllowed()) && !paymentManager.canUseImplicitBonus())) {
                return;
            }
            bonusView = new LinkToPaymentOptionView(getContext());
            bonusView.setTitle(R.string.select_payment_options_bonus);
            bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
            bonusView.setVisibility(VISIBLE);
            runInBackground(this::loadBonusIcon);
            bonusView.setIconPadding(R.dimen.smallest_margin);
            runInBackground(this::loadBonusLinkIcon);
            // The bold used subtitle needs useBonus or an integer part of the bonus sum above
            // zero. Example: bonus sum 0.5 with useBonus false passes the first test, fails the
            // second because it truncates to 0, and shows the unused subtitle.
            if (paymentOptions == null || !(paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0)) {
                bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
                bonusView.setSubtitleTypeFaceBold(false);
            } else if ((int) paymentOptions.getBonusSum() > 0 || paymentOptions.useBonus()) {
                bonusView.setSubtitle(R.string.link_to_payment_option_bonus_used_subtitle);
                bonusView.setSubtitleTypeFaceBold(true);
            } else {
                bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
                bonusView.setSubtitleTypeFaceBold(false);
            }
            bonusView.setClickListener(this::onBonusClicked);
            container.addView(bonusView);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bonusView.getLayoutParams();
            if (params != null) {
                params.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                // The top margin is added only when promo codes are usable on MAIN_SCREEN, the
                // case in which addPromoLink may have put the promo row just above.
                if (PromoCodeController.getInstance().canUsePromoCodes() && viewState == OrderScreen2.MAIN_SCREEN) {
                    params.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                }
                bonusView.setLayoutParams(params);
                requestLayout();
            }
        }
    }
    public final void onBonusClicked() {
        if (listener != null) {
            listener.onBonusOpened();
            AnalyticsManager.getInstance().logEventWithBundle("on_bonus_opened", new Bundle());
        }
    }

    /**
     * Entity clients see the entity row only when an auction is available, and individual clients
     * see the individual row only when cashless is usable. Otherwise both are hidden. The rows
     * always exist, so visibility here decides what the user sees.
     */
    public final void updateBalanceViews() {
        if (isEntityClient()) {
            individualView.setVisibility(GONE);
            individualView.setClickable(false);
            boolean isAuctionAvailable = PaymentManager.getInstance().isAuctionAvailable();
            boolean isPaymentTypeUsed = isPaymentTypeUsed(PaymentType.CASHLESS, null);
            entityView.setVisibility(isAuctionAvailable ? VISIBLE : GONE);
            runInBackground(() -> loadEntityIcon(isPaymentTypeUsed));
            entityView.setActiveTitle(isPaymentTypeUsed);
            entityView.setAlpha(isPaymentTypeUsed ? 1.0f : 0.3f);
        } else if (isIndividualClient()) {
            entityView.setVisibility(GONE);
            entityView.setClickable(false);
            boolean isCashlessUsable = isCashlessAccountUsable(getSelectedClientInfo());
            boolean isPaymentTypeUsed2 = isPaymentTypeUsed(PaymentType.CASHLESS, null);
            individualView.setVisibility(isCashlessUsable ? VISIBLE : GONE);
            runInBackground(() -> loadIndividualIcon(isPaymentTypeUsed2));
            individualView.setActiveTitle(isPaymentTypeUsed2);
            individualView.setAlpha(isPaymentTypeUsed2 ? 1.0f : 0.3f);
        } else {
            individualView.setVisibility(GONE);
            entityView.setVisibility(GONE);
        }
    }

    /**
     * The delete icon is hidden for family simple users and during ORDER_EDIT. SBP cards get a
     * formatted title trimmed of spaces. The comment label comes from the discount text for SBP,
     * the full discount text for SberPay, and the cashback label otherwise.
     */
    public final void addSavedCardView(CardForStorage card) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptionView cardView = new PaymentOptionView(getContext());
        cardView.setClickListener(view -> onCardClick(card, paymentManager, view));
        boolean isRemoveCardImageVisible = !isFamilySimpleUser(false) && viewState != OrderScreen2.ORDER_EDIT;
        if (isRemoveCardImageVisible) {
            cardView.setRemoveCardClickListener(view -> confirmCardDelete(card, view));
        }
        if (card.isSbp()) {
            cardView.setTitle(String.format(getContext().getString(R.string.sbp_payment_option_title), card.getNumber()).trim());
        } else {
            cardView.setTitle(card.getNumber());
        }
        String bonusLabel = card.isSbp()
                ? paymentManager.getDiscountText()
                : card.isSberPayCard()
                        ? paymentManager.getDiscountTextFull()
                        : paymentManager.getCashbackLabel();
        if (!TextUtils.isEmpty(bonusLabel) && !bonusLabel.equals("0")) {
            cardView.setComment(getContext().getString(R.string.select_payment_options_card_commission, bonusLabel));
        }
        cardView.setRemoveCardImageVisibility(isRemoveCardImageVisible);
        cardViews.add(cardView);
        container.addView(cardView);
    }
    /**
     * SberPay goes as SBER only when card payments are supported, and SBP as SBP only when the
     * payment system is available; otherwise the card falls back to CARD.
     */
    public final void onCardClick(CardForStorage card, PaymentManager paymentManager, View view) {
        if (card.isSberPayCard() && paymentManager.isCardPaymentSupported()) {
            selectPaymentType(PaymentType.SBER, card.getCardId());
            return;
        }
        if (card.isSbp() && paymentManager.isPaymentSystemAvailable()) {
            selectPaymentType(PaymentType.SBP, card.getCardId());
        } else {
            selectPaymentType(PaymentType.CARD, card.getCardId());
        }
    }

    /**
     * Marks data complete only when the individual row exists. It stops spinners and fills amounts
     * only on visible rows.
     */
    public final void finishBalanceUpdate() {
        if (entityView != null && entityView.getVisibility() == VISIBLE) {
            entityView.setProgress(false);
            updateEntityAmount();
        }
        if (individualView != null) {
            userDataLoadComplete = true;
            if (individualView.getVisibility() == VISIBLE) {
                individualView.setProgress(false);
                updateIndividualAmount();
            }
        }
    }

    /**
     * Takes a fresh filtered card list, rebuilds one row per card in list order, then applies the
     * selection styling.
     */
    public final void refreshCards() {
        if (refreshingCards) {
            return;
        }
        refreshingCards = true;
        cards = getCards();
        removeCardViews();
        for (CardForStorage card : cards) {
            addSavedCardView(card);
        }
        bindCardViews();
        refreshingCards = false;
    }

    /**
     * Stores the card before showing the dialog, since the Yes button calls deleteSelectedCard,
     * which reads cardToDelete. The SberPay wording is used for SberPay cards.
     */
    public final void confirmCardDelete(CardForStorage card, View view) {
        cardToDelete = card;
        int messageRes = cardToDelete.isSberPayCard()
                ? R.string.dialog_sber_delete_msg
                : R.string.dialog_card_delete_msg;

        new ObsavanBaseDialog.DialogBuilder( (AppCompatActivity) getContext())
                .setTitleRes(R.string.dialog_confirmation_title)
                .setMessageRes(messageRes)
                .setButton0Res(R.string.app_yes, this::deleteSelectedCard)
                .setButton3Res(R.string.app_no, null)
                .setCancelable(true)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag());
    }

    /**
     * Shows the used subtitle in bold while a referral is available but not ready and a code is
     * applied, or when a code is selected; otherwise it shows the default subtitle.
     */
    public final void updatePromoSubtitle() {
        if (promoView != null) {
            PromoCodeController controller = PromoCodeController.getInstance();
            String appliedCode = controller.getSelectedCode();
            if (controller.isReferralAvailable() && !controller.isPromoReady() &&
                !TextUtils.isEmpty(appliedCode)) {

                promoView.setSubtitle(
                    R.string.link_to_payment_option_promo_used_subtitle_no_value);
                promoView.setSubtitleTypeFaceBold(true);
            } else if (controller.isCodeSelected()) {
                promoView.setSubtitle(
                    R.string.link_to_payment_option_promo_used_subtitle_no_value);
                promoView.setSubtitleTypeFaceBold(true);
            } else {
                promoView.setSubtitle(R.string.menu_payment_item_subtitle);
                promoView.setSubtitleTypeFaceBold(false);
            }
        }
    }
    /**
     * Runs only when cashless is enabled and isCashAllowed is false. An active add shows the
     * placeholder and listens for the add result, and an active binding does the same for the
     * delete result. Otherwise saved cards are rebuilt.
     */
    public final void loadCardsIfNeeded() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.isCashlessEnabled()) {
            return;
        }
        if (paymentManager.isCashAllowed()) {
            return;
        }
        if (paymentManager.isLoading()) {
            showLoadingCard();
            getAddingCardUpdates();
        } else if (paymentManager.isCardBinding()) {
            showLoadingCard();
            getDeletingCardUpdates();
        } else {
            refreshCards();
        }
    }

    public final void onCashClick(View view) {
        selectPaymentType(PaymentType.CASH, null);
    }

    /**
     * An available referral shows the referral code in upper case, then a selected code in upper
     * case; otherwise the default promo title is shown.
     */
    public final void updatePromoTitle() {
        if (promoView != null) {
            PromoCodeController controller = PromoCodeController.getInstance();
            if (controller.isReferralAvailable()) {
                promoView.setTitle(controller.getReferralCode().toUpperCase());
            } else if (controller.isCodeSelected()) {
                promoView.setTitle(controller.getSelectedCode().toUpperCase());
            } else if (controller.isReferralAvailable()) {
                if (controller.isPromoReady()) {
                    promoView.setTitle(R.string.link_to_payment_option_promo_title);
                } else {
                    promoView.setTitle(controller.getReferralCode().toUpperCase());
                }
            } else {
                promoView.setTitle(R.string.link_to_payment_option_promo_title);
            }
        }
    }
    /**
     * Family simple users get no cash row and cashView becomes null; otherwise the row is added
     * only when isCashOptionVisible holds.
     */
    public final void addCashOption() {
        if (isFamilySimpleUser(false)) {
            cashView = null;
        } else if (isCashOptionVisible()) {
            cashView = new PaymentOptionView(getContext());
            cashView.setTitle(R.string.statistics_cash_text);
            cashView.setClickListener(this::onCashClick);
            container.addView(cashView);
            cashView.setRemoveCardImageVisibility(false);
        }
    }

    /**
     * Entity rows that report shouldRequestInvoice ask for an invoice instead of a top-up; nothing
     * happens without a listener or client.
     */
    public final void onEntityAddFunds(ClientInfo clientInfo, View view) {
        if (listener != null && clientInfo != null) {
            if (entityView.shouldRequestInvoice()) {
                listener.onInvoiceRequested();
            } else {
                listener.onAddFundsRequested();
            }
        }
    }

    /**
     * QR styling follows the same alpha scheme as cash; it runs only when card payment is allowed
     * and the row exists.
     */
    public final void updateQrState() {
        PaymentManager pm = PaymentManager.getInstance();
        if (pm.isCardPaymentAllowed() && qrView != null) {
            boolean paymentUsed = isPaymentTypeUsed(PaymentType.QR, null);
            runInBackground(() -> loadQrIcon(paymentUsed));
            qrView.setActiveTitle(paymentUsed);
            qrView.setAlpha(paymentUsed ? 1.0f : 0.3f);
        }
    }
    /**
     * Always creates the entity row, even for non-entity clients; updateBalanceViews later decides
     * whether it is visible.
     */
    public final void addEntityOption() {
        entityView = new IndividualOptionView(getContext());
        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();
        ClientInfo clientInfo = getSelectedClientInfo();
        entityView.setTitle(R.string.activity_balance_item_client_type_entity);
        if (clientInfoManager.hasClientsLoaded() && clientInfo != null) {
            entityView.setSubTitle(clientInfo.getName());
        }
        entityView.setAddFundsClickListener(v -> onEntityAddFunds(clientInfo, v));
        entityView.setClickListener(this::onEntityClicked);
        container.addView(entityView);
        String commentValue = getCashLessComment();
        if (!commentValue.isEmpty() && clientInfo != null && clientInfo.isObsavanCanViewBalance()) {
            entityView.setComment(commentValue);
        } else {
            entityView.setComment(null);
        }
        entityView.setFamilyEditMode(isFamilyEditAllowed() && viewState == OrderScreen2.MAIN_SCREEN, getFamilyEditClickListener());
    }
    public final void onEntityClicked(View view) {
        selectPaymentType(PaymentType.CASHLESS, null);
    }

    /**
     * Picks the first card from getCards, so it respects visibility filtering. It writes to the
     * edited options on ORDER_EDIT and to the shared options otherwise, and needs a current
     * client.
     */
    public final void selectDefaultCard() {
        List<CardForStorage> cards = getCards();
        if (cards != null && !cards.isEmpty()) {
            CardForStorage card = cards.get(0);
            ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            if (card != null && clientInfo != null) {
                if (viewState == OrderScreen2.ORDER_EDIT) {
                    if (editedPaymentOptions != null) {
                        editedPaymentOptions.setUseCard(card.getCardId());
                    }
                } else {
                    PaymentManager.getInstance().getPaymentOptions().setUseCard(card.getCardId());
                }
                refreshPaymentOptions();
            }
        }
    }

    /**
     * Host callbacks; each is invoked only when a listener is set.
     */
    public interface PaymentOptionsCallback {

        void onCardSelected(String cardId);
        void onAddFundsRequested();
        void onInvoiceRequested();
        void onPromoCodesOpened();
        void onBonusOpened();
        void onProgressChanged(boolean active);
        void onMessage(String message);
        void onPaymentOptionsChanged();
        void onPaymentOptionSelected(PaymentType paymentType);
        void onScrollStateChanged(boolean canScrollDown, boolean canScrollUp);
        void onFamilyEditRequested();
        void onFinishOrderPaymentChanged();
    }
}
