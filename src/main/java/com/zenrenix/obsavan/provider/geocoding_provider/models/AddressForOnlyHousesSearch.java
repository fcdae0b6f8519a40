package com.zenrenix.obsavan.provider.geocoding_provider.models;

/**
 * The street (and city) already chosen when the user goes on to type a house number; house
 * searches run within it.
 */
public class AddressForOnlyHousesSearch {

    private String cityName;
    private String originalStreetName;
    private String houseNameIfHas;

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getOriginalStreetName() {
        return originalStreetName;
    }

    public void setOriginalStreetName(String originalStreetName) {
        this.originalStreetName = originalStreetName;
    }

    public String getHouseNameIfHas() {
        return houseNameIfHas;
    }

    public void setHouseNameIfHas(String houseNameIfHas) {
        this.houseNameIfHas = houseNameIfHas;
    }
}
