/*
 * Holds the request body for a preliminary order cost calculation, which Gson writes out using the
 * JSON keys given in each @SerializedName. The caller fills it through the setters. setAddresses
 * turns each AddressBeforeCreating into an AddressAfterCreating and appends it to the list that
 * already exists. isDepartureExists then checks whether the first of those addresses has
 * coordinates. The nested AutoPayment carries the chosen card's details, and wraps a non-empty
 * discount list in a DataWrapper. The nested Address gives a title and coordinates through
 * ICoordinated and ITitled.
 */
package com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.core.models.DataWrapper;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.payment_provider.models.Discount;
import com.zenrenix.obsavan.utils.ICoordinated;
import com.zenrenix.obsavan.utils.ITitled;

import java.util.ArrayList;
import java.util.List;

@Keep
public class OrderPreliminaryCostRequest {
    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;
    @SerializedName("need_combined_order_cost")
    private boolean needCombinedOrderCost;
    @SerializedName("need_route")
    private boolean needRoute;
    @SerializedName("need_estimated_source_time")
    private boolean needEstimatedSourceTime;
    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;
    /**
     * Sent under the key source_time exactly as it was passed to setOrderTime, with no formatting
     * or parsing here.
     */
    @SerializedName("source_time")
    private String orderTime;
    @SerializedName("cashless")
    private boolean cashless;
    /**
     * Boxed, unlike the primitive flags, so that it can stay null when setClientId is never
     * called.
     */
    @SerializedName("client_id")
    private Integer clientId;
    @SerializedName("auto_payment")
    private AutoPayment autoPayment;
    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;
    /**
     * A single group id sent as crew_group, separate from the list in crewGroupsIds; it stays 0 if
     * setCrewGroupId is never called.
     */
    @SerializedName("crew_group")
    private int crewGroupId;
    @SerializedName("crew_groups_ids")
    private List<Integer> crewGroupsIds;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses = new ArrayList<>();
    @SerializedName("comment")
    private String comment;
    @SerializedName("promo_code")
    private String promoCode;

    public OrderPreliminaryCostRequest() {
    }

    /**
     * The first address is taken as the departure point. The result is true only when the list is
     * non-null and non-empty, its first entry is non-null, and that entry reports coordinates; an
     * empty list gives false.
     */
    public boolean isDepartureExists() {
        if (addresses != null && !addresses.isEmpty()) {
            AddressAfterCreating addressAfterCreating = addresses.get(0);
            return addressAfterCreating != null && addressAfterCreating.withCoordinates();
        }
        return false;
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public String getComment() {
        return this.comment;
    }

    public int getCrewGroupId() {
        return this.crewGroupId;
    }

    public String getOrderTime() {
        return this.orderTime;
    }

    public String getPromoCode() {
        return this.promoCode;
    }

    public boolean isCashless() {
        return this.cashless;
    }

    /**
     * Appends to the list that is already there rather than replacing it, so calling this twice
     * with two addresses leaves four. An empty argument adds one AddressAfterCreating made with
     * its no-arg constructor, so the list is never empty afterwards. Null entries are skipped: [a,
     * null, b] appends two. A null argument throws NullPointerException at isEmpty.
     */
    public void setAddresses(List<AddressBeforeCreating> addresses) {
        if (addresses.isEmpty()) {
            this.addresses.add(new AddressAfterCreating());
        } else {
            for (AddressBeforeCreating addressBeforeCreating : addresses) {
                if (addressBeforeCreating != null) {
                    this.addresses.add(new AddressAfterCreating(addressBeforeCreating, true));
                }
            }
        }
    }

    public void setAutoPayment(AutoPayment autoPayment) {
        this.autoPayment = autoPayment;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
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

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCrewGroupsIds(List<Integer> crewGroupsIds) {
        this.crewGroupsIds = crewGroupsIds;
    }

    public void setNeedCombinedOrderCost(boolean needCombinedOrderCost) {
        this.needCombinedOrderCost = needCombinedOrderCost;
    }

    public void setNeedEstimatedSourceTime(boolean needEstimatedSourceTime) {
        this.needEstimatedSourceTime = needEstimatedSourceTime;
    }

    public void setNeedRoute(boolean needRoute) {
        this.needRoute = needRoute;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    @Keep
    public static class Address implements ICoordinated, ITitled {
        @SerializedName("address")
        private final String title;
        @SerializedName("lat")
        private double latitude;
        @SerializedName("lon")
        private double longitude;

        /**
         * Gives the final title a value so the class has a no-arg constructor; latitude and
         * longitude keep their default of 0.0.
         */
        private Address() {
            title = "";
        }

        /**
         * Copies the title and both coordinates from the source address; a null argument throws
         * NullPointerException.
         */
        public Address(AddressBeforeCreating addressBeforeCreating) {
            title = addressBeforeCreating.getTitle();
            latitude = addressBeforeCreating.getLatitude();
            longitude = addressBeforeCreating.getLongitude();
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public boolean withCoordinates() {
            return (latitude != 0) || (longitude != 0);
        }
    }

    @Keep
    public static class AutoPayment {
        @SerializedName("card_id")
        private final String cardId;
        @SerializedName("pay_system_discount_info")
        private final Object paySystemDiscountInfo;
        @SerializedName("card_brand_subtype")
        private final String cardType;
        @SerializedName("pay_system")
        private final String paySystem;
        @SerializedName("card_brand")
        private final String cardBrand;
        @SerializedName("card_issue_bank")
        private final String cardIssueBank;

        public AutoPayment(String cardId, String cardType, String paySystem, String cardBrand, String cardIssueBank, List<Discount> discount) {
            this.cardId = cardId;
            this.cardType = cardType;
            this.paySystem = paySystem;
            this.cardBrand = cardBrand;
            this.cardIssueBank = cardIssueBank;

            // A null or empty discount list leaves the field null; any other list is wrapped whole
            // in a DataWrapper.
            if (discount == null || discount.isEmpty()) {
                paySystemDiscountInfo = null;
            } else {
                paySystemDiscountInfo = new DataWrapper(discount);
            }
        }
    }
}
