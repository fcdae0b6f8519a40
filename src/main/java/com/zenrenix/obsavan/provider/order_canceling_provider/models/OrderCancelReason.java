/*
 * Holds one cancel reason. Its id and name come from JSON, while the selected flag and custom
 * reason text are set through setters.
 */
package com.zenrenix.obsavan.provider.order_canceling_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class OrderCancelReason {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;

    private boolean selected;
    private String customReason;

    public OrderCancelReason(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies all four fields; a null source leaves every field at its default, which isEmpty then
     * reports as true.
     */
    public OrderCancelReason(OrderCancelReason reason) {
        if (reason != null) {
            this.id = reason.id;
            this.name = reason.name;
            this.selected = reason.selected;
            this.customReason = reason.customReason;
        }
    }

    public OrderCancelReason() {

    }

    public String getCustomReason() {
        return customReason;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEmpty() {
        // True only when every field is at its default, as after the no-argument constructor or a
        // copy of null. A reason with id 0 but a name is not empty.
        return id == 0 && name == null && !selected && customReason == null;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setCustomReason(String reason) {
        this.customReason = reason;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
