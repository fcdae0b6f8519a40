/*
 * Finds the device position through a remote locate call. A payload built from the context is
 * sent, the JSON reply is walked from location to point to lat and lon, and a Location is built
 * from those two numbers. getLocationAsync wraps this blocking chain in an RxJava Single.
 */
package app.location2;

import android.content.Context;
import android.location.Location;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.location_provider.internal.YandexLocatorHelper;

import org.jetbrains.annotations.NotNull;

import api.ApiProvider;
import geocoding.YandexReverseGeocoder;
import io.reactivex.rxjava3.core.Single;
import logging.ErrorLogger;

import retrofit2.Response;

public abstract class YandexLocationUtils {
	public static Location getYandexLocation(Context context) throws Exception {
		JsonObject payload = YandexLocatorHelper.createLocationPayload(context);

		Location yandexLocation = requestYandexLocation(payload);
		if (yandexLocation != null) {
			return yandexLocation;
		}

		// A failed or unparseable reply gives a Location with an empty provider and latitude and
		// longitude left at 0, not null.
		return new Location("");
	}

	public static Location requestYandexLocation(@NotNull JsonObject localizerQuery) {
		Response<JsonObject> response = ApiProvider
				.getInstance()
				.locate(localizerQuery);

		// A missing response, an empty body or a non-2xx status each give null.
		if (response == null || response.body() == null || !response.isSuccessful()) {
			ErrorLogger.getInstance().logError(YandexReverseGeocoder.class, "YANDEX_API", "response is null");
			return null;
		}

		return parseLocation(response.body());
	}

	public static Location parseLocation(JsonObject parsedJson) {
		if (parsedJson == null)
			return null;

		JsonObject location = parsedJson.getAsJsonObject("location");
		if (location == null || location.isJsonNull())
			return null;

		JsonObject point = location.getAsJsonObject("point");
		if (point == null || point.isJsonNull())
			return null;

		JsonElement lat = point.get("lat");
		JsonElement lon = point.get("lon");

		if (lat == null || lon == null)
			return null;

		Location result = new Location("");
		result.setLatitude(lat.getAsDouble());
		result.setLongitude(lon.getAsDouble());
		return result;
	}

	public static Single<Location> getLocationAsync() {
		final Context context = ObsavanApplication.instance();
		// The network call runs only on subscription, on whatever scheduler the caller picks, and
		// any exception it throws becomes the Single's error.
		return Single.fromCallable(() -> getYandexLocation(context));
	}
}
