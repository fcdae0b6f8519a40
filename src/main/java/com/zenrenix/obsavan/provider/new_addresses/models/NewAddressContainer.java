/*
 * Holds the list of proposed addresses and two server counts. The fields are final, so neither the
 * list reference nor the counts change after construction. The no-argument form gives an empty
 * ArrayList and zero counts.
 */
package com.zenrenix.obsavan.provider.new_addresses.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's proposed addresses with the counts the server reports beside them.
 */
public class NewAddressContainer {

    private final List<NewAddress> addresses;
    private final int confirmedAddressesCount;
    private final int bonusTotalSum;

    public NewAddressContainer() {
        this(new ArrayList<>(), 0, 0);
    }

    public NewAddressContainer(List<NewAddress> addresses, int confirmedAddressesCount, int bonusTotalSum) {
        this.addresses = addresses;
        this.confirmedAddressesCount = confirmedAddressesCount;
        this.bonusTotalSum = bonusTotalSum;
    }

    public List<NewAddress> getAddresses() {
        // Returns the list passed in, not a copy, so changes a caller makes to it show through
        // every holder of that list.
        return addresses;
    }

    public int getConfirmedAddressesCount() {
        return confirmedAddressesCount;
    }

    public int getBonusTotalSum() {
        return bonusTotalSum;
    }
}
