/*
 * Describes one company, keyed by tm_key, with its title, icon location, city list and four
 * timestamps read by Gson, plus an icon bitmap and a selection flag filled through setters.
 * getCityInfoByName searches the city list by name, and getIconsPath builds the full icon path
 * from the stored prefix. Fields are package-private, so code in this package can set them
 * directly as well as through the setters.
 */
package com.zenrenix.obsavan.provider.vtm_group_provider.models;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Locale;

@Keep
public class VtmInfo {

    /**
     * Appended as is to iconsPath, with no separator inserted between them.
     */
    private static final String ICON_PATH_POSTFIX = "192x192.png";

    @SerializedName("tm_key")
    String key;

    @SerializedName("company_name")
    String companyName;

    @SerializedName("title")
    String title;

    @SerializedName("icons_path")
    String iconsPath;

    @SerializedName("geo_objects")
    ArrayList<CityInfo> cities;

    @SerializedName("crew_groups_timestamp")
    long crewGroupsTimestamp;

    @SerializedName("taxi_info_timestamp")
    long taxiInfoTimestamp;

    @SerializedName("requirements_timestamp")
    long requirementsTimestamp;

    @SerializedName("options_timestamp")
    long optionsTimestamp;

    Bitmap icon;

    boolean isSelected;

    public VtmInfo() {
    }

    public VtmInfo(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        // Compares keys with case-sensitive String.equals; any argument that is not a VtmInfo,
        // null included, falls through to Object.equals and yields false.
        if (o instanceof VtmInfo) {
            return getKey().equals(((VtmInfo) o).getKey());
        } else {
            return super.equals(o);
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "VtmInfo{" +
                "companyName='" + companyName + '\'' +
                '}';
    }

    public String getKey() {
        return key;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getTitle() {
        return title;
    }

    /**
     * With iconsPath set to "icons/", this returns "icons/192x192.png".
     */
    public String getIconsPath() {
        return iconsPath + ICON_PATH_POSTFIX;
    }

    public ArrayList<CityInfo> getCities() {
        return cities;
    }

    public CityInfo getCityInfoByName(String cityName) {
        // Returns the first city in list order whose name equals cityName once both are
        // lower-cased with Locale.ROOT and trimmed, so " Ab " finds "ab". This is looser than
        // CityInfo.equals, which does not trim. A null or empty cityName returns null without
        // reading the list, as does a list with no match.
        if (cityName != null && !cityName.isEmpty()) {
            for (CityInfo city : getCities()) {
                if (city != null && city.getName() != null && city.getName().toLowerCase(Locale.ROOT).trim().equals(cityName.toLowerCase(Locale.ROOT).trim())) {
                    return city;
                }
            }
        }
        return null;
    }

    public long getTaxiInfoTimestamp() {
        return taxiInfoTimestamp;
    }

    public long getRequirementsTimestamp() {
        return requirementsTimestamp;
    }

    public long getOptionsTimestamp() {
        return optionsTimestamp;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public long getCrewGroupsTimestamp() {
        return crewGroupsTimestamp;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setOptionsTimestamp(long optionsTimestamp) {
        this.optionsTimestamp = optionsTimestamp;
    }

    public void setRequirementsTimestamp(long requirementsTimestamp) {
        this.requirementsTimestamp = requirementsTimestamp;
    }

    public void setTaxiInfoTimestamp(long taxiInfoTimestamp) {
        this.taxiInfoTimestamp = taxiInfoTimestamp;
    }

    public void setCities(ArrayList<CityInfo> cities) {
        this.cities = cities;
    }

    public void setIconsPath(String iconsPath) {
        this.iconsPath = iconsPath;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCrewGroupsTimestamp(long crewGroupsTimestamp) {
        this.crewGroupsTimestamp = crewGroupsTimestamp;
    }

}
