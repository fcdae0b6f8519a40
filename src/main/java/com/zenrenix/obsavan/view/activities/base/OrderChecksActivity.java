/*
 * Runs a chain of checks on the order being composed, stopping at the first check that fails. A
 * failing check usually shows one blocking dialog and reports false to the caller's
 * ResultCallback; only when every check passes are all flags reset and true reported.
 * runOrderChecks reads shared singletons for the order, crew types, payment, client, time and crew
 * list, and keeps two kinds of public boolean state between runs. The *Shown flags stop a dialog
 * from being stacked while it is up, and the confirmed/checked/chosen/selected flags record the
 * user's answer so the matching check passes on the next run. Dialog buttons call handlers that
 * set such a flag and rerun the chain with pendingCallback, so one caller may receive false
 * several times before a final true.
 */
package com.zenrenix.obsavan.view.activities.base;

import app.order.OrderFacade;

import dialog.DialogFragmentBase;
import dialog.ObsavanBaseDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import app.analytics.AnalyticsManager;
import app.drararex.DraraRexManager;
import app.dialogs4.OrderCostChangedDialog;
import app.map2.MapSettings;
import app.ordertime.OrderTimeManager;
import app.payment.PaymentManager;
import app.vtm.selection.VtmCityManager;
import company.cache.TaxiCompanyRepository;
import bonus.BonusCalculator;
import clientinfo.ClientInfoManager;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.view.activities.FireBaseActivity;
import config.AuthManager;
import crews.CrewListManager;
import logging.ErrorLogger;

import java.math.BigDecimal;
import java.util.List;

/**
 * Subclasses implement the four abstract hooks and may override the empty handlers to react to
 * buttons for entrance input, payment methods, the phone dialog and closing. The check chain and
 * all flag bookkeeping stay in this class. The class also acts as the OrderCostChangedListener for
 * the cost-changed dialog it shows, so that dialog reports back through onAccepted and onRejected.
 */
public abstract class OrderChecksActivity extends FireBaseActivity implements OrderCostChangedDialog.OrderCostChangedListener {
    /**
     * Set only by onAccepted. While it is true, the cost-changed check at the end of
     * runOrderChecks is skipped, so the rerun after the user accepts a new cost can reach the
     * success path.
     */
    public boolean orderAccepted = false;
    /**
     * Each *Shown flag guards one dialog and is set just before that dialog is built.
     * entranceDialogShown is shared by the three address-entrance checks, which also share one
     * tag, so at most one of them is on screen at a time.
     */
    public boolean entranceDialogShown = false;
    public boolean nonStrictDialogShown = false;
    public boolean bonusDialogShown = false;
    public boolean editableEntranceDialogShown = false;
    public boolean radiusDialogShown = false;
    public boolean cashlessOfferShown = false;
    public boolean crewsNotFoundShown = false;
    public boolean phoneDialogShown = false;
    public boolean addressDialogShown = false;
    public boolean timezoneDialogShown = false;
    public boolean paymentsDialogShown = false;
    public boolean costChangedDialogShown = false;
    public boolean priorOrderErrorShown = false;
    public boolean offerDialogShown = false;

    /**
     * Answer flags: a button handler sets one of these before rerunning the chain, and it makes
     * the matching check pass on the next run. They last until resetAllDialogFlags, which runs on
     * final success, on the order-limit and past-time stops, in checkOrderAddresses on success,
     * and when cash is refused under feature fifteen.
     */
    public boolean timezoneConfirmed = false;
    public boolean nonStrictAddressesConfirmed = false;
    public boolean bonusChecked = false;
    public boolean paymentChosen = false;
    public boolean taxiCompanySelected = false;

    /**
     * Holds the callback of the latest runOrderChecks or checkOrderAddresses call, so a rerun from
     * a dialog button reports to whoever started the check. It is null until one of those runs,
     * and runOrderChecks leaves it unchanged when it returns early because the map is hidden.
     */
    public ResultCallback pendingCallback;
    /**
     * Set before super.onPause and cleared after super.onResume. While it is true,
     * bindDialogListeners attaches no listeners.
     */
    public boolean paused = false;

    /**
     * Receives the chain's verdict: false at most stopping points, including when a dialog has
     * been left up for the user, and true only after every check passes.
     */
    public interface ResultCallback {
        void onResult(boolean accepted);
    }

    /**
     * Posted 250 ms after the callback has received false, when the current cost lies outside the
     * bounds from getMinAuctionPrice and getMaxAuctionPrice.
     */
    public abstract void onAuctionPriceOutOfRange();

    /**
     * Called by onOfferAccepted after offerDialogShown is cleared. The chain is not rerun there,
     * so the subclass decides what happens next.
     */
    public abstract void onOfferAcceptedAction();

    /**
     * Called by onOfferDeclined, which is wired to button0 of the offer dialog, after
     * offerDialogShown is cleared.
     */
    public abstract void onOfferDeclinedAction();

    /**
     * Called right after the editable-entrance dialog has been shown and bound, and only on the
     * run that actually shows it.
     */
    public abstract void onEditableEntranceShown();

    /**
     * Проверяет список доп. диалогов для данного заказа. После показа каждого диалога проверяет
     * следующий, пока диалоги не закончатся
     */
    public void runOrderChecks(ResultCallback callback) {
        // When the map is hidden, the method returns before pendingCallback is stored and without
        // calling the callback, so the caller gets no answer at all.
        if (!isMapVisible()) {
            return;
        }
        // Stored before any check runs, so every dialog handler below can rerun the chain and
        // report to this same callback.
        pendingCallback = callback;
        OrderFacade orderService = OrderFacade.getInstance();
        UncreatedOrder uncreatedOrder = orderService.getUncreatedOrder();
        VtmCityManager vtmCityManager = VtmCityManager.getInstance();
        MapSettings mapSettings = MapSettings.getInstance();

        // While crew types are still loading, or the crew type list is invalid, the run fails
        // quietly with no dialog.
        if (DraraRexManager.getInstance().isLoading()) {
            callback.onResult(false);
            return;
        }

        if (!DraraRexManager.getInstance().isCrewTypeListValid()) {
            callback.onResult(false);
            return;
        }

        // A prior order combined with an auction is refused. Unlike most later checks, the Shown
        // flag is part of the condition. While it is set, a rerun skips this check and carries on
        // down the chain, until the listener clears the flag 750 ms after the dialog closes.
        if (!priorOrderErrorShown && uncreatedOrder != null && uncreatedOrder.isPrior()
                && (orderService.isAuctionApplicable() || PaymentManager.getInstance().isAuctionOrder())) {
            priorOrderErrorShown = true;
            ObsavanBaseDialog dialog = new ObsavanBaseDialog.DialogBuilder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.auction_pre_order_error)
                    .setButton0Res(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .buildWithoutShowing("b8227016-a904-49e5-8b03-6c4cea60396e");
            showDialog(dialog, false, "b8227016-a904-49e5-8b03-6c4cea60396e");
            bindDialogListeners(dialog.getDialog(), "b8227016-a904-49e5-8b03-6c4cea60396e", dialog::dismiss);
            callback.onResult(false);
            return;
        }

        CrewType crewType = DraraRexManager.getInstance().getSelectedCrewType();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        // Either source can mark the order as an auction. The cost bounds below are enforced only
        // if the crew type and the client both allow auctions as well.
        boolean useFeatureAuction = PaymentManager.getInstance().isAuctionOrder() || orderService.isAuctionApplicable();
        // Both bounds are computed before the crewType null check below, and only for a non-null
        // crewType, since both helpers dereference it.
        double orderMinCostAuction = crewType != null ? getMinAuctionPrice(crewType) : 0;
        double orderMaxCostAuction = crewType != null ? getMaxAuctionPrice(crewType) : 0;

        if (useFeatureAuction && crewType != null && crewType.canUseAuctionOrders()
                && clientInfo != null && clientInfo.canUseAuctionOrders()) {
            double cost = getCurrentOrderCost();
            // A bound of 0 disables its side of the test. Example: a preliminary cost of 500 with
            // a min percent of 10 and a max percent of 20 gives bounds of 450 and 600. A current
            // cost of 400 fails the lower test, 650 fails the upper test, and 500 passes.
            if ((cost < orderMinCostAuction && orderMinCostAuction > 0)
                    || (cost > orderMaxCostAuction && orderMaxCostAuction > 0)) {
                callback.onResult(false);
                // new Handler() binds to the calling thread's looper, so the hook runs 250 ms
                // later, after the callback has already received false.
                new Handler().postDelayed(this::onAuctionPriceOutOfRange, 250);
                return;
            }
        }

        // Hard stop once countObsavanOrders reaches getOrderMaxTime. The online flag is turned
        // off, and a plain alert is built with build(null) instead of buildWithoutShowing, so no
        // tag listeners are bound. All flags and the selected crew are then cleared, so the next
        // attempt starts from the first dialog.
        if (orderService.countObsavanOrders() >= orderService.getOrderMaxTime()) {
            orderService.setOnlineFlag(false);
            new ObsavanBaseDialog.DialogBuilder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.orders_max_limit_warning)
                    .setButton0Res(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .build(null);
            resetAllDialogFlags();
            callback.onResult(false);
            clearSelectedCrew();
            return;
        }

        // Same hard stop for an order time that is already in the past. Here the selected crew is
        // cleared before the callback fires, the reverse of the block above.
        if (OrderTimeManager.getInstance().isOrderInPast()) {
            orderService.setOnlineFlag(false);
            new ObsavanBaseDialog.DialogBuilder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessageRes(R.string.activity_main_order_in_past_warning)
                    .setButton0Res(R.string.app_error_dialog_btn, null)
                    .setCancelable(true)
                    .build(null);
            resetAllDialogFlags();
            clearSelectedCrew();
            callback.onResult(false);
            return;
        }

        // Проверяем адреса
        if (!orderService.validateAddresses()) {
            // The callback gets false even when the dialog is already up, and in that case no
            // second copy is shown. Button0 asks the subclass for input at the index from
            // getErrorMessageIndex, and button3 calls onDialogClosed. The dialog is not
            // cancelable, so only its buttons close it.
            if (!entranceDialogShown) {
                entranceDialogShown = true;
                ObsavanBaseDialog dialog = new ObsavanBaseDialog.DialogBuilder(this)
                        .setTitleRes(R.string.dialog_alert_title)
                        .setMessage(buildAddressesErrorMessage())
                        .setButton0Res(R.string.enter_entrance_msg, () -> requestEntranceInput(orderService))
                        .setButton3Res(R.string.app_error_dialog_btn, this::onDialogClosed)
                        .setCancelable(false)
                        .buildWithoutShowing("da245850-ba53-4de4-8df3-54b275bc720c");
                showDialog(dialog, false, "da245850-ba53-4de4-8df3-54b275bc720c");
                bindDialogListeners(dialog.getDialog(), "da245850-ba53-4de4-8df3-54b275bc720c", dialog::dismiss);
            }
            callback.onResult(false);
            return;
        }

        // Fires when addressless auctions are not allowed, an auction applies through
        // isBonusAuctionApplicable or isAuctionAvailable, and either address is null or empty. It
        // shares the entrance tag and flag with the neighbouring checks.
        if (isAuctionAddressMissing()) {
            if (!entranceDialogShown) {
                entranceDialogShown = true;
                ObsavanBaseDialog dialog = new ObsavanBaseDialog.DialogBuilder(this)
                        .setTitleRes(R.string.dialog_alert_title)
                        .setMessage(getAuctionAddressesError())
                        .setButton0Res(R.string.enter_entrance_msg, this::requestMissingDepartureAddress)
                        .setButton3Res(R.string.app_error_dialog_btn, this::onDialogClosed)
                        .setCancelable(false)
                        .buildWithoutShowing("da245850-ba53-4de4-8df3-54b275bc720c");
                showDialog(dialog, false, "da245850-ba53-4de4-8df3-54b275bc720c");
                bindDialogListeners(dialog.getDialog(), "da245850-ba53-4de4-8df3-54b275bc720c", dialog::dismiss);
            }
            callback.onResult(false);
            return;
        }

        // Fires when isAddressesRequired holds and either address is missing. It reuses the
        // auction error text, which names the departure first when both addresses are missing.
        if (isStrictAddressMissing()) {
            if (!entranceDialogShown) {
                entranceDialogShown = true;
                ObsavanBaseDialog dialog = new ObsavanBaseDialog.DialogBuilder(this)
                        .setTitleRes(R.string.dialog_alert_title)
                        .setMessage(getAuctionAddressesError())
                        .setButton0Res(R.string.enter_entrance_msg, this::requestMissingArrivalAddress)
                        .setButton3Res(R.string.app_error_dialog_btn, this::onDialogClosed)
                        .setCancelable(false)
                        .buildWithoutShowing("da245850-ba53-4de4-8df3-54b275bc720c");
                showDialog(dialog, false, "da245850-ba53-4de4-8df3-54b275bc720c");
                bindDialogListeners(dialog.getDialog(), "da245850-ba53-4de4-8df3-54b275bc720c", dialog::dismiss);
            }
            callback.onResult(false);
            return;
        }

        // Валидируем адреса
        if (!orderService.validateOrderAddresses() && !nonStrictAddressesConfirmed) {
            // nonStrictAddressesConfirmed is set by the OK button. It lets a rerun pass this check
            // even though validateOrderAddresses still fails.
            if (!nonStrictDialogShown) {
                nonStrictDialogShown = true;
                ObsavanBaseDialog dialog = new ObsavanBaseDialog.DialogBuilder(this)
                        .setTitleRes(R.string.dialog_alert_title)
                        .setMessage(buildNonStrictAddressesMessage())
                        .setButton0Res(R.string.app_ok, this::onNonStrictAddressesConfirmed)
                        .setCancelable(true)
                        .buildWithoutShowing("da245850-ba53-4de4-8df3-54b275bc720c");
                // This dialog is shown cancelable and is bound under its own tag, so its dismiss
                // and cancel listeners clear nonStrictDialogShown rather than the entrance flag.
                showDialog(dialog, true, "c72a7b28-6939-4abc-b9da-bf556e3b9162");
                bindDialogListeners(dialog.getDialog(), "c72a7b28-6939-4abc-b9da-bf556e3b9162", dialog::dismiss);
            }
            callback.onResult(false);
            return;
        }

        // With pre-orders enabled, an empty departure blocks the run. Button0 leads to
        // onEditableEntranceAccepted and button3 to onEditableEntranceSkipped; both do nothing
        // here, and neither reruns the chain.
        if (orderService.isPreOrderEnabled() && orderService.isDepartureEmpty()) {
            if (!editableEntranceDialogShown) {
                editableEntranceDialogShown = true;
                ObsavanBaseDialog dialog = new ObsavanBaseDialog.DialogBuilder(this)
                        .setTitleRes(R.string.dialog_alert_title)
                        .setMessageRes(R.string.address_editable_entrance_required_dialog_msg)
                        .setButton0Res(R.string.enter_entrance_msg, this::onEditableEntranceEntered)
                        .setButton3Res(R.string.app_error_dialog_btn, this::onEditableEntranceSkipped)
                        .setCancelable(false)
                        .buildWithoutShowing("1949a6ab-da3d-42e4-bc65-1184f381105a");
                showDialog(dialog, false, "1949a6ab-da3d-42e4-bc65-1184f381105a");
                bindDialogListeners(dialog.getDialog(), "1949a6ab-da3d-42e4-bc65-1184f381105a", dialog::dismiss);
                onEditableEntranceShown();
            }
            callback.onResult(false);
            return;
        }

        // Вне радиуса заказа
        if (!TaxiCompanyRepository.getInstance().checkAddressAllowed(
                orderService.getDepartureAddress(),
                vtmCityManager.getSelectedCity(),
                mapSettings.getCenterPosition(),
                mapSettings.getZoomLimit() * 1000)) {

            // Reached when checkAddressAllowed rejects the departure for the selected city and map
            // centre, with getZoomLimit scaled by 1000 as the last argument. The only button is
            // OK, which calls onDialogClosed and does not rerun.
            if (!radiusDialogShown) {
                radiusDialogShown = true;
                ObsavanBaseDialog dialog = new ObsavanBaseDialog.DialogBuilder(this)
                        .setTitleRes(R.string.dialog_alert_title)
                        .setMessageRes(R.string.not_in_radius_of_taxi)
                        .setButton0Res(R.string.app_ok, this::onDialogClosed)
                        .setCancelable(false)
                        .buildWithoutShowing("4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab");
                showDialog(dialog, false, "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab");
                bindDialogListeners(dialog.getDialog(), "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab", dialog::dismiss);
            }
            callback.onResult(false);
            return;
        }

        // Предложить оплату безналом
        PaymentManager paymentsManager = PaymentManager.getInstance();

        // The cashless offer appears only while cashless payment is available, isFeatureFifteen
        // holds and no payment has been chosen yet. Yes records cashless and reruns the chain; No
        // goes to onCashPaymentSelected, whose outcome depends on isFeatureFifteen.
        if (paymentsManager.isCashlessAvailable() && paymentsManager.isFeatureFifteen()
                && !paymentChosen) {
            if (!cashlessOfferShown) {
                cashlessOfferShown = true;
                ObsavanBaseDialog dialog = new ObsavanBaseDialog.DialogBuilder(this)
                        .setTitleRes(R.string.dialog_confirmation_title)
                        .setMessage(buildCashlessOfferMessage(ClientInfoManager.getInstance().getCurrentClient()))
                        .setButton0Res(R.string.app_yes, this::onCashlessPaymentSelected)
                        .setButton3Res(R.string.app_no, this::onCashPaymentSelected)
                        .setCancelable(false)
                        .buildWithoutShowing("713e5e82-9a18-4c9a-8f43-044c62e2f752");
                showDialog(dialog, false, "713e5e82-9a18-4c9a-8f43-044c62e2f752");
                bindDialogListeners(dialog.getDialog(), "713e5e82-9a18-4c9a-8f43-044c62e2f752", dialog::dismiss);
            }
            callback.onResult(false);
            return;
        }

        // Спросить учитывать или нет бонусный счет диалогом, только если его можно применить
        if (PaymentManager.getInstance().isBonusUsable() && !bonusChecked) {
            if (!bonusDialogShown) {
                bonusDialogShown = true;
                // The rounded maximum bonus is wrapped in a BigDecimal. getString formats its
                // double value into the message, and that text then passes through String.format
                // once more with the BigDecimal as the argument.
                BigDecimal bonus = BigDecimal.valueOf(BonusCalculator.getRoundedMaxBonus());
                String content = getString(R.string.dialog_bonus_hint_msg,
                        bonus.doubleValue());
                // Yes and No both set bonusChecked and rerun the chain. Cancel clears the order
                // GUID through cancelOrder and calls onDialogClosed without rerunning.
                ObsavanBaseDialog dialog = new ObsavanBaseDialog.DialogBuilder(this)
                        .setTitleRes(R.string.dialog_confirmation_title)
                        .setMessage(String.format(content, bonus))
                        .setButton0Res(R.string.app_yes, this::onBonusAccepted)
                        .setButton1Res(R.string.app_no, this::onBonusDeclined)
                        .setButton3Res(R.string.app_cancel, () -> cancelOrder(orderService))
                        .setCancelable(false)
                        .buildWithoutShowing("f53fbd51-46f5-48f1-b4dd-abe1818262ef");
                showDialog(dialog, false, "f53fbd51-46f5-48f1-b4dd-abe1818262ef");
                bindDialogListeners(dialog.getDialog(), "f53fbd51-46f5-48f1-b4dd-abe1818262ef", dialog::dismiss);
            }
            callback.onResult(false);
            return;
        }

        // Если заказ разовый и экипажи не найдены
        List<?> activeCrews = CrewListManager.getInstance().getCrews();
        // Only a non-null, empty crew list triggers this check; a null list lets the run continue.
        // It also requires a non-prior order for which isOrderTypeBool holds. Choosing a taxi
        // company sets taxiCompanySelected and reruns, and that rerun passes this check.
        if (uncreatedOrder != null
                && !uncreatedOrder.isPrior()
                && orderService.isOrderTypeBool()
                && activeCrews != null
                && activeCrews.isEmpty()
                && !taxiCompanySelected) {
            if (!crewsNotFoundShown) {
                crewsNotFoundShown = true;
                ObsavanBaseDialog dialog = new ObsavanBaseDialog.DialogBuilder(this)
                        .setTitleRes(R.string.dialog_alert_title)
                        .setMessageRes(R.string.crews_not_found_warning_text_2)
                        .setButton0Res(R.string.activity_taxi_company_select_button, this::onTaxiCompanySelected)
                        .setButton3Res(R.string.app_cancel, this::onDialogClosed)
                        .setCancelable(false)
                        .buildWithoutShowing("8f2004e9-31c8-4684-bb5b-f20cf614b8c8");
                showDialog(dialog, false, "8f2004e9-31c8-4684-bb5b-f20cf614b8c8");
                bindDialogListeners(dialog.getDialog(), "8f2004e9-31c8-4684-bb5b-f20cf614b8c8", dialog::dismiss);
            }
            callback.onResult(false);
            return;
        }

        String dialPhoneNumber = orderService.getPhoneToDial();

        // Runs only for a non-empty dial number that does not match the stored credentials for the
        // current country code. The online flag is switched off only on the run that actually
        // shows the dialog, and both buttons go to hooks that do nothing here.
        if (!TextUtils.isEmpty(dialPhoneNumber) && !AuthManager.getInstance().matchesStoredCredentials(dialPhoneNumber,
                AuthManager.getInstance().getCountryCode())) {
            if (!phoneDialogShown) {
                phoneDialogShown = true;
                orderService.setOnlineFlag(false);
                ObsavanBaseDialog dialog = new ObsavanBaseDialog.DialogBuilder(this)
                        .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                        .setMessageRes(R.string.phone_to_dial_dialog_error)
                        .setButton0Res(R.string.phone_to_dial_dialog_error_positive_btn, this::onPhoneDialogConfirmedAction)
                        .setButton3Res(R.string.app_cancel, this::onPhoneDialogCancelAction)
                        .setCancelable(false)
                        .buildWithoutShowing("8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae");
                showDialog(dialog, false, "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae");
                bindDialogListeners(dialog.getDialog(), "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae", dialog::dismiss);
            }
            callback.onResult(false);
            return;
        }

        // Проверка таймзоны предзаказа
        if (uncreatedOrder != null
                && !timezoneConfirmed
                && uncreatedOrder.isPrior()
                && !uncreatedOrder.isDepartureTimeNow()
                && !OrderTimeManager.getInstance().getTimeZone().equals(uncreatedOrder.getDepartureTimezone())) {
            // Applies to prior orders with a fixed departure time whose departure timezone differs
            // from OrderTimeManager's current zone. Yes sets timezoneConfirmed so the rerun passes
            // this check; No only calls onDialogClosed.
            if (!timezoneDialogShown) {
                timezoneDialogShown = true;
                ObsavanBaseDialog dialog = new ObsavanBaseDialog.DialogBuilder(this)
                        .setTitleRes(R.string.dialog_confirmation_title)
                        .setMessage(buildTimezoneWarningMessage())
                        .setButton0Res(R.string.app_yes, this::onTimezoneConfirmed)
                        .setButton3Res(R.string.app_no, this::onDialogClosed)
                        .setCancelable(false)
                        .buildWithoutShowing("c37b43e5-01f7-4413-a7f7-df85a317647a");
                showDialog(dialog, false, "c37b43e5-01f7-4413-a7f7-df85a317647a");
                bindDialogListeners(dialog.getDialog(), "c37b43e5-01f7-4413-a7f7-df85a317647a", dialog::dismiss);
            }
            callback.onResult(false);
            return;
        }

        // Blocks when the client can use neither cashless payment nor QR. Both buttons go to
        // overridable hooks that do nothing here and do not rerun the chain.
        if (!PaymentManager.getInstance().canUseCashless(clientInfo)
                && !PaymentManager.getInstance().paymentOptions.useQR()) {

            if (!paymentsDialogShown) {
                paymentsDialogShown = true;
                ObsavanBaseDialog dialog = new ObsavanBaseDialog.DialogBuilder(this)
                        .setTitleRes(R.string.dialog_about_unable_to_cancel_order_title)
                        .setMessageRes(R.string.no_payments_available_dialog_msg)
                        .setButton0Res(R.string.nav_item_payments_methods, this::onPaymentsMethodsOpened)
                        .setButton3Res(R.string.app_cancel, this::onPaymentsCancelled)
                        .setCancelable(false)
                        .buildWithoutShowing("300b2b32-753a-4541-85a4-ebcaa1aaad04");
                showDialog(dialog, false, "300b2b32-753a-4541-85a4-ebcaa1aaad04");
                bindDialogListeners(dialog.getDialog(), "300b2b32-753a-4541-85a4-ebcaa1aaad04", dialog::dismiss);
            }
            callback.onResult(false);
            return;
        }

        // Проверка оферты
        if (!offerDialogShown && crewType != null && crewType.isUseClientAgreement()) {
            // The flag is part of the condition, as in the prior-order check, so once it is set
            // the next run skips this check. The callback is not called on this path; the result
            // arrives only from a later run.
            offerDialogShown = true;
            String offerUrl = crewType.getAgreementOfferUrl();
            // Button3 reruns the chain with the captured callback. Because offerDialogShown is
            // still true at that point, the rerun moves past this check.
            ObsavanBaseDialog.DialogBuilder builder = new ObsavanBaseDialog.DialogBuilder(this)
                    .setTitleRes(R.string.offer_dialog_title)
                    .setMessage(crewType.getOfferText())
                    .setButton3Res(R.string.offer_dialog_negative, () -> retryOrderChecks(callback));
            // The accept button is added only when the URL starts with http. Otherwise the dialog
            // has only the rerun button and the decline button on button0.
            if (offerUrl != null && offerUrl.startsWith("http")) {
                builder.setButton1Res(R.string.offer_dialog_positive, this::onOfferAccepted);
                builder.setButton1Color(R.color.dialog_offer_button_text_color);
            }
            builder.setButton0Res(R.string.app_error_dialog_btn, this::onOfferDeclined);
            builder.setButton0Color(R.color.dialog_offer_button_text_color);
            builder.setCancelable(false);
            ObsavanBaseDialog dialog = builder.
                    buildWithoutShowing("5fcb058a-f65b-4062-8d8b-3c4f65db7a0d");
            showDialog(dialog, false, "5fcb058a-f65b-4062-8d8b-3c4f65db7a0d");
            bindDialogListeners(dialog.getDialog(), "5fcb058a-f65b-4062-8d8b-3c4f65db7a0d", dialog::dismiss);
            return;
        }

        // Если изменилась стоимость
        if (!orderAccepted && !hasAvailableCrews() && orderService.isSingleVtmForSelectedCity()
                && getCostDifference() > 0 && !costChangedDialogShown) {
            // Reached only when the order has not been accepted, hasAvailableCrews is false,
            // isSingleVtmForSelectedCity holds and getCostDifference is positive. The flag is part
            // of the condition, so while it is set a rerun reaches the success path.
            costChangedDialogShown = true;
            OrderCostChangedDialog dialog = new OrderCostChangedDialog(getPreliminaryCost(), this);
            showDialog(dialog, false, "ORDER_COST_CHANGED_DIALOG_TAG");
            bindDialogListeners(dialog.getDialog(), "ORDER_COST_CHANGED_DIALOG_TAG", dialog::dismiss);
            // The countdown is given releaseCostChangedDialog, which clears only the flag. The
            // dismiss path also clears the disposables container.
            startCountdownDialog(dialog, this::releaseCostChangedDialog);
            callback.onResult(false);
            return;
        }

        // Success clears every flag, so the next submission goes through every dialog again.
        resetAllDialogFlags();

        callback.onResult(true);
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * Accepting the new cost sets orderAccepted so the rerun skips the cost check, and marks the
     * pre-cost as requested. It then reruns with pendingCallback and, only after that rerun
     * returns, clears the inherited disposables container when there is one.
     */
    @Override
    public void onAccepted() {
        orderAccepted = true;
        OrderFacade orderService = OrderFacade.getInstance();
        orderService.setPreCostRequested(true);
        runOrderChecks(pendingCallback);
        if (disposables != null) {
            disposables.clear();
        }
    }

    /**
     * Rejecting does nothing here. costChangedDialogShown is cleared by the dialog's listeners or
     * by the countdown.
     */
    @Override
    public void onRejected() {

    }

    /**
     * Shared target of the close, no and cancel buttons across several dialogs, and of
     * cancelOrder. It does nothing here, so none of those paths reruns the chain.
     */
    public void onDialogClosed() {

    }

    /**
     * Receives the address index to edit from requestEntranceInput and from both requestMissing
     * methods. The index can be null when getMissingAddressIndex finds both addresses present.
     */
    public void onEntranceRequested(AddressIndex addressIndex) {

    }

    /**
     * Clears the flag before calling the subclass, so a run started from the hook can show the
     * offer dialog again.
     */
    public final void onOfferAccepted() {
        offerDialogShown = false;
        onOfferAcceptedAction();
    }

    public final void onOfferDeclined() {
        offerDialogShown = false;
        onOfferDeclinedAction();
    }

    /**
     * Target of button0 of the editable-entrance dialog; it only forwards to the overridable
     * onEditableEntranceAccepted.
     */
    public void onEditableEntranceEntered() {
        onEditableEntranceAccepted();
    }

    public void onEditableEntranceAccepted() {

    }

    public void onEditableEntranceSkipped() {

    }

    /**
     * Records the confirmation before rerunning, so the non-strict address check passes on the
     * rerun.
     */
    public void onNonStrictAddressesConfirmed() {
        nonStrictAddressesConfirmed = true;
        runOrderChecks(pendingCallback);
    }

    public void onBonusAccepted() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        // With no current client nothing happens at all: bonusChecked stays false and nothing
        // reruns, so the bonus dialog can appear again once its flag is cleared.
        if (clientInfo != null) {
            bonusChecked = true;
            PaymentManager.getInstance().paymentOptions.setUseBonus(true);
            // The bonus sum is set only in the maximum or maximum-percent mode and only for a
            // positive rounded maximum. A maximum of 0 leaves any earlier sum unchanged.
            if (clientInfo.useBonusMax() || clientInfo.isUseBonusMaxPercent()) {
                double same = BonusCalculator.getRoundedMaxBonus();

                if (same > 0) {
                    PaymentManager.getInstance().paymentOptions.setBonusSum(same);
                }
            }
            // The rerun comes before the analytics event, so the event is logged and flushed after
            // the rerun returns.
            runOrderChecks(pendingCallback);

            AnalyticsManager.getInstance().logEventWithBundle("on_bonus_active_dialog", new Bundle());
            AnalyticsManager.getInstance().flushEvents();
        }
    }

    public void onBonusDeclined() {
        // Declining still counts as answered, so the bonus check passes on the rerun with the
        // bonus switched off.
        bonusChecked = true;
        PaymentManager.getInstance().paymentOptions.setUseBonus(false);
        runOrderChecks(pendingCallback);
    }

    public void onCashlessPaymentSelected() {
        paymentChosen = true;
        PaymentManager.getInstance().paymentOptions.setUseCashless();
        runOrderChecks(pendingCallback);
    }

    /**
     * Without feature fifteen, choosing cash records the choice and reruns. With it, every flag is
     * reset and nothing reruns, so the false already reported stands and the whole check has to be
     * started again.
     */
    public void onCashPaymentSelected() {
        if (!PaymentManager.getInstance().isFeatureFifteen()) {
            paymentChosen = true;
            PaymentManager.getInstance().paymentOptions.setUseCash();
            runOrderChecks(pendingCallback);
        } else {
            resetAllDialogFlags();
        }
    }

    public void onTaxiCompanySelected() {
        // Records the choice so the crews-not-found check passes on the rerun.
        taxiCompanySelected = true;
        runOrderChecks(pendingCallback);
    }

    public void onTimezoneConfirmed() {
        // Records the confirmation so the timezone check passes on the rerun.
        timezoneConfirmed = true;
        runOrderChecks(pendingCallback);
    }

    public void onPaymentsMethodsOpened() {

    }

    public void onPaymentsCancelled() {

    }

    public void onPhoneDialogConfirmedAction() {

    }

    public void onPhoneDialogCancelAction() {

    }

    /**
     * True when the client may use auctions and either the order makes an auction applicable or
     * the selected crew type allows one. isAuctionAvailable is stricter and needs all three
     * conditions.
     */
    public final boolean isAuctionAllowed() {
        boolean orderIsAuction = OrderFacade.getInstance().isAuctionApplicable();
        CrewType crewType = DraraRexManager.getInstance().getSelectedCrewType();
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        return clientInfo != null && clientInfo.canUseAuctionOrders() && (orderIsAuction
                || (crewType != null && crewType.canUseAuctionOrders()));
    }

    /**
     * Needs all three: client permission, isAuctionOrderType, and a selected crew type that allows
     * auctions. It is one of the two triggers in isAuctionAddressMissing.
     */
    public boolean isAuctionAvailable() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        boolean useCrewTypeInOrder = clientInfo != null
                && clientInfo.canUseAuctionOrders();
        boolean orderTypeBool = OrderFacade.getInstance().isAuctionOrderType();
        CrewType selectedCrewType = DraraRexManager.getInstance().getSelectedCrewType();

        return useCrewTypeInOrder
                && orderTypeBool
                && selectedCrewType != null
                && selectedCrewType.canUseAuctionOrders();
    }

    private double getMinAuctionPrice(CrewType crewType) {
        OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
        // Without preliminary info, or without a positive percent, the crew type's fixed minimum
        // is used.
        if (preliminaryInfo == null || crewType.getAuctionMinPercent() <= 0.0D) {
            return crewType.getMinAuctionCost();
        }

        double orderCost = getCostForCrew(crewType, preliminaryInfo);

        // The bound is the preliminary cost lowered by the percent and floored at 0. A cost of 500
        // with 10 percent gives 450. With 150 percent it gives -250, which is floored to 0, and
        // runOrderChecks treats a 0 bound as no lower limit.
        return Math.max(0.0D, orderCost - orderCost / 100.0D * crewType.getAuctionMinPercent());
    }

    private double getMaxAuctionPrice(CrewType crewType) {
        OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();

        // Without preliminary info, or without a positive percent, the fixed maximum applies.
        if (preliminaryInfo == null || crewType.getAuctionMaxPercent() <= 0.0D) {
            return crewType.getMaxAuctionCost();
        }

        double orderCost = getCostForCrew(crewType, preliminaryInfo);

        // Mirrors the minimum but has no cap: a cost of 500 with 20 percent gives 600.
        return orderCost + orderCost / 100.0D * crewType.getAuctionMaxPercent();
    }

    private double getCostForCrew(CrewType crewType, OrderPreliminaryInfo preliminaryInfo) {
        // Both callers have already checked that the preliminary info is non-null; the crew type
        // selects which cost group is read.
        return preliminaryInfo.getCostForCrewGroup(crewType).getCost();
    }

    public final double getCurrentOrderCost() {
        double auctionCost = PaymentManager.getInstance().getAuctionCost();
        // A positive auction cost takes precedence over the preliminary cost.
        if (auctionCost > 0) {
            return auctionCost;
        }

        OrderFacade orderService = OrderFacade.getInstance();
        // Only while an auction is applicable does the preliminary cost for the selected crew
        // count. Every other case yields 0, which fails any positive lower bound in
        // runOrderChecks.
        if (orderService.isAuctionApplicable()) {
            OrderPreliminaryInfo preliminaryInfo = orderService.getPreliminaryInfo();
            CrewType crewType = DraraRexManager.getInstance().getSelectedCrewType();

            return preliminaryInfo != null && crewType != null ? preliminaryInfo.getCostForCrewGroup(crewType).getCost() : 0;
        }

        return 0;
    }

    public final boolean isStrictAddressMissing() {
        AddressBeforeCreating arrivalAddress = OrderFacade.getInstance().getDestinationAddress();
        AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
        // True only when isAddressesRequired holds and at least one of the two addresses is null
        // or empty.
        return DraraRexManager.getInstance().isAddressesRequired()
                && (arrivalAddress == null
                || arrivalAddress.isEmptyAddress()
                || departureAddress == null
                || departureAddress.isEmptyAddress());
    }

    public final boolean isAuctionAddressMissing() {
        AddressBeforeCreating arrivalAddress = OrderFacade.getInstance().getDestinationAddress();
        AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();
        // The addressless-auction setting overrides both auction triggers; when it allows
        // addressless auctions, missing addresses never trip this check.
        return !DraraRexManager.getInstance().isAddresslessAuctionAllowed()
                && (isBonusAuctionApplicable() || isAuctionAvailable())
                && (arrivalAddress == null
                || arrivalAddress.isEmptyAddress()
                || departureAddress == null
                || departureAddress.isEmptyAddress());
    }

    public boolean isBonusAuctionApplicable() {
        // A zero auction cost makes this false even for an auction order.
        return PaymentManager.getInstance().isAuctionOrder() && PaymentManager.getInstance().getAuctionCost() > 0 && isAuctionAllowed();
    }

    public final String buildAddressesErrorMessage() {
        // The facade's current error message is put on a new line inside the strict-address
        // template.
        return String.format(getString(R.string.dialog_strict_addresses_check_alert),
                "\n" + OrderFacade.getInstance().getErrorMessage());
    }

    public final void requestEntranceInput(OrderFacade orderService) {
        // Uses the index of the address behind the current error message, so the subclass opens
        // the field that failed.
        AddressIndex addressIndex = orderService.getErrorMessageIndex();
        onEntranceRequested(addressIndex);
    }

    public final void clearSelectedCrew() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        // Called by the hard stops so the next attempt starts with no crew selected. It does
        // nothing when there is no uncreated order.
        if (uncreatedOrder != null) {
            uncreatedOrder.setSelectedCrew(null);
        }
    }

    public final void requestMissingDepartureAddress() {
        // Both requestMissing methods use getMissingAddressIndex, so each one opens the departure
        // first when both addresses are missing.
        onEntranceRequested(getMissingAddressIndex());
    }

    public final void requestMissingArrivalAddress() {
        onEntranceRequested(getMissingAddressIndex());
    }

    public final AddressIndex getMissingAddressIndex() {
        AddressBeforeCreating arrivalAddress = OrderFacade.getInstance().getDestinationAddress();
        AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();

        // The departure is checked first. Both missing gives DEPARTURE, only the arrival missing
        // gives ARRIVAL, and both present gives null.
        if (departureAddress == null || departureAddress.isEmptyAddress()) {
            return AddressIndex.DEPARTURE;
        }
        if (arrivalAddress == null || arrivalAddress.isEmptyAddress()) {
            return AddressIndex.ARRIVAL;
        }

        return null;
    }

    public final String getAuctionAddressesError() {
        String error = getString(R.string.dialog_auction_addresses_check_error);
        AddressBeforeCreating arrivalAddress = OrderFacade.getInstance().getDestinationAddress();
        AddressBeforeCreating departureAddress = OrderFacade.getInstance().getDepartureAddress();

        String errorField;

        // Chooses the label in the same order as getMissingAddressIndex, strips its line breaks
        // and formats it into the error template. When both addresses are present it returns an
        // empty string.
        if (departureAddress == null || departureAddress.isEmptyAddress()) {
            errorField = getString(R.string.departure_address_lable).replaceAll("\n", "");
        } else if (arrivalAddress == null || arrivalAddress.isEmptyAddress()) {
            errorField = getString(R.string.arrival_address_lable).replaceAll("\n", "");
        } else {
            return "";
        }

        return String.format(error, errorField);
    }

    public final String buildStrictAddressesMessage() {
        // Used only by checkOrderAddresses. It always names the departure field and reads that
        // label through the application instance.
        return String.format(
                getString(R.string.dialog_strict_addresses_check_alert),
                "\n" + ObsavanApplication.instance().getString(R.string.departure_address)
        );
    }

    public final String buildNonStrictAddressesMessage() {
        // The facade's validation message is inserted into the non-strict template.
        return getString(R.string.dialog_non_strict_addresses_check_alert, OrderFacade.getInstance().getValidationMessage());
    }

    public final String buildTimezoneWarningMessage() {
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        // Returns an empty string when there is no uncreated order or no departure timezone.
        // Otherwise it formats the departure date-time and the zone into the warning.
        if (uncreatedOrder == null) {
            return "";
        }

        ObsavanTimeZone timeZone = uncreatedOrder.getDepartureTimezone();
        if (timeZone == null) {
            return "";
        }

        OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();

        return String.format(getString(R.string.timezone_dialog_warning_mgs),
                orderTimeManager.formatDateTime(uncreatedOrder.getDepartureTimeInDateFormat(), true),
                orderTimeManager.formatTimeZone(timeZone));
    }

    public boolean hasAvailableCrews() {
        // False whenever crew display is disabled, whatever the list holds. Otherwise it is true
        // only for a non-null, non-empty list.
        if (!CrewListManager.getInstance().isShowCrewsEnabled()) {
            return false;
        }
        List<?> crews = CrewListManager.getInstance().getCrews();
        return crews != null && !crews.isEmpty();
    }

    public final String buildCashlessOfferMessage(ClientInfo clientInfo) {
        // Returns null for a null client. Entities get the entity text. A family simple user, or a
        // family super user with employees, gets the family text, and every other client gets the
        // individual text; each text includes the client's name.
        if (clientInfo != null) {
            String clientName = clientInfo.getName();
            String result;
            if (clientInfo.getClientType().equals(ClientInfo.ClientType.ENTITY)) {
                result = String.format(getString(R.string.dialog_cashless_offer_entity_msg),
                        clientName);
            } else {
                if (clientInfo.isFamilyAccountForSimpleUser()
                        || (clientInfo.isFamilyAccountForSuperUser() && clientInfo.hasEmployees())) {
                    result = String.format(getString(R.string.dialog_cashless_offer_family_msg),
                            clientName);
                } else {
                    result = String.format(getString(R.string.dialog_cashless_offer_individual_msg),
                            clientName);
                }
            }
            return result;
        }
        return null;
    }

    /**
     * A lighter check of the departure address only, with its own flag. The first failure shows an
     * OK-only alert and reports false. Later failures while the flag is set report false silently.
     * A present address resets all flags and reports true.
     */
    public void checkOrderAddresses(ResultCallback callback) {
        pendingCallback = callback;
        AddressBeforeCreating address = OrderFacade.getInstance().getDepartureAddress();
        if ((address == null || address.isEmptyAddress()) && !addressDialogShown) {
            addressDialogShown = true;
            final ObsavanBaseDialog dialog = new ObsavanBaseDialog.DialogBuilder(this)
                    .setTitleRes(R.string.dialog_alert_title)
                    .setMessage(buildStrictAddressesMessage())
                    .setButton0Res(R.string.app_ok, null)
                    .setCancelable(false)
                    .buildWithoutShowing("2cbfb6fb-6776-4290-821a-53aeb4d57a0d");
            showDialog(dialog, false, "2cbfb6fb-6776-4290-821a-53aeb4d57a0d");
            bindDialogListeners(dialog.getDialog(), "2cbfb6fb-6776-4290-821a-53aeb4d57a0d", dialog::dismiss);
            callback.onResult(false);
        } else if (address == null || address.isEmptyAddress()) {
            callback.onResult(false);
        } else {
            resetAllDialogFlags();
            callback.onResult(true);
        }
    }

    public final void cancelOrder(OrderFacade orderService) {
        // Clears the order GUID and closes without rerunning, so the false already reported
        // stands.
        orderService.clearGuid();
        onDialogClosed();
    }

    public final void retryOrderChecks(ResultCallback callback) {
        // Named entry point for the offer dialog's rerun button; it passes the callback through
        // unchanged.
        runOrderChecks(callback);
    }

    public final void showDialog(DialogFragmentBase dialog, boolean cancelable, String tag) {
        // A null dialog or an empty tag is skipped. Pending transactions are executed at once so
        // the fragment is added before bindDialogListeners, which always follows, asks for its
        // dialog.
        if (dialog != null && !TextUtils.isEmpty(tag)) {
            dialog.setCancelable(cancelable);
            dialog.commitFragment(getSupportFragmentManager(), tag);
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    public final void bindDialogListeners(Dialog dialog, String tag, Runnable dismissAction) {
        // Attaches nothing when the activity is paused, an argument is null or empty, or the map
        // is hidden. The dialog still shows, but its Shown flag then stays set until
        // resetAllDialogFlags runs.
        if (paused || dialog == null || tag == null || tag.isEmpty() || !isMapVisible()) {
            return;
        }

        // Each known tag gets a matching pair of dismiss and cancel handlers. The offer tag gets
        // only a cancel handler, and unknown tags get none. An IllegalStateException thrown while
        // setting them is logged instead of propagated.
        try {
            switch (tag) {
                case "da245850-ba53-4de4-8df3-54b275bc720c":
                    dialog.setOnDismissListener(dialogInterface -> onEntranceDialogDismissed(dismissAction, dialogInterface));
                    dialog.setOnCancelListener(dialogInterface -> onEntranceDialogCancelled(dismissAction, dialogInterface));
                    break;
                case "c72a7b28-6939-4abc-b9da-bf556e3b9162":
                    dialog.setOnDismissListener(dialogInterface -> onNonStrictDialogDismissed(dismissAction, dialogInterface));
                    dialog.setOnCancelListener(dialogInterface -> onNonStrictDialogCancelled(dismissAction, dialogInterface));
                    break;
                case "f53fbd51-46f5-48f1-b4dd-abe1818262ef":
                    dialog.setOnDismissListener(dialogInterface -> onBonusDialogDismissed(dismissAction, dialogInterface));
                    dialog.setOnCancelListener(dialogInterface -> onBonusDialogCancelled(dismissAction, dialogInterface));
                    break;
                case "1949a6ab-da3d-42e4-bc65-1184f381105a":
                    dialog.setOnDismissListener(dialogInterface -> onEditableEntranceDialogDismissed(dismissAction, dialogInterface));
                    dialog.setOnCancelListener(dialogInterface -> onEditableEntranceDialogCancelled(dismissAction, dialogInterface));
                    break;
                case "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab":
                    dialog.setOnDismissListener(dialogInterface -> onRadiusDialogDismissed(dismissAction, dialogInterface));
                    dialog.setOnCancelListener(dialogInterface -> onRadiusDialogCancelled(dismissAction, dialogInterface));
                    break;
                case "713e5e82-9a18-4c9a-8f43-044c62e2f752":
                    dialog.setOnDismissListener(dialogInterface -> onCashlessOfferDismissed(dismissAction, dialogInterface));
                    dialog.setOnCancelListener(dialogInterface -> onCashlessOfferCancelled(dismissAction, dialogInterface));
                    break;
                case "8f2004e9-31c8-4684-bb5b-f20cf614b8c8":
                    dialog.setOnDismissListener(dialogInterface -> onCrewsNotFoundDismissed(dismissAction, dialogInterface));
                    dialog.setOnCancelListener(dialogInterface -> onCrewsNotFoundCancelled(dismissAction, dialogInterface));
                    break;
                case "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae":
                    dialog.setOnDismissListener(dialogInterface -> onPhoneDialogDismissed(dismissAction, dialogInterface));
                    dialog.setOnCancelListener(dialogInterface -> onPhoneDialogCancelled(dismissAction, dialogInterface));
                    break;
                case "2cbfb6fb-6776-4290-821a-53aeb4d57a0d":
                    dialog.setOnDismissListener(dialogInterface -> onAddressDialogDismissed(dismissAction, dialogInterface));
                    dialog.setOnCancelListener(dialogInterface -> onAddressDialogCancelled(dismissAction, dialogInterface));
                    break;
                case "c37b43e5-01f7-4413-a7f7-df85a317647a":
                    dialog.setOnDismissListener(dialogInterface -> onTimezoneDialogDismissed(dismissAction, dialogInterface));
                    dialog.setOnCancelListener(dialogInterface -> onTimezoneDialogCancelled(dismissAction, dialogInterface));
                    break;
                case "300b2b32-753a-4541-85a4-ebcaa1aaad04":
                    dialog.setOnDismissListener(dialogInterface -> onPaymentsDialogDismissed(dismissAction, dialogInterface));
                    dialog.setOnCancelListener(dialogInterface -> onPaymentsDialogCancelled(dismissAction, dialogInterface));
                    break;
                case "ORDER_COST_CHANGED_DIALOG_TAG":
                    dialog.setOnDismissListener(dialogInterface -> onCostChangedDialogDismissed(dismissAction, dialogInterface));
                    dialog.setOnCancelListener(dialogInterface -> onCostChangedDialogCancelled(dismissAction, dialogInterface));
                    break;
                case "b8227016-a904-49e5-8b03-6c4cea60396e":
                    dialog.setOnDismissListener(dialogInterface -> onPriorOrderErrorDismissed(dismissAction, dialogInterface));
                    dialog.setOnCancelListener(dialogInterface -> onPriorOrderErrorCancelled(dismissAction, dialogInterface));
                    break;
                case "5fcb058a-f65b-4062-8d8b-3c4f65db7a0d":
                    dialog.setOnCancelListener(dialogInterface -> onOfferDialogCancelled(dismissAction, dialogInterface));
                    break;
                default:
            }
        } catch (IllegalStateException e) {
            ErrorLogger.getInstance().log(e);
        }
    }

    /**
     * Dismisses by tag every chain dialog except the prior-order error and offer dialogs; no flag
     * is changed here.
     */
    public void dismissAllDialogs() {
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "da245850-ba53-4de4-8df3-54b275bc720c");
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "c72a7b28-6939-4abc-b9da-bf556e3b9162");
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "f53fbd51-46f5-48f1-b4dd-abe1818262ef");
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "1949a6ab-da3d-42e4-bc65-1184f381105a");
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "4a13e6cf-2ea8-407c-b96a-36c3a4ed5fab");
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "713e5e82-9a18-4c9a-8f43-044c62e2f752");
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "8f2004e9-31c8-4684-bb5b-f20cf614b8c8");
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "8504cc2e-1654-4e16-8d22-0bdc8c3ce1ae");
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "2cbfb6fb-6776-4290-821a-53aeb4d57a0d");
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "c37b43e5-01f7-4413-a7f7-df85a317647a");
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "300b2b32-753a-4541-85a4-ebcaa1aaad04");
        DialogFragmentBase.dismissFragmentByTag(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
    }

    /**
     * Clears all twenty answer and Shown fields; pendingCallback and paused keep their values.
     */
    public final void resetAllDialogFlags() {
        timezoneConfirmed = false;
        nonStrictAddressesConfirmed = false;
        bonusChecked = false;
        paymentChosen = false;
        taxiCompanySelected = false;
        orderAccepted = false;
        entranceDialogShown = false;
        nonStrictDialogShown = false;
        bonusDialogShown = false;
        editableEntranceDialogShown = false;
        radiusDialogShown = false;
        cashlessOfferShown = false;
        crewsNotFoundShown = false;
        phoneDialogShown = false;
        addressDialogShown = false;
        timezoneDialogShown = false;
        paymentsDialogShown = false;
        costChangedDialogShown = false;
        priorOrderErrorShown = false;
        offerDialogShown = false;
    }

    /**
     * Dismiss and cancel handlers come in pairs that differ only in which setter they post. The
     * Shown flag is cleared 750 ms later, so a rerun started while the dialog closes still sees it
     * set and cannot open the same dialog again. Here the dismiss action runs right after the
     * reset is posted.
     */
    public final void onEntranceDialogDismissed(Runnable runnable, DialogInterface ignoredDialogInterface) {
        new Handler().postDelayed(this::clearEntranceDialogShown, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void clearEntranceDialogShown() {
        entranceDialogShown = false;
    }

    /**
     * Cancel counterpart of the entrance handler; the order of steps and the delay are the same.
     */
    public final void onEntranceDialogCancelled(Runnable runnable, DialogInterface ignoredDialogInterface) {
        new Handler().postDelayed(this::resetEntranceDialogShown, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void resetEntranceDialogShown() {
        entranceDialogShown = false;
    }

    /**
     * Same pattern for the non-strict address dialog, which is the only cancelable one among these
     * checks.
     */
    public final void onNonStrictDialogDismissed(Runnable runnable, DialogInterface ignoredDialogInterface) {
        new Handler().postDelayed(this::clearNonStrictDialogShown, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void clearNonStrictDialogShown() {
        nonStrictDialogShown = false;
    }

    /**
     * Cancel counterpart for the non-strict dialog, with the same 750 ms delay.
     */
    public final void onNonStrictDialogCancelled(Runnable runnable, DialogInterface ignoredDialogInterface) {
        new Handler().postDelayed(this::resetNonStrictDialogShown, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void resetNonStrictDialogShown() {
        nonStrictDialogShown = false;
    }

    /**
     * Same pattern for the bonus dialog. Its flag reset does not touch bonusChecked, so an answer
     * given before closing still holds.
     */
    public final void onBonusDialogDismissed(Runnable runnable, DialogInterface ignoredDialogInterface) {
        new Handler().postDelayed(this::clearBonusDialogShown, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void clearBonusDialogShown() {
        bonusDialogShown = false;
    }

    /**
     * Cancel counterpart for the bonus dialog.
     */
    public final void onBonusDialogCancelled(Runnable runnable, DialogInterface ignoredDialogInterface) {
        new Handler().postDelayed(this::resetBonusDialogShown, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void resetBonusDialogShown() {
        bonusDialogShown = false;
    }

    /**
     * Same pattern for the editable-entrance dialog.
     */
    public final void onEditableEntranceDialogDismissed(Runnable runnable, DialogInterface ignoredDialogInterface) {
        new Handler().postDelayed(this::clearEditableEntranceDialogShown, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void clearEditableEntranceDialogShown() {
        editableEntranceDialogShown = false;
    }

    /**
     * Cancel counterpart for the editable-entrance dialog.
     */
    public final void onEditableEntranceDialogCancelled(Runnable runnable, DialogInterface ignoredDialogInterface) {
        new Handler().postDelayed(this::resetEditableEntranceDialogShown, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void resetEditableEntranceDialogShown() {
        editableEntranceDialogShown = false;
    }

    /**
     * Same pattern for the radius dialog.
     */
    public final void onRadiusDialogDismissed(Runnable runnable, DialogInterface ignoredDialogInterface) {
        new Handler().postDelayed(this::clearRadiusDialogShown, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void clearRadiusDialogShown() {
        radiusDialogShown = false;
    }

    /**
     * Cancel counterpart for the radius dialog.
     */
    public final void onRadiusDialogCancelled(Runnable runnable, DialogInterface ignoredDialogInterface) {
        new Handler().postDelayed(this::resetRadiusDialogShown, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void resetRadiusDialogShown() {
        radiusDialogShown = false;
    }

    /**
     * Same pattern for the cashless offer. paymentChosen is left alone, so an answer already given
     * survives the reset.
     */
    public final void onCashlessOfferDismissed(Runnable runnable, DialogInterface ignoredDialogInterface) {
        new Handler().postDelayed(this::clearCashlessOfferShown, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void clearCashlessOfferShown() {
        cashlessOfferShown = false;
    }

    /**
     * Cancel counterpart for the cashless offer.
     */
    public final void onCashlessOfferCancelled(Runnable runnable, DialogInterface ignoredDialogInterface) {
        new Handler().postDelayed(this::resetCashlessOfferShown, 750);
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void resetCashlessOfferShown() {
        cashlessOfferShown = false;
    }

    /**
     * From here on the order is reversed: the dismiss action runs first, and the delayed flag
     * reset is posted after it.
     */
    public final void onCrewsNotFoundDismissed(Runnable runnable, DialogInterface ignoredDialogInterface) {
        if (runnable != null) {
            runnable.run();
        }
        new Handler().postDelayed(this::clearCrewsNotFoundShown, 750);
    }

    public final void clearCrewsNotFoundShown() {
        crewsNotFoundShown = false;
    }

    /**
     * Cancel counterpart for the crews-not-found dialog, using the reversed order.
     */
    public final void onCrewsNotFoundCancelled(Runnable runnable, DialogInterface ignoredDialogInterface) {
        if (runnable != null) {
            runnable.run();
        }
        new Handler().postDelayed(this::resetCrewsNotFoundShown, 750);
    }

    public final void resetCrewsNotFoundShown() {
        crewsNotFoundShown = false;
    }

    /**
     * Same reversed pattern for the phone dialog. The online flag switched off when it was shown
     * is not restored here.
     */
    public final void onPhoneDialogDismissed(Runnable runnable, DialogInterface ignoredDialogInterface) {
        if (runnable != null) {
            runnable.run();
        }
        new Handler().postDelayed(this::clearPhoneDialogShown, 750);
    }

    public final void clearPhoneDialogShown() {
        phoneDialogShown = false;
    }

    /**
     * Cancel counterpart for the phone dialog.
     */
    public final void onPhoneDialogCancelled(Runnable runnable, DialogInterface ignoredDialogInterface) {
        if (runnable != null) {
            runnable.run();
        }
        new Handler().postDelayed(this::resetPhoneDialogShown, 750);
    }

    public final void resetPhoneDialogShown() {
        phoneDialogShown = false;
    }

    /**
     * The address dialog from checkOrderAddresses uses a 100 ms delay instead of 750 ms, so that
     * check can show its alert again sooner.
     */
    public final void onAddressDialogDismissed(Runnable runnable, DialogInterface ignoredDialogInterface) {
        if (runnable != null) {
            runnable.run();
        }
        new Handler().postDelayed(this::clearAddressDialogShown, 100);
    }

    public final void clearAddressDialogShown() {
        addressDialogShown = false;
    }

    /**
     * Cancel counterpart for the address dialog, with the same 100 ms delay.
     */
    public final void onAddressDialogCancelled(Runnable runnable, DialogInterface ignoredDialogInterface) {
        if (runnable != null) {
            runnable.run();
        }
        new Handler().postDelayed(this::resetAddressDialogShown, 100);
    }

    public final void resetAddressDialogShown() {
        addressDialogShown = false;
    }

    /**
     * Same reversed pattern for the timezone dialog; timezoneConfirmed is not affected.
     */
    public final void onTimezoneDialogDismissed(Runnable runnable, DialogInterface ignoredDialogInterface) {
        if (runnable != null) {
            runnable.run();
        }
        new Handler().postDelayed(this::clearTimezoneDialogShown, 750);
    }

    public final void clearTimezoneDialogShown() {
        timezoneDialogShown = false;
    }

    /**
     * Cancel counterpart for the timezone dialog.
     */
    public final void onTimezoneDialogCancelled(Runnable runnable, DialogInterface ignoredDialogInterface) {
        if (runnable != null) {
            runnable.run();
        }
        new Handler().postDelayed(this::resetTimezoneDialogShown, 750);
    }

    public final void resetTimezoneDialogShown() {
        timezoneDialogShown = false;
    }

    /**
     * Same reversed pattern for the payments dialog.
     */
    public final void onPaymentsDialogDismissed(Runnable runnable, DialogInterface ignoredDialogInterface) {
        if (runnable != null) {
            runnable.run();
        }
        new Handler().postDelayed(this::clearPaymentsDialogShown, 750);
    }

    public final void clearPaymentsDialogShown() {
        paymentsDialogShown = false;
    }

    /**
     * Cancel counterpart for the payments dialog.
     */
    public final void onPaymentsDialogCancelled(Runnable runnable, DialogInterface ignoredDialogInterface) {
        if (runnable != null) {
            runnable.run();
        }
        new Handler().postDelayed(this::resetPaymentsDialogShown, 750);
    }

    public final void resetPaymentsDialogShown() {
        paymentsDialogShown = false;
    }

    /**
     * The delayed reset posted here is clearCostChangedDialogShown, which also clears the
     * disposables container.
     */
    public final void onCostChangedDialogDismissed(Runnable runnable, DialogInterface ignoredDialogInterface) {
        if (runnable != null) {
            runnable.run();
        }
        new Handler().postDelayed(this::clearCostChangedDialogShown, 750);
    }

    /**
     * Handed to startCountdownDialog in runOrderChecks; it clears only the flag.
     */
    public final void releaseCostChangedDialog() {
        costChangedDialogShown = false;
    }

    /**
     * The only listener bound for the offer dialog. Its buttons clear offerDialogShown directly or
     * rerun the chain, and this covers the remaining cancel path.
     */
    public final void onOfferDialogCancelled(Runnable runnable, DialogInterface ignoredDialogInterface) {
        if (runnable != null) {
            runnable.run();
        }
        new Handler().postDelayed(this::resetOfferDialogShown, 750);
    }

    public final void resetOfferDialogShown() {
        offerDialogShown = false;
    }

    /**
     * Unlike the other resets, this one also clears the inherited disposables container when there
     * is one.
     */
    public final void clearCostChangedDialogShown() {
        costChangedDialogShown = false;
        if (disposables != null) {
            disposables.clear();
        }
    }

    public final void resetCostChangedDialogShown() {
        costChangedDialogShown = false;
    }

    /**
     * Cancel counterpart for the cost-changed dialog. It posts the plain reset, which leaves
     * disposables untouched.
     */
    public final void onCostChangedDialogCancelled(Runnable runnable, DialogInterface ignoredDialogInterface) {
        if (runnable != null) {
            runnable.run();
        }
        new Handler().postDelayed(this::resetCostChangedDialogShown, 750);

    }

    /**
     * Same reversed pattern for the prior-order error. Clearing the flag lets that check run again
     * on the next run of the chain.
     */
    public final void onPriorOrderErrorDismissed(Runnable runnable, DialogInterface ignoredDialogInterface) {
        if (runnable != null) {
            runnable.run();
        }
        new Handler().postDelayed(this::clearPriorOrderErrorShown, 750);
    }

    public final void clearPriorOrderErrorShown() {
        priorOrderErrorShown = false;
    }

    /**
     * Cancel counterpart for the prior-order error, with the same 750 ms delay.
     */
    public final void onPriorOrderErrorCancelled(Runnable runnable, DialogInterface ignoredDialogInterface) {
        if (runnable != null) {
            runnable.run();
        }
        new Handler().postDelayed(this::resetPriorOrderErrorShown, 750);

    }

    public final void resetPriorOrderErrorShown() {
        priorOrderErrorShown = false;
    }
}
