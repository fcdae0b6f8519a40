package com.zenrenix.obsavan.provider.orders_history_provider.models;

import androidx.annotation.Keep;

/**
 * How a past order was paid, from its bill: the sums by kind, the trip's time and distance, and
 * the automatic payment system when one paid it.
 */
@Keep
public class OrderHistoryPaymentOptions {

    private final double totalSum;
    private final double cashSum;
    private final double cashlessSum;
    private final double bonusSum;
    private final double cardSum;
    private final long tripTime;
    private final double tripDistance;
    private final OrdersHistoryItem.PaySystem paySystem;
    private final boolean clientUsedBonus;
    private String selectedCardId;

    public OrderHistoryPaymentOptions(double totalSum, double cashSum, double cashlessSum, double bonusSum,
                                      double cardSum, long tripTime, double tripDistance,
                                      OrdersHistoryItem.PaySystem paySystem, boolean clientUsedBonus) {
        this.totalSum = totalSum;
        this.cashSum = cashSum;
        this.cashlessSum = cashlessSum;
        this.bonusSum = bonusSum;
        this.cardSum = cardSum;
        this.tripTime = tripTime;
        this.tripDistance = tripDistance;
        this.paySystem = paySystem;
        this.clientUsedBonus = clientUsedBonus;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public double getCardSum() {
        return cardSum;
    }

    public String getTripTimeText() {
        return String.valueOf(tripTime);
    }

    public String getTripDistanceText() {
        return String.valueOf(tripDistance);
    }

    /**
     * "card", "qr", "cashless" or "cash": the automatic payment's system when there was one,
     * else what the bill's sums show.
     */
    public String getPaymentType() {
        if (paySystem == OrdersHistoryItem.PaySystem.QR) {
            return "qr";
        }
        if (paySystem != null || cardSum > 0) {
            return "card";
        }
        return cashlessSum > 0 ? "cashless" : "cash";
    }

    /** The card the order was paid with; the bill does not name one. */
    public String getSelectedCardId() {
        return selectedCardId;
    }
}
