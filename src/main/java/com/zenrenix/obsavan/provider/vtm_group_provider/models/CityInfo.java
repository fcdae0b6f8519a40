/*
 * Describes a city entry in a company's list, read by Gson with an optional circle, polygon and
 * owning VtmInfo. Its selection and visibility flags are changed through setters after loading.
 * Equality goes by name, ignoring case, while isTheSameGeoObject compares numeric ids, so callers
 * choose which identity they need. The nested CityCircle holds a center and two radii with
 * validity checks, and CityInfoComparator orders entries by their position field.
 */
package com.zenrenix.obsavan.provider.vtm_group_provider.models;

import android.location.Location;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

import pl.AttrView;

@Keep
public class CityInfo {
    @SerializedName("id")
    private int geoObjectId;

    @SerializedName("name")
    private String name;

    @SerializedName("position_in_list")
    private int position;

    @SerializedName("is_visible")
    private boolean isVisible;

    @SerializedName("is_selected")
    private boolean isSelected;

    @SerializedName("city_circle")
    private CityCircle cityCircle;

    @SerializedName("polygon")
    private AttrView polygon;

    @SerializedName("vtm_info")
    private VtmInfo vtmInfo;

    @Override
    public boolean equals(Object o) {
        // Returns true only when this entry's name is non-null and matches the other name ignoring
        // case; a null name on this side makes the entry equal to nothing.
        if (o instanceof CityInfo) {
            if (name != null) {
                return name.equalsIgnoreCase(((CityInfo) o).name);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Computes the usual String hash over case-folded chars, so names equal under
        // equalsIgnoreCase hash alike. Upper- then lower-casing maps both 'A' and 'a' to 97, so
        // "Ab" and "AB" both give 31*97+98 = 3105.
        if (name == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < name.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
        }
        return h;
    }

    @Override
    @NonNull
    public String toString() {
        return name + " geoObjectId=" + geoObjectId + " position=" + position + " isSelected=" + isSelected;
    }

    /**
     * Compares numeric ids rather than names, so two entries can match here while equals says
     * otherwise, or the reverse.
     */
    public boolean isTheSameGeoObject(CityInfo city) {
        if (city == null) {
            return false;
        }
        return geoObjectId == city.geoObjectId;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public String getName() {
        return name;
    }

    public AttrView getPolygon() {
        return polygon;
    }

    public int getPosition() {
        return position;
    }

    public VtmInfo getVtmInfo() {
        return vtmInfo;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setCityCircle(CityCircle cityCircle) {
        this.cityCircle = cityCircle;
    }

    public CityCircle getCityCircle() {
        return cityCircle;
    }

    public int getGeoObjectId() {
        return geoObjectId;
    }

    @Keep
    public static class CityCircle {
        @SerializedName("latitude")
        private double latitude;

        @SerializedName("longitude")
        private double longitude;

        @SerializedName("radius")
        private int radius;

        @SerializedName("company_radius")
        private int companyRadius;

        public CityCircle(double latitude, double longitude, int radius, int companyRadius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.companyRadius = companyRadius;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getRadius() {
            return radius;
        }

        public int getCompanyRadius() {
            return companyRadius;
        }

        /**
         * A latitude or longitude of exactly 0 is treated as unset, and radius must be positive.
         */
        public boolean isValid() {
            return latitude != 0 && longitude != 0 && radius > 0;
        }

        /**
         * Applies the same center test as isValid but requires a positive companyRadius instead,
         * so the two radii are checked independently.
         */
        public boolean isValidForRadiusCheck() {
            return latitude != 0 && longitude != 0 && companyRadius > 0;
        }

        public boolean centerExists() {
            return latitude != 0 && longitude != 0;
        }

        /**
         * Builds a new Android Location on each call, carrying only the center; neither radius is
         * included.
         */
        public Location getLocation() {
            Location result = new Location("dumb provider");
            result.setLatitude(latitude);
            result.setLongitude(longitude);
            return result;
        }
    }

    @Keep
    public static class CityInfoComparator implements Comparator<CityInfo> {
        @Override
        public int compare(CityInfo city1, CityInfo city2) {
            if (city1 != null && city2 != null) {
                if (city1.getPosition() < city2.getPosition()) {
                    return -1;
                }
                if (city2.getPosition() < city1.getPosition()) {
                    return 1;
                }
            }
            return 0;
        }
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setVtmInfo(VtmInfo vtmInfo) {
        this.vtmInfo = vtmInfo;
    }

    public void setGeoObjectId(int geoObjectId) {
        this.geoObjectId = geoObjectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPolygon(AttrView polygon) {
        this.polygon = polygon;
    }
}
