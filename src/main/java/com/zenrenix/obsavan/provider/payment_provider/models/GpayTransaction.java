package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

/**
 * A Google Pay or Sber Pay transaction created for an order: its id on the payment gate and the
 * card it pays with. It is saved as JSON with the payment options and read back from there.
 */
@Keep
public class GpayTransaction {
    /** No transaction: neither an id nor a card. */
    public static final GpayTransaction EMPTY_TRAN = new GpayTransaction();

    private String id;
    private String cardId;

    public GpayTransaction() {
    }

    public GpayTransaction(GpayTransactionResponse response) {
        if (response != null) {
            id = response.getId();
            cardId = response.getCardId();
        }
    }

    public String getId() {
        return id;
    }

    public String getCardId() {
        return cardId;
    }
}
