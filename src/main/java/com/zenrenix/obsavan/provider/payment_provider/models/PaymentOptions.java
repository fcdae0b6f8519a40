/*
 * Holds an order's payment state and computes bonus and promo discounts and final prices from it.
 * The state covers the total, cash, cashless, card and bonus parts, the chosen payment type and
 * card, the auto-payment status, and auction settings for each crew type. The selected type, card
 * id and bonus flag live in PaymentPrefs, and getters such as getCurrentPaymentType may rewrite
 * them through checkCashless and checkBonus before reading. Server bills enter through
 * updateFromNewState, and edit snapshots through updateFromEditState and isPaymentOptionChanged.
 * Discounts combine the client's balance and limits with the promo or referral value, capped by
 * the getBonusMax family.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import app.order.OrderFacade;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.payment.PaymentManager;

import app.payment3.PaymentAvailability;

import app.payment3.PaymentPrefs;

import app.promotion.PromoCodeController;

import app.drararex.DraraRexManager;

import bonus.BonusCalculator;

import clientinfo.ClientInfoManager;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.BillForState;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.provider.payment_provider.internal.helpers.PaymentHelper;
import com.zenrenix.obsavan.provider.promotion_provider.models.PromoCode;

import logging.ErrorLogger;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
public class PaymentOptions {
    public static final String PAYMENT_TYPE_CASHLESS_AND_CASH = "cashless_n_cash";
    public static final String PAYMENT_TYPE_CARD = "card";
    public static final String PAYMENT_TYPE_QR = "qr";
    public static final String PAYMENT_TYPE_CASH = "cash";
    public static final String PAYMENT_TYPE_CASHLESS = "cashless";
    public static final String PAYMENT_TYPE_GOOGLE_PAY = "gPay";
    /**
     * The card, cashless and cash changed flags are kept mutually exclusive by setCardSumChanged,
     * setCashlessSumChanged and setCashSumChanged. isSumChanged reports whether any of the three
     * is set, and the bonus flag is handled separately.
     */
    private boolean cardSumChanged;
    private boolean cashlessSumChanged;//пользователь самостоятельно изменил сумму безнала
    private boolean bonusSumChanged; //пользователь самостоятельно изменил сумму бонуса
    private String autoPaymentState;
    private String autoPaymentHoldState;
    private String clientName;
    private boolean paymentTypeChanged; //пользователь самостоятельно изменил тип оплаты
    private boolean cashSumChanged;//пользователь самостоятельно изменил сумму нала
    /**
     * Copied from bill.isCashless() by updateFromNewState. Unlike clientUseCashless,
     * updateFromEditState does not overwrite it, and isPaymentOptionChanged does not compare it.
     */
    private boolean cashlessImplicit;
    /**
     * updateFromNewState fills this from bill.isClientUseBonus(), and needToReInit compares it
     * with that same bill flag.
     */
    protected boolean useBonusMax; //может ли клиент использовать макс. бонусы
    protected boolean clientUseBankCard; //может ли клиент использовать банковскую карту (для выбора типа оплаты)
    protected boolean clientUseCashless; //может ли клиент использовать безнал (для выбора типа оплаты)
    /**
     * A null value means no auto-payment system. updateFromEditState picks the stored payment type
     * from this value, and the is*PaymentSystem checks test it.
     */
    protected OrdersHistoryItem.PaySystem autoPaymentSystem;
    private String gPayToken;
    /**
     * Set through updateCommission. updateFromNewState resets it to 0 when there is no
     * auto-payment system and the user has not picked a type by hand. Only getCardCommission and
     * toString read it.
     */
    private double cardCommission;
    protected double totalSum; //полная сумма заказа
    protected double cashSum;
    protected double cashlessSum;
    /**
     * Starts at -1 and is read and written only through getCorrectedBonusSum and
     * setCorrectedBonusSum. None of the discount calculations in this class use it.
     */
    private double correctedBonusSum = -1d; //скорректированная сумма бонусов
    protected double bonusSum;
    protected double cardSum;
    protected String promoName;
    /**
     * Initialised from PaymentPrefs when the object is built, and re-read by partialReInit and
     * updateFromNewState. isPaymentOptionChanged turns an empty id into null.
     */
    protected String selectedCardId = PaymentPrefs.getSelectedCardId(); //выбранная карта
    private GpayCardInfo gPayInfo;
    private GpayTransaction gPayTransaction;
    /**
     * The initial value comes from PaymentPrefs, but the constructor then calls
     * setUseBonus(false). That also writes false back to PaymentPrefs and to bonusOptions.
     */
    protected boolean useBonus = PaymentPrefs.isBonusesSelected();   //используем бонусы или нет
    /**
     * Per-client overrides keyed by getClientInfoId(). When an entry exists, getBonusSum and
     * useBonus() return its values instead of the bonusSum and useBonus fields.
     * updateFromEditState replaces the whole map with the snapshot's own instance, so the two
     * objects then share it.
     */
    protected HashMap<Integer, BonusOptions> bonusOptions = new HashMap<>();
    /**
     * Filled from PaymentPrefs by restoreDeviceInfo during updateFromNewState, or set directly
     * through setDeviceInfo.
     */
    private DeviceInfo deviceInfo;

    // тарифы с аукционом
    private final HashMap<Integer, AuctionOption> auctionOptions = new HashMap<>();

    /**
     * Holds the auction state of one crew type. auctionCost starts at -1, the same value
     * getAuctionCost returns for a crew type that has no entry at all.
     */
    public static class AuctionOption {
        public boolean auctionEnabled;
        public double auctionCost = -1d;

        /**
         * These static helpers take the option instance as an argument and dereference it, so
         * passing null throws a NullPointerException.
         */
        public static boolean isAuctionEnabled(AuctionOption auctionOption) {
            return auctionOption.auctionEnabled;
        }

        public static double getAuctionCost(AuctionOption auctionOption) {
            return auctionOption.auctionCost;
        }

        public static void setAuctionEnabled(AuctionOption auctionOption, boolean auctionEnabled) {
            auctionOption.auctionEnabled = auctionEnabled;
        }

        public static void setAuctionCost(AuctionOption auctionOption, double auctionCost) {
            auctionOption.auctionCost = auctionCost;
        }
    }

    /**
     * Computes the upper limit for the bonus part of a discount from two client flags. With a
     * fixed limit only, it is min(fixed limit, balance + code value). With a percent limit only,
     * it is min(percent limit for the current crew, balance + code value). With both, the smaller
     * limit applies. With neither, the result is the balance plus the code value. The code value
     * is the promo value when isUsePromo is true, otherwise the referral value when isUseRefCode
     * is true, otherwise nothing.
     */
    private double getBonusMax() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client != null) {
            // In this branch useBonusMax() is true, so the ternary below picks
            // client.getBonusMax().
            if (client.useBonusMax() && !client.isUseBonusMaxPercent()) {//фиксированная сумма
                double maxBonus = (client.useBonusMax())? client.getBonusMax() : client.getBonusValue();
                // Example: fixed limit 300, balance 200 and a promo worth 150 give min(300, 350) =
                // 300. The same figures without any code give min(300, 200) = 200.
                if (maxBonus > 0) {
                    double result = 0;
                    if (isUsePromo()) {
                        result = Math.min(maxBonus, client.getBonusValue() + getPromoCodeValue());
                    } else if (isUseRefCode()) {
                        result = Math.min(maxBonus, client.getBonusValue() + getRefCodeValue());
                    } else {  //оба кода не используются
                        result = Math.min(maxBonus, client.getBonusValue());
                    }
                    return result;
                } else {   //maxBonus <= 0
                    if (client.getBonusValue() >= 0) {
                        if (isUsePromo()) {
                            return client.getBonusValue() + getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return client.getBonusValue() + getRefCodeValue();
                        } else {
                            return client.getBonusValue();
                        }
                    } else {
                        if (isUsePromo()) {
                            return getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return getRefCodeValue();
                        }
                    }
                }
            } else if (client.isUseBonusMaxPercent() && !client.useBonusMax()) {//процент без фиксированного
                // The percent limit here comes from BonusCalculator for the current crew and does
                // not depend on any price argument.
                double maxPercentBonus = BonusCalculator.getMaxBonusForCurrentCrew(client);
                if (maxPercentBonus > 0) {
                    if (isUsePromo()) {
                        return Math.min(maxPercentBonus, client.getBonusValue() + getPromoCodeValue());
                    } else if (isUseRefCode()) {
                        return Math.min(maxPercentBonus, client.getBonusValue() + getRefCodeValue());
                    } else {//оба кода не используются
                        return Math.min(maxPercentBonus, client.getBonusValue());
                    }
                } else {   //maxPercentBonus <= 0
                    if (client.getBonusValue() >= 0) {
                        if (isUsePromo()) {
                            return client.getBonusValue() + getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return client.getBonusValue() + getRefCodeValue();
                        } else {
                            return client.getBonusValue();
                        }
                    } else {
                        if (isUsePromo()) {
                            return getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return getRefCodeValue();
                        }
                    }
                }
            } else if (client.isUseBonusMaxPercent() && client.useBonusMax()) {
                //и процент, и фиксированный разом
                double maxPercentBonus = BonusCalculator.getMaxBonusForCurrentCrew(client);
                double maxBonus = (client.useBonusMax())? client.getBonusMax() : client.getBonusValue();
                // When both limits apply, the tighter one wins. A percent limit of 120 with a
                // fixed limit of 300 gives 120, and that is then compared with the balance plus
                // code value.
                double userMaxBonus = Math.min(maxPercentBonus, maxBonus);
                if (userMaxBonus > 0) {
                    if (isUsePromo()) {
                        return Math.min(userMaxBonus, client.getBonusValue() + getPromoCodeValue());
                    } else if (isUseRefCode()) {
                        return Math.min(userMaxBonus, client.getBonusValue() + getRefCodeValue());
                    } else {//оба кода не используются
                        return Math.min(userMaxBonus, client.getBonusValue());
                    }
                } else {   //userMaxBonus <= 0
                    if (client.getBonusValue() >= 0) {
                        if (isUsePromo()) {
                            return client.getBonusValue() + getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return client.getBonusValue() + getRefCodeValue();
                        } else {
                            return client.getBonusValue();
                        }
                    } else {
                        if (isUsePromo()) {
                            return getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return getRefCodeValue();
                        }
                    }
                }
            } else {//без процента и фиксированного
                if (isUsePromo()) {
                    return client.getBonusValue() + getPromoCodeValue();
                } else if (isUseRefCode()) {
                    return client.getBonusValue() + getRefCodeValue();
                } else {
                    return (client.getBonusValue() > 0) ? client.getBonusValue() : 0d;
                }
            }
        }
        // Without a current client no bonus can be applied.
        return 0d;
    }

    /**
     * Uses the same decision tree as getBonusMax(). The only difference is that the percent limit
     * comes from BonusCalculator.getMaxBonusForCost for the given cost. getAuctionDiscount and
     * getBonusDiscount(double) call it, so the limit follows the price passed in rather than the
     * current crew.
     */
    private double getBonusMax(double currentCost) {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client != null) {
            if (client.useBonusMax() && !client.isUseBonusMaxPercent()) {//фиксированная сумма
                double maxBonus = (client.useBonusMax())? client.getBonusMax() : client.getBonusValue();
                if (maxBonus > 0) {
                    double result = 0;
                    if (isUsePromo()) {
                        result = Math.min(maxBonus, client.getBonusValue() + getPromoCodeValue());
                    } else if (isUseRefCode()) {
                        result = Math.min(maxBonus, client.getBonusValue() + getRefCodeValue());
                    } else {  //оба кода не используются
                        result = Math.min(maxBonus, client.getBonusValue());
                    }
                    return result;
                } else {   //maxBonus <= 0
                    if (client.getBonusValue() >= 0) {
                        if (isUsePromo()) {
                            return client.getBonusValue() + getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return client.getBonusValue() + getRefCodeValue();
                        } else {
                            return client.getBonusValue();
                        }
                    } else {
                        if (isUsePromo()) {
                            return getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return getRefCodeValue();
                        }
                    }
                }
            } else if (client.isUseBonusMaxPercent() && !client.useBonusMax()) {//процент без фиксированного
                // The percent limit is derived from the cost argument. A higher currentCost can
                // therefore raise the cap used below.
                double maxPercentBonus = BonusCalculator.getMaxBonusForCost(client, currentCost);
                if (maxPercentBonus > 0) {
                    if (isUsePromo()) {
                        return Math.min(maxPercentBonus, client.getBonusValue() + getPromoCodeValue());
                    } else if (isUseRefCode()) {
                        return Math.min(maxPercentBonus, client.getBonusValue() + getRefCodeValue());
                    } else {//оба кода не используются
                        return Math.min(maxPercentBonus, client.getBonusValue());
                    }
                } else {   //maxPercentBonus <= 0
                    if (client.getBonusValue() >= 0) {
                        if (isUsePromo()) {
                            return client.getBonusValue() + getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return client.getBonusValue() + getRefCodeValue();
                        } else {
                            return client.getBonusValue();
                        }
                    } else {
                        if (isUsePromo()) {
                            return getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return getRefCodeValue();
                        }
                    }
                }
            } else if (client.isUseBonusMaxPercent() && client.useBonusMax()) {
                //и процент, и фиксированный разом
                double maxPercentBonus = BonusCalculator.getMaxBonusForCost(client, currentCost);
                double maxBonus = (client.useBonusMax())? client.getBonusMax() : client.getBonusValue();
                double userMaxBonus = Math.min(maxPercentBonus, maxBonus);
                if (userMaxBonus > 0) {
                    if (isUsePromo()) {
                        return Math.min(userMaxBonus, client.getBonusValue() + getPromoCodeValue());
                    } else if (isUseRefCode()) {
                        return Math.min(userMaxBonus, client.getBonusValue() + getRefCodeValue());
                    } else {//оба кода не используются
                        return Math.min(userMaxBonus, client.getBonusValue());
                    }
                } else {   //userMaxBonus <= 0
                    if (client.getBonusValue() >= 0) {
                        if (isUsePromo()) {
                            return client.getBonusValue() + getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return client.getBonusValue() + getRefCodeValue();
                        } else {
                            return client.getBonusValue();
                        }
                    } else {
                        if (isUsePromo()) {
                            return getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return getRefCodeValue();
                        }
                    }
                }
            } else {//без процента и фиксированного
                if (isUsePromo()) {
                    return client.getBonusValue() + getPromoCodeValue();
                } else if (isUseRefCode()) {
                    return client.getBonusValue() + getRefCodeValue();
                } else {
                    return (client.getBonusValue() > 0) ? client.getBonusValue() : 0d;
                }
            }
        }
        return 0d;
    }

    /**
     * Uses the same decision tree as getBonusMax(). The percent limit comes from
     * BonusCalculator.getBonusLimitByCost for the given crew type. It serves the per-crew-type and
     * crossed discount methods and getBonusDiscount(CrewType).
     */
    private double getBonusMax(CrewType crewType) {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client != null) {
            if (client.useBonusMax() && !client.isUseBonusMaxPercent()) {//фиксированная сумма
                double maxBonus = (client.useBonusMax())? client.getBonusMax() : client.getBonusValue();
                if (maxBonus > 0) {
                    double result = 0;
                    if (isUsePromo()) {
                        result = Math.min(maxBonus, client.getBonusValue() + getPromoCodeValue());
                    } else if (isUseRefCode()) {
                        result = Math.min(maxBonus, client.getBonusValue() + getRefCodeValue());
                    } else {  //оба кода не используются
                        result = Math.min(maxBonus, client.getBonusValue());
                    }
                    return result;
                } else {   //maxBonus <= 0
                    if (client.getBonusValue() >= 0) {
                        if (isUsePromo()) {
                            return client.getBonusValue() + getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return client.getBonusValue() + getRefCodeValue();
                        } else {
                            return client.getBonusValue();
                        }
                    } else {
                        if (isUsePromo()) {
                            return getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return getRefCodeValue();
                        }
                    }
                }
            } else if (client.isUseBonusMaxPercent() && !client.useBonusMax()) {//процент без фиксированного
                // The percent limit is specific to the passed crew type, so each crew type in a
                // list can get a different cap.
                double maxPercentBonus = BonusCalculator.getBonusLimitByCost(client, crewType);
                if (maxPercentBonus > 0) {
                    if (isUsePromo()) {
                        return Math.min(maxPercentBonus, client.getBonusValue() + getPromoCodeValue());
                    } else if (isUseRefCode()) {
                        return Math.min(maxPercentBonus, client.getBonusValue() + getRefCodeValue());
                    } else {//оба кода не используются
                        return Math.min(maxPercentBonus, client.getBonusValue());
                    }
                } else {   //maxPercentBonus <= 0
                    if (client.getBonusValue() >= 0) {
                        if (isUsePromo()) {
                            return client.getBonusValue() + getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return client.getBonusValue() + getRefCodeValue();
                        } else {
                            return client.getBonusValue();
                        }
                    } else {
                        if (isUsePromo()) {
                            return getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return getRefCodeValue();
                        }
                    }
                }
            } else if (client.isUseBonusMaxPercent() && client.useBonusMax()) {
                //и процент, и фиксированный разом
                double maxPercentBonus = BonusCalculator.getBonusLimitByCost(client, crewType);
                double maxBonus = (client.useBonusMax())? client.getBonusMax() : client.getBonusValue();
                double userMaxBonus = Math.min(maxPercentBonus, maxBonus);
                if (userMaxBonus > 0) {
                    if (isUsePromo()) {
                        return Math.min(userMaxBonus, client.getBonusValue() + getPromoCodeValue());
                    } else if (isUseRefCode()) {
                        return Math.min(userMaxBonus, client.getBonusValue() + getRefCodeValue());
                    } else {//оба кода не используются
                        return Math.min(userMaxBonus, client.getBonusValue());
                    }
                } else {   //userMaxBonus <= 0
                    if (client.getBonusValue() >= 0) {
                        if (isUsePromo()) {
                            return client.getBonusValue() + getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return client.getBonusValue() + getRefCodeValue();
                        } else {
                            return client.getBonusValue();
                        }
                    } else {
                        if (isUsePromo()) {
                            return getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return getRefCodeValue();
                        }
                    }
                }
            } else {//без процента и фиксированного
                if (isUsePromo()) {
                    return client.getBonusValue() + getPromoCodeValue();
                } else if (isUseRefCode()) {
                    return client.getBonusValue() + getRefCodeValue();
                } else {
                    return (client.getBonusValue() > 0) ? client.getBonusValue() : 0d;
                }
            }
        }
        return 0d;
    }

    /**
     * Bonuses are forced off for a new instance, in PaymentPrefs and in bonusOptions under the
     * current client id. Then one AuctionOption is created for each crew type allowed to use
     * auctions. bonusOptions is already initialised by its field declaration, so setUseBonus can
     * write into it here.
     */
    public PaymentOptions() {
        setUseBonus(false);
        initAuctionOptions();
    }

    /**
     * Reads the cached crew-type list. With no cache or an empty list nothing is added, so
     * isAuction returns false and getAuctionCost returns -1 for every id. Null items are skipped.
     * Crew types allowing auction orders each get a disabled option with cost -1. A repeated id
     * replaces the earlier option.
     */
    private void initAuctionOptions() {
        ListDraraRex draraRex = DraraRexManager.getInstance().getDraraRexCache();
        if (draraRex == null) {
            return;
        }
        List<CrewType> crewTypeList = draraRex.getDraraRex();
        if ((crewTypeList == null) || (crewTypeList.isEmpty())) {
            return;
        }
        for (CrewType crewTypeItem : crewTypeList) {
            if (crewTypeItem == null) {
                continue;
            }
            if (crewTypeItem.canUseAuctionOrders()) {
                auctionOptions.put(crewTypeItem.getCrewTypeId(), new AuctionOption());
            }
        }
    }

    /**
     * Decides whether a new bill differs enough from the current sums to discard the user's change
     * flags. A null bill or null auto payment returns false. A different total, a different bonus
     * sum or a different bonus-use flag each counts on its own. Cash and cashless count only when
     * both differ: cash 500 becoming 400 with cashless unchanged returns false unless another
     * check fires.
     */
    private boolean needToReInit(BillForState bill, AutoPaymentForState autoPayment) {
        if ((bill == null) || (autoPayment == null)) {
            return false;
        }
        if (totalSum != bill.getSum()) {
            return true;
        }
        if ((cashSum != bill.getCashSum()) && (cashlessSum != bill.getCashlessSum())) {
            return true;
        }
        if (bonusSum != bill.getBonusSum()) {
            return true;
        }
        return useBonusMax != bill.isClientUseBonus();
    }

    public void updateCommission(double commission) {
        this.cardCommission = commission;
    }

    /**
     * Marking one sum as user-edited clears the other two, so at most one of the cash, cashless
     * and card parts is flagged. bonusSumChanged is not touched.
     */
    public void setCashSumChanged() {
        cashSumChanged = true;
        cashlessSumChanged = false;
        cardSumChanged = false;
    }

    public void setCashlessSumChanged() {
        cashlessSumChanged = true;
        cashSumChanged = false;
        cardSumChanged = false;
    }

    public void setCardSumChanged() {
        cardSumChanged = true;
        cashlessSumChanged = false;
        cashSumChanged = false;
    }

    public void setBonusSumChanged() {
        bonusSumChanged = true;
    }

    /**
     * Clears every change flag, including paymentTypeChanged. The next updateFromNewState
     * therefore runs its cashless auto-fill, commission reset and restore steps again.
     */
    public void dropChangeFlags() {
        paymentTypeChanged = false;
        cashlessSumChanged = false;
        cashSumChanged = false;
        cardSumChanged = false;
        bonusSumChanged = false;
    }

    public boolean isCashSumChanged() {
        return cashSumChanged;
    }

    public boolean isCashlessSumChanged() {
        return cashlessSumChanged;
    }

    public boolean isCardSumChanged() {
        return cardSumChanged;
    }

    public boolean isBonusSumChanged() {
        return bonusSumChanged;
    }

    /**
     * While this flag is set, updateFromNewState skips the cashless auto-fill, the commission
     * reset, the gPay transaction restore and the device info restore.
     */
    public void setPaymentTypeChanged() {
        paymentTypeChanged = true;
    }
    public void setPaymentTypeUnChanged() {
        paymentTypeChanged = false;
    }

    /**
     * Copies a server bill into the fields. The bill is dereferenced below even though
     * needToReInit accepts null, so callers must pass a non-null bill. A null autoPayment is
     * allowed and clears the auto-payment fields. A re-init clears the payment type, cash,
     * cashless and bonus flags but leaves cardSumChanged as it was.
     */
    public void updateFromNewState(BillForState bill, AutoPaymentForState autoPayment, String clName) {
        if (needToReInit(bill, autoPayment)) {
            //nullify changed flags
            paymentTypeChanged = false;
            cashSumChanged = false;
            cashlessSumChanged = false;
            bonusSumChanged = false;
        }
        totalSum = bill.getSum();
        cashSum = bill.getCashSum();
        cashlessSum = bill.getCashlessSum();
        cardSum = bill.getBankCardSum();
        cashlessImplicit = bill.isCashless();
        // Applies while the order is not completed, the stored type is card or gPay, and the bill
        // allows a bank card. In that case a bill with a cash part and no card part is moved to
        // card. Example: cash 700 and card 0 become cash 0 and card 700.
        if (!OrderFacade.getInstance().isOrderCompleted() && (useCard() && bill.isClientUseBankCard() || useGooglePay() && bill.isClientUseBankCard())) {
            if (bill.getCashSum() != 0 && bill.getBankCardSum() == 0) {
                cashSum = 0;
                cardSum = bill.getCashSum();
            }
        }
        bonusSum = bill.getBonusSum();
        // promoName is only replaced when auto-payment data is present. With a null autoPayment it
        // keeps its old value while the other three auto-payment fields are cleared.
        if (autoPayment != null) {
            autoPaymentState = autoPayment.getStatus();
            autoPaymentHoldState = autoPayment.getHoldStatus();
            autoPaymentSystem = autoPayment.getPaySystem();
            promoName = autoPayment.getPromoName();
        } else {
            autoPaymentState = null;
            autoPaymentHoldState = null;
            autoPaymentSystem = null;
        }
        clientName = clName;
        clientUseCashless = bill.isCashless();
        clientUseBankCard = bill.isClientUseBankCard();
        // Both values are re-read from PaymentPrefs here. A card id set through setSelectedCardId
        // but never saved by update() or setUseCard is lost at this point.
        selectedCardId = PaymentPrefs.getSelectedCardId();
        useBonus = PaymentPrefs.isBonusesSelected();
        useBonusMax = bill.isClientUseBonus();
        if (!paymentTypeChanged) {
            double cashlessDebt = PaymentAvailability.getAvailableCashless();
            // getCurrentPaymentType may first switch a disallowed cashless type to cash, or turn
            // bonuses off. The fill-in happens only for the mixed type, with no cashless part yet,
            // and an available amount that is positive and below the total. Example: total 1000
            // and available 400 give cashlessSum 400, marked as user-edited. An available amount
            // of 1000 or more leaves the bill's sums untouched.
            if (getCurrentPaymentType().equals(PAYMENT_TYPE_CASHLESS_AND_CASH) && cashlessDebt < getTotalSum() && cashlessSum == 0 && cashlessDebt > 0) {
                cashlessSum = cashlessDebt;
                setCashlessSum(cashlessDebt);
                setCashlessSumChanged();
            }
            if(isNoAutoPaymentSystem()) {
                updateCommission(0);
            }

            // The transaction is restored from PaymentPrefs only when none is held, so one passed
            // to setGPayTransaction is kept.
            if (getCurrentPaymentType().equals(PAYMENT_TYPE_GOOGLE_PAY) && getGPayTransaction() == null) {
                restoreGpayTran();
            }
            // Unlike the gPay transaction, device info is reloaded on every pass through this
            // block and replaces the current value when stored JSON exists.
            restoreDeviceInfo();
        }
    }

    /**
     * Restores a PaymentOptionsForEdit snapshot, and a null snapshot is ignored. Sums,
     * permissions, flags and the promo name are copied. The card id is taken only when the
     * snapshot allowed a bank card and is null otherwise. The bonusOptions map is taken by
     * reference, so later changes here also appear in the snapshot's map.
     */
    public void updateFromEditState(PaymentOptionsForEdit editState) {
        if (editState != null) {
            totalSum = editState.totalSum;
            cashSum = editState.cashSum;
            cashlessSum = editState.cashlessSum;
            bonusSum = editState.bonusSum;
            cardSum = editState.cardSum;
            clientUseBankCard = editState.clientUseBankCard;
            autoPaymentSystem = editState.autoPaymentSystem;
            clientUseCashless = editState.clientUseCashless;
            promoName = editState.promoName;
            useBonus = editState.useBonus;
            useBonusMax = editState.useBonusMax;
            selectedCardId = (editState.clientUseBankCard)? editState.selectedCardId : null;
            bonusOptions = editState.bonusOptions;
            cashSumChanged = editState.isCashSumChanged();
            cashlessSumChanged = editState.isCashlessSumChanged();

            // The stored payment type is rebuilt from the auto-payment system. CARD and SBER_PAY
            // select the card only when a non-empty id is known. QR selects QR. GOOGLE_PAY selects
            // gPay only if setUseGooglePay's checks pass. Any other value leaves the stored type
            // unchanged.
            if (autoPaymentSystem != null) {
                switch (autoPaymentSystem) {
                    case CARD:
                    case SBER_PAY: {
                        if (selectedCardId != null && !selectedCardId.isEmpty()) {
                            setUseCard(selectedCardId);
                        }
                        break;
                    }
                    case QR: setUseQR(); break;
                    case GOOGLE_PAY: setUseGooglePay();
                }

            } else {
                // Without an auto-payment system, cashless takes priority, then cash when bank
                // cards are not allowed. If a bank card is allowed and cashless is not, the stored
                // type stays as it was.
                if (clientUseCashless) {
                    setUseCashless();
                } else {
                    if (!clientUseBankCard) {
                        setUseCash();
                    }
                }
            }
            // Bonuses stay on whenever the snapshot had a positive bonus amount, even if its flag
            // was off. With false, setUseBonus also zeroes this client's sum in bonusOptions.
            setUseBonus(bonusSum > 0 || useBonus);
        }
    }

    /**
     * Returns true right away for auction orders, or when an auction is applicable. Otherwise it
     * requires an uncreated order with at least two addresses whose departure and destination both
     * have coordinates. A single-address order returns false.
     */
    public boolean canShowDiscount() {
        if (PaymentManager.getInstance().isAuctionOrder() || OrderFacade.getInstance().isAuctionApplicable()) {
            return true;
        }

        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        if (order == null) {
            return false;
        }
        List<AddressBeforeCreating> addresses = order.getAddresses();
        if ((addresses == null) || (addresses.size() < 2)) {
            return false;
        }

        AddressBeforeCreating departure = order.getDepartureAddress();
        AddressBeforeCreating destination = order.getDestinationAddress();
        if ((departure == null) || !departure.withCoordinates()) {
            return false;
        }
        return (destination != null) && destination.withCoordinates();
    }

    /**
     * Only the defaults stored in PaymentPrefs for that client are cleared. The sums, flags and
     * selectedCardId of this object keep their values.
     */
    public void clearAllPaymentOptions(int clientId) {
        PaymentPrefs.clearDefaultSelection(clientId);
    }


    /**
     * Refreshes only the card id from PaymentPrefs. The sums, flags and bonus selection are left
     * alone.
     */
    public void partialReInit() {
        selectedCardId = PaymentPrefs.getSelectedCardId();
    }

    /**
     * Assigns a new map instead of clearing the old one. A map shared with an edit snapshot
     * through updateFromEditState therefore keeps its entries.
     */
    public void clearBonusOptionsParams() {
        bonusOptions = new HashMap<>();
    }

    /**
     * Stores the card type and the id both in PaymentPrefs and in the field, so a later
     * updateFromNewState or partialReInit reads back the same id.
     */
    public void setUseCard(String cardId) {
        PaymentPrefs.saveSelectedPaymentType(PAYMENT_TYPE_CARD);
        selectedCardId = cardId;
        PaymentPrefs.saveSelectedCardId(cardId);
    }

    /**
     * Same as the one-argument form, but the payment gate id is also handed to PaymentPrefs
     * together with the card id.
     */
    public void setUseCard(String cardId, String paymentGateId) {
        PaymentPrefs.saveSelectedPaymentType(PAYMENT_TYPE_CARD);
        selectedCardId = cardId;
        PaymentPrefs.saveSelectedCardId(cardId, paymentGateId);
    }

    /**
     * Compares with the in-memory selectedCardId, not with the id in PaymentPrefs. A null cardId
     * throws a NullPointerException.
     */
    public boolean useCard(String cardId) {
        String currentPaymentType = PaymentPrefs.getSelectedPaymentType();
        return currentPaymentType.equals(PAYMENT_TYPE_CARD) && cardId.equals(selectedCardId);
    }

    public boolean useCard() {
        String currentPaymentType = PaymentPrefs.getSelectedPaymentType();
        return currentPaymentType.equals(PAYMENT_TYPE_CARD);
    }

    /**
     * Stores the plain card type. No separate payment type exists for this choice, so useCard() is
     * true afterwards.
     */
    public void setUseSber(String cardId) {
        setUseCard(cardId);
    }

    /**
     * checkCashless runs first. A stored cashless type that is no longer allowed becomes cash and
     * saved, and this then returns false.
     */
    public boolean useCashless() {
        checkCashless();
        String currentPaymentType = PaymentPrefs.getSelectedPaymentType();
        return currentPaymentType.equals(PAYMENT_TYPE_CASHLESS);
    }

    /**
     * checkCashless only rewrites the plain cashless type. A stored mixed cashless-and-cash type
     * is returned unchanged even when cashless is unavailable.
     */
    public boolean useCashlessAndCash() {
        checkCashless();
        String currentPaymentType = PaymentPrefs.getSelectedPaymentType();
        return currentPaymentType.equals(PAYMENT_TYPE_CASHLESS_AND_CASH);
    }

    public boolean useCash() {
        String currentPaymentType = PaymentPrefs.getSelectedPaymentType();
        return currentPaymentType.equals(PAYMENT_TYPE_CASH);
    }

    public boolean useGooglePay() {
        String currentPaymentType = PaymentPrefs.getSelectedPaymentType();
        return currentPaymentType.equals(PAYMENT_TYPE_GOOGLE_PAY);
    }

    public boolean useQR() {
        String currentPaymentType = PaymentPrefs.getSelectedPaymentType();
        return currentPaymentType.equals(PAYMENT_TYPE_QR);
    }

    public void setUseCashless() {
        PaymentPrefs.saveSelectedPaymentType(PAYMENT_TYPE_CASHLESS);
    }

    public void setUseCash() {
        PaymentPrefs.saveSelectedPaymentType(PAYMENT_TYPE_CASH);
    }

    /**
     * The type is saved only when gPay is enabled and payment is active. Otherwise the earlier
     * stored type stays, and the caller gets no signal.
     */
    public void setUseGooglePay() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isGooglePayEnabled() && paymentManager.isPaymentActive()) PaymentPrefs.saveSelectedPaymentType(PAYMENT_TYPE_GOOGLE_PAY);
    }


    public void setUseQR() {
        PaymentPrefs.saveSelectedPaymentType(PAYMENT_TYPE_QR);
    }

    /**
     * Any string is stored as it is. The use* checks and the switch in
     * setWholeTripSumForCurrentPaymentType only recognise the PAYMENT_TYPE constants.
     */
    public void setCurrentPaymentType(String paymentType) {
        PaymentPrefs.saveSelectedPaymentType(paymentType);
    }

    /**
     * Both checks can rewrite stored state before the read. A disallowed cashless type becomes
     * cash, and bonuses are switched off when bonus payment is disabled.
     */
    public String getCurrentPaymentType() {
        checkCashless();
        checkBonus();
       return PaymentPrefs.getSelectedPaymentType();
    }

    /**
     * Cashless counts as allowed when either cashless payment or auction payment is available.
     */
    private void checkCashless() {
        // если выбран безнал, но он недоступен, переключаемся на наличные
        boolean isCashless = (PaymentPrefs.getSelectedPaymentType().equals(PAYMENT_TYPE_CASHLESS));
        boolean cashlessIsAllowed = PaymentManager.getInstance().isCashlessAvailable() || PaymentManager.getInstance().isAuctionAvailable();
        if (isCashless && !cashlessIsAllowed) {
            setUseCash();
        }
    }

    /**
     * These sum setters do not set any changed flag, unlike setBonusSum, so isSumChanged is
     * unaffected by them.
     */
    public void setCashSum(double sum) {
        cashSum = sum;
    }

    public void setCashlessSum(double sum) {
        cashlessSum = sum;
    }
    public void setCardSum(double sum) {
        cardSum = sum;
    }

    /**
     * Besides the field, this marks the bonus sum as user-edited and stores it in bonusOptions
     * under getClientInfoId(). From then on that stored value is what getBonusSum returns.
     */
    public void setBonusSum(double bonusSum) {
        this.bonusSum = bonusSum;
        setBonusSumChanged();
        setBonusOptionsParams(bonusSum);
    }

    /**
     * The per-client value wins even when it is 0. getCalculatedBonusSum is the variant that falls
     * back to the field in that case.
     */
    public double getBonusSum() {
        Double bSum = getBonusSumFromBonusOptions();
        return (bSum != null) ? bSum : bonusSum;
    }

    public String getClientName() {
        return clientName;
    }

    public double getTotalSum() {
        return totalSum;
    }

    public double getCashSum() {
        return cashSum;
    }

    public double getCashlessSum() {
        return cashlessSum;
    }

    public double getCorrectedBonusSum() {
        return correctedBonusSum;
    }

    public void setCorrectedBonusSum(double correctedBonusSum) {
        this.correctedBonusSum = correctedBonusSum;
    }

    /**
     * Returns the numeric value of the selected promo code, or 0 when no code is found. Unlike
     * isUsePromo, it does not check canUsePromoCodes.
     */
    public double getPromoCodeValue() {
        PromoCodeController promoCodeController = PromoCodeController.getInstance();
        String promoCode = promoCodeController.getSelectedCode();
        PromoCode promo = promoCodeController.findPromoCode(promoCode);
        double result = 0d;
        if (promo != null) {
            result = promo.getNumberValue();
        }
        return result;
    }

    /**
     * Example: bonusOptions holds 0 and the field holds 150. getBonusSum returns 0, while this
     * method returns 150.
     */
    public double getCalculatedBonusSum() {
        Double bSum = getBonusSumFromBonusOptions();
        return ((bSum != null) && (bSum > 0)) ? bSum : bonusSum;
    }

    public double getRefCodeValue() {
        PromoCodeController promoCodeController = PromoCodeController.getInstance();
        double rate = promoCodeController.getRateB0();
        return rate;
    }

    /**
     * The price minus getDiscount(), clipped at 0. A minimum price of 400 with a discount of 500
     * gives 0.
     */
    public double getFinalPrice(double minPrice) {
        double finalPrice = minPrice - getDiscount();
        finalPrice = Math.max(finalPrice, 0);
        return finalPrice;
    }

    /**
     * Subtracts the discount for one crew type, where currentPrice bounds the bonus rounding and
     * the no-limit fallback, and clips the result at 0.
     */
    public double getFinalPriceForCrewType(double minPrice, double currentPrice, CrewType crewType) {
        double finalPrice = minPrice - getDiscountForCrewType(currentPrice, crewType);
        finalPrice = Math.max(finalPrice, 0);
        return finalPrice;
    }


    /**
     * Same as the three-argument form, but the limits come from the current crew instead of a
     * given crew type.
     */
    public double getFinalPriceForCrewType(double minPrice, double currentPrice) {
        double finalPrice = minPrice - getDiscountForCrewType(currentPrice);
        finalPrice = Math.max(finalPrice, 0);
        return finalPrice;
    }

    /**
     * Uses the crossed discount, which is built from getBonusLimitByCost and
     * getBonusMax(crewType), and clips the result at 0.
     */
    public double getFinalCrossedPriceForCrewType(double minPrice, double currentPrice, CrewType crewType) {
        double finalPrice = minPrice - getCrossedDiscountForCrewType(currentPrice, crewType);
        finalPrice = Math.max(finalPrice, 0);
        return finalPrice;
    }

    /**
     * Uses the combined discount, which is built from getMaxBonusForCrew and getCombinedBonusMax,
     * and clips the result at 0.
     */
    public double getCombinedFinalPriceForCrewType(double minPrice, double currentPrice, CrewType crewType) {
        double finalPrice = minPrice - getCombinedDiscountForCrewType(currentPrice, crewType);
        finalPrice = Math.max(finalPrice, 0);
        return finalPrice;
    }

    /**
     * Follows the same steps as the other crew-type discounts. First it takes getBonusSum(), and
     * if bonuses are on but that is 0, it uses the client's crew limit instead. If the value is
     * still 0, it returns min(getBonusMax(), currentPrice) when no limits are configured, or 0.
     * Otherwise the bonus and promo parts are each limited by maxBonus and currentPrice, summed,
     * and capped again by maxBonus.
     */
    private double getCombinedDiscountForCrewType(double currentPrice, CrewType crewType) {
        double bonus = getBonusSum();
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (useBonus && (bonus == 0)) {
            if ((client != null) && client.isUseBonusMaxPercent()) {
                bonus = BonusCalculator.getMaxBonusForCrew(client, crewType);
            } else if ((client != null) && client.useBonusMax()) {
                bonus = Math.min(client.getBonusValue(), client.getBonusMax());
            }
        }
        // With no configured limits, bonuses on, a bonus sum of 0, getBonusMax 500 and price 300,
        // the result is 300. With bonuses off and no bonus sum, the result is 0 even when a promo
        // code is selected.
        if (bonus == 0) {
            if (useBonus && (client != null) && !client.isUseBonusMaxPercent() && !client.useBonusMax()) {
                double calcBonus = Math.min(getBonusMax(), currentPrice);
                return calcBonus;
            } else {
                return bonus;
            }
        }
        // A negative limit is floored to 0, so the final min can never make the discount negative.
        double maxBonus = Math.max(0, getCombinedBonusMax(crewType));

        double discount = (useBonus)? PaymentHelper.limitByBonusRoundingWithCost(getBonusDiscount(), maxBonus, currentPrice) : 0;
        double promoDiscount = (isUsePromo() || isUseRefCode())? PaymentHelper.limitByBonusRoundingWithCost(getPromoDiscount(), maxBonus, currentPrice) : 0;
        // Each part is floored at 0 before adding. Example: a bonus part of 200, a promo part of
        // 150 and maxBonus 300 give min(350, 300) = 300.
        discount = Math.max(0, discount) + Math.max(0, promoDiscount);
        return Math.min(discount, maxBonus);
    }


    /**
     * Runs exactly the same steps and limit sources as getDiscountForCrewType(double, CrewType):
     * getBonusLimitByCost, getBonusMax(crewType) and getBonusDiscount(crewType).
     */
    private double getCrossedDiscountForCrewType(double currentPrice, CrewType crewType) {
        double bonus = getBonusSum();
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (useBonus && (bonus == 0)) {
            if ((client != null) && client.isUseBonusMaxPercent()) {
                bonus = BonusCalculator.getBonusLimitByCost(client, crewType);
            } else if ((client != null) && client.useBonusMax()) {
                bonus = Math.min(client.getBonusValue(), client.getBonusMax());
            }
        }
        if (bonus == 0) {
            if (useBonus && (client != null) && !client.isUseBonusMaxPercent() && !client.useBonusMax()) {
                double calcBonus = Math.min(getBonusMax(), currentPrice);
                return calcBonus;
            } else {
                return bonus;
            }
        }
        double maxBonus = Math.max(0, getBonusMax(crewType));

        double discount = (useBonus)? PaymentHelper.limitByBonusRoundingWithCost(getBonusDiscount(crewType), maxBonus, currentPrice) : 0;
        double promoDiscount = (isUsePromo() || isUseRefCode())? PaymentHelper.limitByBonusRoundingWithCost(getPromoDiscount(), maxBonus, currentPrice) : 0;
        discount = Math.max(0, discount) + Math.max(0, promoDiscount);
        return Math.min(discount, maxBonus);
    }

    /**
     * The percent limit comes from getBonusLimitByCost for this crew type. The cap comes from
     * getBonusMax(crewType), so each crew type in a price list gets its own discount.
     */
    private double getDiscountForCrewType(double currentPrice, CrewType crewType) {
        double bonus = getBonusSum();
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (useBonus && (bonus == 0)) {
            if ((client != null) && client.isUseBonusMaxPercent()) {
                bonus = BonusCalculator.getBonusLimitByCost(client, crewType);
            } else if ((client != null) && client.useBonusMax()) {
                bonus = Math.min(client.getBonusValue(), client.getBonusMax());
            }
        }
        if (bonus == 0) {
            if (useBonus && (client != null) && !client.isUseBonusMaxPercent() && !client.useBonusMax()) {
                double calcBonus = Math.min(getBonusMax(), currentPrice);
                return calcBonus;
            } else {
                return bonus;
            }
        }
        double maxBonus = Math.max(0, getBonusMax(crewType));

        double discount = (useBonus)? PaymentHelper.limitByBonusRoundingWithCost(getBonusDiscount(crewType), maxBonus, currentPrice) : 0;
        double promoDiscount = (isUsePromo() || isUseRefCode())? PaymentHelper.limitByBonusRoundingWithCost(getPromoDiscount(), maxBonus, currentPrice) : 0;
        discount = Math.max(0, discount) + Math.max(0, promoDiscount);
        return Math.min(discount, maxBonus);
    }

    /**
     * Uses the current crew's limit and the cost-free getBonusMax(). currentPrice only affects the
     * no-limit fallback and the rounding limits.
     */
    private double getDiscountForCrewType(double currentPrice) {
        double bonus = getBonusSum();
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (useBonus && (bonus == 0)) {
            if ((client != null) && client.isUseBonusMaxPercent()) {
                bonus = BonusCalculator.getMaxBonusForCurrentCrew(client);
            } else if ((client != null) && client.useBonusMax()) {
                bonus = Math.min(client.getBonusValue(), client.getBonusMax());
            }
        }
        if (bonus == 0) {
            if (useBonus && (client != null) && !client.isUseBonusMaxPercent() && !client.useBonusMax()) {
                double calcBonus = Math.min(getBonusMax(), currentPrice);
                return calcBonus;
            } else {
                return bonus;
            }
        }
        double maxBonus = Math.max(0, getBonusMax());

        double discount = (useBonus)? PaymentHelper.limitByBonusRoundingWithCost(getBonusDiscount(), maxBonus, currentPrice) : 0;
        double promoDiscount = (isUsePromo() || isUseRefCode())? PaymentHelper.limitByBonusRoundingWithCost(getPromoDiscount(), maxBonus, currentPrice) : 0;
        discount = Math.max(0, discount) + Math.max(0, promoDiscount);
        return Math.min(discount, maxBonus);
    }

    /**
     * Uses the same decision tree as getBonusMax(). The percent limit comes from
     * BonusCalculator.getMaxBonusForCrew for the given crew type, which is the source that
     * getCombinedDiscountForCrewType also uses for its stand-alone bonus check.
     */
    private double getCombinedBonusMax(CrewType crewType) {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client != null) {
            if (client.useBonusMax() && !client.isUseBonusMaxPercent()) {//фиксированная сумма
                double maxBonus = (client.useBonusMax())? client.getBonusMax() : client.getBonusValue();
                if (maxBonus > 0) {
                    double result = 0;
                    if (isUsePromo()) {
                        result = Math.min(maxBonus, client.getBonusValue() + getPromoCodeValue());
                    } else if (isUseRefCode()) {
                        result = Math.min(maxBonus, client.getBonusValue() + getRefCodeValue());
                    } else {  //оба кода не используются
                        result = Math.min(maxBonus, client.getBonusValue());
                    }
                    return result;
                } else {   //maxBonus <= 0
                    if (client.getBonusValue() >= 0) {
                        if (isUsePromo()) {
                            return client.getBonusValue() + getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return client.getBonusValue() + getRefCodeValue();
                        } else {
                            return client.getBonusValue();
                        }
                    } else {
                        if (isUsePromo()) {
                            return getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return getRefCodeValue();
                        }
                    }
                }
            } else if (client.isUseBonusMaxPercent() && !client.useBonusMax()) {//процент без фиксированного
                double maxPercentBonus = BonusCalculator.getMaxBonusForCrew(client, crewType);
                if (maxPercentBonus > 0) {
                    if (isUsePromo()) {
                        return Math.min(maxPercentBonus, client.getBonusValue() + getPromoCodeValue());
                    } else if (isUseRefCode()) {
                        return Math.min(maxPercentBonus, client.getBonusValue() + getRefCodeValue());
                    } else {//оба кода не используются
                        return Math.min(maxPercentBonus, client.getBonusValue());
                    }
                } else {   //maxPercentBonus <= 0
                    if (client.getBonusValue() >= 0) {
                        if (isUsePromo()) {
                            return client.getBonusValue() + getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return client.getBonusValue() + getRefCodeValue();
                        } else {
                            return client.getBonusValue();
                        }
                    } else {
                        if (isUsePromo()) {
                            return getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return getRefCodeValue();
                        }
                    }
                }
            } else if (client.isUseBonusMaxPercent() && client.useBonusMax()) {
                //и процент, и фиксированный разом
                double maxPercentBonus = BonusCalculator.getMaxBonusForCrew(client, crewType);
                double maxBonus = (client.useBonusMax())? client.getBonusMax() : client.getBonusValue();
                double userMaxBonus = Math.min(maxPercentBonus, maxBonus);
                if (userMaxBonus > 0) {
                    if (isUsePromo()) {
                        return Math.min(userMaxBonus, client.getBonusValue() + getPromoCodeValue());
                    } else if (isUseRefCode()) {
                        return Math.min(userMaxBonus, client.getBonusValue() + getRefCodeValue());
                    } else {//оба кода не используются
                        return Math.min(userMaxBonus, client.getBonusValue());
                    }
                } else {   //userMaxBonus <= 0
                    if (client.getBonusValue() >= 0) {
                        if (isUsePromo()) {
                            return client.getBonusValue() + getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return client.getBonusValue() + getRefCodeValue();
                        } else {
                            return client.getBonusValue();
                        }
                    } else {
                        if (isUsePromo()) {
                            return getPromoCodeValue();
                        } else if (isUseRefCode()) {
                            return getRefCodeValue();
                        }
                    }
                }
            } else {//без процента и фиксированного
                if (isUsePromo()) {
                    return client.getBonusValue() + getPromoCodeValue();
                } else if (isUseRefCode()) {
                    return client.getBonusValue() + getRefCodeValue();
                } else {
                    return (client.getBonusValue() > 0) ? client.getBonusValue() : 0d;
                }
            }

        }
        return 0d;
    }

    /**
     * The current price minus getAuctionDiscount for that same price, clipped at 0.
     */
    public double getFinalAuctionPrice(double currentPrice) {
        double finalPrice = currentPrice - getAuctionDiscount(currentPrice);
        finalPrice = Math.max(finalPrice, 0);
        return finalPrice;
    }
    /**
     * Returns -1 for a crew type without an auction entry, and also for an entry whose cost was
     * never set.
     */
    public double getAuctionCost(int crewTypeId) {
        AuctionOption auctionOption = auctionOptions.get(crewTypeId);
        if (auctionOption == null) {
            return -1d;
        }
        return AuctionOption.getAuctionCost(auctionOption);
    }

    /**
     * A crew type without an entry, meaning one that cannot use auctions, reports false.
     */
    public boolean isAuction(int crewTypeId) {
        AuctionOption auctionOption = auctionOptions.get(crewTypeId);
        if (auctionOption == null) {
            return false;
        }
        return AuctionOption.isAuctionEnabled(auctionOption);
    }

    /**
     * The crew type id only guards the call. If it has an entry, the flag is written to every crew
     * type's option, and an unknown id changes nothing. Putting a value back under an existing key
     * is not a structural change to the HashMap, so the loop over entrySet continues normally.
     */
    public void setAuction(boolean auction, int crewTypeId) {
        AuctionOption currentOption = auctionOptions.get(crewTypeId);
        if (currentOption == null) {
            return;
        }
        for (Map.Entry<Integer, AuctionOption> option : auctionOptions.entrySet()) {
            Integer id = option.getKey();
            AuctionOption optionValue = option.getValue();
            if (optionValue == null) {
                continue;
            }
            AuctionOption.setAuctionEnabled(optionValue, auction);
            auctionOptions.put(id, optionValue);
        }
    }

    /**
     * Works like setAuction. A known id makes the cost apply to every auction option, and an
     * unknown id leaves all costs unchanged.
     */
    public void setAuctionCost(double cost, int crewTypeId) {
        AuctionOption currentOption = auctionOptions.get(crewTypeId);
        if (currentOption == null) {
            return;
        }
        for (Map.Entry<Integer, AuctionOption> option : auctionOptions.entrySet()) {
            Integer id = option.getKey();
            AuctionOption optionValue = option.getValue();
            if (optionValue == null) {
                continue;
            }
            AuctionOption.setAuctionCost(optionValue, cost);
            auctionOptions.put(id, optionValue);
        }
    }

    /**
     * Drops every auction flag and cost, then rebuilds disabled entries from the current crew-type
     * cache.
     */
    public void reInitAuctionOptions() {
        auctionOptions.clear();
        initAuctionOptions();
    }


    /**
     * Empty card ids are turned into null on both objects first, which changes the snapshot and
     * this object, so empty and null compare as equal. Any difference in sums, bank card or
     * cashless permission, the bonus flag, the auto-payment system or the card id returns true.
     * useBonusMax, cashlessImplicit and the change flags are not compared.
     */
    public boolean isPaymentOptionChanged(@NonNull PaymentOptionsForEdit prevState) {
        if (prevState.selectedCardId != null && prevState.selectedCardId.isEmpty()) {
            prevState.selectedCardId = null;
        }
        if (selectedCardId != null && selectedCardId.isEmpty()) {
            selectedCardId = null;
        }
        // Sums are compared with exact double equality, so 100.0 against 100.0000001 counts as a
        // change.
        if ((totalSum != prevState.totalSum)
                || (cashSum != prevState.cashSum)
                || (cashlessSum != prevState.cashlessSum)
                || (bonusSum != prevState.bonusSum)
                || (cardSum != prevState.cardSum)
                || (clientUseBankCard != prevState.clientUseBankCard)
                || (clientUseCashless != prevState.clientUseCashless)
                || (useBonus != prevState.useBonus)
                || ((autoPaymentSystem != null) && (prevState.autoPaymentSystem == null))
                || ((autoPaymentSystem == null) && (prevState.autoPaymentSystem != null))
                || (autoPaymentSystem != prevState.autoPaymentSystem)
                || ((selectedCardId != null) && (prevState.selectedCardId == null))
                || ((selectedCardId == null) && (prevState.selectedCardId != null))
                || ((selectedCardId != null) && (prevState.selectedCardId != null)
                    && !selectedCardId.equals(prevState.selectedCardId))
                ) {
            return true;
        }
        return false;
    }


    /**
     * Exact double comparison: true only when the bonus sum equals the total precisely, for
     * example both 850.0.
     */
    public boolean useBonusForTripWholeAmount() {
        return bonusSum == totalSum;
    }

    /**
     * Reads PaymentPrefs directly, so checkCashless does not run. All three parts are zeroed, then
     * total minus bonus goes to the part for the stored type. Card and cashless are flagged as
     * edited, while cash and QR are not. Any other type, such as the mixed type or gPay, leaves
     * all three parts at 0. Example: total 900, bonus 200 and the card type give cardSum 700.
     */
    public void setWholeTripSumForCurrentPaymentType() {
        cashSum = 0;
        cashlessSum = 0;
        cardSum = 0;
        String paymentType = PaymentPrefs.getSelectedPaymentType();
        switch (paymentType) {
            case PAYMENT_TYPE_CARD: {
                cardSum = totalSum - bonusSum;
                setCardSumChanged();
                break;
            }
            case PAYMENT_TYPE_CASHLESS: {
                cashlessSum = totalSum - bonusSum;
                setCashlessSumChanged();
                return;
            }

            case PAYMENT_TYPE_CASH: case PAYMENT_TYPE_QR: {
                cashSum = totalSum - bonusSum;
                return;
            }
        }
    }

    /**
     * checkBonus may switch bonuses off first. After that, a per-client flag in bonusOptions, if
     * present, overrides the field.
     */
    public boolean useBonus() {
        checkBonus();
        Boolean flag = getUseBonusFromBonusOptions();
        return ((flag != null)) ? flag : useBonus;
    }

    /**
     * Returns the first positive part in the order cash, cashless, card. Example: cash 0, cashless
     * 300 and card 500 give 300. With no positive part it returns 0.
     */
    public double getNoneEmptySum() {
        if (cashSum > 0) return cashSum;
        if (cashlessSum > 0) return cashlessSum;
        if (cardSum > 0) return cardSum;
        return 0;
    }

    //Returns bonus and promo code discount
    public double getDiscount() {
        // If bonuses are on with no bonus sum, the client's limit for the current crew is used
        // instead. Unlike the crew-type variants, a zero bonus here returns 0 at once, and the
        // parts are limited without a price. Example: bonus part 250, promo part 100 and limit 300
        // give 300.
        double bonus = getBonusSum();
        if (useBonus && (bonus == 0)) {
            ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
            if ((client != null) && client.isUseBonusMaxPercent()) {
                bonus = BonusCalculator.getMaxBonusForCurrentCrew(client);
            } else if ((client != null) && client.useBonusMax()) {
                bonus = Math.min(client.getBonusValue(), client.getBonusMax());
            }
        }
        if (bonus == 0) {
            return bonus;
        }
        double maxBonus = Math.max(0, getBonusMax());

        double discount = (useBonus)? PaymentHelper.limitByBonusRounding(getBonusDiscount(), maxBonus) : 0;
        double promoDiscount = (isUsePromo() || isUseRefCode())? PaymentHelper.limitByBonusRounding(getPromoDiscount(), maxBonus) : 0;
        discount = Math.max(0, discount) + Math.max(0, promoDiscount);
        return Math.min(discount, maxBonus);
    }


    /**
     * Returns early only when bonuses are on and the bonus is still 0. With bonuses off it
     * continues, so the promo part can still come out as the discount. All limits here depend on
     * currentPrice through getBonusMax(double) and getBonusDiscount(double).
     */
    public double getAuctionDiscount(double currentPrice) {
        double bonus = getBonusSum();
        if (useBonus && (bonus == 0)) {
            ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
            if ((client != null) && client.isUseBonusMaxPercent()) {
                bonus = BonusCalculator.getMaxBonusForCost(client, currentPrice);
            } else if ((client != null) && client.useBonusMax()) {
                bonus = Math.min(client.getBonusValue(), client.getBonusMax());
            }
        }
        if (useBonus && (bonus == 0)) {
            return 0d;
        }
        double maxBonus = Math.max(0, getBonusMax(currentPrice));

        double discount = (useBonus)? PaymentHelper.limitByBonusRounding(getBonusDiscount(currentPrice), maxBonus) : 0;
        double promoDiscount = (isUsePromo() || isUseRefCode())? PaymentHelper.limitByBonusRounding(getPromoDiscount(), maxBonus) : 0;
        discount = Math.max(0, discount) + Math.max(0, promoDiscount);
        return Math.min(discount, maxBonus);
    }

    /**
     * Gives the bonus part before rounding. With bonuses on and a bonusSum field of 0, it is the
     * full getBonusMax(). Otherwise it is the bonusSum field clipped by the fixed limit, or by the
     * balance when there is no fixed limit. It reads the field rather than getBonusSum(), so
     * bonusOptions overrides do not apply. Example: balance 400 and bonusSum 600 give 400.
     */
    private double getBonusDiscount() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client != null) {
            if (client.useBonusMax()) {
                double bonusMaxValue = client.getBonusMax();
                return (useBonus && bonusSum == 0d) ? getBonusMax() : Math.min(bonusMaxValue, bonusSum);
            } else {
                return (useBonus && bonusSum == 0d) ? getBonusMax() : Math.min(client.getBonusValue(), bonusSum);
            }
        }
        return 0d;
    }

    /**
     * Same rule as getBonusDiscount(), with the limit taken from getBonusMax(currentPrice) when
     * the bonusSum field is 0 and bonuses are on.
     */
    private double getBonusDiscount(double currentPrice) {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client != null) {
            if (client.useBonusMax()) {
                double bonusMaxValue = client.getBonusMax();
                return (useBonus && bonusSum == 0d) ? getBonusMax(currentPrice) : Math.min(bonusMaxValue, bonusSum);
            } else {
                return (useBonus && bonusSum == 0d) ? getBonusMax(currentPrice) : Math.min(client.getBonusValue(), bonusSum);
            }
        }
        return 0d;
    }

    /**
     * Same rule as getBonusDiscount(), with the limit taken from getBonusMax(crewType) when the
     * bonusSum field is 0 and bonuses are on.
     */
    private double getBonusDiscount(CrewType crewType) {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client != null) {
            if (client.useBonusMax()) {
                double bonusMaxValue = client.getBonusMax();
                return (useBonus && bonusSum == 0d) ? getBonusMax(crewType) : Math.min(bonusMaxValue, bonusSum);
            } else {
                return (useBonus && bonusSum == 0d) ? getBonusMax(crewType) : Math.min(client.getBonusValue(), bonusSum);
            }
        }
        return 0d;
    }

    /**
     * Clients of type ENTITY get no promo discount. When the referral conditions hold, the
     * referral code text is parsed as the amount, with commas turned into points ("12,5" gives
     * 12.5), and this takes priority over a promo code. Otherwise the selected promo's string
     * value is parsed if promo codes may be used. Parse errors are logged and give 0.
     */
    private double getPromoDiscount() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if ((client != null) && (client.getClientType() == ClientInfo.ClientType.ENTITY)) {
            return 0;
        }
        PromoCodeController promoCodeController = PromoCodeController.getInstance();
        String refCode = promoCodeController.getReferralCode();
        if (promoCodeController.isReferralEligible() && !promoCodeController.isReferralAvailable() && !TextUtils.isEmpty(refCode)) {
            try {
                return Double.parseDouble(refCode.replaceAll(",", "."));
            } catch (Exception e) {
                ErrorLogger.getInstance().logError(e);
                return 0;
            }
        }
        if (promoCodeController.canUsePromoCodes()) {
            String promoCode = promoCodeController.getSelectedCode();
            PromoCode promo = promoCodeController.findPromoCode(promoCode);
            if (promo != null) {
                String value = promo.getValue();
                if (!TextUtils.isEmpty(value)) {
                    try {
                        return Double.parseDouble(value);
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logError(e);
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * True only when promo codes may be used and the selected code is found with a positive
     * numeric value. The getBonusMax methods test this before isUseRefCode, while getPromoDiscount
     * checks the referral code first.
     */
    public boolean isUsePromo() {
        PromoCodeController promoCodeController = PromoCodeController.getInstance();
        boolean promoCodeFlag = promoCodeController.canUsePromoCodes();
        String promoCode = promoCodeController.getSelectedCode();
        PromoCode promo = promoCodeController.findPromoCode(promoCode);
        return promoCodeFlag && ((promo != null) && (promo.getNumberValue() > 0d));
    }

    /**
     * This is the same condition under which getPromoDiscount parses the referral code as the
     * discount amount.
     */
    public boolean isUseRefCode() {
        PromoCodeController promoCodeController = PromoCodeController.getInstance();
        String refCode = promoCodeController.getReferralCode();

        return promoCodeController.isReferralEligible() && !promoCodeController.isReferralAvailable() && !TextUtils.isEmpty(refCode);
    }

    @NonNull
    @Override
    public String
    toString() {
        // Lists the sums, flags, auto-payment data and card id. It leaves out the gPay token,
        // transaction, device info and the change flags.
        return "PaymentOptions{" +
                " totalSum=" + totalSum +
                ", cashSum=" + cashSum +
                ", cashlessSum=" + cashlessSum +
                ", bonusSum=" + bonusSum +
                ", cardSum=" + cardSum +
                ", cardCommission=" + cardCommission +
                ", clientUseBankCard=" + clientUseBankCard +
                ", clientUseCashless=" + clientUseCashless +
                ", useBonus=" + useBonus +
                ", autoPaymentState='" + autoPaymentState + '\'' +
                ", clientName='" + clientName + '\'' +
                ", autoPaymentSystem=" + autoPaymentSystem +
                " selectedCardId='" + selectedCardId + '\'' +
                '}';
    }

    /**
     * Switches bonuses off through toggleUseBonus, which also saves false to PaymentPrefs and to
     * this client's bonusOptions entry, zeroing its stored sum there.
     */
    private void checkBonus() {
        boolean bonusAvailable = PaymentManager.getInstance().isBonusPaymentEnabled();
        if (useBonus && !bonusAvailable) {
            toggleUseBonus();
        }
    }

    /**
     * Reads the payment type, card id, bonus flag and gPay transaction with the argument "0",
     * saves each through the matching setter, then calls clearOrderSelection with "0". The fields
     * of this object are not updated.
     */
    public void reSaveSelectedPaymentTypes() {
        PaymentPrefs.saveSelectedPaymentType(PaymentPrefs.getSelectedPaymentType("0"));
        PaymentPrefs.saveSelectedCardId(PaymentPrefs.getSelectedCardId("0"));
        PaymentPrefs.setBonusesSelected(PaymentPrefs.isBonusesSelected("0"));
        PaymentPrefs.saveGpayTransaction(PaymentPrefs.getGpayTransaction("0"));
        PaymentPrefs.clearOrderSelection("0");
    }

    /**
     * Only resets the bonus selection in PaymentPrefs. The useBonus field and bonusOptions keep
     * their values until they are re-read, for example by updateFromNewState.
     */
    public void resetSelectedBonuses() {
        PaymentPrefs.resetDefaultBonusesSelection();
    }

    /**
     * Updates the field, PaymentPrefs and this client's bonusOptions entry together. With false,
     * that entry's bonus sum is also set to 0.
     */
    public void setUseBonus(boolean value) {
        useBonus = value;
        PaymentPrefs.setBonusesSelected(value);
        setBonusOptionsParams(value);
    }

    /**
     * Not saved anywhere. The next updateFromNewState replaces it with the bill's flag.
     */
    public void setUseBonusMax(boolean value) {
        useBonusMax = value;
    }

    /**
     * Without a client id nothing is recorded. Turning bonuses off zeroes the stored per-client
     * sum, so getBonusSum then returns 0 even if the bonusSum field is still positive.
     */
    public void setBonusOptionsParams(boolean useBonus) {
        Integer clientInfoId = getClientInfoId();
        if (clientInfoId == null) {
            return;
        }
        BonusOptions bonusOptionsItem = bonusOptions.get(clientInfoId);
        if (bonusOptionsItem != null) {
            bonusOptionsItem.useBonus = useBonus;
        } else {
            bonusOptionsItem = new BonusOptions();
            bonusOptionsItem.useBonus = useBonus;
        }
        if (!useBonus) {
            bonusOptionsItem.bonusSum = 0;
        }
        bonusOptions.put(clientInfoId, bonusOptionsItem);
    }

    /**
     * Looks up by the current client's id, whereas the setters key by getClientInfoId, which takes
     * the created order's client id first.
     */
    public boolean isBonusParamExists() {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        return (client != null) && (bonusOptions.get(client.getId()) != null);
    }


    /**
     * A new entry takes the current useBonus field as its flag, while an existing entry keeps its
     * flag and only gets the new sum.
     */
    public void setBonusOptionsParams(double bonusSum) {
        Integer clientInfoId = getClientInfoId();
        if (clientInfoId == null) {
            return;
        }
        BonusOptions bonusOptionsItem = bonusOptions.get(clientInfoId);
        if (bonusOptionsItem != null) {
            bonusOptionsItem.bonusSum = bonusSum;
        } else {
            bonusOptionsItem = new BonusOptions();
            bonusOptionsItem.bonusSum = bonusSum;
            bonusOptionsItem.useBonus = useBonus;
        }
        bonusOptions.put(clientInfoId, bonusOptionsItem);
    }

    /**
     * The created order's client id takes priority over the current client. When neither exists
     * the result is null, the bonusOptions setters do nothing, and the bonusOptions getters return
     * null.
     */
    public Integer getClientInfoId() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order != null) {
            return order.getClientId();
        }
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client != null) {
            return client.getId();
        }
        return null;
    }

    /**
     * Flips the flag and writes the new value to PaymentPrefs and bonusOptions. Turning it off
     * also zeroes this client's stored bonus sum.
     */
    public void toggleUseBonus() {
        useBonus = !useBonus;
        PaymentPrefs.setBonusesSelected(useBonus);
        setBonusOptionsParams(useBonus);
    }

    /**
     * A null return means no override exists for this client, so callers fall back to the bonusSum
     * field.
     */
    private Double getBonusSumFromBonusOptions() {
        Integer clientInfoId = getClientInfoId();
        if (clientInfoId == null) {
            return null;
        }
        BonusOptions bonusOptionsItem = bonusOptions.get(clientInfoId);
        if (bonusOptionsItem != null) {
            return bonusOptionsItem.bonusSum;
        }
        return null;
    }

    public Boolean getUseBonusFromBonusOptions() {
        Integer clientInfoId = getClientInfoId();
        if (clientInfoId == null) {
            return null;
        }
        BonusOptions bonusOptionsItem = bonusOptions.get(clientInfoId);
        if (bonusOptionsItem != null) {
            return bonusOptionsItem.useBonus;
        }
        return null;
    }

    public String getPromoName() {
        return promoName;
    }

    public double getCardCommission() {
        return cardCommission;
    }

    public boolean isCashlessImplicit() {
        return cashlessImplicit;
    }

    /**
     * Saves the selected card and the bonus flag to the prefs.
     */
    public void update() {
        // Only the card id and the bonus flag are written. The stored payment type keeps its
        // current value.
        PaymentPrefs.saveSelectedCardId(selectedCardId);
        PaymentPrefs.setBonusesSelected(useBonus);
    }

    /**
     * The bonus and payment-type flags are not part of this result.
     */
    public boolean isSumChanged() {  //cached data was changed explicity
        return cardSumChanged || cashlessSumChanged || cashSumChanged;
    }

    public String getgPayToken() {
        return gPayToken;
    }
    public void setgPayToken(String token) {
        gPayToken = token;
    }

    /**
     * Reads the JSON saved under the created order's id, and does nothing without a created order.
     * The Gson instance skips final, transient and static fields. JSON that is not an object makes
     * getAsJsonObject throw IllegalStateException, which is caught and logged along with parse
     * errors, and the held transaction is then kept.
     */
    private void restoreGpayTran() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order == null) {
            return;
        }
        try {
            String json = PaymentPrefs.getGpayTransaction(String.valueOf(order.getOrderId()));
            if (json != null && !json.isEmpty())
            {
                JsonObject transactionJson = JsonParser.parseString(json).getAsJsonObject();
                GpayTransaction res = new GsonBuilder().excludeFieldsWithModifiers(
                        Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create().fromJson(transactionJson, new TypeToken<GpayTransaction>() {}.getType());
                if (res != null)
                    gPayTransaction = res;
            }
        } catch (JsonParseException | IllegalStateException e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    /**
     * Follows the same steps as restoreGpayTran for device info. Parse and cast exceptions are not
     * caught here, so they propagate out of updateFromNewState.
     */
    private void restoreDeviceInfo() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
        if (order == null) {
            return;
        }
            String json = PaymentPrefs.getDeviceInfo(String.valueOf(order.getOrderId()));
            if (json != null && !json.isEmpty())
            {
                JsonObject deviceInfoJson = JsonParser.parseString(json).getAsJsonObject();
                DeviceInfo res = new GsonBuilder().excludeFieldsWithModifiers(
                        Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create().fromJson(deviceInfoJson, new TypeToken<DeviceInfo>() {}.getType());
                if (res != null)
                    deviceInfo = res;
            }

    }


    public void setGPayTransaction(GpayTransaction transaction) {
        gPayTransaction = transaction;
    }
    public GpayTransaction getGPayTransaction() {
        return gPayTransaction;
    }

    public void setgPayCardInfo(GpayCardInfo info) {
        gPayInfo = info;
    }
    public GpayCardInfo getgPayCardInfo() {
        return gPayInfo;
    }

    /**
     * Returns the selected card id from the field, not a flag.
     */
    public String getUseCard() {
        return selectedCardId;
    }

    /**
     * Returns the first non-null card in PaymentManager's list whose isSbp() is true, regardless
     * of which card is selected, or null when none matches.
     */
    public CardForStorage getSbpCard() {
        List<CardForStorage> cards = PaymentManager.getInstance().getCards();
        for (CardForStorage card : cards) {
            if (card != null && card.isSbp())
                return card;
        }
        return null;
    }


    /**
     * Matches the selected card id exactly and case-sensitively. A null or empty list, or an empty
     * id, gives null.
     */
    public CardForStorage getUsedBankCard() {//выбранная безналичная карта
        List<CardForStorage> cards = PaymentManager.getInstance().getCards();
        String usedCardId = getUseCard();
        CardForStorage result = null;
        if (cards != null && !cards.isEmpty() && !TextUtils.isEmpty(usedCardId)) {
            for (CardForStorage card : cards) {
                if (card != null) {
                    String id = card.getCardId();
                    if (id.equals(usedCardId)) {
                        result = card;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Uses the default card id stored for the given client rather than the selected one, and
     * matches ignoring case. The list returned for the gate is dereferenced without a null check.
     */
    public CardForStorage getUsedFamilyBankCard(String paymentGateOwnerId, int clientId) {//выбранная семейная безналичная карта
        List<CardForStorage> cards = PaymentManager.getInstance().getCardsForGate(paymentGateOwnerId);
        String usedCardId = PaymentPrefs.getDefaultCardId(String.valueOf(clientId));
        CardForStorage result = null;
        if (!cards.isEmpty() && !TextUtils.isEmpty(usedCardId)) {
            for (CardForStorage card : cards) {
                if (card != null) {
                    String id = card.getCardId();
                    if (id.equalsIgnoreCase(usedCardId)) {
                        result = card;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks for the currently selected card among the cards of the given gate, with an exact id
     * match. A null list gives null.
     */
    public CardForStorage getUsedFamilyBankCard(String paymentGateOwnerId) {//выбранная семейная безналичная карта
        List<CardForStorage> cards = PaymentManager.getInstance().getCardsForGate(paymentGateOwnerId);
        String usedCardId = getUseCard();
        CardForStorage result = null;
        if (cards != null && !cards.isEmpty() && !TextUtils.isEmpty(usedCardId)) {
            for (CardForStorage card : cards) {
                if (card != null) {
                    String id = card.getCardId();
                    if (id.equals(usedCardId)) {
                        result = card;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Requires the stored type to be card and the selected card to report isSberPayCard().
     */
    public boolean useSberPay() {//Выбрана безналичная карта Сбер
        CardForStorage usedBankCard = getUsedBankCard();
        return useCard() && usedBankCard != null && usedBankCard.isSberPayCard();
    }

    /**
     * Passes null as the gate owner when there is no current client. The result also requires the
     * card type and a card that reports isSbp().
     */
    public boolean useFamilySbpPay() {//Выбрана безналичная семейная карта СБП
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        CardForStorage familySbpCard = getUsedFamilyBankCard((client != null)? client.getPaymentGateOwnerId() : null);
        return useCard() && familySbpCard != null && familySbpCard.isSbp();
    }

    /**
     * Requires the stored type to be card and the selected card from the full card list to report
     * isSbp().
     */
    public boolean useSbpPay() {//Выбрана безналичная карта СБП
        CardForStorage usedBankCard = getUsedBankCard();
        return useCard() && usedBankCard != null && usedBankCard.isSbp();
    }

    /**
     * These checks are true only for the named auto-payment system, and a null system gives false
     * for each.
     */
    public boolean isCardPaymentSystem() {
        return autoPaymentSystem != null && autoPaymentSystem == OrdersHistoryItem.PaySystem.CARD;
    }
    public boolean isGooglePaymentSystem() {
        return autoPaymentSystem != null && autoPaymentSystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY;
    }
    public boolean isSberPaymentSystem() {
        return autoPaymentSystem != null && autoPaymentSystem == OrdersHistoryItem.PaySystem.SBER_PAY;
    }
    public boolean isSbpPaymentSystem() {
        return autoPaymentSystem != null && autoPaymentSystem == OrdersHistoryItem.PaySystem.SBP_PAY;
    }
    public boolean isQrPaymentSystem() {
        return autoPaymentSystem != null && autoPaymentSystem == OrdersHistoryItem.PaySystem.QR;
    }

    public boolean isNoAutoPaymentSystem() {
        return autoPaymentSystem == null;
    }

    /**
     * Any non-null hold status counts as a used hold, including an empty string.
     */
    public boolean isHoldUsed() {
        return autoPaymentHoldState != null;
    }
    /**
     * True when both the payment and the hold succeeded but a cash part remains beside a card
     * part, for example card 500 and cash 200.
     */
    public boolean isHoldInsufficient() {
        return autoPaymentStateIsSuccess() && autoPaymentHoldStateIsSuccess()
                && getCashSum() > 0 && getCardSum() > 0;
    }
    public boolean autoPaymentStateIsEmpty() {
        return TextUtils.isEmpty(autoPaymentState);
    }
    public boolean autoPaymentStateIsSuccess() {
        return "success".equals(autoPaymentState);
    }
    public boolean autoPaymentStateIsFailed() {
        return "failed".equals(autoPaymentState);
    }
    public boolean autoPaymentStateIsWaitingConfirm() {
        return "waiting_confirm".equals(autoPaymentState);
    }
    public boolean autoPaymentHoldStateIsSuccess() {
        return "success".equals(autoPaymentHoldState);
    }
    public boolean autoPaymentHoldStateIsFailed() {
        return "failed".equals(autoPaymentHoldState);
    }
    public boolean autoPaymentHoldStateIsWaitingConfirm() {
        return "waiting_confirm".equals(autoPaymentHoldState);
    }

    public double getCardSum() {
        return cardSum;
    }

    /**
     * useBonus() may switch bonuses off through checkBonus before the sum is read. A positive
     * bonus sum still makes this true.
     */
    public boolean isUseImplicitBonuses() {
        return useBonus() || (getBonusSum() > 0);
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }

    public boolean isUseBonusMax() {
        return useBonusMax;
    }

    /**
     * Sets the field only. update() or setUseCard is needed for the id to survive the PaymentPrefs
     * re-read in updateFromNewState.
     */
    public void setSelectedCardId(String selectedCardId) {
        this.selectedCardId = selectedCardId;
    }


    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * The per-client bonus override kept in bonusOptions. A fresh instance has useBonus false and
     * bonusSum 0, which getBonusSum would return as 0.
     */
    @Keep
    public static class BonusOptions {
        protected boolean useBonus;
        protected double bonusSum;
    }

    @Keep
    public static class GpayCardInfo {
        @SerializedName("cardDetails")
        public String cardDetails;
        @SerializedName("cardNetwork")
        public String cardNetwork;
    }
}
