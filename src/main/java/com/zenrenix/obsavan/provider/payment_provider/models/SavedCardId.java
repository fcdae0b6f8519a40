/*
 * Immutable value pairing a user id with a saved card id and a currentVtmKey string; its public
 * final fields are set once in the constructor.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

@Keep
public class SavedCardId {
    public final int userId;
    public final String cardId;
    public final String currentVtmKey;

    public SavedCardId(int userId, String cardId, String currentVtmKey) {
        this.userId = userId;
        this.cardId = cardId;
        this.currentVtmKey = currentVtmKey;
    }
}
