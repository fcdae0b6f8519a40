/*
 * Gson model of a client's photo and its hash. clientId and clientPhotoTime have no
 * @SerializedName, so they map to JSON keys spelled like the field names. isValid needs both the
 * photo and the hash to be non-empty.
 */
package com.zenrenix.obsavan.provider.client_info_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class ClientPhoto {
    private int clientId;

    @SerializedName("client_photo")
    private String clientPhoto;

    @SerializedName("client_photo_hash")
    private String clientPhotoHash;

    private String clientPhotoTime;

    public int getClientId() {
        return clientId;
    }

    public String getClientPhoto() {
        return clientPhoto;
    }

    public String getClientPhotoHash() {
        return clientPhotoHash;
    }

    public String getClientPhotoTime() {
        return clientPhotoTime;
    }

    /**
     * A photo without a hash fails, so photo "abc" with hash "" gives false.
     */
    public boolean isValid() {
        if (clientPhoto != null && !clientPhoto.isEmpty()) {
            return clientPhotoHash != null && !clientPhotoHash.isEmpty();
        }

        return false;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public void setClientPhoto(String clientPhoto) {
        this.clientPhoto = clientPhoto;
    }

    public void setClientPhotoHash(String clientPhotoHash) {
        this.clientPhotoHash = clientPhotoHash;
    }

    public void setClientPhotoTime(String clientPhotoTime) {
        this.clientPhotoTime = clientPhotoTime;
    }
}
