/*
 * Lazily created singleton that holds the address list, the address being edited, a PointFocus and
 * a GeoCircle in public mutable fields. It wraps SavedAddressActions calls in Single or
 * Completable sources that do nothing until subscribed. After an order, bundle or order update,
 * the matching apply method walks the submitted addresses and drops untitled, favourite (except in
 * the bundle path) and already stored ones. It saves the rest to history and then passes the
 * server result through unchanged. Two city filters prune history lists against a CityInfo.
 */
package com.zenrenix.obsavan.provider.saved_addresses_provider;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.zenrenix.obsavan.provider.geocoding_provider.internal.AddressValidator;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.ArrayUtils;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import saved.addresses.SavedAddressActions;

import app.savedaddress.FavouriteAddressMatcher;

import app.map.descriptor.PointFocus;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import app.vtm.selection.VtmCityManager;

import geo.markers.GeoCircle;

import geometry.CityGeometry;

public class SavedAddressesProvider {
	
	@Keep
	public enum DisplayType {
		MENU_VIEW,
		PRE_SCREEN_VIEW,
		MAP_VIEW
	}
	
	public List addresses;
	public AddressBeforeCreating currentAddress;
	public PointFocus state = null;
	public GeoCircle callback;
	/**
	 * volatile pairs with the second null check inside the lock so another thread never sees a
	 * half-built instance; without it the double-checked locking in getInstance is not reliable
	 * under the Java memory model.
	 */
	public static volatile SavedAddressesProvider instance;
	
	/**
	 * The first call creates the instance under the class lock, and later calls return it without
	 * locking. If two threads race on the first call, both pass the outer check, but only the
	 * first to take the lock constructs the instance; the second finds it already set.
	 */
	public static SavedAddressesProvider getInstance() {
		if (instance == null) {
			synchronized (SavedAddressesProvider.class) {
				if (instance == null) {
					instance = new SavedAddressesProvider();
				}
			}
		}
		return instance;
	}
	
	public List getAddresses() {
		return addresses;
	}
	
	public AddressBeforeCreating getCurrentAddress() {
		return currentAddress;
	}
	
	/**
	 * Single.fromCallable defers the read until subscription, and any exception thrown by the call
	 * arrives as onError rather than here.
	 */
	public Single createFavoriteSource() {
		return Single.fromCallable(SavedAddressActions::getFavoriteAddresses);
	}
	
	public Single createClearSource() {
		return Single.fromCallable(SavedAddressActions::getAllAddresses);
	}
	
	/**
	 * On subscription, reads the favourites and keeps only the entries that pass
	 * filterValidAddresses.
	 */
	public Single loadFavoriteAddresses() {
		return createFavoriteSource().map(it -> filterValidAddresses((List) it));
	}
	
	public Single loadAddressById(long id) {
		return Single.fromCallable(() -> findAddressById(id));
	}
	
	/**
	 * A blocking lookup; loadAddressById runs it inside fromCallable, so its checked exceptions
	 * reach subscribers as errors.
	 */
	public static HistoryAddress findAddressById(long id) throws IOException, NoSuchMethodException, InvocationTargetException {
		return SavedAddressActions.getSavedAddress(id);
	}
	
	public Single loadAddressesByName(String text) {
		return Single.fromCallable(() -> findAddressesByName(text));
	}
	
	public static List findAddressesByName(String name) throws NoSuchMethodException, InvocationTargetException {
		return SavedAddressActions.searchAddresses(name);
	}
	
	public Completable saveHistoryAddress(HistoryAddress address) {
		return SavedAddressActions.addHistoryAddress(address);
	}
	
	public Completable updateHistoryAddress(HistoryAddress address, Integer type) {
		return SavedAddressActions.updateFavoriteAddress(address, type);
	}
	
	public Completable deleteHistoryAddress(HistoryAddress address) {
		return SavedAddressActions.deleteHistoryAddress(address);
	}
	
	public void setAddresses(List addresses) {
		this.addresses = addresses;
	}
	
	/**
	 * A null argument clears the current address. Otherwise a non-empty entrance number on the
	 * previous current address is copied onto the new one, overwriting its own. A previous
	 * entrance "3" and a new address with entrance "5" leave "3", while an empty previous entrance
	 * leaves the new value alone.
	 */
	public void setCurrentAddress(AddressBeforeCreating address) {
		if (address == null) {
			currentAddress = null;
			return;
		}
		if (currentAddress != null && !TextUtils.isEmpty(currentAddress.getEntranceNumber()))
			address.setEntranceNumber(currentAddress.getEntranceNumber());
		currentAddress = address;
	}
	
	public void setCallback(GeoCircle callback) {
		this.callback = callback;
	}
	
	public PointFocus getState() {
		return state;
	}
	
	public void setState(PointFocus state) {
		this.state = state;
	}
	
	// Saves the order's new non-favourite addresses to history, then emits the response.
	public Single applyOrderResponse(List addresses, OrderForCreatingResponse response) {
		// With nothing to save, the response is emitted directly and the save chain is skipped.
		if (addresses == null || addresses.isEmpty()) {
			return Single.fromCallable(() -> orderResponseOf(response));
		}
		
		// Each address passes two checks in order: it must be non-favourite with a non-empty
		// title, and no stored entry may share its punctuation-stripped title and subtitle. Each
		// survivor is saved as a HistoryAddress. toSingleDefault emits the response only after
		// every save completes, and a failing lookup or save ends the Single with that error
		// instead.
		return Observable.just(addresses)
				.flatMapIterable(it -> wrapAsIterable(it))
				.filter(it -> isNonFavoriteWithTitle((AddressBeforeCreating) it))
				.filter(it -> isNotDuplicateExisting((AddressBeforeCreating) it))
				.flatMapCompletable(it -> buildUpdateOperation((AddressBeforeCreating) it))
				.toSingleDefault(response);
	}
	
	public Single applyBundleResponse(List addresses, CreateOrderBundleResponse response) {
		if (addresses == null || addresses.isEmpty()) {
			return Single.fromCallable(() -> bundleResponseOf(response));
		}
		
		// Same chain as applyOrderResponse, except the first filter checks only the title, so
		// titled favourite addresses are saved too.
		return Observable.just(addresses)
				.flatMapIterable(it -> listAsIterable(it))
				.filter(it -> hasTitle((AddressBeforeCreating) it))
				.filter(it -> isNotDuplicate((AddressBeforeCreating) it))
				.flatMapCompletable(it -> buildSaveOperationFromAddress((AddressBeforeCreating) it))
				.toSingleDefault(response);
	}
	
	public Single applyUpdateResult(List addresses, UpdatedOrder.UpdateResult result) {
		if (addresses == null || addresses.isEmpty()) {
			return Single.fromCallable(() -> updateResultOf(result));
		}
		
		// Same chain as applyOrderResponse, emitting the update result once every save has
		// finished.
		return Observable.just(addresses)
				.flatMapIterable(it -> iterableOf(it))
				.filter(it -> isNonFavoriteTitled((AddressBeforeCreating) it))
				.filter(it -> isNotDuplicateNew((AddressBeforeCreating) it))
				.flatMapCompletable(it -> buildSaveOperation((AddressBeforeCreating) it))
				.toSingleDefault(result);
	}
	
	public static CreateOrderBundleResponse bundleResponseOf(CreateOrderBundleResponse it) {
		return it;
	}
	
	public static OrderForCreatingResponse orderResponseOf(OrderForCreatingResponse it) {
		return it;
	}
	
	public int getMaxHistorySize() {
		return 30;
	}
	
	public long getLastUpdateTime() {
		return FavouriteAddressMatcher.getShortcutAddressId();
	}
	
	public void setLastUpdateTime(long value) {
		FavouriteAddressMatcher.saveShortcutAddressId(value);
	}
	
	/**
	 * Replaces the current address with a new AddressBeforeCreating built from the history entry;
	 * unlike setCurrentAddress, no entrance number is carried over.
	 */
	public void setCurrentFromHistory(HistoryAddress address) {
		if (address != null) {
			currentAddress = new AddressBeforeCreating(address);
		} else {
			currentAddress = null;
		}
	}
	
	public HistoryAddress currentAsHistory() {
		return currentAddress != null ? new HistoryAddress(currentAddress) : null;
	}
	
	public Single createRecentSource() {
		return Single.fromCallable(SavedAddressActions::getHistoryAddresses);
	}
	
	public Single loadRecentAddresses() {
		return createRecentSource().map(it -> filterValidAddresses((List) it));
	}
	
	// Keeps addresses inside the city, or outside it but not naming another known city.
	public List filterByCity(List list, CityInfo cityInfo) {
		// Null or empty input is returned as the same object, and a null cityInfo returns the
		// input unchanged, so the result is not always a new list.
		if (list == null || list.isEmpty()) return list;
		if (cityInfo == null) return list;
		List result = new ArrayList<>();
		for (HistoryAddress address : (List<HistoryAddress>) list) {
			if (address == null) continue;
			// Without coordinates there is nothing to test against the city polygon and circle, so
			// the address is kept.
			if (!address.withCoordinates()) {
				result.add(address);
				continue;
			}
			if (CityGeometry.isInCity(address.getLatitude(), address.getLongitude(), cityInfo.getPolygon(), cityInfo.getCityCircle())) {
				result.add(address);
			} else {
				// An address outside the city is dropped only when CityGeometry.containsCityName
				// matches its title against the city list from VtmCityManager.
				if (!CityGeometry.containsCityName(address.getTitle(), VtmCityManager.getInstance().getCities(true))) {
					result.add(address);
				}
			}
		}
		return result;
	}
	
	public List filterBySubtitle(List list, CityInfo cityInfo) {
		// Unlike filterByCity, missing input or a missing city yields a new empty list rather than
		// the input.
		if (ArrayUtils.isNullOrEmpty(list) || cityInfo == null) return new ArrayList<>();
		List result = new ArrayList<>();
		VtmCityManager cityManager = VtmCityManager.getInstance();
		for (HistoryAddress address : (List<HistoryAddress>) list) {
			// Entries with a null subtitle are skipped, and a null city name skips every entry.
			if (address == null || cityInfo.getName() == null || address.getSubtitle() == null)
				continue;
			// Both sides are trimmed and compared ignoring case, so city "Springfield" matches
			// subtitle " springfield ". A differing subtitle is kept only if hasCityWithName finds
			// no city with that name.
			if (cityInfo.getName().trim().equalsIgnoreCase(address.getSubtitle().trim())) {
				result.add(address);
			} else {
				if (!cityManager.hasCityWithName(address.getSubtitle())) result.add(address);
			}
		}
		return result;
	}
	
	/**
	 * Identity helpers like this one let flatMapIterable emit each list element as a separate
	 * item.
	 */
	public static Iterable wrapAsIterable(List it) {
		return it;
	}
	
	public static boolean hasTitle(AddressBeforeCreating it) {
		return !TextUtils.isEmpty(it.getTitle());
	}
	
	public static Iterable listAsIterable(List it) {
		return it;
	}
	
	public void clearCache() {
		FavouriteAddressMatcher.clearShortcutAddressId();
	}
	
	public Single createLoadSource() {
		return SavedAddressActions.clearAddressesSingle();
	}
	
	public static Iterable iterableOf(List it) {
		return it;
	}
	
	public Completable addHistoryAddress(HistoryAddress address) {
		return SavedAddressActions.saveAddress(address);
	}
	
	public static boolean isNonFavoriteWithTitle(AddressBeforeCreating orderAddress) {
		return !orderAddress.isFavorite() && !TextUtils.isEmpty(orderAddress.getTitle());
	}
	
	public final boolean isNotDuplicateExisting(AddressBeforeCreating orderAddress) throws NoSuchMethodException, InvocationTargetException {
		return !isDuplicateAddress(stripPunctuation(orderAddress.getTitle()), orderAddress.getSubtitle());
	}
	
	public final CompletableSource buildSaveOperation(AddressBeforeCreating address) {
		return saveHistoryAddress(new HistoryAddress(address));
	}
	
	public final CompletableSource buildSaveOperationFromAddress(AddressBeforeCreating address) {
		return saveHistoryAddress(new HistoryAddress(address));
	}
	
	public final CompletableSource buildUpdateOperation(AddressBeforeCreating address) {
		return saveHistoryAddress(new HistoryAddress(address));
	}
	
	public Completable buildSaveCompletable(List changedAddresses) {
		return SavedAddressActions.saveAddresses(changedAddresses);
	}
	
	/**
	 * Returns FavouriteAddressMatcher.areDifferent for the two lists, unchanged.
	 */
	public boolean isSameAddressList(List requestedAddresses, List responseAddresses) {
		return FavouriteAddressMatcher.areDifferent(requestedAddresses, responseAddresses);
	}
	
	public static boolean isNonFavoriteTitled(AddressBeforeCreating it) {
		return !it.isFavorite() && !TextUtils.isEmpty(it.getTitle());
	}
	
	public final boolean isNotDuplicate(AddressBeforeCreating it) throws NoSuchMethodException, InvocationTargetException {
		return !isDuplicateAddress(stripPunctuation(it.getTitle()), it.getSubtitle());
	}
	
	public final boolean isNotDuplicateNew(AddressBeforeCreating it) throws NoSuchMethodException, InvocationTargetException {
		return !isDuplicateAddress(stripPunctuation(it.getTitle()), it.getSubtitle());
	}
	
	public final ArrayList filterValidAddresses(List source) {
		ArrayList validAddresses = new ArrayList<>();
		for (HistoryAddress address : (List<HistoryAddress>) source) {
			// An entry needs a non-empty title and must pass AddressValidator.isValid with both
			// flag combinations shown; the result is always a new list.
			if (!TextUtils.isEmpty(address.getTitle()) && AddressValidator.isValid(address, true, false) && AddressValidator.isValid(address, false, false)) {
				validAddresses.add(address);
			}
		}
		return validAddresses;
	}
	
	public static UpdatedOrder.UpdateResult updateResultOf(UpdatedOrder.UpdateResult it) {
		return it;
	}
	
	public final String stripPunctuation(String source) {
		if (source == null) return null;
		// Removes every comma and period before the duplicate lookup, so "Main St., 5" is checked
		// as "Main St 5"; callers pass the subtitle unchanged.
		return source.replaceAll("[,.]", "");
	}
	
	public static Boolean isDuplicateAddress(String title, String subtitle) throws NoSuchMethodException, InvocationTargetException {
		return SavedAddressActions.hasAddress(title, subtitle);
	}
}
