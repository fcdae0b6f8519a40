package com.zenrenix.obsavan.provider.payment_provider.models;

/**
 * A card as the payment gate answers it: either stored (CardForStorage) or still to be confirmed
 * (CardForGate). Callers tell the two apart by type.
 */
public interface CommonCard {
}
