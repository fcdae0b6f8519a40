/*
 * Immutable route model whose fields are mapped to JSON keys through Gson's SerializedName
 * annotations, while @Keep stops code shrinking from removing or renaming the class. The
 * constructor takes every field and normalises only the color, storing all other values as given.
 * The getters hand back those same references, arrays included. toString prints every field and
 * expands arrays element by element.
 */
package com.zenrenix.obsavan.provider.routes_provider.models;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.Arrays;

@Keep
public class Route {

    @SerializedName("id")
    private final long id;

    @SerializedName("name")
    private final String name;

    /**
     * Read from the JSON key "view_index" although the Java field is index, so renaming either
     * side breaks the mapping.
     */
    @SerializedName("view_index")
    private final int index;

    /**
     * Null whenever the constructor received null or a value without a leading '#'.
     */
    @Nullable
    @SerializedName("color")
    private final String color;

    @NonNull
    @SerializedName("coordinates")
    private final MapGeoPosition[] coordinates;

    @NonNull
    @SerializedName("direct_way_stops")
    private final Stop[] directWayStops;

    @NonNull
    @SerializedName("back_way_stops")
    private final Stop[] backWayStops;

    @NonNull
    @SerializedName("trips")
    private final Trip[] trips;

    @NonNull
    @SerializedName("comment")
    private final String comment;

    @SerializedName("show_schedule_by_trips")
    private final boolean showSchedule;

    public Route(
            long id,
            @NonNull String name,
            @Nullable String color,
            int index,
            @NonNull MapGeoPosition[] coordinates,
            @NonNull Stop[] directWayStops,
            @NonNull Stop[] backWayStops,
            @NonNull Trip[] trips,
            @NonNull String comment,
            boolean showSchedule
    ) {
        this.id = id;
        this.name = name;
        this.index = index;
        // Keeps the color only if it begins with '#': "#1E88E5" is stored as is, while "blue" or
        // "" become null. An instance built through this constructor therefore holds either a
        // '#'-prefixed string or null.
        this.color = color != null && color.startsWith("#") ? color : null;
        this.coordinates = coordinates;
        this.directWayStops = directWayStops;
        this.backWayStops = backWayStops;
        this.trips = trips;
        this.comment = comment;
        this.showSchedule = showSchedule;
    }

    @NonNull
    public Stop[] getBackWayStops() {
        return backWayStops;
    }

    @Nullable
    public String getColor() {
        return color;
    }

    @NonNull
    public String getComment() {
        return comment;
    }

    @NonNull
    public MapGeoPosition[] getCoordinates() {
        // The stored array itself is returned, so writing into it changes this Route.
        return coordinates;
    }

    @NonNull
    public Stop[] getDirectWayStops() {
        return directWayStops;
    }

    public long getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public Trip[] getTrips() {
        return trips;
    }

    public boolean isShowSchedule() {
        return showSchedule;
    }
    @NonNull
    @Override
    public String toString() {
        // Arrays.toString is needed because concatenating an array directly prints only its type
        // and hash code, not its elements.
        return "Route{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", color='" + color + '\'' +
                ", index=" + index +
                ", coordinates=" + Arrays.toString(coordinates) +
                ", directWayStops=" + Arrays.toString(directWayStops) +
                ", backWayStops=" + Arrays.toString(backWayStops) +
                ", trips=" + Arrays.toString(trips) +
                ", comment='" + comment + '\'' +
                ", showSchedule=" + showSchedule +
                '}';
    }
}
