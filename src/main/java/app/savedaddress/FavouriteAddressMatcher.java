/*
 * Compares saved favourites with history addresses and keeps the selected shortcut address id in
 * AppPreferences. isSameAddress is the single match rule: name and formatted departure title must
 * be equal ignoring case, and latitude and longitude must be equal after rounding. containsAddress
 * and containsFavourite search one list with that rule, and areDifferent uses both to decide
 * whether two lists hold the same addresses.
 */
package app.savedaddress;

import app.preferences.AppPreferences;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.utils.NumberUtils2;

import java.util.List;

public abstract class FavouriteAddressMatcher {
    
    public static boolean isSameAddress(ClientInfo.Favourite fav, HistoryAddress history) {
        // A null on either side counts as a match.
        if (fav == null || history == null) return true;
        
        AddressAfterCreating favAddr = new AddressAfterCreating(fav);
        String favAddressTitle = favAddr.getAddressTitle(AddressAfterCreating.TripPointType.DEPARTURE, ", ");
        String favTitle = fav.getName() != null ? fav.getName() : "";
        String favAddress = favAddressTitle != null ? favAddressTitle : "";
        // Coordinates go through roundByDirection with 6 on both sides, then Double.equals
        // compares them exactly and treats 0.0 and -0.0 as different.
        Double favLat = NumberUtils2.roundByDirection(fav.getLatitude(), 6);
        Double favLon = NumberUtils2.roundByDirection(fav.getLongitude(), 6);
        
        AddressAfterCreating historyAddr = new AddressAfterCreating(new AddressBeforeCreating(history), true);
        String historyAddressTitle = historyAddr.getAddressTitle(AddressAfterCreating.TripPointType.DEPARTURE, ", ");
        String historyTitle = history.getName() != null ? history.getName() : "";
        String historyAddress = historyAddressTitle != null ? historyAddressTitle : "";
        Double historyLat = NumberUtils2.roundByDirection(history.getLatitude(), 6);
        Double historyLon = NumberUtils2.roundByDirection(history.getLongitude(), 6);
        
        return favTitle.equalsIgnoreCase(historyTitle) &&
                favAddress.equalsIgnoreCase(historyAddress) &&
                favLat.equals(historyLat) &&
                favLon.equals(historyLon);
    }

    public static boolean containsAddress(ClientInfo.Favourite fav, List<HistoryAddress> addressList) {
        for (HistoryAddress address : addressList) {
            if (isSameAddress(fav, address)) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean containsFavourite(List<ClientInfo.Favourite> favourites, HistoryAddress history) {
        for (ClientInfo.Favourite fav : favourites) {
            if (isSameAddress(fav, history)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * If both lists are null the result is false, and if only one is null it is true. Otherwise
     * sizes must be equal and every address must match one in the other list. Order is ignored, so
     * [A, B] against [B, A] gives false.
     */
    public static boolean areDifferent(List<HistoryAddress> historyList, List<ClientInfo.Favourite> favouriteList) {
        if (historyList == null && favouriteList != null) return true;
        if (favouriteList == null && historyList != null) return true;
        if (historyList == null && favouriteList == null) return false;
        
        if (historyList.size() != favouriteList.size()) return true;
        
        for (ClientInfo.Favourite fav : favouriteList) {
            // Null favourites are skipped in this pass.
            if (fav != null && !containsAddress(fav, historyList)) {
                return true;
            }
        }
        
        for (HistoryAddress history : historyList) {
            if (!containsFavourite(favouriteList, history)) {
                return true;
            }
        }
        
        return false;
    }

    public static void saveShortcutAddressId(long shortcutAddressId) {
        // Zero and negative ids are ignored, which leaves any stored id unchanged.
        if (shortcutAddressId > 0) {
            AppPreferences.putLong("SelectedShortcutAddrId", shortcutAddressId);
        }
    }

    public static void clearShortcutAddressId() {
        AppPreferences.remove("SelectedShortcutAddrId");
    }

    public static long getShortcutAddressId() {
        return AppPreferences.getLong("SelectedShortcutAddrId");
    }
}
