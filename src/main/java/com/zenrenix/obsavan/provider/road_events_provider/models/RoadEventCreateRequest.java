/*
 * Carries the fields of a new road event, which Gson writes into the create request body under the
 * keys road_event_type_id, lat, lon and comment. The no-argument constructor starts with type id
 * -1, meaning no type is chosen yet, and callers can fill the fields through the setters.
 * Coordinates are also exposed through ICoordinated.
 */
package com.zenrenix.obsavan.provider.road_events_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.utils.ICoordinated;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

@Keep
public class RoadEventCreateRequest implements ICoordinated
{
    @SerializedName("road_event_type_id")
    private long typeId;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    @SerializedName("comment")
    private String comment;


    public RoadEventCreateRequest(long typeId, double latitude, double longitude, String comment)
    {
        this.typeId = typeId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.comment = comment;
    }

    public RoadEventCreateRequest()
    {
        this.typeId = -1L;
    }

    @Override
    public double getLatitude()
    {
        return latitude;
    }

    @Override
    public double getLongitude()
    {
        return longitude;
    }

    public long getTypeId()
    {
        return typeId;
    }

    /**
     * Returns true once any id other than the -1 sentinel is set, including 0.
     */
    public boolean isTypeSelected()
    {
        return typeId != -1L;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    /**
     * A null position resets both coordinates to 0, which withCoordinates then reports as having
     * no coordinates.
     */
    public void setCoordinates(@Nullable MapGeoPosition position)
    {
        if (position != null)
        {
            this.latitude = position.getLatitude();
            this.longitude = position.getLongitude();
        }
        else
        {
            this.latitude = 0;
            this.longitude = 0;
        }
    }

    public void setTypeId(long typeId)
    {
        this.typeId = typeId;
    }

    @NonNull
    @Override
    public String toString()
    {
        return "RoadEventCreateRequest{" +
                "typeId=" + typeId +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", comment='" + comment + '\'' +
                '}';
    }

    @Override
    public boolean withCoordinates()
    {
        // A coordinate equal to 0 on either axis counts as missing. For example, latitude 0.0 with
        // longitude 30.5 returns false, as does the default 0/0 state.
        return longitude != 0 && latitude != 0;
    }

}
