/*
 * Holds no state of its own: each method reads or writes a flag through ReferralConfig,
 * ReferralPrefs or PromoCodeController at the moment it is called. getInstance creates the single
 * instance on first use.
 */
package rating;

import app.promotion.PromoCodeController;
import referral.ReferralConfig;
import referral.ReferralPrefs;

/**
 * Decides what the finished-order screen offers: sharing the referral code, then rating the app.
 */
public class RatingManager {
    public static RatingManager instance;

    public static RatingManager getInstance() {
        if (instance == null) {
            instance = new RatingManager();
        }
        return instance;
    }

    public boolean isRatingEnabled() {
        return ReferralConfig.isAppRatingEnabled();
    }

    public boolean shouldAskRating() {
        return ReferralPrefs.isRateAppDialogNeeded();
    }

    public void stopAsking() {
        ReferralPrefs.markRateAppDialogShown();
    }

    public boolean isSharingEnabled() {
        return ReferralConfig.isReferralSystemEnabled();
    }

    public boolean shouldOfferSharing() {
        return PromoCodeController.getInstance().hasActiveOrderPromo();
    }

    /**
     * Marks the order promo as used in PromoCodeController, the same controller that
     * shouldOfferSharing queries.
     */
    public void markSharingOffered() {
        PromoCodeController.getInstance().markOrderPromoUsed();
    }
}
