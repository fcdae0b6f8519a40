/*
 * Gson-mapped model of one poll read from JSON: the annotated fields take the named JSON keys, and
 * requirements, having no annotation, binds to the key "requirements" under Gson's default field
 * naming. Scalar fields are read-only after parsing. The three array fields also have setters, so
 * code can replace the attribute list, requirements or answer variants after deserialisation. The
 * arrays are returned and stored as the same references, with no copying, so changes made through
 * a getter's result show up in the poll.
 */
package com.zenrenix.obsavan.provider.polls_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;

@Keep
public class Poll {

    @SerializedName("attributes")
    private int[] attributes;

    @SerializedName("client_id")
    private long clientId;

    @SerializedName("is_required")
    private boolean isRequired;

    @SerializedName("message")
    private String message;

    @SerializedName("poll_id")
    private long pollId;

    @SerializedName("poll_type_id")
    private long pollTypeId;

    private Requirement[] requirements;

    @SerializedName("timeout_time")
    private String timeoutTime;

    @SerializedName("variants")
    private Variant[] variants;

    public int[] getAttributes() {
        return attributes;
    }

    public long getClientId() {
        return clientId;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public String getMessage() {
        return message;
    }

    public long getPollId() {
        return pollId;
    }

    public long getPollTypeId() {
        return pollTypeId;
    }

    public Requirement[] getRequirements() {
        return requirements;
    }

    public String getTimeoutTime() {
        return timeoutTime;
    }

    public Variant[] getVariants() {
        return variants;
    }

    public void setAttributes(int[] attributes) {
        this.attributes = attributes;
    }

    public void setRequirements(Requirement[] requirements) {
        this.requirements = requirements;
    }

    public void setVariants(Variant[] variants) {
        this.variants = variants;
    }

}
