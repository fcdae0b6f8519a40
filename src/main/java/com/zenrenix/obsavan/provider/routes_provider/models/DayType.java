package com.zenrenix.obsavan.provider.routes_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A day type of the work calendar (work_calendar_day_types), which trips name by id.
 */
@Keep
public class DayType {

    @SerializedName("id")
    private int typeId;

    @SerializedName("name")
    private String name;

    public int getTypeId() {
        return typeId;
    }

    public String getName() {
        return name;
    }
}
