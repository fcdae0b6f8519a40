package com.zenrenix.obsavan.provider.order_provider.models.address_models;

/**
 * What an address before and after creating an order have in common: its title and subtitle and
 * its point on the map.
 */
public abstract class Address {

    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract double getLatitude();

    public abstract void setLatitude(double latitude);

    public abstract double getLongitude();

    public abstract void setLongitude(double longitude);

    public abstract boolean withCoordinates();
}
