/*
 * Gson-mapped device record holding an owner id, creation and update timestamps as strings, and a
 * nested Fingerprint of client properties serialized under the key "info". The long constructor
 * takes the fingerprint values flat and builds the Fingerprint itself. getEmpty uses that
 * constructor to fill every field with "", 0 or false. The no-argument constructors of both
 * classes leave every field at Java defaults, which suits reflection-based creation such as Gson.
 * JSON keys come from @SerializedName, so Java field names can be renamed without changing the
 * serialized form.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class DeviceInfo {
    @SerializedName("owner_id")
    private String ownerId;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("updated_at")
    private String updatedAt;
    @SerializedName("info")
    private Fingerprint info;


    /**
     * Leaves info null, unlike getEmpty, which always builds a Fingerprint.
     */
    public DeviceInfo() {
    }

    public DeviceInfo(String ownerId,
                      String createdAt,
                      String updatedAt,
                      String ip,
                      String tz,
                      String language,
                      String userAgent,
                      int colorDepth,
                      boolean javaEnabled,
                      int screenWidth,
                      int screenHeight,
                      String acceptHeader) {
        this.ownerId = ownerId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        // Arguments are passed on by position, so the ip, tz, language, userAgent and acceptHeader
        // strings, or screenWidth and screenHeight, could be swapped without a compile error; keep
        // this order in step with the Fingerprint constructor.
        this.info = new Fingerprint(ip, tz, language, userAgent, colorDepth, javaEnabled, screenWidth, screenHeight, acceptHeader);
    }

    /**
     * Gives a non-null info whose strings are all "" and whose numbers and flag are 0 and false,
     * so getInfo on this object never returns null.
     */
    public static DeviceInfo getEmpty() {
        return new DeviceInfo("", "", "", "", "", "", "", 0, false, 0, 0, "");
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Fingerprint getInfo() {
        return info;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Static nested class, so it can be created without an enclosing DeviceInfo, both by the outer
     * constructor and by Gson.
     */
    public static class Fingerprint {
        @SerializedName("ip")
        private String ipAddress;
        @SerializedName("tz")
        private String timeZone;
        @SerializedName("language")
        private String language;
        @SerializedName("user_agent")
        private String userAgent;
        @SerializedName("color_depth")
        private int colorDepth;
        /**
         * A primitive boolean, so a missing java_enabled key leaves false.
         */
        @SerializedName("java_enabled")
        private boolean javaEnabled;
        @SerializedName("screen_width")
        private int screenWidth;
        @SerializedName("screen_height")
        private int screenHeight;
        @SerializedName("accept_header")
        private String acceptHeader;

        public Fingerprint() {
        }

        public Fingerprint(String ipAddress,
                           String timeZone,
                           String language,
                           String userAgent,
                           int colorDepth,
                           boolean javaEnabled,
                           int screenWidth,
                           int screenHeight,
                           String acceptHeader) {
            this.ipAddress = ipAddress;
            this.timeZone = timeZone;
            this.language = language;
            this.userAgent = userAgent;
            this.colorDepth = colorDepth;
            this.javaEnabled = javaEnabled;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.acceptHeader = acceptHeader;
        }
    }
}
