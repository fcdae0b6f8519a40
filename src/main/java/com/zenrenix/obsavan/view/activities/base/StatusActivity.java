/*
 * Answers questions about where the user is compared with the selected city and the VTM list,
 * reading the position from LocationStore and cities and VTMs from VtmCityManager. hasLocation
 * treats a zero latitude or longitude as no location. getCurrentCity then falls back to the
 * selected city. Several checks start from isUserOutsideCity and return early when the user is
 * inside. resumed follows onResume and onPause and is what isMapVisible reports.
 */
package com.zenrenix.obsavan.view.activities.base;

import android.content.Intent;
import android.location.Location;

import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.view.activities.load.InitialActivity;

import java.util.ArrayList;
import java.util.List;

import app.vtm.selection.VtmCityManager;

import app.location.LocationStore;

import geometry.CityGeometry;

import geo.CoordinateChecker;

public class StatusActivity extends PermissionsActivity {

	public boolean resumed;

	/**
	 * Проверяет, есть ли в выбранном городе несколько компаний
	 *
	 * @return true, если есть несколько компаний в городе, иначе false
	 */
	public boolean hasMultipleCities() {
		CityInfo selectedCity = getCurrentCity();
		if (selectedCity == null) {
			selectedCity = VtmCityManager.getInstance().getSelectedCity();
		}
		boolean hasMultipleCities = false;
		if (selectedCity != null) {
			List<VtmInfo> vtms = VtmCityManager.getInstance().getVtmsContainingCity(selectedCity);
			if (vtms != null && vtms.size() > 1) {
				hasMultipleCities = true;
			}
		}
		return hasMultipleCities;
	}

	/**
	 * Проверяет, находится ли пользователь за пределами города
	 *
	 * @return true, если пользователь за границами города
	 */
	public boolean isUserOutsideCity() {
		// Without a usable location the user is never reported outside.
		if (hasLocation()) {
			Location userLocation = LocationStore.getInstance().getLocation();
			if (userLocation != null && userLocation.getLatitude() != 0 && userLocation.getLongitude() != 0) {
				CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();
				if (selectedCity != null) {
					// With a selected city, its geometry decides; without one, CoordinateChecker's
					// area check is used.
					return !CityGeometry.containsLocation(userLocation, selectedCity, false);
				} else {
					return !CoordinateChecker.isInsideArea(userLocation.getLatitude(), userLocation.getLongitude());
				}
			}
		}
		return false;
	}

	/**
	 * Определяет, нужно ли сменить текущий город
	 *
	 * @param newCity новый найденный город
	 * @return true, если выбранный город отличается от того, который передан
	 */
	public boolean isCityChangeNeeded(final CityInfo newCity) {
		// Worked cases: null with a location gives true; null without one gives false; equal
		// non-null cities give false. A different non-null city gives true only if some city is
		// selected.
		if (newCity == null && hasLocation()) {
			return true;
		} else {
			final CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();
			return selectedCity != null && newCity != null && !selectedCity.equals(newCity);
		}
	}

	/**
	 * Null or empty input is returned as is, so null stays null. Otherwise the result is a new
	 * list of the non-null visible cities.
	 */
	public final List<CityInfo> filterVisibleCities(final List<CityInfo> cities) {
		if (cities == null || cities.isEmpty()) {
			return cities;
		}

		final List<CityInfo> result = new ArrayList<>();
		for (CityInfo city : cities) {
			if (city != null && city.isVisible()) {
				result.add(city);
			}
		}
		return result;
	}

	/**
	 * The favorite id travels in the "FAVORITE_ID" extra to InitialActivity, which is started in a
	 * new task.
	 */
	public Intent createOrderIntent(long favoriteId) {
		Intent intent = new Intent(this, InitialActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("FAVORITE_ID", favoriteId);
		return intent;
	}

	/**
	 * Возвращает список компаний для текущего города.
	 */
	public final List<VtmInfo> getCitiesForCurrentLocation() {
		CityInfo city = getCurrentCity();
		return VtmCityManager.getInstance().getVtmsForCity(city);
	}

	public final CityInfo getCurrentCity() {
		CityInfo city = null;
		Location userLocation = LocationStore.getInstance().getLocation();
		// With a location, the city is looked up among all cities from getCities(false). Otherwise
		// the selected city is used, and it may be null.
		if (userLocation != null && userLocation.getLatitude() != 0 && userLocation.getLongitude() != 0) {
			double userLatitude = userLocation.getLatitude();
			double userLongitude = userLocation.getLongitude();
			List<CityInfo> cities = VtmCityManager.getInstance().getCities(false);
			city = LocationStore.getInstance().findCity(userLatitude, userLongitude, cities);
		} else {
			city = VtmCityManager.getInstance().getSelectedCity();
		}
		return city;
	}

	public boolean hasLocation() {
		Location userLocation = LocationStore.getInstance().getLocation();
		return userLocation != null && userLocation.getLatitude() != 0 && userLocation.getLongitude() != 0;
	}

	/**
	 * Находит в списке городов город с тем же именем, что и текущий город; выбранный город имеет приоритет.
	 *
	 * @return Если совпадающий город найден, то возвращает найденный CityInfo, иначе возвращает null
	 */
	public CityInfo getSelectedCityAtLocation() {
		// Returns null unless isUserOutsideCity reports the user outside.
		if (!isUserOutsideCity()) {
			return null;
		}
		CityInfo city = null;
		CityInfo currentCity = getCurrentCity();
		if (currentCity != null) {
			List<CityInfo> cities = VtmCityManager.getInstance().getCities(false);
			// Names are matched ignoring case. A selected city with that name wins, then the first
			// city with that name, then currentCity itself if the list contains it.
			if (cities != null && !cities.isEmpty()) {
				String cityName = currentCity.getName();
				for (CityInfo c : cities) {
					String currentName = c.getName();
					if (currentName.equalsIgnoreCase(cityName)) {
						if (c.isSelected()) {
							city = c;
							break;
						}
					}
				}
				if (city == null) {
					for (CityInfo c : cities) {
						String currentName = c.getName();
						if (currentName.equalsIgnoreCase(cityName)) {
							city = c;
							break;
						}
					}
				}
				if (city == null) {
					if (cities.contains(currentCity)) {
						city = currentCity;
					}
				}
			}
		}

		return city;
	}

	/**
	 * Ищет заданный город в списке городов.
	 *
	 * @param cityName - город
	 * @return Если совпадающий город найден, то возвращает найденный CityInfo, иначе возвращает null
	 */
	public CityInfo findVisibleCity(CityInfo cityName) {
		CityInfo city = null;
		// Uses getCities(true), unlike getCities(false) in getCurrentCity. The passed city is
		// returned only if that list contains it; otherwise the result is null.
		List<CityInfo> cities = VtmCityManager.getInstance().getCities(true);
		if (cities != null && !cities.isEmpty()) {
			if (cities.contains(cityName)) {
				city = cityName;
			}
		}
		return city;
	}

	public boolean isMapVisible() {
		return resumed;
	}


	/**
	 * Returns a VTM only when all of these hold: the user is outside, a VTM is selected, the
	 * current city is known and is not among that VTM's visible cities, and exactly one VTM serves
	 * the current city. shouldShowCitySwitch takes the same steps but needs two or more.
	 */
	public VtmInfo getSingleVtmForCity() {
		if (!isUserOutsideCity()) {
			return null;
		}

		VtmInfo selectedVtm = VtmCityManager.getInstance().getSelectedVtm();
		if (selectedVtm == null) {
			return null;
		}

		CityInfo currentCity = getCurrentCity();
		if (currentCity == null) {
			return null;
		}

		List<CityInfo> visibleCities = filterVisibleCities(selectedVtm.getCities());
		if (visibleCities.contains(currentCity)) {
			return null;
		}

		List<VtmInfo> vtms = getCitiesForCurrentLocation();
		return vtms.size() == 1 ? vtms.get(0) : null;
	}

	/**
	 * False when the user is inside. Otherwise true only when the getCities(true) list is
	 * non-empty and lacks the current city, including a null current city.
	 */
	public boolean isCityOutsideVtm() {
		if (!isUserOutsideCity()) {
			return false;
		}

		CityInfo currentCity = getCurrentCity();
		List<CityInfo> cities = VtmCityManager.getInstance().getCities(true);
		return cities != null && !cities.isEmpty() && !cities.contains(currentCity);
	}

	public boolean isCityNotInList(CityInfo cityInfo) {
		List<CityInfo> cities = VtmCityManager.getInstance().getCities(true);
		return cities != null && !cities.isEmpty() && !cities.contains(cityInfo);
	}

	/**
	 * True only when the selected VTM has cities and none of its visible ones has this name,
	 * ignoring case. A null or empty name, no selected VTM or no cities all give false.
	 */
	public boolean isCityNameUnknown(String cityName) {
		if (cityName == null || cityName.isEmpty()) {
			return false;
		}

		VtmInfo selectedVtm = VtmCityManager.getInstance().getSelectedVtm();
		if (selectedVtm == null) {
			return false;
		}

		List<CityInfo> cities = selectedVtm.getCities();
		if (cities == null || cities.isEmpty()) {
			return false;
		}

		for (CityInfo city : cities) {
			if (city != null && city.isVisible() && city.getName() != null && city.getName().equalsIgnoreCase(cityName)) {
				return false;
			}
		}

		return true;
	}

	public boolean shouldShowCitySwitch() {
		if (!isUserOutsideCity()) {
			return false;
		}

		VtmInfo selectedVtm = VtmCityManager.getInstance().getSelectedVtm();
		if (selectedVtm == null) {
			return false;
		}

		CityInfo currentCity = getCurrentCity();
		if (currentCity == null) {
			return false;
		}

		List<CityInfo> visibleCities = filterVisibleCities(selectedVtm.getCities());
		if (visibleCities.contains(currentCity)) {
			return false;
		}

		List<VtmInfo> cities = getCitiesForCurrentLocation();
		return cities.size() >= 2;
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
	}
}
