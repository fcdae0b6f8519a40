package com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * The automatic payment of an order in its state: its status, the card hold status, the pay
 * system and the promotion applied.
 */
@Keep
public class AutoPaymentForState {
    @SerializedName("status")
    private String status;
    @SerializedName("hold_status")
    private String holdStatus;
    @SerializedName("pay_system")
    private OrdersHistoryItem.PaySystem paySystem;
    @SerializedName("promo_name")
    private String promoName;

    public String getStatus() {
        return status;
    }

    public String getHoldStatus() {
        return holdStatus;
    }

    public OrdersHistoryItem.PaySystem getPaySystem() {
        return paySystem;
    }

    public String getPromoName() {
        return promoName;
    }
}
