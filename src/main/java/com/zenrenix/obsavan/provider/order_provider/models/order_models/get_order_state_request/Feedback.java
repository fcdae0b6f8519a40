package com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The client's feedback on a finished order as the server returns it: the rating, the comment,
 * the answered attributes and the photos sent with it.
 */
@Keep
public class Feedback {
    @SerializedName("rating")
    private int rating;
    @SerializedName("comment")
    private String comment;
    @SerializedName("attributes")
    private List<Attribute> attributes;
    @SerializedName("photos")
    private List<Photos> photos;

    public Feedback(int rating, String comment) {
        this.rating = rating;
        this.comment = comment;
    }

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public List<Photos> getPhotos() {
        return photos;
    }

    /** An attribute (requirement) the client ticked, by id. */
    @Keep
    public static class Attribute {
        @SerializedName("id")
        private int id;

        public int getId() {
            return id;
        }
    }

    /** A photo sent with the feedback, by its number; available when it can still be loaded. */
    @Keep
    public static class Photos {
        @SerializedName("number")
        private int number;
        @SerializedName("is_available")
        private boolean available;

        public int getNumber() {
            return number;
        }

        public boolean isAvailable() {
            return available;
        }
    }
}
