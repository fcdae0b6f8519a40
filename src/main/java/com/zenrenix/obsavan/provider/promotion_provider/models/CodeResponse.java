package com.zenrenix.obsavan.provider.promotion_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * What the server says of a promo or referral code (checkPromotionCode's data, or an entry of
 * the client's promo_codes). The code itself is the one the user typed.
 */
@Keep
public class CodeResponse {

    /** "promo" or "referral"; "unknown" when the server said nothing of the code. */
    @SerializedName("kind")
    private String kind;

    @SerializedName("name")
    private String name;

    @SerializedName("bonus")
    private double bonus;

    @SerializedName("valid_date")
    private String validDate;

    @SerializedName("trips_left")
    private int tripsLeft;

    @SerializedName("activated")
    private boolean activated;

    private transient String code;

    public static CodeResponse getUnknown() {
        CodeResponse response = new CodeResponse();
        response.kind = "unknown";
        return response;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public double getBonus() {
        return bonus;
    }

    public String getValidDate() {
        return validDate;
    }

    public int getTripsLeft() {
        return tripsLeft;
    }

    public boolean isActivated() {
        return activated;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
