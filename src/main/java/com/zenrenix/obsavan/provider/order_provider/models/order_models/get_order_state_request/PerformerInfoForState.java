package com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

/**
 * The performer block of an order state, kept as the server sends it; nothing reads into it.
 */
@Keep
public class PerformerInfoForState {
}
