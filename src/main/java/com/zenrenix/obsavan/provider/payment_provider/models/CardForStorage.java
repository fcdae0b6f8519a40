/*
 * Models a card saved on the server, mapped by Gson from snake_case keys, with display helpers and
 * brand and aggregator checks. A card's identity is its id compared without case, and equals and
 * hashCode normalize it the same way, so sets and maps match cards whatever the id's case. Display
 * helpers swap plain asterisks in the stored mask and build a four-digit tail. Some brand checks
 * exclude SberPay cards. The setters let other code build or update a card outside
 * deserialization.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.regex.Pattern;

import logging.ErrorLogger;

@SuppressWarnings("unused")
@Keep
public class CardForStorage implements CommonCard {

    /**
     * Both Mastercard spellings are recognized; isBrandMasterCard treats them differently.
     */
    private static final String BRAND_MASTERCARD = "mastercard";
    private static final String BRAND_VISA = "visa";
    private static final String BRAND_MASTER_CARD = "master_card";
    private static final String JCB_CARD = "jcb";
    private static final String SBER_PAY = "sberPay";

    @SerializedName("id")
    private String cardId = "";

    @SerializedName("number")
    private String number = "";

    @SerializedName("brand")
    private String brand = "";

    @SerializedName("authorized")
    private boolean isAuthorized;

    @SerializedName("payment_system")
    private String paymentSystem = "";

    @SerializedName("family_available")
    private boolean familyAvailable;

    @SerializedName("aggregator_type")
    private String aggregatorType;

    @SerializedName("is_sbp")
    private boolean sbp;

    @SerializedName("brand_subtype")
    private String brandSubtype;

    @SerializedName(value = "issuebank")
    private String issueBank;

    private String userPhone = "";

    @Override
    public boolean equals(Object obj) {
        // Only another object of exactly this class can be equal, and only when both ids are
        // non-null; a null id gives false even when a card is compared with itself.
        if (obj != null && getClass() == obj.getClass()) {
            CardForStorage objCard = (CardForStorage) obj;
            if (cardId != null && objCard.cardId != null) {
                return cardId.equalsIgnoreCase(objCard.cardId);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Upper then lower casing in Locale.ROOT gives ids that equalsIgnoreCase treats as equal
        // the same hash, so "Ab12" and "aB12" both hash as "ab12". A null id hashes to 0.
        return cardId != null ? cardId.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode() : 0;
    }

    public String getBrand() {
        return brand;
    }


    public String getBrandSubtype() {
        return brandSubtype;
    }

    public String getCardId() {
        return cardId;
    }

    public String getIssueBank() {
        return issueBank;
    }

    public String getNumber() {
        // Each ASCII asterisk becomes the ∗ operator character, so "**** 1234" shows as "∗∗∗∗
        // 1234"; a null number gives an empty string.
        if (number != null)
            return number.replaceAll("\\*", "∗");
        else
            return "";
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public String getTruncatedNumber() {
        // An empty or null number gives null.
        if (TextUtils.isEmpty(number)) return null;

        try {
            // A number shorter than four characters makes substring throw, which is logged and
            // gives null. "**** 1234" gives "∗∗∗∗1234". "1234 " trims its tail to "234" and gives
            // null.
            String lastFourDigits = number.substring(number.length() - 4).trim();
            if (Pattern.compile("^\\d{4}$", Pattern.CASE_INSENSITIVE).matcher(lastFourDigits).matches()) {
                return "∗∗∗∗" + lastFourDigits;
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().logException(e);
        }
        return null;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    public boolean isBrandMasterCard() {
        // "mastercard" always counts, while "master_card" counts only for a card that is not
        // SberPay; the default empty brand matches neither.
        return brand.equals(BRAND_MASTERCARD) || (brand.equals(BRAND_MASTER_CARD) && !isSberPayCard());
    }

    public boolean isBrandVisa() {
        return brand.equals(BRAND_VISA) && !isSberPayCard();
    }

    public boolean isFamilyAvailable() {
        return familyAvailable;
    }

    /**
     * A SberPay card has aggregator_type equal to "sberPay", matched with case.
     */
    public boolean isSberPayCard() {
        return aggregatorType != null && aggregatorType.equals(SBER_PAY);
    }

    public boolean isSbp() {
        return sbp;
    }

    public boolean isSimpleCard() {
        // A simple card is neither SberPay nor SBP.
        return !isSberPayCard() && !isSbp();
    }

    public void setAggregatorType(String aggregatorType) {
        this.aggregatorType = aggregatorType;
    }

    public void setAuthorized(boolean authorized) {
        this.isAuthorized = authorized;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setBrandSubtype(String brandSubtype) {
        // Only values passed through this setter are trimmed; Gson's reflective mapping writes the
        // field directly and keeps the value as received.
        this.brandSubtype = brandSubtype != null ? brandSubtype.trim() : null;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setFamilyAvailable(boolean familyAvailable) {
        this.familyAvailable = familyAvailable;
    }

    public void setIssueBank(String issueBank) {
        this.issueBank = issueBank;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public void setSbp(boolean sbp) {
        this.sbp = sbp;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    @NonNull
    @Override
    public String toString() {
        return "CardForStorage{" +
                "cardId='" + cardId + '\'' +
                ", number='" + number + '\'' +
                ", brand='" + brand + '\'' +
                ", isAuthorized=" + isAuthorized +
                ", paymentSystem='" + paymentSystem + '\'' +
                ", familyAvailable=" + familyAvailable +
                ", aggregatorType='" + aggregatorType + '\'' +
                ", sbp=" + sbp +
                ", brandSubtype='" + brandSubtype + '\'' +
                ", issueBank='" + issueBank + '\'' +
                ", userPhone='" + userPhone + '\'' +
                '}';
    }
}
