/*
 * Holds geocoding search state in one lazily created instance: feature flags, the in-flight main
 * and suggest Retrofit calls, and two lists of database cursors. The static search methods forward
 * to AddressSearchManager's singleton, and each Async method wraps one of them, or requestAddress,
 * in Single.fromCallable so the work runs only on subscription. Callers register calls with
 * setMainCall or setSuggestCall and cursors with addMainCursor or addSecondaryCursor;
 * cancelMainRequests and cancelSecondaryRequests then cancel, close and empty them. Provider
 * checks compare the GeocodingSource from AddressSearchManager with fixed sets, and most other
 * getters return GeocodingSettings or GeocodingHelper values directly.
 */
package app.geocoding;

import android.database.Cursor;
import android.text.TextUtils;

import app.drararex.DraraRexManager;
import app.map.descriptor.PointFocus;
import app.order.OrderFacade;
import app.routes.RoutesState;

import api.client.ObsavanApiClient;

import com.google.android.gms.maps.model.LatLng;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.ApiVersion;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.AddressSearchManager;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.CommonNetworkManager;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingFacade.GeocodingSource;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingHelper;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingSettings;
import com.zenrenix.obsavan.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;

import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class GeocodingManager {
	public static GeocodingManager instance;
	public boolean localSearchEnabled;
	public boolean houseSearchEnabled;
	public boolean reverseGeoEnabled;
	public boolean poiSearchEnabled;
	/**
	 * Retrofit call for the main search. It is set by setMainCall, and cancelMainRequests cancels
	 * it and sets it back to null.
	 */
	public Call mainCall;
	/**
	 * Call paired with the secondary cursors; cancelSecondaryRequests cancels it and sets it back
	 * to null.
	 */
	public Call suggestCall;
	/**
	 * Defaults to true, while the other boolean flags start out false.
	 */
	public boolean autoCompleteEnabled = true;
	public final CommonNetworkManager networkManager = new CommonNetworkManager();
	/**
	 * Stays null until the first addMainCursor call. cancelMainRequests closes and clears it but
	 * keeps the list object.
	 */
	public List mainCursors;
	public List secondaryCursors;
	public String lastQuery;
	public String lastSearchText;
	public boolean cacheEnabled = true;

	public GeocodingManager() {
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static GeocodingManager getInstance() {
		if (instance == null) {
			instance = new GeocodingManager();
		}
		return instance;
	}

	/**
	 * Position-only lookup: all three boolean options are passed as false, unlike searchPoints,
	 * which lets the caller set them.
	 */
	public static List findAddresses(GeoPosition position) {
		return AddressSearchManager.getInstance().findAddressesByPosition(position, false, false, false);
	}

	public static ArrayList searchAddressesAround(GeoPosition position, double radius, boolean useLocal, boolean useRemote, boolean filterByCity) {
		return AddressSearchManager.getInstance().findAddressesInRadius(position, radius, useLocal, useRemote, filterByCity);
	}

	public static ArrayList searchHouses(String street, String city, AddressForOnlyHousesSearch scope, String houseNumber, boolean useLocal, boolean useRemote, boolean filterByCity, boolean strict, String priority) {
		return AddressSearchManager.getInstance().searchAddressesWithFilters(street, city, scope, houseNumber, useLocal, useRemote, filterByCity, strict, priority);
	}

	public static ArrayList searchStreets(String query, AddressForOnlyHousesSearch scope, PointFocus focus, String priority, boolean strict, String filter) {
		return AddressSearchManager.getInstance().searchAddresses(query, scope, focus, priority, strict, filter);
	}

	public static ArrayList searchPoints(GeoPosition position, boolean useLocal, boolean useRemote, boolean filterByCity) {
		return AddressSearchManager.getInstance().findAddressesByPosition(position, useLocal, useRemote, filterByCity);
	}

	public double getPrimaryLatitude() {
		return GeocodingSettings.getMaxSearchingMeters();
	}

	public int getSearchRadius() {
		return GeocodingSettings.getMinCharsForSearch();
	}

	public String getLastSearchText() {
		return lastSearchText;
	}

	public String getLanguage() {
		return GeocodingSettings.getYandexSearchApiKey();
	}

	/**
	 * Longitude comes first: a map center of latitude 55.75 and longitude 37.62 yields
	 * "37.62,55.75".
	 */
	public String getCoordinatesString() {
		return String.format("%1$s,%2$s", GeocodingSettings.getMapLongitude(), GeocodingSettings.getMapLatitude());
	}

	/**
	 * Same longitude,latitude order, built from the offsets read by getPrimaryLongitude and
	 * getSearchScale.
	 */
	public String getPositionString() {
		return String.format("%1$s,%2$s", getPrimaryLongitude(), getSearchScale());
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public boolean isReverseGeoEnabled() {
		return reverseGeoEnabled;
	}

	public boolean isLocalSearchEnabled() {
		return localSearchEnabled;
	}

	/**
	 * Checks run in this order. No search city means false. The ObsavanApiClient flag means true
	 * for any provider. Otherwise the provider must be in the set below, and the result is the
	 * isGeocodingDirectToTm setting. The provider must be non-null at this point, since equals is
	 * called on it.
	 */
	public boolean canUseGeocoder() {
		if (TextUtils.isEmpty(getSearchCity())) {
			return false;
		}

		boolean result = ObsavanApiClient.getInstance().isFlagSet();
		if (result) {
			return true;
		}

		GeocodingSource providerType = getProviderType();

		// This set is narrower than isZenreNixSource. GOOGLE, TM_GEO_SERVICE_AND_GOOGLE and
		// TM_GEO_SERVICE_THEN_GOOGLE are absent, so those providers get false here.
		boolean isValidProviderType = providerType.equals(GeocodingSource.TAXI_MASTER)
				|| providerType.equals(GeocodingSource.TAXI_MASTER_AND_YANDEX)
				|| providerType.equals(GeocodingSource.TAXI_MASTER_THEN_YANDEX)
				|| providerType.equals(GeocodingSource.TAXI_MASTER_AND_GOOGLE)
				|| providerType.equals(GeocodingSource.TAXI_MASTER_THEN_DOUBLE_GIS)
				|| providerType.equals(GeocodingSource.TM_GEO_SERVICE_AND_TAXI_MASTER)
				|| providerType.equals(GeocodingSource.TAXI_MASTER_AND_MAP_MD)
				|| providerType.equals(GeocodingSource.TAXI_MASTER_AND_DA_DATA)
				|| providerType.equals(GeocodingSource.TAXI_MASTER_AND_DOUBLE_GIS_BY_TM);
		if (isValidProviderType) {
			return GeocodingSettings.isGeocodingDirectToTm();
		}

		return false;
	}

	public boolean isInsideServiceArea(LatLng latLng) {
		return GeocodingHelper.isDifferentFromOrderAddress(latLng);
	}

	public boolean isAutoCompleteEnabled() {
		return autoCompleteEnabled;
	}

	public boolean isPoiSearchEnabled() {
		return poiSearchEnabled;
	}

	public boolean isHouseSearchEnabled() {
		return houseSearchEnabled;
	}

	/**
	 * The setting is read first and short-circuits the provider test. The provider set matches
	 * isZenreNixSource exactly, so keep both in step when adding a source. The == comparison
	 * makes a null provider yield false.
	 */
	public boolean isEntrancePointSupported() {
		GeocodingSource provider = getProviderType();
		return EntrancePointSettings.isEntrancePointsEnabled() && ((provider == GeocodingSource.TAXI_MASTER)
				|| (provider == GeocodingSource.TAXI_MASTER_THEN_YANDEX)
				|| (provider == GeocodingSource.TAXI_MASTER_AND_YANDEX)
				|| (provider == GeocodingSource.GOOGLE)
				|| (provider == GeocodingSource.TM_GEO_SERVICE_AND_TAXI_MASTER)
				|| (provider == GeocodingSource.TM_GEO_SERVICE_AND_GOOGLE)
				|| (provider == GeocodingSource.TAXI_MASTER_AND_GOOGLE)
				|| (provider == GeocodingSource.TM_GEO_SERVICE_THEN_GOOGLE)
				|| (provider == GeocodingSource.TAXI_MASTER_THEN_DOUBLE_GIS)
				|| (provider == GeocodingSource.TAXI_MASTER_AND_DOUBLE_GIS_BY_TM)
				|| (provider == GeocodingSource.TAXI_MASTER_AND_DA_DATA)
				|| (provider == GeocodingSource.TAXI_MASTER_AND_MAP_MD));
	}

	public boolean isZenreNixProvider() {
		return isZenreNixSource();
	}

	/**
	 * Twelve sources, compared by identity so that a null provider gives false; all four sources
	 * that isGoogleProvider accepts are among them.
	 */
	public boolean isZenreNixSource() {
		GeocodingSource provider = getProviderType();
		return (provider == GeocodingSource.TAXI_MASTER) || (provider == GeocodingSource.TAXI_MASTER_THEN_YANDEX)
				|| (provider == GeocodingSource.TAXI_MASTER_AND_YANDEX) || (provider == GeocodingSource.GOOGLE)
				|| (provider == GeocodingSource.TM_GEO_SERVICE_AND_TAXI_MASTER) || (provider == GeocodingSource.TM_GEO_SERVICE_AND_GOOGLE)
				|| (provider == GeocodingSource.TAXI_MASTER_AND_GOOGLE) || (provider == GeocodingSource.TM_GEO_SERVICE_THEN_GOOGLE)
				|| (provider == GeocodingSource.TAXI_MASTER_THEN_DOUBLE_GIS) || (provider == GeocodingSource.TAXI_MASTER_AND_DOUBLE_GIS_BY_TM)
				|| (provider == GeocodingSource.TAXI_MASTER_AND_DA_DATA) || (provider == GeocodingSource.TAXI_MASTER_AND_MAP_MD);
	}

	/**
	 * Blocking network call on the caller's thread that can throw IOException; requestAddressAsync
	 * wraps it so the work runs on subscription instead.
	 */
	public final List requestAddress(String street, double latitude, double longitude) throws IOException {
		return networkManager.fetchEntrancePoints(street, latitude, longitude);
	}

	public boolean isGeocoderReady() {
		return GeocodingSettings.isSendGeocodingPreferredLanguage();
	}

	/**
	 * Only drops the cursor from the list, matched by equals. It does not close the cursor, and
	 * any Throwable from the list is swallowed.
	 */
	public void removeMainCursor(Cursor cursor) {
		if ((cursor != null) && (mainCursors != null) && !mainCursors.isEmpty()) {
			try {
				mainCursors.remove(cursor);
			} catch (Throwable ignored) {
			}
		}
	}

	public void removeSecondaryCursor(Cursor cursor) {
		if ((cursor != null) && (secondaryCursors != null) && !secondaryCursors.isEmpty()) {
			try {
				secondaryCursors.remove(cursor);
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Nothing runs until subscription, and each subscription repeats the search on whatever thread
	 * the subscriber picks. RxJava 3's fromCallable delivers a null result or a thrown exception
	 * as onError.
	 */
	public Single searchAddressesAsync(final GeoPosition position, final double radius, final boolean useLocal, final boolean useRemote, final boolean filterByCity) {
		return Single.fromCallable(() -> searchAddressesAround(position, radius, useLocal, useRemote, filterByCity));
	}

	public Single searchHousesAsync(final String street, final String city, final AddressForOnlyHousesSearch scope, final String houseNumber, final boolean useLocal, final boolean useRemote, final boolean filterByCity, final boolean strict, final String priority) {
		return Single.fromCallable(() -> searchHouses(street, city, scope, houseNumber, useLocal, useRemote, filterByCity, strict, priority));
	}

	public void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
	}

	public void setMainCall(Call call) {
		mainCall = call;
	}

	public void setSuggestCall(Call call) {
		suggestCall = call;
	}

	/**
	 * A null cursor is ignored; the list is created on the first add, and duplicates are kept.
	 */
	public void addMainCursor(Cursor cursor) {
		if (cursor != null) {
			if (mainCursors == null) {
				mainCursors = new ArrayList();
			}
			mainCursors.add(cursor);
		}
	}

	public void setLastQuery(String query) {
		lastQuery = query;
	}

	public void addSecondaryCursor(Cursor cursor) {
		if (cursor != null) {
			if (secondaryCursors == null) {
				secondaryCursors = new ArrayList();
			}
			secondaryCursors.add(cursor);
		}
	}

	public void setReverseGeoEnabled(boolean enabled) {
		reverseGeoEnabled = enabled;
	}

	/**
	 * Checks run in this order. Recommended crew turned off returns true before anything else.
	 * Route mode enabled returns false. Otherwise a missing or empty departure or destination
	 * address means incomplete. getUncreatedOrder() must be non-null on that last path.
	 */
	public boolean isAddressIncomplete() {
		if (!OrderFacade.getInstance().isRecommendedCrewEnabled()) {
			return true;
		}
		if (RoutesState.getInstance().isEnabled()) {
			return false;
		}
		AddressBeforeCreating destination = OrderFacade.getInstance().getUncreatedOrder().getDestinationAddress();
		AddressBeforeCreating start = OrderFacade.getInstance().getUncreatedOrder().getDepartureAddress();
		return (destination == null) || destination.isEmptyAddress() || (start == null) || start.isEmptyAddress();
	}

	public void setLocalSearchEnabled(boolean enabled) {
		localSearchEnabled = enabled;
	}

	public boolean isGoogleSearchSupported() {
		// Passes for API version 1.13 or higher, since the lessThen test is negated: 1.12 fails,
		// while 1.13 and 2.0 pass. The Google provider test must also hold.
		boolean hasSufficientVersion = !ApplicationProvider.getInstance().getApiVersion().lessThen(new ApiVersion(1, 13));
		return hasSufficientVersion && isGoogleProvider();
	}

	public void setAutoCompleteEnabled(boolean enabled) {
		this.autoCompleteEnabled = enabled;
	}

	/**
	 * The call is cancelled and then set to null, so a second invocation skips it. Each cursor is
	 * closed inside its own try, so one failing close does not stop the rest, and cursors that are
	 * already closed are skipped. The list is cleared rather than set to null, so addMainCursor
	 * reuses it.
	 */
	public void cancelMainRequests() {
		if (mainCall != null) {
			mainCall.cancel();
			mainCall = null;
		}

		if ((mainCursors != null) && !mainCursors.isEmpty()) {
			for (Cursor cursor : (List<Cursor>) mainCursors) {
				if (cursor != null) {
					try {
						if (!cursor.isClosed()) {
							cursor.close();
						}
					} catch (Throwable ignored) {
					}
				}
			}

			mainCursors.clear();
		}
	}

	public void setPoiSearchEnabled(boolean enabled) {
		poiSearchEnabled = enabled;
	}

	/**
	 * Same steps as cancelMainRequests, applied to the suggest call and the secondary cursors.
	 */
	public void cancelSecondaryRequests() {
		if (suggestCall != null) {
			suggestCall.cancel();
			suggestCall = null;
		}

		if ((secondaryCursors != null) && !secondaryCursors.isEmpty()) {
			for (Cursor cursor : (List<Cursor>) secondaryCursors) {
				if (cursor != null) {
					try {
						if (!cursor.isClosed()) {
							cursor.close();
						}
					} catch (Throwable ignored) {
					}
				}
			}

			secondaryCursors.clear();
		}
	}

	public void setHouseSearchEnabled(boolean enabled) {
		houseSearchEnabled = enabled;
	}

	/**
	 * Empties the list without closing the cursors; cancelSecondaryRequests is the path that
	 * closes them.
	 */
	public void clearSecondaryCursors() {
		if (secondaryCursors != null) {
			secondaryCursors.clear();
		}
	}

	public void setLastSearchText(String text) {
		lastSearchText = text;
	}

	public double getSearchScale() {
		return GeocodingSettings.getYandexSearchLatOffset();
	}

	public Single searchPointsAsync(final GeoPosition position, final boolean useLocal, final boolean useRemote, final boolean filterByCity) {
		return Single.fromCallable(() -> searchPoints(position, useLocal, useRemote, filterByCity));
	}

	public double getPrimaryLongitude() {
		return GeocodingSettings.getYandexSearchLonOffset();
	}

	public Single searchStreetsAsync(final String query, final AddressForOnlyHousesSearch scope, final PointFocus focus, final String priority, final boolean strict, final String filter) {
		return Single.fromCallable(() -> searchStreets(query, scope, focus, priority, strict, filter));
	}

	/**
	 * False when DraraRexManager reports either the buses group or the partner group; true only
	 * when it reports neither.
	 */
	public boolean isNetworkUsable() {
		if (DraraRexManager.getInstance().isBusesGroup()) {
			return false;
		}
		return !DraraRexManager.getInstance().isPartnerGroup();
	}

	/**
	 * Reads the provider from AddressSearchManager, the same source that getProviderType uses;
	 * four sources count as Google here.
	 */
	public final boolean isGoogleProvider() {
		GeocodingSource provider = AddressSearchManager.getInstance().getProviderType();
		return provider == GeocodingSource.GOOGLE
				|| provider == GeocodingSource.TM_GEO_SERVICE_AND_GOOGLE
				|| provider == GeocodingSource.TAXI_MASTER_AND_GOOGLE
				|| provider == GeocodingSource.TM_GEO_SERVICE_THEN_GOOGLE;
	}

	public Single searchNearbyAsync(final GeoPosition position) {
		return Single.fromCallable(() -> findAddresses(position));
	}

	public GeocodingSource getProviderType() {
		return AddressSearchManager.getInstance().getProviderType();
	}

	public String getApiKey() {
		return GeocodingHelper.getPoint1Coordinates();
	}

	public int getMaxResults() {
		return GeocodingSettings.getPinSearchRadius();
	}

	public String getRegionCode() {
		return GeocodingHelper.getPoint2Coordinates();
	}

	/**
	 * Fixed page size of 10, not read from settings.
	 */
	public int getPageSize() {
		return 10;
	}

	public Single requestAddressAsync(final String query, final double latitude, final double longitude) {
		return Single.fromCallable(() -> requestAddress(query, latitude, longitude));
	}

	/**
	 * Negative settings are clamped to 0: -5 gives 0, while 150 stays 150.
	 */
	public int getEntranceRadius() {
		return Math.max(0, EntrancePointSettings.getEntrancePointRadius());
	}

	public String getSearchCity() {
		return GeocodingSettings.getTmAddress();
	}

	/**
	 * Scales the setting by 1000: a stored 2.5 gives 2500.0.
	 */
	public double getSearchRadiusMeters() {
		return GeocodingSettings.getGeoserviceGeocodingRadius() * 1000.0d;
	}
}
