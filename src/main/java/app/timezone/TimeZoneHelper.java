/*
 * Resolves the time zone for draft orders, created orders, order states, bundles and bundle
 * history items by taking the departure or first address, geocoding its coordinates through
 * GeocoderClient and reading "timezone" and "utc_offset" from the reply. Most resolvers fall back
 * to OrderTimeManager's zone when the source object or its address is missing, and to
 * ObsavanTimeZone.CURRENT when the address has no coordinates. The geocoder call returns its
 * Response directly, so the caller waits on it. The Async methods therefore wrap the resolvers in
 * Maybe.fromCallable, where a null result becomes CURRENT. It also derives the server's hour
 * offset and fetches server time from the API.
 */
package app.timezone;

import androidx.annotation.Nullable;

import app.order.OrderFacade;

import app.ordertime.OrderTimeManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CreatedBundleStateResponse;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import jaldato.JaldaToRepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import logging.ErrorLogger;

import geoclient.GeocoderClient;

import api.client.ObsavanApiClient;

import retrofit2.Response;

public abstract class TimeZoneHelper {

    /**
     * Calls the geocoder synchronously for the point. A null response or body is logged and gives
     * null, which parseTimeZone then turns into OrderTimeManager's zone.
     */
    public static JsonObject requestGeocoder(double latitude, double longitude) {
        Response<JsonObject> geocoderResponse = GeocoderClient.getInstance().geocode(latitude, longitude);
        if (geocoderResponse == null || geocoderResponse.body() == null) {
            ErrorLogger.getInstance()
                    .logError(TimeZoneHelper.class, "geocoder_api", "response или response.body = null");
            return null;
        }
        return geocoderResponse.body();
    }

    /**
     * A null json yields OrderTimeManager's current zone rather than an error, so a failed
     * geocoder call still produces a zone.
     */
    public static ObsavanTimeZone parseTimeZone(final JsonObject json) {
        try {
            if (json == null) {
                return OrderTimeManager.getInstance().getTimeZone();
            }
            // Missing keys give an empty id and an offset of 0 instead of failing.
            final String id = json.get("timezone") != null ? json.get("timezone").getAsString() : "";
            final int offset = json.get("utc_offset") != null ? json.get("utc_offset").getAsInt() : 0;

            return new ObsavanTimeZone(id, offset);

        } catch (Exception e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * The server's zone offset in whole hours: the device zone's offset plus the server clock's
     * lead over the device clock.
     */
    public static int getCurrentOffset() {
        OrderTimeManager timeManager = OrderTimeManager.getInstance();
        // Example: a device offset of 10800 s gives 3.0, plus a timeOffsetHours of 0.4 gives 3.4,
        // which rounds to 3.
        return (int) Math.round(timeManager.getDeviceOffsetSeconds() / 3600.0 + timeManager.timeOffsetHours);
    }

    @Nullable
    public static AddressBeforeCreating getUncreatedDepartureAddress() {
        OrderFacade orderFacade = OrderFacade.getInstance();

        UncreatedOrder uncreatedOrder = orderFacade.getUncreatedOrder();

        if (uncreatedOrder == null)
            return null;

        AddressBeforeCreating departureAddress = uncreatedOrder.getDepartureAddress();

        if (departureAddress != null && departureAddress.withCoordinates())
            return departureAddress;

        return null;
    }

    /**
     * A missing order or departure address falls back to OrderTimeManager's zone, while an address
     * without coordinates gives ObsavanTimeZone.CURRENT. With coordinates, the result is whatever
     * parseTimeZone returns, including null after a parse failure.
     */
    public static ObsavanTimeZone getCreatedOrderTimeZone(@Nullable CreatedOrder order) {
        if (order == null)
            return OrderTimeManager.getInstance().getTimeZone();

        AddressAfterCreating departureAddress = order.getDepartureAddress();
        if (departureAddress == null)
            return OrderTimeManager.getInstance().getTimeZone();

        if (departureAddress.withCoordinates()) {
            JsonObject json = requestGeocoder(
                    departureAddress.getLatitude(),
                    departureAddress.getLongitude()
            );

            return parseTimeZone(json);
        } else {
            return ObsavanTimeZone.CURRENT;
        }
    }

    /**
     * Same steps and fallbacks as getCreatedOrderTimeZone, applied to the departure address of an
     * order state response.
     */
    public static ObsavanTimeZone getOrderStateTimeZone(@Nullable OrderForStateResponse order) {
        if (order == null)
            return OrderTimeManager.getInstance().getTimeZone();

        AddressAfterCreating departureAddress = order.getDepartureAddress();
        if (departureAddress == null)
            return OrderTimeManager.getInstance().getTimeZone();

        if (departureAddress.withCoordinates()) {
            JsonObject json = requestGeocoder(
                    departureAddress.getLatitude(),
                    departureAddress.getLongitude()
            );

            return parseTimeZone(json);
        } else {
            return ObsavanTimeZone.CURRENT;
        }
    }

    /**
     * Unlike the other resolvers, every fallback here is ObsavanTimeZone.CURRENT, and a null parse
     * result is replaced by CURRENT as well.
     */
    public static ObsavanTimeZone getUpdatedOrderTimeZone(@Nullable UpdatedOrder order) {
        if (order == null)
            return ObsavanTimeZone.CURRENT;

        AddressBeforeCreating departureAddress = order.getDepartureAddress();
        if (departureAddress == null)
            return ObsavanTimeZone.CURRENT;

        if (departureAddress.withCoordinates()) {
            JsonObject json = requestGeocoder(
                    departureAddress.getLatitude(),
                    departureAddress.getLongitude()
            );

            ObsavanTimeZone obsavanTimeZone = parseTimeZone(json);

            if (obsavanTimeZone != null) {
                return obsavanTimeZone;
            }
        }

        return ObsavanTimeZone.CURRENT;
    }

    /**
     * Uses the bundle's first address as the departure point, with the same fallbacks as
     * getCreatedOrderTimeZone.
     */
    public static ObsavanTimeZone getBundleTimeZone(@Nullable JaldaToOrder2 bundle) {
        if (bundle == null)
            return OrderTimeManager.getInstance().getTimeZone();

        AddressAfterCreating departureAddress = bundle.getFirstAddress();
        if (departureAddress == null)
            return OrderTimeManager.getInstance().getTimeZone();

        if (departureAddress.withCoordinates()) {
            JsonObject json = requestGeocoder(
                    departureAddress.getLatitude(),
                    departureAddress.getLongitude()
            );

            return parseTimeZone(json);
        } else {
            return ObsavanTimeZone.CURRENT;
        }
    }

    /**
     * Geocodes the departure address of a bundle state response, with the same fallbacks as the
     * other resolvers.
     */
    public static ObsavanTimeZone getCreatedBundleStateTimeZone(@Nullable CreatedBundleStateResponse state) {
        if (state == null) {
            return OrderTimeManager.getInstance().getTimeZone();
        }

        final AddressAfterCreating departureAddress = state.getDepartureAddress();
        if (departureAddress == null) {
            return OrderTimeManager.getInstance().getTimeZone();
        }

        if (departureAddress.withCoordinates()) {
            final JsonObject json = requestGeocoder(
                    departureAddress.getLatitude(),
                    departureAddress.getLongitude()
            );
            return parseTimeZone(json);
        } else {
            return ObsavanTimeZone.CURRENT;
        }
    }

    /**
     * A history item carries a single address, and that address is geocoded.
     */
    public static ObsavanTimeZone getBundleHistoryItemTimeZone(@Nullable BundlesHistoryItem bundleHistoryItem) {
        if (bundleHistoryItem == null) {
            return OrderTimeManager.getInstance().getTimeZone();
        }

        final AddressAfterCreating departureAddress = bundleHistoryItem.getAddress();
        if (departureAddress == null) {
            return OrderTimeManager.getInstance().getTimeZone();
        }

        if (departureAddress.withCoordinates()) {
            final JsonObject json = requestGeocoder(
                departureAddress.getLatitude(),
                departureAddress.getLongitude()
            );
            return parseTimeZone(json);
        } else {
            return ObsavanTimeZone.CURRENT;
        }
    }

    public static ObsavanTimeZone getOrderBundleTimeZone(@Nullable OrderBundle orderBundle) {
        if (orderBundle == null)
            return OrderTimeManager.getInstance().getTimeZone();

        // A null or empty list falls back before get(0) runs, so the index access cannot throw.
        List<AddressAfterCreating> addresses = orderBundle.getAddresses();
        if (addresses == null || addresses.isEmpty()) {
            return OrderTimeManager.getInstance().getTimeZone();
        }

        AddressAfterCreating departureAddress = addresses.get(0);
        if (departureAddress == null)
            return OrderTimeManager.getInstance().getTimeZone();

        if (departureAddress.withCoordinates()) {
            JsonObject json = requestGeocoder(
                    departureAddress.getLatitude(),
                    departureAddress.getLongitude()
            );

            return parseTimeZone(json);
        } else {
            return ObsavanTimeZone.CURRENT;
        }
    }

    /**
     * Resolves the zone for the order still being composed, from its draft departure address.
     */
    public static ObsavanTimeZone getCurrentOrderTimeZone() {
        AddressBeforeCreating uncreatedDepartureAddress = getUncreatedDepartureAddress();

        // Null here covers no draft, no departure address and an address without coordinates, and
        // all three give OrderTimeManager's zone.
        if (uncreatedDepartureAddress == null) {
            return OrderTimeManager.getInstance().getTimeZone();
        } else if (uncreatedDepartureAddress.withCoordinates()) {
            JsonObject json = requestGeocoder(
                    uncreatedDepartureAddress.getLatitude(),
                    uncreatedDepartureAddress.getLongitude()
            );
            return parseTimeZone(json);
        } else {
            return ObsavanTimeZone.CURRENT;
        }
    }

    /**
     * Like getOrderBundleTimeZone, but takes the first entry of the bundle's address list rather
     * than calling getFirstAddress.
     */
    public static ObsavanTimeZone getBundleAddressesTimeZone(@Nullable JaldaToOrder2 order) {
        if (order == null)
            return OrderTimeManager.getInstance().getTimeZone();

        final List<AddressAfterCreating> addresses = order.getAddresses();
        if (addresses == null || addresses.isEmpty()) {
            return OrderTimeManager.getInstance().getTimeZone();
        }

        AddressAfterCreating departureAddress = addresses.get(0);
        if (departureAddress == null)
            return OrderTimeManager.getInstance().getTimeZone();

        if (departureAddress.withCoordinates()) {
            JsonObject json = requestGeocoder(
                    departureAddress.getLatitude(),
                    departureAddress.getLongitude()
            );
            return parseTimeZone(json);
        } else {
            return ObsavanTimeZone.CURRENT;
        }
    }

    /**
     * Plain delegates, called from the async lambdas below.
     */
    public static ObsavanTimeZone resolveHistoryItemTimeZone(BundlesHistoryItem item) {
        return getBundleHistoryItemTimeZone(item);
    }

    public static ObsavanTimeZone resolveOrderBundleTimeZone(OrderBundle orderBundle) {
        return getOrderBundleTimeZone(orderBundle);
    }

    public static ObsavanTimeZone resolveCreatedOrderTimeZone(CreatedOrder orderFacade) {
        return getCreatedOrderTimeZone(orderFacade);
    }

    public static ObsavanTimeZone resolveBundleTimeZone(JaldaToOrder2 jaldaToOrder2) {
        return getBundleTimeZone(jaldaToOrder2);
    }

    /**
     * Позволяет получить асинхронно текущую таймзону заказа и выполнить
     * необходимые действия после получения.
     */
    public static Single<ObsavanTimeZone> getCurrentTimeZoneAsync() {
        // The draft order is read inside the supplier, so it is read when the Single runs,
        // not when this method is called.
        return Maybe.fromCallable(TimeZoneHelper::getCurrentOrderTimeZone).defaultIfEmpty(ObsavanTimeZone.CURRENT);
    }

    /**
     * Позволяет получить асинхронно таймзону при бандлах
     * и выполнить необходимые действия после получения.
     */
    public static Single<ObsavanTimeZone> getOrderBundleTimeZoneAsync() {
        // The bundle is read from the repository when this method is called, not when the Single
        // runs, so later repository changes do not reach an already built Single. Geocoding waits
        // until subscription.
        final OrderBundle orderBundle = JaldaToRepository.getInstance().getOrderBundle();
        // A null resolver result makes the Maybe complete empty, and defaultIfEmpty turns that
        // into CURRENT. An exception from the resolver arrives as an error signal.
        return Maybe.fromCallable(() -> resolveOrderBundleTimeZone(orderBundle)).defaultIfEmpty(ObsavanTimeZone.CURRENT);
    }

    /**
     * Позволяет получить асинхронно таймзону при созданном заказе
     * и выполнить необходимые действия после получения.
     */
    public static Single<ObsavanTimeZone> getCreatedOrderTimeZoneAsync() {
        // The created order is captured now, and only the geocoding is deferred to subscription.
        final CreatedOrder orderFacade = OrderFacade.getInstance().getCreatedOrder();
        return Maybe.fromCallable(() -> resolveCreatedOrderTimeZone(orderFacade)).defaultIfEmpty(ObsavanTimeZone.CURRENT);
    }

    /**
     * Позволяет получить асинхронно таймзону при текущем бандле
     * и выполнить необходимые действия после получения.
     */
    public static Single<ObsavanTimeZone> getBundleTimeZoneAsync() {
        // The current bundle is captured at call time, in the same way as in
        // getOrderBundleTimeZoneAsync.
        final JaldaToOrder2 jaldaToOrder2 = JaldaToRepository.getInstance().getCurrentOrder();
        return Maybe.fromCallable(() -> resolveBundleTimeZone(jaldaToOrder2)).defaultIfEmpty(ObsavanTimeZone.CURRENT);
    }

    /**
     * Позволяет получить асинхронно таймзону при бандле из истории бандлов
     * и выполнить необходимые действия после получения.
     */
    public static Single<ObsavanTimeZone> getBundleHistoryTimeZoneAsync(BundlesHistoryItem item) {
        // A null item reaches getBundleHistoryItemTimeZone and gives OrderTimeManager's zone.
        return Maybe.fromCallable(() -> resolveHistoryItemTimeZone(item)).defaultIfEmpty(ObsavanTimeZone.CURRENT);
    }

    /**
     * Позволяет получить серверное время.
     */
    public static Date getServerTime() {
        // Only a successful response whose body has "code" 0 yields a date. A failed or null
        // response, or any other code, ends in OrderTimeException.
        final Response<JsonObject> response = ObsavanApiClient.getInstance().getServerTime();
        if (response != null && response.isSuccessful()) {
            try {
                final JsonObject body = response.body();
                if (body == null) {
                    throw new OrderTimeManager.OrderTimeException();
                }
                final int code = body.get("code").getAsInt();
                if (code == 0) {
                    final String serverTime = body.get("data").getAsJsonObject().get("server_time").getAsString();
                    // The 14-digit value is parsed in the device's default time zone, because no
                    // zone is set on the format. Locale.US keeps digit parsing independent of the
                    // device language.
                    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    final Date parsedDate = dateFormat.parse(serverTime);
                    if (parsedDate != null) {
                        return parsedDate;
                    }
                    return new Date();
                }
            } catch (JsonParseException | IllegalStateException | ParseException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }
        throw new OrderTimeManager.OrderTimeException();
    }
}
