/*
 * Builds the Gson-serialized body of a create-order call from an UncreatedOrder draft. The
 * constructor copies the time, comment, addresses, flight number and passenger from the draft. It
 * also reads the selected vtm key, the current client id and the preliminary cost from shared
 * singletons. Crew, partner, payment, bonus, promo and auction fields are filled afterwards
 * through setters. AutoPaymentForCreating is the nested payment-method payload attached with
 * setAutoPayment. The constructor writes back to the draft: it stamps the departure time when the
 * order is for now, and it clears fields on the address objects returned by getAddresses().
 */
package com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import app.order.OrderFacade;
import app.ordertime.OrderTimeManager;
import app.vtm.selection.VtmCityManager;
import clientinfo.ClientInfoManager;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.core.models.DataWrapper;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.Discount;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Keep
public class OrderForCreatingRequest {

    @SerializedName("crew_id")
    private int crewId;

    @SerializedName("partner_id")
    private String partnerId;

    @SerializedName("crew_group")
    private int crewGroup;

    @SerializedName("partner_internal_code")
    private String partnerInternalCode;

    @SerializedName("referral_code")
    private String referralCode;

    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;

    @SerializedName("source_time")
    private String sourceTime;

    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;

    @SerializedName("comment")
    private String comment;

    @SerializedName("phone_to_dial")
    private String phoneToDial;

    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;

    @SerializedName("bonus_sum")
    private Double bonusSum;

    @SerializedName("promo_code")
    private String promoCode;

    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;

    @SerializedName("auction_cost")
    private Double auctionCost;

    @SerializedName("cashless")
    private boolean cashless;

    @SerializedName("auto_payment")
    private AutoPaymentForCreating autoPayment;

    /**
     * Boxed Boolean rather than boolean, so while unset it stays null. Under Gson's default
     * settings a null field is left out of the JSON instead of being sent as false.
     */
    @SerializedName("is_auction")
    private Boolean auction;

    @SerializedName("can_be_combined")
    private Boolean canBeCombined;

    /**
     * Sent as true unless setNeedCustomValidate(false) is called before serialization.
     */
    @SerializedName("need_custom_validate")
    private boolean needCustomValidate = true;

    @SerializedName("vtm_key")
    private String vtmKey;

    @SerializedName("flight_number")
    private String flightNumber;

    /**
     * Stays 0 when no current client is known at construction time.
     */
    @SerializedName("client_id")
    private int clientId;

    /**
     * Stays 0.0 when the facade has no preliminary info yet.
     */
    @SerializedName("preliminary_cost")
    private double preliminaryCost;

    /**
     * Left null, and so omitted under Gson defaults, unless the draft has a non-empty passenger
     * name.
     */
    @SerializedName("passenger")
    private String passenger;

    /**
     * The time is resolved first because getCorrectedDateTimeForPreOrder may overwrite the draft's
     * departure time before anything else reads the draft.
     */
    public OrderForCreatingRequest(UncreatedOrder uncreatedOrder) {
        this.addresses = new ArrayList<>();
        this.sourceTime = getCorrectedDateTimeForPreOrder(uncreatedOrder);

        this.sourceTimeIsNow = uncreatedOrder.isDepartureTimeNow();
        this.comment = uncreatedOrder.getComment();

        // Counts only non-null addresses, so the first non-null one is treated as the pickup. For
        // example, with [null, A, B], A keeps its details and B has them cleared.
        int addressIndex = 0;
        for (AddressBeforeCreating uncreatedAddress : uncreatedOrder.getAddresses()) {
            if (null == uncreatedAddress) {
                continue;
            }

            // Only the first address keeps its entrance, apartment and comment. Every later stop
            // has them nulled on the source object before conversion.
            if (addressIndex > 0) {
                uncreatedAddress.setEntranceNumber(null);
                uncreatedAddress.setApartmentNumber(null);
                uncreatedAddress.setComment(null);
            }

            // Collapses each run of two or more asterisks into one, so "a***b" becomes "a*b". The
            // contains("**") check skips the regex when there is nothing to collapse.
            if (uncreatedAddress.getTmAddress() != null && uncreatedAddress.getTmAddress().contains("**")) {
                uncreatedAddress.setTmAddress(uncreatedAddress.getTmAddress().replaceAll("\\*{2,}", "*"));
            }

            AddressAfterCreating correctAddress = new AddressAfterCreating(uncreatedAddress, true);
            // The same collapse is repeated on the converted copy, so the tmAddress that is sent
            // has no repeated asterisks whatever the AddressAfterCreating constructor builds.
            if (correctAddress.getTmAddress() != null && correctAddress.getTmAddress().contains("**")) {
                correctAddress.setTmAddress(correctAddress.getTmAddress().replaceAll("\\*{2,}", "*"));
            }

            addresses.add(correctAddress);
            addressIndex++;
        }

        // Taken from the city selection current when the request is built, not from the draft.
        this.vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        this.flightNumber = uncreatedOrder.getFlightNumber();

        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        this.clientId = currentClient != null ? currentClient.getId() : 0;

        OrderPreliminaryInfo orderPreliminaryInfo = OrderFacade.getInstance().getPreliminaryInfo();
        if (orderPreliminaryInfo != null) {
            // Uses the cost of the currently selected crew group in the preliminary calculation.
            this.preliminaryCost = orderPreliminaryInfo.getCostForSelectedCrewGroup().getCost();
        }

        if (uncreatedOrder.getPassengerName() != null && !uncreatedOrder.getPassengerName().isEmpty()) {
            this.passenger = uncreatedOrder.getPassengerName();
        }
    }

    /**
     * When the draft is for now, it stamps the draft with the current moment converted through
     * OrderTimeManager.toLocalTime and returns that time's string form. Otherwise, including for a
     * null draft, formatting is left to formatUncreatedOrderTime.
     */
    @NonNull
    private String getCorrectedDateTimeForPreOrder(UncreatedOrder uncreatedOrder) {
        if (uncreatedOrder != null && uncreatedOrder.isDepartureTimeNow()) {
            uncreatedOrder.setDepartureTime(OrderTimeManager.getInstance().toLocalTime(new Date()));
            return uncreatedOrder.getDepartureTimeInStringFormat();
        } else {
            return OrderTimeManager.getInstance().formatUncreatedOrderTime(uncreatedOrder, true);
        }
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public AutoPaymentForCreating getAutoPayment() {
        return autoPayment;
    }

    public int getClientId() {
        return clientId;
    }

    public String getComment() {
        return comment;
    }

    public int getCrewGroup() {
        return crewGroup;
    }

    public int getCrewId() {
        return crewId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPartnerInternalCode() {
        return partnerInternalCode;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public double getPreliminaryCost() {
        return preliminaryCost;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public boolean isCashless() {
        return cashless;
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }

    public boolean isClientUseBonus() {
        return clientUseBonus;
    }

    public boolean isSourceTimeIsNow() {
        return sourceTimeIsNow;
    }

    /**
     * Replaces the whole list built by the constructor, so the asterisk and pickup-only clean-up
     * is not applied to a list passed in here.
     */
    public void setAddresses(List<AddressAfterCreating> addresses) {
        this.addresses = addresses;
    }

    public void setAuction(Boolean auction) {
        this.auction = auction;
    }

    public void setAuctionCost(Double auctionCost) {
        this.auctionCost = auctionCost;
    }

    public void setAutoPayment(AutoPaymentForCreating autoPayment) {
        this.autoPayment = autoPayment;
    }

    public void setBonusSum(Double bonusSum) {
        this.bonusSum = bonusSum;
    }

    public void setCanBeCombined(Boolean canBeCombined) {
        this.canBeCombined = canBeCombined;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public void setNeedCustomValidate(boolean needCustomValidate) {
        this.needCustomValidate = needCustomValidate;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setPartnerInternalCode(String partnerInternalCode) {
        this.partnerInternalCode = partnerInternalCode;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    /**
     * Payment-method payload. Card id, currency and pay system are fixed at construction, and the
     * card brand, subtype, issuing bank and discount info are optional extras set afterwards.
     */
    @Keep
    public static class AutoPaymentForCreating {

        @SerializedName("card_id")
        private final String cardId;

        @SerializedName("currency")
        private final String currency;

        @SerializedName("pay_system")
        private final String paySystem;

        @SerializedName("card_brand_subtype")
        private String cardType;

        @SerializedName("card_brand")
        private String cardBrand;

        @SerializedName("card_issue_bank")
        private String cardIssueBank;

        /**
         * Declared as Object so it can hold either null or the DataWrapper built by
         * setPaySystemDiscountInfo.
         */
        @SerializedName("pay_system_discount_info")
        private Object paySystemDiscountInfo;

        /**
         * Accepted values for the paySystem constructor argument.
         */
        public static final String CARD = "card";
        public static final String QR = "qr";
        public static final String SBER_PAY = "sber_pay";
        public static final String SBP_PAY = "sbp";
        public static final String GPAY = "gpay";

        public AutoPaymentForCreating(String cardId, String currency, String paySystem) {
            this.cardId = cardId;
            this.currency = currency;
            this.paySystem = paySystem;
        }

        public void setCardBrand(String cardBrand) {
            this.cardBrand = cardBrand;
        }

        public void setCardIssueBank(String cardIssueBank) {
            this.cardIssueBank = cardIssueBank;
        }

        public void setCardType(String cardType) {
            this.cardType = cardType;
        }

        /**
         * A null or empty list is stored as null, so the key is omitted under Gson defaults. A
         * non-empty list is wrapped in DataWrapper and serialized in that wrapper's shape rather
         * than as a bare array.
         */
        public void setPaySystemDiscountInfo(List<Discount> paySystemDiscountInfo) {
            this.paySystemDiscountInfo = paySystemDiscountInfo == null || paySystemDiscountInfo.isEmpty()
                ? null
                : new DataWrapper(paySystemDiscountInfo);
        }
    }
}
