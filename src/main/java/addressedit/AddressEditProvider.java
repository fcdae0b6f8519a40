package addressedit;

import addressmodels.EditableAddress;

/**
 * Holds the address being edited, so that the map opens centred on it. Null when no address is
 * being edited.
 */
public class AddressEditProvider {
    private static final AddressEditProvider INSTANCE = new AddressEditProvider();

    private EditableAddress currentItem;

    public static AddressEditProvider getInstance() {
        return INSTANCE;
    }

    public EditableAddress getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(EditableAddress item) {
        currentItem = item;
    }
}
