/*
 * Pairs an AddressBeforeCreating with an int index in one mutable holder; the constructor takes
 * the address first.
 */
package map.markers;

import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;

public class AddressWithIndex {

    public int index;

    public AddressBeforeCreating address;

    public AddressWithIndex(AddressBeforeCreating address, int index) {
        this.address = address;
        this.index = index;
    }
}
