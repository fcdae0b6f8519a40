/*
 * Holds a new card's details for the payment gate, along with the authorization the gate returns.
 * Field initializers set owner id, owner type and taxi key when the object is built. The
 * constructor then fills the email and a digits-only phone from the client and auth singletons.
 * The setters store the authorization type, path and id, which the needTo and requires checks use
 * to choose between an app and a web form.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;

import config.AuthManager;

import app.vtm.selection.VtmCityManager;

import clientinfo.ClientInfoManager;

@Keep
public class CardForGate implements CommonCard{

    /**
     * Every other authorization type, null included, counts as app authorization.
     */
    public static final String AUTH_TYPE_WEB_FORM = "web_form";

    /**
     * Field initializers run before the constructor body, so these values are fixed from the
     * application and the city selection at construction.
     */
    @SerializedName("owner_id")
    private String ownerId = ApplicationProvider.getInstance().getPaymentGateOwnerId();

    @SerializedName("owner_type")
    private String ownerType = "client";

    @SerializedName("taxi_id")
    private String taxiId = VtmCityManager.getInstance().getSelectedVtmKey();

    @SerializedName("card_number")
    private String number;

    @SerializedName("card_holder")
    private String holder;

    @SerializedName("card_expiry")
    private String expiry;

    @SerializedName("card_cvv")
    private String cvv;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName("card_phone")
    private String cardPhone;

    private String authorizationType;
    private String authorizationPath;
    private String authorizationId;

    public CardForGate (String number, String holder, String expiry, String cvv) {
        // Dashes are stripped, so "4111-1111" becomes "41111111". A null number throws
        // NullPointerException here, so callers pass non-null strings, as getEmpty does.
        this.number = number.replaceAll("-","");
        this.holder = holder;
        this.expiry = expiry;
        this.cvv = cvv;
        email = ClientInfoManager.getInstance().getCurrentEmail();
        // Keeps only the digits of the stored login, so "+1 (234) 56" becomes "123456".
        phone = AuthManager.getInstance().getStoredLogin().replaceAll("[^0-9]","");
    }

    public static CardForGate getEmpty() {
        return new CardForGate("","","","") ;
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public String getAuthorizationPath() {
        return authorizationPath;
    }

    public String getCvv() {
        return cvv;
    }

    public String getEmail() {
        return email;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getHolder() {
        return holder;
    }

    public String getNumber() {
        // Never returns null; an unset number gives an empty string.
        String cardNumber = "";
        if (number != null)
            cardNumber = number;
        return cardNumber;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public String getPhone() {
        return phone;
    }

    public String getTaxiId() {
        return taxiId;
    }


    public boolean needToOpenSBOL() {
        // True only for type "app2app" with a path starting "sberpay"; a null type or path gives
        // false.
        return authorizationType != null && authorizationType.equals("app2app") && authorizationPath != null && authorizationPath.startsWith("sberpay");
    }

    /**
     * This and requiresWebAuthorization are always opposite, since both test the same equality.
     */
    public boolean requiresAppAuthorization() {
        return !AUTH_TYPE_WEB_FORM.equals(authorizationType);
    }

    public boolean requiresWebAuthorization() {
        return AUTH_TYPE_WEB_FORM.equals(authorizationType);
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public void setAuthorizationPath(String authorizationPath) {
        this.authorizationPath = authorizationPath;
    }

    public void setAuthorizationType(String authorizationType) {
        this.authorizationType = authorizationType;
    }

    public void setCardPhone(String cardPhone) {
        this.cardPhone = cardPhone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
