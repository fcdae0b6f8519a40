/*
 * Defines a LifecycleListener contract for a payment-card screen. It takes a FamilyListener, can
 * update, empty or query its cards, and exposes a PaymentManager, an ErrorLogger and an
 * AnalyticsManager. The listener receives an added card as a String code, a chosen CommonCard, and
 * back events.
 */
package com.zenrenix.obsavan.ui.family;

import com.zenrenix.obsavan.provider.payment_provider.models.CommonCard;

import app.payment.PaymentManager;
import app.analytics.AnalyticsManager;
import app.ui.base2.LifecycleListener;
import logging.ErrorLogger;

public interface FamilyView extends LifecycleListener {

    void setListener ( FamilyListener familyListener );

    void updateCards ();

    void showEmpty ();

    void onAddCard ();

    boolean hasCards ();

    PaymentManager getPaymentState();

    ErrorLogger getCardProvider();

    AnalyticsManager getPresenter();

    interface FamilyListener {

        void onCardAdded ( String code );

        void onCardSelected ( CommonCard tokenCard );

        void onBack ();
    }
}
