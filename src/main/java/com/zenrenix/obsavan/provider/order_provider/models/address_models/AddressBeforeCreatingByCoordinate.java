package com.zenrenix.obsavan.provider.order_provider.models.address_models;

import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

/**
 * An address known only by its point on the map, used when no geocoded address was found there.
 */
public class AddressBeforeCreatingByCoordinate extends AddressBeforeCreating {

    public AddressBeforeCreatingByCoordinate(MapGeoPosition position) {
        super();
        setLatitude(position.getLatitude());
        setLongitude(position.getLongitude());
    }
}
