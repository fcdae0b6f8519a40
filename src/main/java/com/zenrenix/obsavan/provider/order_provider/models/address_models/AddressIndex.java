package com.zenrenix.obsavan.provider.order_provider.models.address_models;

/**
 * Which address of an order is meant: the departure or the arrival. The value is the position in
 * the order's address list.
 */
public enum AddressIndex {
    DEPARTURE(0),
    ARRIVAL(1);

    private final int value;

    AddressIndex(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
