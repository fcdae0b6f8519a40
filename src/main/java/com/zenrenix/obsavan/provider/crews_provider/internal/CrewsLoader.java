/*
 * Loads crew data through the API client and turns it into lists and reactive streams. Blocking
 * loaders read the stored phone and the current order, crew type and city from singleton managers,
 * then send a request and check the JSON "code" field. On code 0 they map the "data" payload into
 * CrewInfo objects with Gson; known codes throw account, phone or token exceptions, and other
 * failures mostly end in IOException. Polling publishers wrap these loaders in Flowable.interval
 * timers, and the public flows pass each emitted list through one of the crew-group filters. Photo
 * helpers fill in or return photo strings, using "No photo" as a marker for a missing photo.
 */
package com.zenrenix.obsavan.provider.crews_provider.internal;

import android.location.Location;
import android.text.TextUtils;

import app.order.OrderFacade;
import app.routes.RoutesState;
import requirements.RequirementsRepository;
import app.drararex.DraraRexManager;
import app.vtm.selection.VtmCityManager;
import api.client.ObsavanApiClient;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import crews.CrewListManager;
import logging.ErrorLogger;
import security.WrongAuthTokenException;
import jaldato.JaldaToRepository;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.crews_provider.models.AvailableCrewInfoRequest;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewTracksResponse;
import com.zenrenix.obsavan.provider.crews_provider.models.KeyPoint;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderManager;
import com.zenrenix.obsavan.provider.polls_provider.internal.PollsManager;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import retrofit2.Response;

/**
 * Declared abstract with only static members, so it keeps no state of its own. Everything shared
 * lives in the singletons it reads and writes, such as the crew filter key and request time kept
 * in CrewListManager.
 */
public abstract class CrewsLoader {

    /**
     * The timer tick is ignored and only lite is passed on, so every tick makes the same full
     * request.
     */
    public static List loadCrewsCoordsTimed(Boolean lite, Long it) throws IOException {
        return loadCrewsCoords(lite);
    }

    /**
     * Requirements are sent only when routes mode is off. The booking duration is 0, so
     * buildAvailableCrewsRequest leaves the duration unset.
     */
    public static List loadAvailableCrews() throws IOException {
        return fetchAvailableCrews(!RoutesState.getInstance().isEnabled(), 0);
    }

    /**
     * Emits at once and then every 30 seconds. Without a created order, loadOptimalCrews throws
     * IOException, and a throwing mapper ends the stream with an error, so subscribers see an
     * error before any order exists.
     */
    public static Publisher<List> pollOptimalCrewsPublisher() {
        return Flowable.interval(0, 30000, TimeUnit.MILLISECONDS).map(
                (Long it) -> loadOptimalCrewsTimed(it));
    }

    /**
     * Any crew limit other than 1 counts as enabled, including 0 and negative values.
     */
    public static boolean isCrewLimitEnabled() {
        return CrewListManager.getInstance().getCrewLimit() != 1;
    }

    /**
     * defer builds a new interval publisher for each subscriber, so every subscription gets its
     * own timer, starting with an immediate load.
     */
    public static Flowable availableCrewsFlow() {
        return Flowable.defer(() -> pollAvailableCrewsPublisher())
                .map((List list) -> filterCrewsByCrewGroup(list));
    }

    /**
     * Applies the same crew-group filter as availableCrewsFlow, here to the optimal-crews poll for
     * the created order.
     */
    public static Flowable optimalCrewsFlow() {
        return Flowable.defer(() -> pollOptimalCrewsPublisher())
                .map((List list) -> filterCrewsByCrewGroup(list));
    }

    /**
     * Unlike loadAvailableCrews, this always asks with requirements, whatever the routes state is.
     */
    public static List loadAvailableCrewsTimed(Long it) throws IOException {
        return fetchAvailableCrews(true, 0);
    }

    /**
     * Polls every 30 seconds starting at once. An IOException on any tick errors the flow, and no
     * further polling happens.
     */
    public static Publisher<List> pollAvailableCrewsPublisher() {
        return Flowable.interval(0, 30000, TimeUnit.MILLISECONDS).map(
                (Long it) -> loadAvailableCrewsTimed(it));
    }

    /**
     * The result goes through filterCrewsByJaldaTo, which takes its mode from isJaldaToEnabled
     * instead of isJaldaToActive.
     */
    public static Flowable crewsWithDurationFlow(final boolean isPoll,
                                            final int durationMinutes) {
        return Flowable.defer(() -> pollCrewsWithDurationPublisher(isPoll, durationMinutes))
                .map((List list) -> filterCrewsByJaldaTo(list));
    }

    /**
     * The tick is ignored, and the request body is rebuilt from the current created order on every
     * call.
     */
    public static List loadOptimalCrewsTimed(Long it) throws IOException {
        return loadOptimalCrews();
    }

    /**
     * Ignores the tick and forwards lite as the useRequirements argument of
     * loadCrewTracksInternal.
     */
    public static List loadCrewTracksTimed(Boolean lite, Long it) throws IOException {
        return loadCrewTracksInternal(lite);
    }

    /**
     * Uses the same 30 second cadence as the other polls, with the lite flag fixed when the
     * publisher is built.
     */
    public static Publisher<List> pollCrewsCoordsPublisher(Boolean lite) {
        return Flowable.interval(0, 30000, TimeUnit.MILLISECONDS).map(
                (Long it) -> loadCrewsCoordsTimed(lite, it));
    }

    /**
     * Adapter for the interval mapper; the tick value is discarded.
     */
    public static List fetchAvailableCrewsTimed(boolean isPoll,
                                                int durationMinutes,
                                                Long it) throws IOException {
        return fetchAvailableCrews(isPoll, durationMinutes);
    }

    /**
     * Polls every 60 seconds rather than 30. isPoll becomes withRequirements, and duration becomes
     * the booking minutes of the request body.
     */
    public static Publisher<List> pollCrewsWithDurationPublisher(final boolean isPoll,
                                                                 final int duration) {
        return Flowable.interval(0, 60000, TimeUnit.MILLISECONDS).map(
                (Long it) -> fetchAvailableCrewsTimed(isPoll,
                        duration, it));
    }

    public static List loadCrewTracks(Boolean useRequirements) throws IOException {
        return loadCrewTracksInternal(useRequirements);
    }

    /**
     * fromCallable delays the request until subscription, and an IOException from it reaches the
     * subscriber as an error.
     */
    public static Single loadCrewTracksSingle(Boolean useRequirements) {
        return Single.fromCallable(() -> loadCrewTracks(useRequirements))
                .map((List list) -> filterCrewsByCrewGroup(list));
    }

    /**
     * The poll interval is read from CrewListManager once, when this method runs, and is taken as
     * milliseconds. A later change only applies to flows built after it.
     */
    public static Flowable crewTracksFlow(Boolean useRequirements) {
        return Flowable.interval(0, CrewListManager.getInstance().getPollInterval(), TimeUnit.MILLISECONDS)
                .map((Long it) -> loadCrewTracksTimed(useRequirements, it))
                .map((List list) -> filterCrewsByCrewGroup(list));
    }

    /**
     * Loads once at subscription, with requirements unless routes mode is on, then applies the
     * crew-group filter.
     */
    public static Single loadAvailableCrewsSingle() {
        return Single.fromCallable(() -> loadAvailableCrews())
                .map((List list) -> filterCrewsByCrewGroup(list));
    }

    /**
     * Fills the crew's car photo in place and returns the same object. Code 0 with a non-empty
     * car_photo stores that photo, and code 107 stores the "No photo" marker. A null or failed
     * response, an empty photo, an unknown code or a caught parse error leaves the field null. No
     * request is made when crewInfo is null or its car id is 0.
     */
    public static CrewInfo loadCarPhoto(CrewInfo crewInfo, int width, int height) {
        if ((crewInfo != null) && (crewInfo.getCarId() != 0)) {
            String phone = AuthManager.getInstance().getStoredPhone();
            String carId = String.valueOf(crewInfo.getCarId());
            Response response = ObsavanApiClient.getInstance().
                    getCarPhoto(phone, carId, width, height);

            if ((response != null) && response.isSuccessful()) {
                try {
                    JsonObject responseBody = (JsonObject) response.body();
                    if (responseBody == null) {
                        crewInfo.setCarPhoto(null);
                        return crewInfo;
                    }

                    int code = responseBody.
                            get("code").getAsInt();

                    // Code 187 throws AccountBlockedException. It must be unchecked, since this
                    // method declares no throws clause.
                    if (code == 187) {
                        throw new AuthCooldownHelper.AccountBlockedException();
                    }

                    if (code == 0) {
                        JsonObject data = responseBody.get("data").getAsJsonObject();
                        String car_photo = data.get("car_photo").getAsString();
                        // An empty photo with code 0 falls through to the null assignment below,
                        // unlike code 107, which sets the marker.
                        if (!TextUtils.isEmpty(car_photo)) {
                            crewInfo.setCarPhoto(car_photo);
                            return crewInfo;
                        }
                    } else if (code == 107) {
                        crewInfo.setCarPhoto("No photo");
                        return crewInfo;
                    }
                } catch (JsonParseException | IllegalStateException e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }

            // Shared fallback for every path that did not return early inside the non-null branch.
            crewInfo.setCarPhoto(null);
        }
        return crewInfo;
    }

    /**
     * Returns the photo string instead of changing a CrewInfo. A crew id of 0 or an empty stored
     * phone returns null without a request. Code 0 returns the photo, or "No photo" when it is
     * empty, and code 107 also returns "No photo". Any other code, a failed response or a caught
     * error returns null.
     */
    public static String fetchCrewPhotoUrl(int crewId, int width, int height) {
        if (crewId == 0) {
            return null;
        } else {
            String phone = AuthManager.getInstance().getStoredPhone();

            if (TextUtils.isEmpty(phone)) {
                return null;
            } else {
                Response response = ObsavanApiClient.getInstance().getCrewPhoto(
                        phone,
                        String.valueOf(crewId),
                        width,
                        height);

                if (response != null && response.isSuccessful()) {
                    try {
                        JsonObject responseBody = (JsonObject) response.body();
                        if (responseBody != null) {
                            int code = responseBody.get("code").getAsInt();
                            if (code == 187) {
                                throw new AuthCooldownHelper.AccountBlockedException();
                            }

                            if (code == 0) {
                                JsonObject data = responseBody.get("data").getAsJsonObject();
                                String car_photo = data.get("car_photo").getAsString();

                                if (!TextUtils.isEmpty(car_photo)) {
                                    return car_photo;
                                }

                                return "No photo";
                            }

                            if (code == 107) {
                                return "No photo";
                            }
                        }
                    } catch (AuthCooldownHelper.AccountBlockedException e) {
                        throw e;
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logError(e);
                    }
                }

                return null;
            }
        }
    }

    /**
     * Blocking request for crew tracks. It picks one of three parameter sets, measures the request
     * time, then maps and de-duplicates the result. It also updates the crew filter key that the
     * next call sends. A failed response, a caught parse error or any nonzero code without its own
     * exception ends in IOException.
     */
    public static List loadCrewTracksInternal(Boolean useRequirements) throws IOException {
        String phone = AuthManager.getInstance().getStoredPhone();
        String selectedVtmKey = VtmCityManager.getInstance().getSelectedVtmKey();

        // A delay of 0 or less is passed as null. For example, 0.0 becomes null while 1500.0 is
        // passed as 1500.0.
        Double delayMillis =
                CrewListManager.getInstance().getDelayMillis() > 0.0
                        ? Double.valueOf(CrewListManager.getInstance().getDelayMillis()) : null;
        // saveLastUpdateTime rewrites this key after each successful load, so each request carries
        // the earliest last key point time of the previous result.
        String crewFilterKey = CrewListManager.getInstance().getCrewFilterKey();

        Location departureLocation = GeoUtils.getDepartureLocation(false, false);

        long startTime = System.currentTimeMillis(); // время начала запроса;
        String activeCrewId = CrewUtils.getActiveCrewId();
        // The crew type id is used only when no crew is active; with an active crew id it is null.
        String currentCrewTypeId = activeCrewId == null ? CrewUtils.getCurrentCrewTypeId() : null;

        boolean needLimitCrews = isCrewLimitEnabled();
        int pageSize = CrewListManager.getInstance().getCrewPageSize();

        // работа с Bus CrewType
        CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        // A selected bus crew type replaces the derived id with its own. For example, bus type 12
        // sends "12" even when a crew is active.
        boolean isSelectedBusCrewType = (currentCrewType != null) && currentCrewType.isBusType();
        String trueCrewTypeId = isSelectedBusCrewType ? String.valueOf(currentCrewType.getCrewTypeId()) : currentCrewTypeId;
        Response response;
        // Routes mode sends only the city key, the phone and the filter key plus fixed flags, with
        // no delay, location, crew or type parameters.
        if (RoutesState.getInstance().isEnabled()) {
            response = ObsavanApiClient.getInstance().getCrewsTracks(selectedVtmKey,
                    phone,
                    crewFilterKey,
                    null,
                    null,
                    null,
                    null,
                    null,
                    true,
                    true,
                    null,
                    false,
                    true);
        } else {
            // Bus types send the crew type id but no delay, location or active crew, and pass
            // FALSE for requirements whatever useRequirements says.
            if (isSelectedBusCrewType) {
                response = ObsavanApiClient.getInstance().getCrewsTracks(selectedVtmKey,
                        phone,
                        crewFilterKey,
                        null,
                        null,
                        null,
                        null,
                        trueCrewTypeId,
                        true,
                        true,
                        null,
                        Boolean.FALSE,
                        null);
            } else {
                // The normal case sends the delay, the departure point's coordinates when one is
                // known, the active crew or crew type, the limit flag, the page size and
                // useRequirements.
                response = ObsavanApiClient.getInstance().getCrewsTracks(selectedVtmKey,
                        phone,
                        crewFilterKey,
                        delayMillis,
                        departureLocation != null ? departureLocation.getLongitude() : null,
                        departureLocation != null ? departureLocation.getLatitude() : null,
                        activeCrewId,
                        trueCrewTypeId,
                        needLimitCrews,
                        false,
                        pageSize,
                        useRequirements,
                        null);
            }

        }
        long endTime = System.currentTimeMillis(); // время окончания запроса;
        // Stores the elapsed request time in milliseconds rather than a clock time. For example, a
        // start of 1000 and an end of 1350 store 350.
        CrewListManager.getInstance().setLastUpdateTime(endTime - startTime);

        if ((response != null) && response.isSuccessful()) {
            try {
                JsonObject responseBody = (JsonObject) response.body();
                if (responseBody == null) {
                    throw new IOException("response или response.body null");
                }

                int code = responseBody.get("code").getAsInt();

                if (code == 0) {
                    JsonObject data = responseBody.get("data").getAsJsonObject();
                    JsonArray crewsTracksJson = data.get("crews_tracks").getAsJsonArray();
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    Type listType = new TypeToken<ArrayList<CrewTracksResponse>>() {
                    }.getType();
                    List<CrewTracksResponse> crewTracksResponses = gson.fromJson(crewsTracksJson, listType);
                    List<CrewInfo> crewsTracks = new ArrayList<>();
                    CrewInfo crewInfo;

                    for (CrewTracksResponse crewTracksResponse : crewTracksResponses) {
                        crewInfo = new CrewInfo(crewTracksResponse);

                        // contains relies on CrewInfo equality, so a crew listed twice keeps only
                        // its first entry, and the order otherwise follows the response.
                        if (!crewsTracks.contains(crewInfo)) {
                            crewsTracks.add(crewInfo);
                        }
                    }

                    // The read-only view is passed only to saveLastUpdateTime; the caller gets the
                    // modifiable list.
                    List<CrewInfo> unmodifiableCrewsTracks = Collections.unmodifiableList(crewsTracks);

                    saveLastUpdateTime(unmodifiableCrewsTracks);

                    return crewsTracks;
                }

                // These checks run only for nonzero codes. Code 187 and wrong-token codes throw,
                // and other codes fall through to the IOException at the end.
                if (code == 187) {
                    throw new AuthCooldownHelper.AccountBlockedException();
                }

                if (WrongAuthTokenException.isWrongAuthToken(code)) {
                    throw new WrongAuthTokenException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }

        // Reached for failed or null responses, caught parse errors and unhandled codes.
        throw new IOException("response или response.body null");
    }

    /**
     * Stores the result, compactly formatted, as the crew filter key that loadCrewTracksInternal
     * sends next. For example, crews whose last points are at t=5 and t=2 store t=2. A null list,
     * or a list with no usable key points, leaves the key unchanged.
     */
    public static void saveLastUpdateTime(List crewList) {
        String date;

        if (crewList == null) return;

        // earliest time of the last key point over all crews
        Date minDate = null;
        for (Object o : crewList) {
            // A null element stops the scan entirely, so crews after it are ignored. A null last
            // key point below has the same effect.
            if (o == null) {
                break;
            }

            Queue<KeyPoint> crewKeyPoints = ((CrewInfo) o).getCrewKeyPoints();

            try {
                // getLast needs a LinkedList, hence the cast. An empty queue contributes nothing.
                LinkedList<KeyPoint> crewKeyPoints1 = (LinkedList<KeyPoint>) crewKeyPoints;
                if (crewKeyPoints1.size() > 0) {
                    KeyPoint keyPoint = crewKeyPoints1.getLast();
                    if (keyPoint == null) {
                        break;
                    }

                    Date nextDate = keyPoint.getTimeInDateFormat();

                    // compareTo above 0 means the stored date is later, so the smaller date
                    // replaces it.
                    if (minDate == null || minDate.compareTo(nextDate) > 0) {
                        minDate = nextDate;
                    }
                }
            } catch (ClassCastException e) {
                // key points not kept in a linked list are skipped
            }
        }

        if (minDate != null) {
            date = DateTimeHelper.formatCompactDate(minDate);
            CrewListManager.getInstance().setCrewFilterKey(date);
        }
    }

    public static boolean checkDraraRex() {
        // the crew types are only inspected, the check always passes
        ListDraraRex draraRexCache = DraraRexManager.getInstance().getDraraRexCache();

        if (draraRexCache != null) {
            List draraRex = draraRexCache.getDraraRex();

            if (draraRex != null && !draraRex.isEmpty()) {
                draraRex.size();
            }
        }

        return true;
    }

    /**
     * Builds the request's address list from the created order if one exists, otherwise from the
     * uncreated order. The uncreated order is dereferenced without a check, so it must then be
     * non-null. Null entries are skipped, and an order with a null or empty address list
     * contributes one empty placeholder address.
     */
    public static List buildOrderAddresses() {
        ArrayList<AddressAfterCreating> addressesWithNow = new ArrayList<>();
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();

        if (createdOrder != null) {
            List<AddressAfterCreating> addresses = createdOrder.getAddresses();
            if (addresses == null) {
                // The fresh list only keeps the loop below from iterating null. It stays empty, so
                // only the placeholder added to the result appears.
                addresses = new ArrayList<>(1);
                AddressAfterCreating address = new AddressAfterCreating();
                addressesWithNow.add(address);
            } else if (addresses.isEmpty()) {
                AddressAfterCreating address = new AddressAfterCreating();
                addressesWithNow.add(address);
            }

            Iterator i = addresses.iterator();

            while (i.hasNext()) {
                AddressAfterCreating address = (AddressAfterCreating) i.next();
                if (address == null) {
                    continue;
                }
                addressesWithNow.add(address);
            }
        } else {
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
            List<AddressBeforeCreating> addresses = uncreatedOrder.getAddresses();
            if (addresses == null) {
                // Here the placeholder goes into the local list and is converted in the loop below
                // like any other address.
                addresses = new ArrayList<>(1);
                AddressBeforeCreating address = new AddressBeforeCreating();
                addresses.add(address);
            } else if (addresses.isEmpty()) {
                // the empty address goes into the order's own address list
                AddressBeforeCreating address = new AddressBeforeCreating();
                addresses.add(address);
            }

            Iterator i = addresses.iterator();

            while (i.hasNext()) {
                AddressBeforeCreating address = (AddressBeforeCreating) i.next();
                if (address == null) {
                    continue;
                }
                // Each uncreated address is wrapped as an AddressAfterCreating, with the second
                // argument set to true.
                addressesWithNow.add(new AddressAfterCreating(address, true));
            }

            // When the only address is empty, it is moved to the centre of the selected city's
            // circle if that circle is valid, so the request still has a location. This is done
            // only for uncreated orders.
            if (addressesWithNow.size() == 1) {
                AddressAfterCreating address = addressesWithNow.get(0);
                if (address != null && address.isEmptyAddress()) {
                    CityInfo city = VtmCityManager.getInstance().getSelectedCity();
                    if (city != null) {
                        CityInfo.CityCircle cityCircle = city.getCityCircle();
                        if (cityCircle != null && cityCircle.isValid()) {
                            address.setLatitude(cityCircle.getLatitude());
                            address.setLongitude(cityCircle.getLongitude());
                        }
                    }
                }
            }
        }

        return addressesWithNow;
    }

    /**
     * Same flow as loadCarPhoto, but keyed by the crew id through getCrewPhoto. The result still
     * goes into the car photo field and nothing is returned, so callers read crewInfo afterwards.
     */
    public static void loadCrewPhoto(CrewInfo crewInfo, int width, int height) {
        if ((crewInfo != null) && (crewInfo.getId() != 0)) {
            String phone = AuthManager.getInstance().getStoredPhone();
            String id = String.valueOf(crewInfo.getId());
            Response response = ObsavanApiClient.getInstance().
                    getCrewPhoto(phone, id, width, height);

            if ((response != null) && response.isSuccessful()) {
                try {
                    JsonObject responseBody = (JsonObject) response.body();
                    if (responseBody == null) {
                        crewInfo.setCarPhoto(null);
                        return;
                    }

                    int code = responseBody.
                            get("code").getAsInt();

                    if (code == 187) {
                        throw new AuthCooldownHelper.AccountBlockedException();
                    }

                    if (code == 0) {
                        JsonObject data = responseBody.get("data").getAsJsonObject();
                        String car_photo = data.
                                get("car_photo").getAsString();
                        if (!TextUtils.isEmpty(car_photo)) {
                            crewInfo.setCarPhoto(car_photo);
                            return;
                        }
                    } else if (code == 107) {
                        crewInfo.setCarPhoto("No photo");
                        return;
                    }
                } catch (JsonParseException | IllegalStateException e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }

            crewInfo.setCarPhoto(null);
        }
    }

    /**
     * Blocking request for crew coordinates. Code 0 maps crews_info into CrewInfo objects, and
     * codes 187, 109 and wrong-token codes throw their own exceptions. Every other outcome,
     * including a caught parse error, ends in IOException.
     */
    public static List loadCrewsCoords(Boolean lite) throws IOException {
        String phone = AuthManager.getInstance().getStoredPhone();
        Response response = ObsavanApiClient.getInstance().
                getCrewsCoords(phone, lite);

        if ((response != null) && response.isSuccessful()) {
            try {
                JsonObject responseBody = (JsonObject) response.body();

                if (responseBody == null) {
                    throw new IOException();
                }

                int code = responseBody.
                        get("code").getAsInt();

                if (code == 0) {
                    JsonObject data =
                            responseBody.get("data").getAsJsonObject();
                    JsonArray crewsInfoJson =
                            data.get("crews_info").getAsJsonArray();

                    // Final, transient and static fields are excluded, so only plain instance
                    // fields are filled from the JSON. Every Gson mapping in this class uses the
                    // same settings.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL,
                                    Modifier.TRANSIENT,
                                    Modifier.STATIC)
                            .create();

                    Type listType = new TypeToken<ArrayList<CrewInfo>>() {
                    }.getType();

                    return gson.fromJson(crewsInfoJson, listType);
                } else if (code == 187) {
                    throw new AuthCooldownHelper.AccountBlockedException();
                } else if (code == 109) {
                    throw new AuthCooldownHelper.PhoneBlockedException();
                } else if (WrongAuthTokenException.isWrongAuthToken(code)) {
                    throw new WrongAuthTokenException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }

        throw new IOException();
    }

    /**
     * Keeps a crew when it is not "on_break" and its group's membership in the JaldaTo group ids
     * matches the current mode. With ids [5] and the mode off, a crew in group 5 is dropped and
     * one in group 7 is kept; with the mode on, the reverse happens. Null entries are skipped, and
     * a null list gives an empty list.
     */
    public static List filterCrewsByCrewGroup(final List crews) {
        List jaldaToIds = DraraRexManager.getInstance().getJaldaToIds();

        final boolean isJaldaTo = isJaldaToActive();

        CrewInfo crewIndo;
        final List list = new ArrayList();

        if (crews != null) {
            for (Object o : crews) {
                // Every element must be a CrewInfo; any other type throws ClassCastException.
                crewIndo = ((CrewInfo) o);

                if (crewIndo != null
                        && isJaldaTo == jaldaToIds.
                        contains(Integer.valueOf(crewIndo.getCrewGroupId()))
                        && !crewIndo.getState().equals("on_break")) {
                    list.add(crewIndo);
                }
            }
        }

        return list;
    }

    /**
     * Gives the same result as isJaldaToEnabled, written as a nested check.
     */
    public static boolean isJaldaToActive() {
        if (JaldaToRepository.getInstance().canCreateBundle()) {
            return JaldaToRepository.getInstance().isJaldaToAvailable()
                    && DraraRexManager.getInstance().getCurrentCrewType() != null
                    && DraraRexManager.getInstance().getCurrentCrewType().isJaldaTo();
        }

        return false;
    }

    /**
     * True only when bundles can be created, JaldaTo is available, and the current crew type
     * exists and is a JaldaTo type.
     */
    public static boolean isJaldaToEnabled() {
        return JaldaToRepository.getInstance().canCreateBundle()
                && JaldaToRepository.getInstance().isJaldaToAvailable()
                && DraraRexManager.getInstance().getCurrentCrewType() != null
                && DraraRexManager.getInstance().getCurrentCrewType().isJaldaTo();
    }

    /**
     * Drops crews in the JaldaTo groups regardless of mode. Unlike the other two filters, it keeps
     * crews that are on break.
     */
    public static List filterOutCrewGroups(final List crews) {
        List jaldaToIds = DraraRexManager.getInstance().getJaldaToIds();

        CrewInfo crewIndo;
        final List list = new ArrayList();

        if (crews != null) {
            for (Object o : crews) {
                crewIndo = ((CrewInfo) o);

                if (crewIndo != null &&
                        !jaldaToIds.
                                contains(crewIndo.getCrewGroupId())) {
                    list.add(crewIndo);
                }
            }
        }

        return list;
    }

    /**
     * Same rule as filterCrewsByCrewGroup, but the mode comes from isJaldaToEnabled.
     */
    public static List filterCrewsByJaldaTo(final List crews) {
        List jaldaToIds = DraraRexManager.getInstance().getJaldaToIds();

        final boolean isJaldaTo = isJaldaToEnabled();

        CrewInfo crewIndo;
        final List list = new ArrayList();

        if (crews != null) {
            for (Object o : crews) {
                crewIndo = ((CrewInfo) o);

                if (crewIndo != null
                        && isJaldaTo == jaldaToIds.
                        contains(Integer.valueOf(crewIndo.getCrewGroupId()))
                        && !crewIndo.getState().equals("on_break")) {
                    list.add(crewIndo);
                }
            }
        }

        return list;
    }

    /**
     * Fills the driver photo of crewInfo, which must be non-null because its driver id is read
     * first. The one size is used for both width and height. Code 0 with a non-empty driver_photo
     * stores the photo, code 119 stores "No photo" and code 187 throws. Everything else stores
     * null.
     */
    public static CrewInfo loadDriverPhoto(CrewInfo crewInfo, int size) {
        String phone = AuthManager.getInstance().getStoredPhone();
        String driverId = String.valueOf(crewInfo.getDriverId());
        Response response = ObsavanApiClient.getInstance().
                getDriverPhoto(phone, driverId, size, size);

        if ((response != null) && response.isSuccessful()) {
            try {
                JsonObject responseBody = (JsonObject) response.body();

                if (responseBody == null) {
                    crewInfo.setDriverPhoto(null);
                    return crewInfo;
                }

                int code = responseBody.
                        get("code").getAsInt();

                if (code == 0) {
                    JsonObject data = responseBody.get("data").getAsJsonObject();
                    String driver_photo = data.
                            get("driver_photo").getAsString();
                    if (!TextUtils.isEmpty(driver_photo)) {
                        crewInfo.setDriverPhoto(driver_photo);
                        return crewInfo;
                    }

                } else if (code == 187) {
                    throw new AuthCooldownHelper.AccountBlockedException();
                } else if (code == 119) {
                    crewInfo.setDriverPhoto("No photo");
                    return crewInfo;
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }

        crewInfo.setDriverPhoto(null);
        return crewInfo;
    }

    /**
     * Returns the driver photo string, and code 187 throws. A driver id of 0, an empty stored
     * phone, a failed response, an unknown code or a caught parse error returns null. Code 119, or
     * an empty photo with code 0, returns "No photo".
     */
    public static String fetchDriverPhotoUrl(int driverId, int width, int height) {
        if (driverId == 0) {
            return null;
        } else {
            String phone = AuthManager.getInstance().getStoredPhone();
            if (TextUtils.isEmpty(phone)) {
                return null;
            } else {
                String driverIdString = String.valueOf(driverId);
                Response response = ObsavanApiClient.getInstance().getDriverPhoto(phone, driverIdString, width, height);
                if (response != null && response.isSuccessful()) {
                    try {
                        JsonObject responseBody = (JsonObject) response.body();
                        if (responseBody != null) {
                            int code = responseBody.get("code").getAsInt();
                            if (code == 0) {
                                JsonObject data = responseBody.get("data").getAsJsonObject();
                                String driver_photo = data.get("driver_photo").getAsString();
                                if (!TextUtils.isEmpty(driver_photo)) {
                                    return driver_photo;
                                }

                                return "No photo";
                            } else if (code == 187) {
                                throw new AuthCooldownHelper.AccountBlockedException();
                            } else if (code == 119) {
                                return "No photo";
                            }
                        }
                    } catch (JsonParseException | IllegalStateException e) {
                        ErrorLogger.getInstance().logError(e);
                    }
                }

                return null;
            }
        }
    }

    /**
     * Polls coordinates every 30 seconds and removes crews in the JaldaTo groups. withRequirements
     * is sent as the lite flag of getCrewsCoords.
     */
    public static Flowable crewsPollingFlow(Boolean withRequirements) {
        return Flowable.
                defer(() -> pollCrewsCoordsPublisher(withRequirements)).
                map((List list) -> filterOutCrewGroups(list));
    }

    /**
     * Requests optimal crews for the created order. If there is no created order, its id is 0 or
     * less, or no phone is stored, no request is made and the null response leads straight to
     * IOException.
     */
    public static List loadOptimalCrews() throws IOException {
        String phone = AuthManager.getInstance().getStoredPhone();
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        long orderId = createdOrder != null ? createdOrder.getOrderId() : 0L;
        JsonObject bodyJson = null;
        if (orderId > 0L) {
            bodyJson = buildOrderIdJson(orderId);
        }

        Response response = null;
        if (phone != null && bodyJson != null) {
            response = ObsavanApiClient.getInstance().getOptimalCrews(phone, bodyJson);
        }

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseBody = (JsonObject) response.body();
                if (responseBody == null) {
                    throw new IOException();
                }

                int code = responseBody.get("code").getAsInt();
                if (code == 0) {
                    JsonObject data = responseBody.get("data").getAsJsonObject();
                    JsonArray crewsInfoJson = data.get("crews_info").getAsJsonArray();
                    Gson gson = (new GsonBuilder()).excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                    Type listType = (new TypeToken<ArrayList<CrewInfo>>() {
                    }).getType();
                    return (List) gson.fromJson(crewsInfoJson, listType);
                }

                if (code == 187) {
                    throw new AuthCooldownHelper.AccountBlockedException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logError(e);
            }
        }

        throw new IOException();
    }

    /**
     * Posts the body from buildAvailableCrewsRequest to the same endpoint as loadOptimalCrews.
     * Code 0 returns the mapped crews, and codes 187, 109 and wrong-token codes throw their own
     * exceptions. Any other code, a null body or a failed response throws IOException, and a parse
     * error is logged before it does too.
     */
    public static List fetchAvailableCrews(boolean withRequirements, int bookingMinutes) throws IOException {
        String phone = AuthManager.getInstance().getStoredPhone();
        JsonObject body = buildAvailableCrewsRequest(withRequirements, bookingMinutes);
        Response response = ObsavanApiClient.getInstance().getOptimalCrews(phone, body);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseBody = (JsonObject) response.body();
                if (responseBody == null) {
                    throw new IOException();
                } else {
                    int code = responseBody.get("code").getAsInt();
                    if (code == 187) {
                        throw new AuthCooldownHelper.AccountBlockedException();
                    } else if (code == 0) {
                        JsonObject data = responseBody.get("data").getAsJsonObject();
                        JsonArray crewsInfoJson = data.get("crews_info").getAsJsonArray();
                        Gson gson = (new GsonBuilder()).excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                        Type listType =
                                (new TypeToken<ArrayList<CrewInfo>>() {
                                }).getType();
                        return (List) gson.fromJson(crewsInfoJson, listType);
                    } else if (WrongAuthTokenException.isWrongAuthToken(code)) {
                        throw new WrongAuthTokenException();
                    } else if (code == 109) {
                        throw new AuthCooldownHelper.PhoneBlockedException();
                    } else {
                        throw new IOException();
                    }
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logError(e);
                throw new IOException();
            }
        } else {
            throw new IOException();
        }
    }

    /**
     * Produces {"order_id": orderId}. A null return means loadOptimalCrews sends no request.
     */
    public static JsonObject buildOrderIdJson(long orderId) {
        try {
            JsonObject bodyJson = new JsonObject();
            bodyJson.addProperty("order_id", orderId);
            return bodyJson;
        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().logError(e);
            return null;
        }
    }

    /**
     * Fills an AvailableCrewInfoRequest from the uncreated order, the current client and the
     * selected crew type, then appends requirements as JSON. Addresses, time, comment, duration
     * and client id are set only when an uncreated order exists.
     */
    public static JsonObject buildAvailableCrewsRequest(boolean needCrewGroups, int orderDurationMinutes) {
        RequirementsRepository requirementsManager = RequirementsRepository.getInstance();
        AvailableCrewInfoRequest body = new AvailableCrewInfoRequest();
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        CrewType selectedCrewType = DraraRexManager.getInstance().getCurrentCrewType();
        // A fixed locale keeps the time text independent of the device locale.
        DateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        if (uncreatedOrder != null) {
            ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
            if (clientInfo != null) {
                body.clientId = clientInfo.getId();
            }

            body.addresses = buildOrderAddresses();
            // The pattern gives 14 digits: year first, then month, day, hour, minute and second.
            body.sourceTime = yyyyMMddHHmmss.format(uncreatedOrder.getDepartureTimeInDateFormat());
            body.sourceTimeIsNow = uncreatedOrder.isDepartureTimeNow();
            body.comment = uncreatedOrder.getComment();
            // A duration of 0 or less is left unset. A positive value is multiplied by 60, so 15
            // is sent as 900.
            if (orderDurationMinutes > 0) {
                body.durationMinutes = orderDurationMinutes * 60;
            }
        }

        // checkDraraRex always returns true, so the crew group is sent whenever needCrewGroups is
        // set and the crew type is real rather than fake.
        if (selectedCrewType != null && !(selectedCrewType instanceof FakeCrewType) && needCrewGroups && checkDraraRex()) {
            body.crewGroupId = selectedCrewType.getCrewTypeId();
        }

        // The body is serialized and parsed back into a JsonObject so that requirements can be
        // appended as JSON.
        Gson gson = (new GsonBuilder()).excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        String json = gson.toJson(body);
        JsonObject requestBody = JsonParser.parseString(json).getAsJsonObject();
        if (selectedCrewType != null && !(selectedCrewType instanceof FakeCrewType)) {
            // The requirements filtered for the crew type are used when there are any; otherwise
            // the sorted copy for that type is sent.
            List requirements = requirementsManager.getRequirementsFiltered(selectedCrewType, false, false);
            if (requirements == null || requirements.isEmpty()) {
                requirements = requirementsManager.getSortedCopy(selectedCrewType);
            }

            // Requirements are written under "attribute_values". A missing or fake crew type adds
            // none.
            requestBody = new PollsManager().addRequirements(requestBody, requirements, "attribute_values", null, false, false);
        }

        return requestBody;
    }
}
