package com.zenrenix.obsavan.provider.promotion_provider.internal;

import java.util.Date;

import referral.ReferralCodeHelper;
import referral.ReferralConfig;
import referral.ReferralPrefs;

public class PromoPopupPolicy {

    /**
     * Определяет нужно ли показывать промо приглашение
     * Должно показываться если:
     * 1) refNoticeDay > 0 и текущая дата больше (дата последнего показа диалогового окна на refNoticeDay) суток.
     * 2) refNoticeOrderCount > 0 и refNoticeOrderCount == 1 (выполняем каждый раз).
     * 3) refNoticeOrderCount > 0 и refOrdersCounter % refNoticeOrderCount == 1
     *
     * @return boolean
     */
    public boolean shouldShowPromo(String orderNumber) {

        // Cheap gates first. Nothing is marked shown when the system is off or there is no code to
        // share.
        if (!ReferralConfig.isReferralSystemEnabled() || !ReferralCodeHelper.hasSharingRefCode()) {
            return false;
        }

        //не должно быть показано на этом заказе
        if (ReferralPrefs.getRefCheckedForOrder().equals(orderNumber)) {
            return false;
        }

        // A push-shown flag blocks exactly one check and is then cleared.
        if (ReferralPrefs.isLastShownByPush()) {
            ReferralPrefs.setRefLastShownByPush(false);
            return false;
        }

        //Ни разу ещё не показывали
        if (!ReferralPrefs.isRefShown()) {
            // Every path that returns true records the show time through markShown.
            return markShown();
        }

        //включили фичу показа после поделиться
        if (resetExpiredState()) {
            return markShown();
        }

        //Истёк период показа
        if (isPeriodElapsed()) {
            return markShown();
        }

        return false;
    }

    public void saveLastCode(String orderNumber) {
        ReferralPrefs.setRefCheckedForOrder(orderNumber);
    }

    public final boolean markShown() {
        ReferralPrefs.setRefShown(true);
        ReferralPrefs.setLastShownDate(new Date().getTime());
        return true;
    }

    /**
     * The day period wins when set. With noticeDay 3, this is true once now is past last show +
     * 259200000 ms. Otherwise a count of 3 fires at counters 1, 4, 7, and a count of 1 fires every
     * time.
     */
    public final boolean isPeriodElapsed() {
        long noticeDay = ReferralConfig.getNoticeDay();
        long lastShownDate = ReferralPrefs.getLastShownDate();

        if (noticeDay != 0) {
            Date dateWithPeriod = new Date(lastShownDate + noticeDay * 86400000L);
            Date currentDate = new Date();

            if (dateWithPeriod.before(currentDate)) {
                return true;
            }
        } else {
            long noticeOrderCount = ReferralConfig.getNoticeOrderCount();
            int counter = ReferralPrefs.getOrdersCounter();
            if (noticeOrderCount != 0 && (counter % noticeOrderCount == 1 || noticeOrderCount == 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when afterShareDay is 0 or nothing was shared. With afterShareDay 2 it fires after
     * share + 3 days. It zeroes the share date, so it fires once per share. Counter 1 then matches
     * the order rule.
     */
    public final boolean resetExpiredState() {

        long afterShareDay = ReferralConfig.getNoticeAfterShareDay();
        long refLastSharedDate = ReferralPrefs.getLastSharedDate();

        if (afterShareDay == 0) {
            //если поделиться = 0 делаем типовое

        }else
        if (refLastSharedDate != 0){
            //первое срабатывание на следующий день
            Date sharedDate = new Date(refLastSharedDate + (afterShareDay + 1) * 86400000L);
            Date currentDate = new Date();

            if (sharedDate.before(currentDate)) {
                ReferralPrefs.setOrdersCounter(1);
                ReferralPrefs.setLastShownDate(0);
                ReferralPrefs.setLastSharedDate(0);
                return true;
            }
        }

        return false;
    }
}
