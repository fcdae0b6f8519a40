package addressmodels;

import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;

/**
 * An address the client is editing, with the secondary address the map falls back to when the
 * main one has no coordinates.
 */
public class EditableAddress {
    private final AddressBeforeCreating address;
    private final AddressBeforeCreating secondaryAddress;

    public EditableAddress(AddressBeforeCreating address, AddressBeforeCreating secondaryAddress) {
        this.address = address;
        this.secondaryAddress = secondaryAddress;
    }

    public AddressBeforeCreating getAddress() {
        return address;
    }

    public AddressBeforeCreating getSecondaryAddress() {
        return secondaryAddress;
    }
}
