/*
 * Holds an address in display form, built from an AddressBeforeCreating, a SuggestedAddress or a
 * HistoryAddress. Each constructor copies what its source offers and derives type, favorite and
 * coordinateBased in its own way. A null source, like the no-argument constructor, leaves every
 * field at its default: null text and type, 0.0 coordinates and false flags. All fields are public
 * and mutable, so the getters and formatting methods read whatever was last assigned. The three
 * format methods join the title with its commas removed, the subtitle and an optional name, then
 * pass the result to TextHelper.trimSeparators.
 */
package app.map.descriptor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreatingByCoordinate;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.utils.ITitled;
import com.zenrenix.obsavan.utils.TextHelper;

public class DisplayingAddress implements ITitled {

    public String title;
    public String subtitle;
    public String entranceNumber;
    public boolean coordinateBased;
    public AddressKind type;
    public String name;
    public double latitude = 0.0D;
    public double longitude = 0.0D;
    public String placeId;
    public String city;
    public String cleanCity;
    public boolean cleanPoi;
    public boolean favorite;
    public String placeName;
    public Integer id;

    public DisplayingAddress() {
    }

    public DisplayingAddress(AddressBeforeCreating address) {
        if (address == null) {
            return;
        }
        title = address.getTitle();
        subtitle = address.getSubtitle();
        entranceNumber = address.getEntranceNumber();
        // Only the AddressBeforeCreatingByCoordinate subclass sets this; the other two
        // constructors leave it false.
        coordinateBased = address instanceof AddressBeforeCreatingByCoordinate;
        favorite = address.isFavorite();
        name = address.getName();
        latitude = address.getLatitude();
        longitude = address.getLongitude();
        cleanCity = address.getCleanCity();
        cleanPoi = address.isCleanPoi();
        // type becomes ENTRANCE only for a named, non-favorite address; otherwise it stays null,
        // so isEntrance and isCity both return false. placeId and city are never filled from this
        // source.
        if (address.getName() != null && !address.getName().isEmpty() && !address.isFavorite()) {
            type = AddressKind.ENTRANCE;
        }
    }

    public DisplayingAddress(SuggestedAddress geoAddress) {
        if (geoAddress == null) {
            return;
        }

        title = geoAddress.getTitle();
        subtitle = geoAddress.getSubtitle();
        // Drop a trailing comma from the subtitle
        if (subtitle != null && subtitle.trim().endsWith(",")) {
            subtitle = subtitle.trim();
            subtitle = subtitle.substring(0, subtitle.length() - 1);
        }
        entranceNumber = null;
        placeName = geoAddress.getName();
        // placeName and name receive the same value here; the other constructors never set
        // placeName.
        type = AddressKind.fromSuggested(geoAddress.getAddressType());
        favorite = geoAddress.isFavorite();
        name = geoAddress.getName();
        latitude = geoAddress.getLatitude();
        longitude = geoAddress.getLongitude();
        cleanCity = geoAddress.getCleanCity();
        cleanPoi = geoAddress.isCleanPoi();
        placeId = geoAddress.getPlaceId();
        city = geoAddress.getCity();
    }

    public DisplayingAddress(HistoryAddress savedAddress) {
        if (savedAddress == null) {
            return;
        }

        title = savedAddress.getTitle();
        subtitle = savedAddress.getSubtitle();
        entranceNumber = savedAddress.getEntranceNumber();
        // favorite comes from a non-empty name; an empty name leaves name null, so getNameOrEmpty
        // returns an empty string.
        favorite = !TextUtils.isEmpty(savedAddress.getName());
        if (!TextUtils.isEmpty(savedAddress.getName())) {
            name = savedAddress.getName();
        }
        latitude = savedAddress.getLatitude();
        longitude = savedAddress.getLongitude();
        id = savedAddress.getId();
        cleanCity = savedAddress.getCleanCity();
        // Only the integer 1 counts as true; 0 or any other value gives false.
        cleanPoi = savedAddress.getIsCleanPoi() == 1;
    }

    public String getCity() {
        return city;
    }

    public String getCleanCity() {
        return cleanCity;
    }

    public Integer getId() {
        return id;
    }

    @Nullable
    public String getEntranceNumber() {
        return entranceNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Nullable
    public AddressKind getType() {
        return type;
    }

    public String getNameOrEmpty() {
        return (name != null) ? name : "";
    }

    @Nullable
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * title must be non-null because replaceAll is called on it, and String.format prints a null
     * subtitle as the text null. Example: title "Lenina, 5" and subtitle "Moscow" give "Lenina 5,
     * Moscow, " before separator trimming. Unlike getShortDisplay, this string is not trimmed
     * before trimSeparators.
     */
    public String getFullDisplay() {
        String result = String.format("%1$s, %2$s, %3$s", title.replaceAll(",", ""), subtitle, "");
        result = TextHelper.trimSeparators(result);
        return result;
    }

    public String getDisplayWithName() {
        // Same pattern with the name as the third part; getNameOrEmpty keeps a null name from
        // appearing as the text null.
        String result = String.format("%1$s, %2$s, %3$s", title.replaceAll(",", ""), subtitle, getNameOrEmpty());
        result = TextHelper.trimSeparators(result.trim());
        return result;
    }

    public String getShortDisplay() {
        String result = String.format("%1$s, %2$s, %3$s", title.replaceAll(",", ""), subtitle, "");
        result = TextHelper.trimSeparators(result.trim());
        return result;
    }

    public boolean isCity() {
        return type != null && type == AddressKind.CITY;
    }

    public boolean isCleanPoi() {
        return cleanPoi;
    }

    public boolean isEntrance() {
        return getType() != null && getType().equals(AddressKind.ENTRANCE);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isCoordinateBased() {
        return coordinateBased;
    }

    public void setTitle(String text) {
        title = text;
    }

    @Override
    public String toString() {
        return "DisplayingAddress{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", name='" + name + '\'' +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                '}';
    }

    public enum AddressKind {
        UNKNOWN,
        HOUSE,
        STREET,
        POINT,
        CITY,
        ENTRANCE;

        @NonNull
        public static AddressKind fromSuggested(SuggestedAddress.AddressType type) {
            if (type != null) {
                if (type == SuggestedAddress.AddressType.HOUSE) {
                    return HOUSE;
                } else if (type == SuggestedAddress.AddressType.STREET) {
                    return STREET;
                } else if (type == SuggestedAddress.AddressType.POINT) {
                    return POINT;
                } else if (type == SuggestedAddress.AddressType.ENTRANCE) {
                    return ENTRANCE;
                } else if (type == SuggestedAddress.AddressType.CITY) {
                    return CITY;
                } else {
                    return UNKNOWN;
                }
            }
            return UNKNOWN;
        }
    }
}
