// Stand-in for Google Pay's wallet library (play-services-wallet, not served by the registries):
// the payment result that an activity result carries (as JSON in the intent's extra).
package com.google.android.gms.wallet;

import android.content.Intent;

public class PaymentData {
    static final String EXTRA = "com.google.android.gms.wallet.PaymentData";
    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData getFromIntent(Intent intent) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA);
        return json == null ? null : new PaymentData(json);
    }

    public String toJson() {
        return json;
    }
}
