/*
 * Holds the bill block of an order state exactly as Gson fills it from the server's snake_case
 * keys. There are no setters, so the values come only from parsing. A key missing from the answer
 * leaves its field at the Java default, so an absent sum reads as 0 and an absent flag as false.
 */
package com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The bill of an order in its state: the total and how it is split between cash, cashless account,
 * bank card and bonuses, with the trip's time and distance.
 */
@Keep
public class BillForState {
    @SerializedName("sum")
    private double sum;
    @SerializedName("cash_sum")
    private double cashSum;
    @SerializedName("cashless_sum")
    private double cashlessSum;
    @SerializedName("bank_card_sum")
    private double bankCardSum;
    @SerializedName("bonus_sum")
    private double bonusSum;
    /**
     * This flag comes as its own key and is not derived from cashlessSum being above zero.
     */
    @SerializedName("cashless")
    private boolean cashless;
    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;
    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;
    /**
     * Stored as a long, unlike the double fields, so a fractional value would not fit.
     */
    @SerializedName("trip_time")
    private long tripTime;
    @SerializedName("trip_distance")
    private double tripDistance;

    public double getSum() {
        return sum;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getBankCardSum() {
        return bankCardSum;
    }

    public double getBonusSum() {
        return bonusSum;
    }

    public boolean isCashless() {
        return cashless;
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }

    public boolean isClientUseBonus() {
        return clientUseBonus;
    }

    public long getTripTime() {
        return tripTime;
    }

    public double getTripDistance() {
        return tripDistance;
    }
}
