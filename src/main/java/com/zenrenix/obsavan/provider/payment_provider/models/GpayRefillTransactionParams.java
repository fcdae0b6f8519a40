package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;

/**
 * A balance refill through Google Pay or SberPay: to the client's own account, or to the
 * crew's driver when a crew is given.
 */
@Keep
public class GpayRefillTransactionParams extends GpayTransactionCreationParams {

    private final CrewInfo crew;
    private final int accountId;
    private final double cardSum;
    private final PaymentOptions.GpayCardInfo gpayCardInfo;

    public GpayRefillTransactionParams(double sum, String vtmKey, String phone, String email, String payToken,
                                       String paymentSystem, String currency, String appId, CrewInfo crew,
                                       int accountId, double cardSum, PaymentOptions.GpayCardInfo gpayCardInfo,
                                       Long orderId) {
        super(sum, vtmKey, phone, email, payToken, paymentSystem, currency, appId, orderId);
        this.crew = crew;
        this.accountId = accountId;
        this.cardSum = cardSum;
        this.gpayCardInfo = gpayCardInfo;
    }

    public int getAccountId() {
        return accountId;
    }

    public double getCardSum() {
        return cardSum;
    }

    public PaymentOptions.GpayCardInfo getGpayCardInfo() {
        return gpayCardInfo;
    }

    /** The crew's driver, else the client's account; -1 when there is neither. */
    public int getReceiverId() {
        if (crew != null) {
            return crew.getDriverId();
        }
        return accountId > 0 ? accountId : -1;
    }
}
