/*
 * Notified with an AddressBeforeCreating, and taken by FavoriteView.attachMap together with the
 * map listener.
 */
package favorite;

import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;

public interface AddressCreatedListener {
    void onAddressCreated(AddressBeforeCreating address);
}
