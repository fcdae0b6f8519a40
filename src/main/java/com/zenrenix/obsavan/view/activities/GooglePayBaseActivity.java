/*
 * Checks Google Pay readiness when a screen is created and requests payment data for the current
 * order amount. On creation, unless Google Pay is disabled, an IsReadyToPayRequest built from the
 * gateway factory's JSON is sent. Its result is stored in PaymentManager, and subclasses are
 * notified through onGooglePayReady. loadPaymentData opens the payment flow through
 * AutoResolveHelper, so the outcome comes back to onActivityResult. The two parse helpers read the
 * card info and the token from a returned PaymentData.
 */
package com.zenrenix.obsavan.view.activities;

import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonElement;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.utils.PaymentUtils;
import com.zenrenix.obsavan.view.activities.base.OrdersCounterActivity;

import app.order.OrderFacade;
import app.payment.PaymentManager;
import app.payment4.PaymentRequestFactory;
import app.drararex.DraraRexManager;
import logging.ErrorLogger;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Базовый экран приложения для работы с Google Pay.
 */
public abstract class GooglePayBaseActivity extends OrdersCounterActivity {

    /**
     * Holds payment subscriptions. It is disposed in onDestroy together with everything added to
     * it.
     */
    public CompositeDisposable paymentDisposable = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PaymentManager.getInstance().isGooglePayDisabled()) {
            checkGooglePayAvailability();
        }
    }

    @Override
    public void onDestroy() {
        if (!paymentDisposable.isDisposed()) {
            paymentDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Проверка доступности возможности оплаты через Google Pay. Результат придет в обработчик onCompleteListener.
     */
    public void checkGooglePayAvailability() {
        PaymentRequestFactory paymentRequestFactory = PaymentManager.getInstance().getGatewayClient();
        PaymentsClient paymentsClient = PaymentManager.getInstance().getGooglePayClient();
        // The disabled flag is checked again because this public method can run outside onCreate.
        // Without a factory there is no request to build.
        if (paymentRequestFactory == null || PaymentManager.getInstance().isGooglePayDisabled()) {
            return;
        }
        JsonElement readyRequest = paymentRequestFactory.getIsReadyToPayRequest();
        // Without request JSON or a client the check is skipped silently, and onGooglePayReady is
        // never called.
        if (readyRequest != null && paymentsClient != null) {
            IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(readyRequest.toString());
            paymentsClient
                    .isReadyToPay(request)
                    .addOnCompleteListener(createReadyListener());
        }
    }

    /**
     * Запрос данных платежа Google Pay на сумму заказа.
     */
    public void loadPaymentData() {
        PaymentRequestFactory paymentRequestFactory = PaymentManager.getInstance().getGatewayClient();
        PaymentsClient paymentsClient = PaymentManager.getInstance().getGooglePayClient();
        PaymentOptions paymentOptions = PaymentManager.getInstance().paymentOptions;
        if (paymentRequestFactory == null) {
            return;
        }

        // With a created order, the amount is the total minus the bonus when the bonus is used
        // (total 500 and bonus 120 give 380), or else the full total. Without an order, it is the
        // preliminary cost for the current crew type. If neither is available, the request is made
        // for 0.
        double totalSum = 0;
        if (OrderFacade.getInstance().getCreatedOrder() != null) {
            totalSum = paymentOptions.useBonus() ? paymentOptions.getTotalSum() - paymentOptions.getBonusSum() : paymentOptions.getTotalSum();
        } else {
            CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
            if (currentCrewType != null) {
                OrderPreliminaryInfo preliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
                if (preliminaryInfo != null) {
                    totalSum = preliminaryInfo.getCostForCrewGroup(currentCrewType).getCost();
                }
            }
        }
        JsonElement paymentData = paymentRequestFactory.getPaymentDataRequest(totalSum);
        if (paymentData == null) {
            return;
        }
        PaymentDataRequest request = PaymentDataRequest.fromJson(paymentData.toString());
        if (request != null && paymentsClient != null) {
            // Request code 42 identifies this payment result when AutoResolveHelper delivers it to
            // onActivityResult.
            AutoResolveHelper.resolveTask(
                    paymentsClient.loadPaymentData(request),
                    this,
                    42);
        }
    }

    /**
     * Возвращает информацию по платежной карте.
     *
     * @param paymentData Результаты запроса данных платежки.
     */
    public PaymentOptions.GpayCardInfo parseCardInfo(PaymentData paymentData) {
        return PaymentUtils.getGpayCardInfo(paymentData);
    }

    /**
     * Возвращает информацию по данным платежки.
     *
     * @param paymentData Результаты запроса данных платежки.
     */
    public String parsePaymentToken(PaymentData paymentData) {
        return PaymentUtils.getPaymentToken(paymentData);
    }

    /**
     * Обработчик ответа о возможности использовать Google Pay.
     */
    public abstract void onGooglePayReady();

    /**
     * Only a successful task is handled; a failed one leaves the active flag unchanged and
     * triggers no callback. onGooglePayReady is called after the result is stored, whether it is
     * true or false. An ApiException or NullPointerException sets the flag to false, is logged and
     * skips the callback.
     */
    public final void onIsReadyToPayResult(Task<Boolean> completedTask) {
        if (completedTask.isSuccessful()) {
            try {
                Boolean result = completedTask.getResult(ApiException.class);
                PaymentManager.getInstance().setPaymentActive(result);
                onGooglePayReady();
            } catch (ApiException | NullPointerException exception) {
                PaymentManager.getInstance().setPaymentActive(false);
                ErrorLogger.getInstance().logError(exception);
            }
        }
    }

    /**
     * Wraps onIsReadyToPayResult as the listener that checkGooglePayAvailability passes to
     * isReadyToPay.
     */
    public final OnCompleteListener<Boolean> createReadyListener() {
        return this::onIsReadyToPayResult;
    }
}
