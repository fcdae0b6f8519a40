package com.zenrenix.obsavan.provider.payment_provider.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.payment.PaymentManager;

import co.a_2;

import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.utils.ArrayUtils;

import dn.f_2;
import dn.t_2;
import dn.v_2;

import gn.b_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

/**
 * Started-only service: onBind returns null, so clients go through start() rather than binding.
 */
public class PaymentService extends Service {

    public b_2 subscription;

    public static void start(Context context) {
        context.startService(new Intent(context, PaymentService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (subscription != null) {
            subscription.d();
            // Clearing the field makes a repeated onDestroy skip the call above.
            subscription = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        subscribeToPayments();

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Merges getCards and getCardsList into the getCards list. getCardsList must not return null,
     * because isEmpty is called on it unchecked.
     */
    public final t_2 createPaymentsSingle() {
        List cardsData = PaymentManager.getInstance().getCards();
        List listCardsData = PaymentManager.getInstance().getCardsList();
        if (!listCardsData.isEmpty()) {
            cardsData.addAll(listCardsData);
        }

        // A null or empty merge yields a fresh empty list, so the chain never gets null.
        if (ArrayUtils.isNullOrEmpty(cardsData)) {
            return t_2.r(new ArrayList<>());
        }

        return t_2.r(cardsData);
    }

    public final void subscribeToPayments() {
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        subscription = createPaymentsSingle()
                .n(cardsData -> loadPaymentsForCards((List) cardsData))
                .E(a_2.b())
                .v(fn.a_2.a())
                .C(cards -> handleLoadedPayments((List) cards),
                        throwable -> errorLogger.logError((Throwable) throwable));
    }

    public static v_2 loadPaymentsForCards(List cardsData) {
        return f_2
                .S(cardsData)
                .Y((cardData) -> loadCardPayments((CardForStorage) cardData))
                .t0(a_2.b())
                .z0();
    }

    /**
     * A thrown IOException fails this card's load and reaches the error callback in
     * subscribeToPayments.
     */
    public static List loadCardPayments(CardForStorage card) throws IOException {
        return PaymentManager.getInstance().loadCachedCards(card.getCardId());
    }

    public static void handleLoadedPayments(List cards) {
    }
}
