package app.session;

import com.google.gson.annotations.SerializedName;

/**
 * Persisted referral metadata.
 */
public class ReferralData {
    /**
     * Serialized key names: renaming any of them stops earlier stored data from being read back.
     */
    @SerializedName(value = "c")
    private final String code;

    @SerializedName(value = "m")
    private final String type;

    @SerializedName(value = "s")
    private final String source;

    public ReferralData(String code, String type, String source) {
        this.code = code;
        this.type = type;
        this.source = source;
    }

    /**
     * Returns referral code
     *
     * @return referral code
     */
    public String getCode() {
        return code;
    }

    /**
     * Verify referral data is valid
     *
     * @return true - if referral data is valid
     */
    public boolean isValid() {
        // Valid only when all three fields are present, source and type match these exact tags,
        // and the code is non-empty.
        return source != null && type != null && code != null
                && source.equals("referrer")
                && type.equals("refcode")
                && !code.isEmpty();
    }
}
