/*
 * Loads the payments for each stored card in the background when the service is started.
 * onStartCommand calls subscribeToPayments, which gathers the cards through createPaymentsSingle,
 * hands them to loadPaymentsForCards and loadCardPayments on the io scheduler, and delivers the
 * collected lists to handleLoadedPayments on the main thread. The running chain lives in
 * subscription, which is replaced on every start and disposed in onDestroy.
 */
package com.zenrenix.obsavan.provider.payment_provider.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.payment.PaymentManager;

import io.reactivex.rxjava3.schedulers.Schedulers;

import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.utils.ArrayUtils;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class PaymentService extends Service {

    /**
     * Disposed before being reassigned, so at most one load started by this service is active at a
     * time.
     */
    public Disposable subscription;

    public static void start(Context context) {
        context.startService(new Intent(context, PaymentService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; callers use start instead.
        return null;
    }

    @Override
    public void onDestroy() {
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        subscribeToPayments();

        // START_NOT_STICKY tells the system not to recreate the service after it is killed, so a
        // load runs only after an explicit start.
        return START_NOT_STICKY;
    }

    /**
     * Both card lists are read on the calling thread, before subscribeOn takes effect, and the
     * second is appended to the first; a null or empty merged list becomes a fresh empty list.
     */
    public final Single createPaymentsSingle() {
        List cardsData = PaymentManager.getInstance().getCards();
        List listCardsData = PaymentManager.getInstance().getCardsList();
        if (!listCardsData.isEmpty()) {
            cardsData.addAll(listCardsData);
        }

        if (ArrayUtils.isNullOrEmpty(cardsData)) {
            return Single.just(new ArrayList<>());
        }

        return Single.just(cardsData);
    }

    public final void subscribeToPayments() {
        if (subscription != null) {
            subscription.dispose();
        }
        ErrorLogger errorLogger = ErrorLogger.getInstance();
        subscription = createPaymentsSingle()
                .flatMap(cardsData -> loadPaymentsForCards((List) cardsData))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cards -> handleLoadedPayments((List) cards),
                        throwable -> errorLogger.logError((Throwable) throwable));
    }

    /**
     * Maps each card to its cached payments in order and collects them into one list of lists; an
     * IOException from any card fails the whole result.
     */
    public static SingleSource loadPaymentsForCards(List cardsData) {
        return Flowable
                .fromIterable(cardsData)
                .map((cardData) -> loadCardPayments((CardForStorage) cardData))
                .subscribeOn(Schedulers.io())
                .toList();
    }

    public static List loadCardPayments(CardForStorage card) throws IOException {
        return PaymentManager.getInstance().loadCachedCards(card.getCardId());
    }

    public static void handleLoadedPayments(List cards) {
    }
}
