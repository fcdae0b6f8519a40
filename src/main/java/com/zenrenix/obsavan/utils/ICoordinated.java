package com.zenrenix.obsavan.utils;

/** An item that may sit at a point on the map. */
public interface ICoordinated {
    double getLatitude();

    double getLongitude();

    boolean withCoordinates();
}
