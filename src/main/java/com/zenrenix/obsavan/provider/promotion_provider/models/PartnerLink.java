package com.zenrenix.obsavan.provider.promotion_provider.models;

import androidx.annotation.Keep;

/**
 * Process-wide holder for the partner identifiers of a partner link (its "pid" and "pic"
 * parameters). isInitialized() reports whether such a link was opened in this process.
 */
@Keep
public class PartnerLink {

    private static volatile PartnerLink instance;

    public static PartnerLink getInstance() {
        if (instance == null) {
            synchronized (PartnerLink.class) {
                if (instance == null) {
                    instance = new PartnerLink();
                }
            }
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    private String partnerCode;
    private String partnerId;

    public String getPartnerCode() {
        return partnerCode;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }
}
