package jaldato;

import app.order.OrderFacade;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.application_provider.models.ApiVersion;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderCrewHelper;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderManager;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderUtils;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.RequirementState;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.orders_history_provider.internal.OrderHistorySettings;
import com.zenrenix.obsavan.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.special_transport_provider.internal.FinishedBundlesStore;
import com.zenrenix.obsavan.provider.special_transport_provider.internal.JaldaToFlags;
import com.zenrenix.obsavan.provider.special_transport_provider.internal.JaldaToHelper;
import com.zenrenix.obsavan.provider.special_transport_provider.internal.JaldaToLoader;
import com.zenrenix.obsavan.provider.special_transport_provider.internal.JaldaToManager;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CreateOrderBundleRequest;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CreateOrderBundleResponse;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CreatedBundleStateResponse;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToParams;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToStatus;
import com.zenrenix.obsavan.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;
import com.zenrenix.obsavan.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.subjects.PublishSubject;

import app.analytics.AnalyticsManager;
import config.AuthManager;
import clientinfo.ClientInfoManager;
import crews.CrewListManager;
import app.drararex.DraraRexManager;
import logging.ErrorLogger;
import app.order2.OrderPreferences;
import app.ordertime.OrderTimeManager;
import app.payment.PaymentManager;
import app.polls.PollStore;
import app.promotion.PromoCodeController;
import app.session.ReferralData;
import requirements.RequirementsRepository;
import app.vtm.selection.VtmCityManager;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The fields are public and are mostly read and written without a lock; only getInstance,
 * setCurrentOrderId and updateOrderInCache synchronize, all on the class object.
 */
public class JaldaToRepository {
    /**
     * Volatile, so the unlocked first check in getInstance sees either null or a fully constructed
     * instance.
     */
    public static volatile JaldaToRepository instance;
    /**
     * Cached list of work types; loadWorkTypesAsync returns it without a network call while it is
     * non-empty, and setWorkTypes replaces it.
     */
    public List workTypes;
    /**
     * Compared by isBundleChanged against freshly loaded cars; cleared by setMultiStop(false),
     * onBundleCreated, resetOrderState, resetSelection and resetWorkType.
     */
    public WorkType selectedWorkType;
    /**
     * Changed only through setMultiStop when building new orders, so its side effects run on each
     * real change.
     */
    public boolean isMultiStop;
    /**
     * Car selection loaded by loadCarsAsync; addTransportItem and removeTransportItem edit its
     * item list, and createOrderBundleAsync refuses to run while it is null.
     */
    public CarsForOrderBundle bundle;
    /**
     * Recomputed after each add or remove; while true, setCrewBundle empties the item list of
     * every newly loaded bundle, so a selection the user emptied stays empty across reloads.
     */
    public boolean isTransportEmpty;
    /**
     * The bundle being shown; updateBundleList and updateBundleMap re-resolve it from bundleId
     * after each sync, and it is the key used to read its orders from bundleOrders.
     */
    public OrderBundle orderBundle;
    /**
     * Order picked from the current bundle's orders by JaldaToHelper.findMatchingOrder; it is
     * separate from getCurrentOrder, which reads ordersById by currentOrderId.
     */
    public JaldaToOrder2 order;
    /**
     * Set by onBundleCreated or setOrderBundleId and reset to 0 by resetSelection;
     * loadOrderBundlesLocal reads it on every poll tick.
     */
    public long bundleId;
    /**
     * Cache behind loadRequirementsAsync; a forced refresh clears this list in place before
     * reloading.
     */
    public List requirements;
    public JaldaToOrder2 lastOrder;
    public BundlesHistoryItem historyItem;
    public boolean isOrderCreated;
    /**
     * Bundle orders stored by loadBundleById through setSavedOrders.
     */
    public List bundlesHistory;
    /**
     * Key into ordersById for the current order; values of 0 or below mean there is none.
     */
    public long currentOrderId;
    public long tempOrderId;
    /**
     * Read and rewritten by getCreateTimeString; while null, that method formats a time instead.
     */
    public String shortCode;
    /**
     * Whether the latest state update had crew coordinates; written only by updateCrewErrorCount.
     */
    public boolean hasCrewTracks;
    public boolean isJaldaToSelected;
    /**
     * Count of consecutive state updates without crew coordinates; shouldRetryLoadCrew reads it
     * against a threshold of 3.
     */
    public int failedCrewAttempts;
    public boolean isCacheCleared = false;
    /**
     * Emits a CarsForOrderBundle from setCrewBundle whenever isBundleChanged reports that the
     * loaded cars differ from the order being built.
     */
    public final PublishSubject eventBus = PublishSubject.create();
    /**
     * Sent as need_custom_validate in every update body from buildOrderJson; setCustomValidate
     * writes it together with the draft's auto-accept flag.
     */
    public boolean needCustomValidate = true;
    /**
     * Maps each OrderBundle object to the list of its orders, so lookups depend on OrderBundle's
     * equals and hashCode; the sync helpers return a map that is assigned back here.
     */
    public ConcurrentHashMap bundleOrders = new ConcurrentHashMap<>();
    /**
     * Performs every network request made here; its methods block and are only called inside
     * fromCallable, fromAction or map steps.
     */
    public final JaldaToManager manager = new JaldaToManager();
    /**
     * Its order count is the first argument of the bundles-history request in loadBundleRequests.
     */
    public final OrderHistorySettings sequenceGenerator = new OrderHistorySettings();
    /**
     * Draft parameters of the order being built; onOrderCreated swaps in a fresh instance after a
     * successful creation, and each setter below does nothing while it is null.
     */
    public JaldaToParams bundleState = new JaldaToParams();
    /**
     * Order cache keyed by order id; updateOrderCache and updateOrdersCache rebuild it from server
     * lists, and buildOrderFromResponse replaces the current entry on each poll.
     */
    public HashMap ordersById = new HashMap<>();

    /**
     * Last map step of updateOrderAsync; hands the same result object on to the subscriber.
     */
    public static UpdatedOrder.UpdateResult handleUpdateResult(UpdatedOrder.UpdateResult result) {
        if (result.code == 135) {
            OrderForCreatingResponse response = new OrderForCreatingResponse();
            response.code = result.code;
            OrderForCreatingResponse.Data data = new OrderForCreatingResponse.Data();
            data.message = result.message;
            data.canCreateOrder = result.canCreateOrder;
            response.data = data;
        }
        return result;
    }

    /**
     * Runs after removeBundleAsync completes; stamps the city with the current clock time only
     * when isCityTimeExpiring returns false.
     */
    public static void ensureInitialTime() {
        if (!VtmCityManager.getInstance().isCityTimeExpiring()) {
            Date now = new Date();
            VtmCityManager.getInstance().setCityTimestamp(now.getTime());
        }
    }

    /**
     * flatMap step of createOrderAsync: hands the draft addresses and the creation response to
     * SavedAddressesProvider, whose emitted response goes on to onOrderCreated.
     */
    public static SingleSource createSavedAddresses(List addresses, OrderForCreatingResponse response) {
        return SavedAddressesProvider.getInstance().applyOrderResponse(addresses, response);
    }

    /**
     * Double-checked locking: the unlocked check skips the lock once the instance exists, and the
     * second check inside the lock stops two threads from each creating one.
     */
    public static JaldaToRepository getInstance() {
        if (instance == null) {
            synchronized (JaldaToRepository.class) {
                if (instance == null) {
                    instance = new JaldaToRepository();
                }
            }
        }
        return instance;
    }

    // Строки вида yyyyMMdd превращаются в даты на начало дня
    public static List parseDates(List dateStrings) {
        if (!ArrayUtils.isNullOrEmpty(dateStrings)) {
            List result = new ArrayList<>();
            // SimpleDateFormat is not thread-safe, so each call builds its own; parsing uses the
            // device's default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            for (String dateStr : (List<String>) dateStrings) {
                if (dateStr != null && !dateStr.isEmpty()) {
                    try {
                        Date parsed = sdf.parse(dateStr);
                        if (parsed != null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(parsed);
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            result.add(cal);
                        }
                    } catch (Exception e) {
                        ErrorLogger.getInstance().logException(e);
                    }
                }
            }
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * Builds the requirement list to send for an order by overlaying pending edits on the stored
     * requirements and then removing deleted ones. The list that getRequirements returned is
     * changed in place rather than copied here. For example, stored [id 1 = x] with pending [id 1
     * = y] gives id 1 = y. If pending also holds id 2, it is appended when no equal element is
     * already present. A null order gives null, and so does a null stored list when nothing is
     * pending or removed.
     */
    public static List mergeRequirementStates(JaldaToOrder2 order) {
        if (order != null) {
            // Called first for its effect on the order; its return value is not used here.
            order.resolveCrewType();
            List requirements = order.getRequirements();
            List pendingRequirements = order.getPendingRequirements();
            List removed = order.getRemovedRequirements();
            if (requirements != null && !requirements.isEmpty() && pendingRequirements != null && !pendingRequirements.isEmpty()) {
                // Every stored entry is compared with every pending one, so a pending id that
                // appears twice leaves the values of its last occurrence.
                for (RequirementState req : (List<RequirementState>) requirements) {
                    for (RequirementState pending : (List<RequirementState>) pendingRequirements) {
                        if (req.getId() == pending.getId()) {
                            req.setBooleanValue(pending.getBooleanValue());
                            req.setNumberValue(pending.getNumberValue());
                            req.setStringValue(pending.getStringValue());
                        }
                    }
                }
            }
            // Creates a list only when the add or remove loops below will run, so those loops
            // always have a list to change.
            if (requirements == null && (pendingRequirements != null && !pendingRequirements.isEmpty() || removed != null && !removed.isEmpty())) {
                requirements = new ArrayList<>();
            }
            if (pendingRequirements != null && !pendingRequirements.isEmpty()) {
                for (RequirementState pending : (List<RequirementState>) pendingRequirements) {
                    // contains uses RequirementState.equals, so a pending entry equal to a stored
                    // one is not added a second time.
                    if (pending != null && !requirements.contains(pending)) {
                        requirements.add(pending);
                    }
                }
            }
            if (removed != null && !removed.isEmpty()) {
                for (RequirementState item : (List<RequirementState>) removed) {
                    if (item != null) {
                        // Removal also goes through equals, and removes only the first matching
                        // element.
                        requirements.remove(item);
                    }
                }
            }
            return requirements;
        }
        return null;
    }

    /**
     * Casts root to JsonObject, so a non-object element throws ClassCastException. The object
     * passed in is changed and returned rather than copied. A null array from OrderManager leaves
     * the key out, and a null root gives null.
     */
    public static JsonObject addRequirementsArray(JsonElement root, List requirements, String key, List pendingRequirements, boolean forceCheckbox, boolean useNumby) {
        if (root != null) {
            JsonObject rootCopy = (JsonObject) root;
            JsonArray array = OrderManager.buildRequirementsArray(requirements, pendingRequirements, forceCheckbox, useNumby);
            if (array != null) {
                rootCopy.add(key, array);
            }
            return rootCopy;
        }
        return null;
    }

    /**
     * Blocking load, so callers run it inside Single.fromCallable, which turns the IOException
     * into onError.
     */
    public static CarsForOrderBundle loadCarsForOrderBundle(String phone, String vtmKey) throws IOException {
        return JaldaToLoader.loadCarsForOrderBundle(phone, vtmKey);
    }

    /**
     * Fallback used by buildOrderJson when the combined requirement list for the crew type is
     * empty; it adds the array from buildRequirementsJson under key and changes root in place.
     */
    public static JsonObject addAttributesRequirements(JsonElement root, String key, JaldaToOrder2 order) {
        if (root != null) {
            JsonObject rootCopy = (JsonObject) root;
            JsonArray array = buildRequirementsJson(order);
            if (array != null) {
                rootCopy.add(key, array);
            }
            return rootCopy;
        }
        return null;
    }

    /**
     * Builds requirement JSON from the network catalogue, keeping only the entries the order
     * already has states for. Each entry becomes an id plus one typed field whose value is
     * CreateOrderBundleRequest.NULL_VALUE. Each of these returns null instead of an empty array,
     * so callers leave the key out: a missing catalogue, an empty catalogue, a null order, an
     * order with no states, no matches, or only matches with an unknown value type. For example, a
     * state matching a NUM catalogue entry with id 7 yields {"id":7,"num_value":NULL_VALUE}.
     */
    public static JsonArray buildRequirementsJson(JaldaToOrder2 order) {
        ListRequirements list = RequirementsRepository.getInstance().getNetworkRequirements();
        if (list == null) {
            return null;
        }
        List<Requirement> requirements = list.getRequirements();
        if (requirements != null && !requirements.isEmpty()) {
            if (order == null) {
                return null;
            }
            List requirementStates = order.getRequirements();
            if (requirementStates != null && !requirementStates.isEmpty()) {
                List matchingRequirements = new ArrayList<>();
                for (RequirementState state : (List<RequirementState>) requirementStates) {
                    for (Requirement req : requirements) {
                        if (state.isTheSameRequirement(req)) {
                            matchingRequirements.add(new Requirement(req));
                            // Only the first catalogue entry matching a state is taken; two states
                            // that match the same entry still add two copies.
                            break;
                        }
                    }
                }
                if (!matchingRequirements.isEmpty()) {
                    JsonArray result = new JsonArray();
                    for (Requirement req : (List<Requirement>) matchingRequirements) {
                        Requirement.Value value = req.getValue();
                        if (value != null && value.getValueType() != null) {
                            JsonObject requirementJson = new JsonObject();
                            requirementJson.addProperty("id", req.getRequirementId());
                            // BOOL, STR and the three numeric kinds each pick their own field
                            // name; any other value type adds nothing for that requirement.
                            switch (value.getValueType()) {
                                case BOOL:
                                    requirementJson.addProperty("bool_value", CreateOrderBundleRequest.NULL_VALUE);
                                    result.add(requirementJson);
                                    break;
                                case NUM:
                                case NUM_LIST:
                                case ENUM:
                                    requirementJson.addProperty("num_value", CreateOrderBundleRequest.NULL_VALUE);
                                    result.add(requirementJson);
                                    break;
                                case STR:
                                    requirementJson.addProperty("str_value", CreateOrderBundleRequest.NULL_VALUE);
                                    result.add(requirementJson);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (!result.isEmpty()) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Blocking load, run by loadWorkTypesAsync inside fromCallable.
     */
    public static List loadWorkTypes(String phone, String vtmKey) throws IOException {
        return JaldaToLoader.loadWorkTypes(phone, vtmKey);
    }

    /**
     * Acts on the bundle-selected field order, not on the cached current order. A missing order or
     * an empty stored phone comes back as Single.error at call time. The finishOrderRequest call
     * itself runs only when the Single is subscribed.
     */
    public Single deleteJaldaToOrderAsync() {
        JaldaToOrder2 order = getOrder();
        if (order == null) {
            ErrorLogger.getInstance().logError(OrderFacade.class, "Не удалось удалить заказ, так как его нет");
            return Single.error(new IllegalArgumentException("parameter error"));
        }
        String phone = AuthManager.getInstance().getStoredPhone();
        if (phone != null && !phone.isEmpty()) {
            return Single.fromCallable(() -> deleteJaldaToOrder(order, phone));
        }
        return Single.error(new IllegalArgumentException("auth token cannot be empty"));
    }

    /**
     * Reports the draft's auto-accept flag, and false when there is no draft.
     */
    public boolean isSubmitted() {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            return state.isAutoAccept();
        }
        return false;
    }

    /**
     * Map step of createOrderStream. The assignment inside the argument runs first, so
     * findMatchingOrder already sees the response stored under bundleId in the refreshed map. It
     * then re-picks order from that map, orderBundle and the previous order. The response is
     * passed through unchanged.
     */
    public final List updateBundleOrders(List response) {
        this.order = JaldaToHelper.findMatchingOrder(
                this.bundleOrders = JaldaToHelper.putOrdersForBundle(response, this.bundleOrders, this.bundleId),
                this.orderBundle, this.order);
        return response;
    }

    /**
     * The body is built at call time from the order's change type, so later edits to the order do
     * not change it. The update request runs on subscription, and the saved addresses are then
     * updated from the result before it reaches handleUpdateResult.
     */
    public Single updateOrderAsync(JaldaToOrder2 order) {
        JsonObject body = buildOrderJson(order);
        return Single.fromCallable(() -> updateOrderRequest(body))
                .flatMap(result -> saveUpdatedAddresses(order, result))
                .map(result -> handleUpdateResult((UpdatedOrder.UpdateResult) result));
    }

    public void generateNewUuid() {
        if (this.bundleState != null) {
            UUID newUuid = UUID.randomUUID();
            this.bundleState.setUuid(newUuid);
        }
    }

    /**
     * Decides whether a route still has to be drawn. With a current order this is true when it
     * canEdit, or when it has more than one address, all of them with coordinates, and no
     * positions yet. The draft is not looked at in that case. Without a current order the same
     * address test uses the draft together with the preliminary route for the selected crew type.
     * For example, two draft addresses with coordinates and an empty route give true, while a
     * single address gives false.
     */
    public boolean needsRouteConfirmation() {
        JaldaToOrder2 order = getCurrentOrder();
        boolean result = false;
        if (order != null) {
            boolean canEdit = order.getCanEdit();
            List addresses = order.getAddresses();
            MapGeoPosition[] positions = order.getPositions();
            return canEdit || addresses != null && addresses.size() > 1 && order.hasAllAddressesWithCoordinates()
                    && (positions == null || positions.length == 0);
        }
        JaldaToParams state = this.bundleState;
        if (state != null) {
            List addresses = state.getAddresses();
            OrderPreliminaryInfo prelim = OrderFacade.getInstance().getPreliminaryInfo();
            if (prelim != null && addresses != null && !addresses.isEmpty()) {
                MapGeoPosition[] route = prelim.getRouteByCrewGroup(DraraRexManager.getInstance().getCurrentCrewType());
                if (addresses.size() > 1 && this.bundleState.hasAllCoordinates() && (route == null || route.length == 0)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Called on every tick of getBundleStateStream; the three true flags are passed to
     * getBundleState unchanged.
     */
    public final CreatedBundleStateResponse loadBundleState(String orderId, Long trigger) throws IOException {
        return this.manager.getBundleState(orderId, true, true, true);
    }

    public boolean isJaldaToAllowedNow() {
        return JaldaToFlags.isClientFinishedStateEnabled();
    }

    /**
     * Returns the first cached work type whose id equals the shown bundle's type id, or null when
     * there is no bundle, no list or no match.
     */
    public WorkType getCurrentWorkType() {
        if (this.orderBundle != null) {
            List types = this.workTypes;
            if (types != null && !types.isEmpty()) {
                for (WorkType type : (List<WorkType>) this.workTypes) {
                    if (type != null && type.getId() == this.orderBundle.getTypeId()) {
                        return type;
                    }
                }
            }
        }
        return null;
    }

    public boolean isOrderCreated() {
        return this.isOrderCreated;
    }

    /**
     * Turns a polled state response into a new order object while carrying client-side data over
     * from the cached current order. That data includes photos, the start date, changed
     * attributes, the timezone, the cancel reason and crew tracks. It also works out positions,
     * pendingSync and the offline flag. The new object goes back into the cache under
     * currentOrderId, the crew-coordinate counter is updated, and a create time is stored the
     * first time the order is seen. The method returns whatever getCurrentOrder yields afterwards.
     */
    public final JaldaToOrder2 buildOrderFromResponse(CreatedBundleStateResponse response) throws ParseException {
        // Throwing here ends the polling Flowable of getBundleStateStream with an error.
        if (response == null) {
            throw new IllegalStateException("order state is null or empty");
        }
        JaldaToOrder2 newOrder = new JaldaToOrder2(response);
        JaldaToOrder2 currentOrder = getCurrentOrder();
        LatLng newPos = null;
        String photoUrl = currentOrder != null && getCurrentOrder().getCrewInfo() != null
                ? getCurrentOrder().getCrewInfo().getCarPhoto() : null;
        // Copied into a new list so that setChangedAttributes below does not share the cached
        // order's list.
        List oldChanges;
        if (getCurrentOrder() != null && getCurrentOrder().getChangedAttributes() != null
                && !getCurrentOrder().getChangedAttributes().isEmpty()) {
            oldChanges = new ArrayList<>(getCurrentOrder().getChangedAttributes());
        } else {
            oldChanges = null;
        }
        // Photos are carried over only once the cached order has a state other than NEW; before
        // that the new order keeps the photos from the response.
        if (getCurrentOrder() != null && getCurrentOrder().getState() != null
                && getCurrentOrder().getState() != JaldaToStatus.NEW) {
            CrewInfo crew = getCrewInfo();
            String driverPhoto;
            if (crew != null) {
                driverPhoto = crew.getDriverPhoto();
                photoUrl = crew.getCarPhoto();
            } else {
                driverPhoto = null;
            }
            // The car photo and crew group are kept only when the crew id matches, and the driver
            // photo only when the driver id matches, so a change of crew or driver drops the old
            // photos.
            if (newOrder.getCrewInfo() != null && crew != null && crew.getId() == newOrder.getCrewInfo().getId()) {
                newOrder.getCrewInfo().setCarPhoto(photoUrl);
                newOrder.getCrewInfo().setCrewGroupId(response.getCrewGroup());
            }
            if (newOrder.getCrewInfo() != null && crew != null && crew.getDriverId() == newOrder.getCrewInfo().getDriverId()) {
                newOrder.getCrewInfo().setDriverPhoto(driverPhoto);
            }
        }
        if (getCurrentOrder() != null && getCurrentOrder().getStartDate() != null) {
            newOrder.setStartDate(getCurrentOrder().getStartDate());
        }
        if (oldChanges != null && !oldChanges.isEmpty()) {
            newOrder.setChangedAttributes(oldChanges);
        }
        // Order matters: the timezone is first copied from the cache or the draft, and then
        // cleared if the first address has moved, so the clearing wins.
        copyDepartureTimezone(newOrder);
        clearChangedCoordinates(getCurrentOrder(), newOrder);
        Location lastLoc = getLastLocation();
        // A location with a latitude or longitude of exactly 0.0 counts as missing and is not
        // copied.
        if (lastLoc != null && lastLoc.getLatitude() != 0.0 && lastLoc.getLongitude() != 0.0) {
            newOrder.setCurrentLocation(lastLoc);
        }
        // The route is written onto the cached order object; when the addresses are unchanged, the
        // next step copies those positions into the new order.
        if (response.getRoute() != null && needsRouteConfirmation() && getCurrentOrder() != null) {
            getCurrentOrder().setPositions(response.getRoute());
        }
        if (getCurrentOrder() != null) {
            // Changed addresses drop the positions so the route is drawn again, and set canEdit to
            // true; unchanged addresses keep the cached positions and the constructor's canEdit.
            boolean changed = isOrderChanged(getCurrentOrder(), newOrder);
            if (!changed) {
                newOrder.setPositions(getCurrentOrder().getPositions());
            } else {
                newOrder.setPositions(null);
                newOrder.setCanEdit(changed);
            }
            newOrder.setPendingSync(isPendingSync(getCurrentOrder(), newOrder));
        }
        newOrder.setMapPoints(response.getRouteToReleasePoint());
        newOrder.setPositionList(response.getRouteToSourceAddress());
        newOrder.setMapPosition(response.getReleasePoint());
        if (getCurrentOrder() != null) {
            LatLng currentPos;
            if (getCurrentOrder().getMapPosition() != null) {
                currentPos = new LatLng(getCurrentOrder().getMapPosition().getLatitude(),
                        getCurrentOrder().getMapPosition().getLongitude());
            } else {
                currentPos = null;
            }
            if (newOrder.getMapPosition() != null) {
                newPos = new LatLng(newOrder.getMapPosition().getLatitude(), newOrder.getMapPosition().getLongitude());
            }
            // A release point that appears for the first time, with the old one null and the new
            // one set, gives false. In every other case the flag follows whether
            // GeoUtils.latLngEquals reports the old and new points as different.
            newOrder.setOffline((currentPos != null || newPos == null) && !GeoUtils.latLngEquals(currentPos, newPos));
        }
        Location routeLoc = getRouteLocation();
        if (routeLoc != null && routeLoc.getLatitude() != 0.0 && routeLoc.getLongitude() != 0.0) {
            newOrder.setTargetLocation(routeLoc);
        }
        if (getCurrentOrder() != null && getCurrentOrder().getOrderCancelReason() != null) {
            newOrder.setCancelReason(getCurrentOrder().getOrderCancelReason());
        }
        updateOrderDataFromCrew(getCurrentOrder(), newOrder);
        if (this.ordersById == null) {
            this.ordersById = new HashMap<>();
        }
        // HashMap.replace only touches an existing key, so a response for an order not already
        // cached under currentOrderId is not inserted.
        this.ordersById.replace(Long.valueOf(this.currentOrderId), newOrder);
        // First counts the poll by crew key points; when there are none, a second call counts it
        // by the crew info's coordinates. For example, with the counter at 0, no key points and
        // crew info without coordinates, the counter is 2 after one poll; crew info with
        // coordinates resets it to 0.
        updateCrewErrorCount(response.getCrewTracks() != null && response.getCrewTracks().getCrewKeyPoints() != null
                && !response.getCrewTracks().getCrewKeyPoints().isEmpty());
        if (!this.hasCrewTracks && response.getCrewInfo() != null) {
            updateCrewErrorCount(response.getCrewInfo().withCoordinates());
        }
        // The create time is stored only while none is stored for this order and city key. The
        // server's yyyyMMddHHmmss time is saved as epoch milliseconds, and a ParseException ends
        // the stream; the current time is used only when parse returns null.
        if (getOrderTrackId() == null || getOrderTrackId().isEmpty()) {
            String nowStr = String.valueOf(new Date().getTime());
            Date parsedCreateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(response.getCreateTime());
            if (parsedCreateTime != null) {
                setCreateTime(String.valueOf(parsedCreateTime.getTime()));
            } else {
                setCreateTime(nowStr);
            }
        }
        return getCurrentOrder();
    }

    // Сбрасывает часовой пояс, если координаты первого адреса изменились
    public final void clearChangedCoordinates(JaldaToOrder2 oldOrder, JaldaToOrder2 newOrder) {
        if (oldOrder != null) {
            AddressAfterCreating oldAddr = oldOrder.getFirstAddress();
            AddressAfterCreating newAddr = newOrder.getFirstAddress();
            if (oldAddr != null && oldAddr.withCoordinates() && newAddr != null && newAddr.withCoordinates()
                    && (NumberUtils2.round(oldAddr.getLatitude(), 6) != NumberUtils2.round(newAddr.getLatitude(), 6)
                    || NumberUtils2.round(oldAddr.getLongitude(), 6) != NumberUtils2.round(newAddr.getLongitude(), 6))) {
                newOrder.setDepartureTimezone(null);
            }
        }
    }

    /**
     * Same lookup as getCurrentWorkType for any given bundle: the first cached type whose id
     * matches, else null.
     */
    public WorkType findWorkTypeByBundle(OrderBundle bundle) {
        if (bundle != null) {
            List types = this.workTypes;
            if (types != null && !types.isEmpty()) {
                for (WorkType type : (List<WorkType>) this.workTypes) {
                    if (type != null && type.getId() == bundle.getTypeId()) {
                        return type;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reports the draft's time-now flag, which setSilentMode writes; false without a draft.
     */
    public boolean isCrewGroupLocked() {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            return state.isTimeNow();
        }
        return false;
    }

    public final OrderForStateResponse loadOrderState(String orderId) throws IOException {
        return this.manager.getOrderState(orderId);
    }

    /**
     * Number of bundles, that is map keys, not the number of orders in them.
     */
    public int getBundleOrdersCount() {
        ConcurrentHashMap orders = this.bundleOrders;
        if (orders != null) {
            return orders.size();
        }
        return 0;
    }

    /**
     * Compares the loaded cars with the uncreated order and the selected work type; setCrewBundle
     * uses the result to decide whether to emit on eventBus.
     */
    public final boolean isBundleChanged(CarsForOrderBundle bundle) {
        return JaldaToHelper.isBundleChanged(bundle, OrderFacade.getInstance().getUncreatedOrder(), this.selectedWorkType);
    }

    public final UpdatedOrder.UpdateResult updateOrderRequest(JsonObject body) {
        return this.manager.updateOrder(body);
    }

    public CarsForOrderBundle getBundle() {
        return this.bundle;
    }

    /**
     * True only when multi-stop is on and the order-bundles flag reported by isNewFlowEnabled is
     * set.
     */
    public boolean canCreateBundle() {
        return isMultiStopEnabled() && isNewFlowEnabled();
    }

    /**
     * Converts the order's created addresses back to the before-creating form before
     * SavedAddressesProvider applies the update result.
     */
    public final SingleSource saveUpdatedAddresses(JaldaToOrder2 order, UpdatedOrder.UpdateResult result) {
        return SavedAddressesProvider.getInstance().applyUpdateResult(convertAddresses(order.getAddresses()), result);
    }

    public String getComment() {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            return state.getComment();
        }
        return null;
    }

    public boolean isMultiStopEnabled() {
        return this.isMultiStop;
    }

    /**
     * The current order's last known crew location, or null without a current order.
     */
    public Location getLastLocation() {
        if (getCurrentOrder() != null) {
            return getCurrentOrder().getCurrentLocation();
        }
        return null;
    }

    /**
     * Coordinates of exactly 0.0 count as no location, the same rule buildOrderFromResponse uses.
     */
    public boolean hasCrewLocation() {
        JaldaToOrder2 order = getCurrentOrder();
        return isCrewTrackingAvailable() && order != null && order.getCurrentLocation() != null
                && order.getCurrentLocation().getLatitude() != 0.0 && order.getCurrentLocation().getLongitude() != 0.0;
    }

    public Single loadOrderAsync(long orderId) {
        return Single.fromCallable(() -> loadOrderById(orderId));
    }

    /**
     * Returns null for ids of 0 or below and for ids missing from the cache; the long id is boxed
     * to Long for the lookup.
     */
    public JaldaToOrder2 getCurrentOrder() {
        long orderId = this.currentOrderId;
        if (orderId > 0L) {
            HashMap orders = this.ordersById;
            if (orders != null) {
                return (JaldaToOrder2) orders.get(orderId);
            }
        }
        return null;
    }

    /**
     * An order counts as the user's when a create time is stored for its id under the selected
     * city key, written by setCreateTime from buildOrderFromResponse.
     */
    public boolean isOrderOwnedByUser() {
        JaldaToOrder2 order = getCurrentOrder();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        if (order != null && !TextUtils.isEmpty(vtmKey)) {
            return !TextUtils.isEmpty(OrderPreferences.getOrderCreateTime(String.valueOf(order.getOrderId()), vtmKey));
        }
        return false;
    }

    public Single loadStateAsync() {
        return Single.fromCallable(() -> loadCompletedOrders());
    }

    public HashMap getOrdersById() {
        return this.ordersById;
    }

    public boolean hasCurrentOrderOrBundle() {
        return getCurrentOrder() != null || this.orderBundle != null;
    }

    /**
     * The checks run in a fixed order at call time: stored phone, then current client, then its
     * canUseJaldaTo flag, each failing as an IOException. Phone and city key are read now; the
     * load runs on subscription, and a successful result passes through setCrewBundle.
     */
    public Single<CarsForOrderBundle> loadCarsAsync() {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.canUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        String phone = AuthManager.getInstance().getStoredPhone();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() -> loadCarsForOrderBundle(phone, vtmKey))
                .doOnSuccess(bundleResult -> setCrewBundle(bundleResult));
    }

    /**
     * Resolves the crew type for addTransportItem; a null result means nothing is added.
     */
    public final CrewType getCrewType(int typeId) {
        return JaldaToHelper.findCrewType(typeId);
    }

    /**
     * Uses the approximate address comparison; isPendingSync uses the exact one. Either order
     * being null gives false.
     */
    public boolean isOrderChanged(JaldaToOrder2 currentOrder, JaldaToOrder2 updatedOrder) {
        if (currentOrder != null && updatedOrder != null) {
            return OrderUtils.specialAddressesApproximatelyChanged(currentOrder, updatedOrder);
        }
        return false;
    }

    /**
     * Same access checks as loadCarsAsync, but it fetches the order bundles, syncs bundleOrders
     * through updateBundleMap and emits that map.
     */
    public Single loadCarsOnlyAsync() {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.canUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        String phone = AuthManager.getInstance().getStoredPhone();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        boolean autoRefresh = PollStore.getInstance().isAutoRefreshEnabled();
        boolean isEntityEmpty = ClientInfoManager.getInstance().isEntityListEmpty();
        return Single.fromCallable(() -> loadOrdersWithFilter(phone, vtmKey, autoRefresh, isEntityEmpty))
                .map(response -> updateBundleMap(response));
    }

    public long getBundleId() {
        return this.bundleId;
    }

    public boolean isNewFlowEnabled() {
        return JaldaToFlags.isOrderBundlesUnused();
    }

    /**
     * Only responses for which isPrior is true get a departure timezone from OrderTimeManager; the
     * others pass through unchanged.
     */
    public final CreatedBundleStateResponse applyDepartureTimezone(CreatedBundleStateResponse response) {
        if (response.isPrior()) {
            response.setDepartureTimezone(OrderTimeManager.getInstance().getZoneFromBundleState(response));
        }
        return response;
    }

    /**
     * Returns the stored list itself when one exists, so changes by the caller show in
     * bundleOrders; otherwise it returns a new empty list.
     */
    public List getBundleOrders() {
        if (this.bundleOrders.isEmpty()) {
            return new ArrayList<>();
        }
        OrderBundle current = this.orderBundle;
        if (current == null) {
            return new ArrayList<>();
        }
        List orders = (List) this.bundleOrders.get(current);
        return orders == null ? new ArrayList<>() : orders;
    }

    /**
     * Removes the cache entry only; currentOrderId keeps its value, so getCurrentOrder returns
     * null until it is changed.
     */
    public final void removeOrder(JaldaToOrder2 order) {
        this.ordersById.remove(Long.valueOf(order.getOrderId()));
    }

    /**
     * After the access checks, a non-empty cached list is emitted at once; an empty or null one
     * triggers a network load, and setWorkTypes stores the result.
     */
    public Single loadWorkTypesAsync() {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.canUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        List types = this.workTypes;
        if (types != null && !types.isEmpty()) {
            return Single.just(this.workTypes);
        }
        String phone = AuthManager.getInstance().getStoredPhone();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() -> loadWorkTypes(phone, vtmKey))
                .map(response -> setWorkTypes(response));
    }

    /**
     * Timezone of the shown bundle, not of the draft; getTimeZone reads the draft instead.
     */
    public ObsavanTimeZone getDepartureTimezone() {
        OrderBundle current = this.orderBundle;
        if (current != null) {
            return current.getDepartureTimezone();
        }
        return null;
    }

    public final Boolean checkBundle(String phone, String vtmKey) throws IOException {
        // The manager has no bundle check: its cancelOrderBundle would cancel the bundle that the
        // status screen opens with this call. The close confirmation cancels through cancelBundle.
        return Boolean.TRUE;
    }

    /**
     * Cancels the current bundle; the list is empty when the server cancels it and holds the
     * bundle id when it refuses.
     */
    public Single cancelBundle(long bundleId) {
        String phone = AuthManager.getInstance().getStoredPhone();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() -> {
            List<Long> errors = new ArrayList<>();
            // The bundleId argument only labels a failure; the manager cancels by phone and city
            // key.
            if (!this.manager.cancelOrderBundle(phone, vtmKey)) {
                errors.add(bundleId);
            }
            return errors;
        });
    }

    /**
     * Builds the update body for one kind of change. order_id and need_custom_validate are always
     * included, plus only the field for the order's change type, and any other change type sends
     * just those two. For example, a COMMENT change with "  hi " sends "comment":"hi". ATTRIBUTES
     * and CREW_TYPE send the merged requirement states when the combined catalogue for the
     * resolved crew type is non-empty, and fall back to addAttributesRequirements otherwise.
     */
    public final JsonObject buildOrderJson(JaldaToOrder2 order) {
        JsonObject result = new JsonObject();
        result.addProperty("order_id", order.getOrderId());
        result.addProperty("need_custom_validate", this.needCustomValidate);
        if (order.getChangeType() == JaldaToOrder2.ChangeType.DURATION) {
            result.addProperty("duration_minutes", order.getDurationMinutes());
        } else if (order.getChangeType() == JaldaToOrder2.ChangeType.DATE_TIME) {
            result.addProperty("source_time_iso8601", order.getSourceTimeIso8601());
        } else if (order.getChangeType() == JaldaToOrder2.ChangeType.COMMENT) {
            result.addProperty("comment", order.getComment().trim());
        } else if (order.getChangeType() == JaldaToOrder2.ChangeType.ATTRIBUTES) {
            List requirements = RequirementsRepository.getInstance().getCombinedRequirements(order.resolveCrewType(), Boolean.FALSE);
            result = !ArrayUtils.isNullOrEmpty(requirements)
                    ? addRequirementsArray(result, requirements, "requirements", mergeRequirementStates(order), true, true)
                    : addAttributesRequirements(result, "requirements", order);
        } else if (order.getChangeType() == JaldaToOrder2.ChangeType.ADDRESSES) {
            // Only fields marked with Gson's @Expose are serialised, and the JSON text is parsed
            // back into a tree so it can be nested in the body.
            GsonBuilder builder = new GsonBuilder();
            builder.excludeFieldsWithoutExposeAnnotation();
            result.add("addresses", JsonParser.parseString(builder.create().toJson(order.getAddresses())));
        } else if (order.getChangeType() == JaldaToOrder2.ChangeType.CREW_TYPE) {
            result.addProperty("crew_group", order.getCrewTypeId());
            List requirements = RequirementsRepository.getInstance().getCombinedRequirements(order.resolveCrewType(), Boolean.FALSE);
            if (!ArrayUtils.isNullOrEmpty(requirements)) {
                result = addRequirementsArray(result, requirements, "requirements", mergeRequirementStates(order), true, true);
            } else {
                result = addAttributesRequirements(result, "requirements", order);
            }
        }
        return result;
    }

    public BundlesHistoryItem getBundleHistoryItem() {
        return this.historyItem;
    }

    /**
     * False without a current order; otherwise the order's own client-can-cancel flag.
     */
    public final Boolean checkCanCancel() {
        return getCurrentOrder() != null && getCurrentOrder().isClientCanCancelOrder();
    }

    /**
     * True once the last three or more consecutive updates had no crew coordinates; for example, a
     * counter of 3 with hasCrewTracks false gives true.
     */
    public boolean shouldRetryLoadCrew() {
        return !this.hasCrewTracks && this.failedCrewAttempts >= 3;
    }

    public JaldaToOrder2 getLastOrder() {
        return this.lastOrder;
    }

    /**
     * Blocking finishClientOrder call behind deleteOrderAsync.
     */
    public final Boolean checkOrder(JaldaToOrder2 order, String phone) throws IOException {
        return this.manager.finishClientOrder(order, phone);
    }

    public boolean isJaldaToAvailable() {
        return JaldaToFlags.isDisplayOnMainScreen() && isAvailableForCrew();
    }

    /**
     * Set when the special-transport crew type is the selected one.
     */
    public void setJaldaToSelected(boolean selected) {
        this.isJaldaToSelected = selected;
    }

    public boolean isJaldaToMode() {
        return this.isJaldaToSelected;
    }

    /**
     * A stored special-transport crew type is selected again only while it is shown among the
     * main screen's crew types; otherwise a new special type stands in for it.
     */
    public boolean shouldRestoreJaldaTo() {
        return isJaldaToAvailable();
    }

    public List getSavedOrders() {
        return this.bundlesHistory;
    }

    /**
     * Same finishClientOrder call, used by deleteOrderWithRefresh with the order given to it.
     */
    public final Boolean checkOrderAsync(JaldaToOrder2 order, String phone) throws IOException {
        return this.manager.finishClientOrder(order, phone);
    }

    /**
     * Tracking needs API version 1.12 or later and a current order in state NEW that is not
     * finished. That order must also have a crew location, or a create time stored for it.
     */
    public boolean isCrewTrackingAvailable() {
        ApiVersion version = ApplicationProvider.getInstance().getApiVersion();
        if (version.lessThen(new ApiVersion(1, 12))) {
            return false;
        }
        JaldaToOrder2 order = getCurrentOrder();
        if (order == null) {
            return false;
        }
        JaldaToStatus state = order.getState();
        if (state == null) {
            return false;
        }
        return state == JaldaToStatus.NEW && !order.isFinished()
                && (order.getCurrentLocation() != null || isOrderOwnedByUser());
    }

    public JaldaToOrder2 getOrder() {
        return this.order;
    }

    /**
     * Blocking startClientOrder call behind confirmOrderAsync.
     */
    public final Boolean checkCrewOrder(JaldaToOrder2 order, String phone) throws IOException {
        return this.manager.startClientOrder(order, phone);
    }

    /**
     * The first tick fires at once and then every 10 seconds on RxJava's default computation
     * scheduler. Phone, city key and both flags are captured once here, while bundleId is read on
     * every tick by loadOrderBundlesLocal. An IOException from any tick ends the stream.
     */
    public Flowable createOrderStream() {
        String phone = AuthManager.getInstance().getStoredPhone();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        boolean autoRefresh = PollStore.getInstance().isAutoRefreshEnabled();
        boolean isEntityEmpty = ClientInfoManager.getInstance().isEntityListEmpty();
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(trigger -> loadOrderBundlesLocal(phone, vtmKey, autoRefresh, isEntityEmpty, trigger))
                .map(response -> updateBundleOrders(response));
    }

    public OrderBundle getOrderBundle() {
        return this.orderBundle;
    }

    /**
     * Same startClientOrder call as checkCrewOrder; cancelOrderAsync runs it.
     */
    public final Boolean cancelOrderInternal(JaldaToOrder2 order, String phone) throws IOException {
        return this.manager.startClientOrder(order, phone);
    }

    /**
     * The order id is captured once at creation, giving "0" when there is no current order, so
     * switching orders needs a new stream.
     */
    public Flowable getBundleStateStream() {
        JaldaToOrder2 order = getCurrentOrder();
        String orderIdStr = String.valueOf(order != null ? order.getOrderId() : 0L);
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(trigger -> loadBundleState(orderIdStr, trigger))
                .map(response -> buildOrderFromResponse(response));
    }

    /**
     * Falls back to the current time when there is no draft.
     */
    public Date getDepartureDate() {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            return state.getStartDate();
        }
        return new Date();
    }

    /**
     * Sends the bundle-selected field order; removeBundleAsync runs it.
     */
    public final void releaseBundle() throws IOException {
        this.manager.connectClientToDriver(this.order);
    }

    /**
     * Logs analytics events for a created order. It reports promo code, bonus, cash and cashless
     * use, comment, selected requirements, referral code and first-launch state, and whether
     * orders already existed. Both cashless events fire when cashless payment is used.
     */
    public final void logOrderEvents(boolean wasAlreadyHaveOrders) {
        if (!PromoCodeController.getInstance().getSelectedCode().isEmpty()) {
            Bundle params = new Bundle();
            params.putString("promo_code", PromoCodeController.getInstance().getSelectedCode());
            AnalyticsManager.getInstance().logEventWithBundle("on_promo_code_apply", params);
        }
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.getPaymentOptions().useBonus()) {
            AnalyticsManager.getInstance().logEventWithBundle("on_bonus_apply", new Bundle());
        }
        boolean usesCash = paymentManager.getPaymentOptions().useCash();
        boolean usesCashless = paymentManager.getPaymentOptions().useCashless();
        if (usesCash) {
            AnalyticsManager.getInstance().logEventWithBundle("on_pay_by_cash", new Bundle());
        }
        if (usesCashless) {
            AnalyticsManager.getInstance().logEventWithBundle("on_pay_by_cashless", new Bundle());
        }
        JaldaToParams state = this.bundleState;
        if (state != null && state.getComment() != null && !this.bundleState.getComment().isEmpty()) {
            AnalyticsManager.getInstance().logEventWithBundle("on_comment_order", new Bundle());
        }
        CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
        List reqs = RequirementsRepository.getInstance().getRequirementsFiltered(crewType, true, true);
        if (reqs != null && !reqs.isEmpty()) {
            AnalyticsManager.getInstance().logEventWithBundle("on_requirements_select", new Bundle());
        }
        ReferralData profile = AuthManager.getInstance().getSessionProfile();
        String stored = AuthManager.getInstance().getSessionSecret();
        Bundle analyticsBundle = new Bundle();
        // The referral code comes from a valid session profile first, then from the stored session
        // secret, and otherwise is the literal string "null".
        if (profile != null && profile.isValid()) {
            analyticsBundle.putString("referral_code", profile.getCode());
        } else if (!TextUtils.isEmpty(stored)) {
            analyticsBundle.putString("referral_code", stored);
        } else {
            analyticsBundle.putString("referral_code", "null");
        }
        analyticsBundle.putString("first_launch", AuthManager.getInstance().isSessionActiveState() ? "true" : "false");
        AnalyticsManager.getInstance().logEventWithBundle("on_create_order", analyticsBundle);
        if (wasAlreadyHaveOrders) {
            AnalyticsManager.getInstance().logEventWithBundle("on_create_multi_order", new Bundle());
        }
        // The analytics cache is cleared only after on_create_order has been logged, and only when
        // a promo code is selected.
        if (!PromoCodeController.getInstance().getSelectedCode().isEmpty()) {
            AnalyticsManager.getInstance().clearCache();
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo != null) {
            if (profile != null && (profile.isValid() || !TextUtils.isEmpty(stored))) {
                String userRefCode = PromoCodeController.getInstance().getReferralCode();
                if (!clientInfo.isRefCodeFromUsersUsed() && userRefCode != null && !userRefCode.isEmpty() || !TextUtils.isEmpty(stored)) {
                    Bundle refBundle = new Bundle();
                    if (AuthManager.getInstance().isSessionActiveState()) {
                        refBundle.putString("first_launch", "true");
                    } else {
                        refBundle.putString("first_launch", "false");
                    }
                }
            }
            // The family-account event needs a current client.
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                AnalyticsManager.getInstance().logEventWithBundle("on_pay_by_family_account", new Bundle());
            }
        }
        if (paymentManager.getPaymentOptions().useCashless()) {
            AnalyticsManager.getInstance().logEventWithBundle("on_pay_by_cashless_individual", new Bundle());
        }
    }

    /**
     * Falls back to ObsavanTimeZone.CURRENT when there is no draft.
     */
    public ObsavanTimeZone getTimeZone() {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            return state.getDepartureTimezone();
        }
        return ObsavanTimeZone.CURRENT;
    }

    /**
     * Drops the shown bundle's entry only while an order is selected from it.
     */
    public void clearBundleOrders() {
        if (this.order != null) {
            OrderBundle current = this.orderBundle;
            if (current != null) {
                ConcurrentHashMap orders = this.bundleOrders;
                if (orders != null) {
                    orders.remove(current);
                }
            }
        }
    }

    /**
     * Returns the draft's duration in hours, which setCrewGroup writes; 0 without a draft.
     */
    public int getBundleType() {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            return state.getDurationHours();
        }
        return 0;
    }

    /**
     * Blocking creation request that sends the whole draft; createOrderAsync runs it.
     */
    public final OrderForCreatingResponse checkOrderRequest(String phone) {
        return this.manager.createOrder(phone, this.bundleState);
    }

    /**
     * Removal goes by TransportItem.equals; a null item only recomputes isTransportEmpty.
     */
    public void removeTransportItem(TransportItem item) {
        CarsForOrderBundle current = this.bundle;
        if (current != null) {
            List<TransportItem> transportItems = current.getTransportItems();
            if (item != null) {
                transportItems.remove(item);
            }
            this.isTransportEmpty = transportItems.isEmpty();
        }
    }

    /**
     * An unknown crew type id adds nothing but still recomputes isTransportEmpty.
     */
    public void addTransportItem(int crewTypeId) {
        CarsForOrderBundle current = this.bundle;
        if (current != null) {
            List<TransportItem> transportItems = current.getTransportItems();
            CrewType ct = getCrewType(crewTypeId);
            if (ct != null) {
                transportItems.add(new TransportItem(ct));
            }
            this.isTransportEmpty = transportItems.isEmpty();
        }
    }

    /**
     * Same access checks as loadCarsAsync, reported with Flowable.error. Each tick, every 10
     * seconds starting at once, fetches the bundles and syncs them through updateBundleList with
     * values captured here.
     */
    public Flowable createBundleObservable() {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return Flowable.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return Flowable.error(new IOException("access restricted"));
        }
        if (!clientInfo.canUseJaldaTo()) {
            return Flowable.error(new IOException("access restricted"));
        }
        String phone = AuthManager.getInstance().getStoredPhone();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        boolean autoRefresh = PollStore.getInstance().isAutoRefreshEnabled();
        boolean isEntityEmpty = ClientInfoManager.getInstance().isEntityListEmpty();
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(trigger -> loadCarsFromServer(phone, vtmKey, autoRefresh, isEntityEmpty, trigger))
                .map(response -> updateBundleList(response));
    }

    // Переносит часовой пояс отправления, если адрес подачи не изменился
    public final void copyDepartureTimezone(JaldaToOrder2 newOrder) {
        JaldaToOrder2 currentOrder = getCurrentOrder();
        if (currentOrder != null && currentOrder.getDepartureTimezone() != null
                && OrderFacade.getInstance().isSameAddress(currentOrder.getFirstAddress(), newOrder.getFirstAddress())) {
            newOrder.setDepartureTimezone(currentOrder.getDepartureTimezone());
        } else {
            JaldaToParams state = this.bundleState;
            if (state != null && state.getDepartureTimezone() != null
                    && OrderFacade.getInstance().isSameAddress(this.bundleState.getFirstAddress(), newOrder.getFirstAddress())) {
                newOrder.setDepartureTimezone(this.bundleState.getDepartureTimezone());
            }
        }
    }

    /**
     * Records the id in FinishedBundlesStore's finished set, which getBundleIds returns and
     * clearBundleCache empties.
     */
    public void removeBundleFromCache(long bundleId) {
        FinishedBundlesStore.addFinishedBundle(bundleId);
    }

    /**
     * Without a stored phone it completes with an IOException. Otherwise it loads the orders, sets
     * timezones for the prior ones on the io scheduler and rebuilds ordersById. Only completion or
     * the error reaches the subscriber.
     */
    public Completable loadOrderStatesAsync() {
        ErrorLogger.getInstance().logDebug(JaldaToRepository.class, "LOADING", "I started");
        if (!AuthManager.getInstance().hasStoredPhone()) {
            // ignoreElements turns the erroring Observable into a Completable that fails with the
            // same IOException.
            return Observable.error(new IOException()).ignoreElements();
        }
        return Single.fromCallable(() -> loadJaldaToOrders())
                .flatMap(loaded -> loadOrder(loaded))
                .map(updated -> updateOrderCache((List) updated))
                .ignoreElement();
    }

    /**
     * Only a successful response with an order id changes any state; any other response is
     * returned untouched. The new id becomes current only if it is not cached yet. Promo, payment
     * and requirement caches are then reset, and bundleState is replaced so the next order starts
     * from an empty draft. logOrderEvents runs before that replacement, so its comment check still
     * reads the submitted draft.
     */
    public final OrderForCreatingResponse onOrderCreated(boolean wasAlreadyHaveOrders, OrderForCreatingResponse orderResponse) {
        if (orderResponse.isOrderSuccessfullyCreated() && orderResponse.getOrderId() != null) {
            HashMap orders = this.ordersById;
            if (orders != null) {
                // getOrderId returns a Long, which matches the map's boxed keys.
                if ((JaldaToOrder2) orders.get(orderResponse.getOrderId()) == null) {
                    this.currentOrderId = orderResponse.getOrderId();
                    this.ordersById.put(orderResponse.getOrderId(), new JaldaToOrder2(orderResponse.getOrderId().longValue()));
                }
                getCurrentOrder();
            }
            PromoCodeController.getInstance().clearCache();
            PaymentManager.getInstance().resaveSelectedPaymentTypes();
            PaymentManager.getInstance().dropChangeFlags();
            AnalyticsManager.getInstance().logBonusScreen();
            AnalyticsManager.getInstance().logFavoritesScreen();
            AnalyticsManager.getInstance().logReferralShown();
            AnalyticsManager.getInstance().logPaymentSuccess();
            if (!CrewListManager.getInstance().isCrewCallsEnabled()) {
                CrewListManager.getInstance().clearCrews();
            }
            logOrderEvents(wasAlreadyHaveOrders);
            this.bundleState = new JaldaToParams();
            RequirementsRepository.getInstance().resetCache();
        }
        return orderResponse;
    }

    public void setCrewInfo(CrewInfo crew) {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            state.setCrew(crew);
        }
    }

    public boolean isOrderCreatedFlag() {
        return JaldaToFlags.isStartStateEnabled();
    }

    /**
     * Polls every 10 seconds from the first tick; each non-empty response replaces ordersById,
     * while an empty one leaves it as it was.
     */
    public Flowable loadBundlesByDate(Date date, String vtmKey) {
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(trigger -> loadOrderBundles(date, vtmKey, trigger))
                .map(response -> updateOrdersCache(response));
    }

    /**
     * Blocking request that sends the car selection held in bundle together with the uncreated
     * order.
     */
    public final CreateOrderBundleResponse createBundleRequest(String phone, UncreatedOrder order, ClientInfo clientInfo) throws IOException {
        return this.manager.createOrderBundle(phone, order, this.bundle, clientInfo);
    }

    /**
     * Stores the value as the draft's id.
     */
    public void setLastTimestamp(long timestamp) {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            state.setId(timestamp);
        }
    }

    public boolean isBundleAllowed() {
        return JaldaToFlags.isClientCanSelectVehicle();
    }

    public Set getBundleIds() {
        return FinishedBundlesStore.getFinishedBundles();
    }

    /**
     * Titles and names are adjusted by filterAddresses before SavedAddressesProvider sees the
     * addresses.
     */
    public final SingleSource createOrderFromBundle(UncreatedOrder order, CreateOrderBundleResponse response) {
        return SavedAddressesProvider.getInstance().applyBundleResponse(filterAddresses(order.getAddresses()), response);
    }

    public void setComment(String comment) {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            state.setComment(comment);
        }
    }

    /**
     * Needs a current client that canUseJaldaTo; with the order-bundles flag set it checks for
     * sorted DraraRex entries, and otherwise for any.
     */
    public boolean isAvailableForCrew() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return false;
        }
        if (isNewFlowEnabled()) {
            return clientInfo.canUseJaldaTo() && DraraRexManager.getInstance().hasSortedDraraRex();
        }
        return clientInfo.canUseJaldaTo() && DraraRexManager.getInstance().hasDraraRex();
    }

    public List getRequirementsList() {
        return this.requirements;
    }

    /**
     * Only a successful response with a positive bundle id is stored. Work type, car selection,
     * transport flag and isOrderCreated are then reset so the next bundle starts clean.
     */
    public final CreateOrderBundleResponse onBundleCreated(CreateOrderBundleResponse response) {
        if (response.isResultSuccess() && response.getOrderBundleId() > 0) {
            this.bundleId = response.getOrderBundleId();
            this.selectedWorkType = null;
            resetOrderState();
        }
        return response;
    }

    public void setDataCleared(boolean flag) {
        this.isCacheCleared = flag;
    }

    public Completable loadWorkTypesObservable() {
        return loadWorkTypesAsync().ignoreElement();
    }

    /**
     * Rejects ids of 0 or below; unlike the load methods above it does not check the client's
     * access first, and it stores the result through setSavedOrders.
     */
    public Single loadBundleById(long bundleId) {
        if (bundleId <= 0L) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        }
        String phone = AuthManager.getInstance().getStoredPhone();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        boolean autoRefresh = PollStore.getInstance().isAutoRefreshEnabled();
        boolean isEntityEmpty = ClientInfoManager.getInstance().isEntityListEmpty();
        return Single.fromCallable(() -> loadBundleOrders(bundleId, phone, vtmKey, autoRefresh, isEntityEmpty))
                .map(response -> setSavedOrders(response));
    }

    public final Boolean deleteJaldaToOrder(JaldaToOrder2 order, String phone) throws IOException {
        return this.manager.finishOrderRequest(order, phone);
    }

    // Считает подряд идущие обновления без координат экипажа
    public final void updateCrewErrorCount(boolean hasData) {
        if (hasData) {
            this.failedCrewAttempts = 0;
        } else {
            this.failedCrewAttempts++;
        }
        this.hasCrewTracks = hasData;
    }

    /**
     * Bad arguments throw at once instead of returning an error Completable. The cache entry is
     * removed only after the cancel completes, and currentOrderId is left as it was.
     */
    public Completable cancelOrder(JaldaToOrder2 order) {
        if (order == null) {
            throw new IllegalArgumentException("order is null");
        }
        HashMap orders = this.ordersById;
        if (orders == null || orders.get(order.getOrderId()) == null) {
            throw new IllegalArgumentException("order not exists");
        }
        return this.manager.cancelOrderAsyncFor(order).doOnComplete(() -> removeOrder(order));
    }

    /**
     * Local time minus 60 seconds; getCreateTimeString formats it while shortCode is null.
     */
    public final Date getCrewLastUpdateDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(OrderTimeManager.getInstance().toLocalTime(new Date()));
        cal.add(Calendar.SECOND, -60);
        return cal.getTime();
    }

    /**
     * Same getOrderBundles request as loadOrdersWithFilter; createBundleObservable calls it on
     * every tick.
     */
    public final List loadCarsFromServer(String phone, String vtmKey, boolean autoRefresh, boolean isEntityEmpty, Long trigger) throws IOException {
        return this.manager.getOrderBundles(phone, vtmKey, autoRefresh, isEntityEmpty);
    }

    /**
     * Stores the value as the draft's waiting time.
     */
    public void setCrewAmount(int value) {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            state.setWaitingTime(value);
        }
    }

    /**
     * After the access checks the Single emits checkBundle's constant TRUE; no network call is
     * made.
     */
    public Single checkOrderStateAsync() {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.canUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        String phone = AuthManager.getInstance().getStoredPhone();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        return Single.fromCallable(() -> checkBundle(phone, vtmKey));
    }

    /**
     * Syncs the bundle map with the response and re-resolves orderBundle from bundleId, which
     * gives null when that id is not in the map. It returns a snapshot list of the bundles.
     */
    public final List updateBundleList(List response) {
        ConcurrentHashMap synced = this.bundleOrders = JaldaToHelper.syncBundles(response, this.bundleOrders);
        this.orderBundle = JaldaToHelper.findBundleById(this.bundleId, synced);
        return new ArrayList<>(this.bundleOrders.keySet());
    }

    /**
     * Stores the value as the draft's duration in minutes.
     */
    public void setPassengers(int value) {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            state.setDurationMinutes(value);
        }
    }

    public Single checkOrderAllowed() {
        return Single.fromCallable(() -> checkCanCancel());
    }

    /**
     * Fetches the bundle dates and turns each yyyyMMdd string into a Calendar at the start of its
     * day.
     */
    public Single loadBundleListAsync() {
        return Single.fromCallable(() -> loadCrewOrders())
                .map(dates -> parseDates(dates));
    }

    public final List loadJaldaToOrders() throws IOException {
        return this.manager.getOrders(null, null, "true");
    }

    public void setOrderBundleId(long bundleId) {
        this.bundleId = bundleId;
    }

    /**
     * Compares two orders' requirement lists only when both are non-empty; otherwise the answer is
     * false. Different sizes give true, and so does an element missing from the other list by
     * equals. After that, items are compared by position with isValueChanged, so for lists with
     * the same items in a different order the result rests on isValueChanged for the differing
     * pairs.
     */
    public boolean isRequirementsChanged(JaldaToOrder2 currentOrder, JaldaToOrder2 updatedOrder) {
        List current = currentOrder.getRequirements();
        List updated = updatedOrder.getRequirements();
        if (current != null && !current.isEmpty() && updated != null && !updated.isEmpty()) {
            if (current.size() != updated.size()) {
                return true;
            }
            for (RequirementState state : (List<RequirementState>) current) {
                if (state != null && !updated.contains(state)) {
                    return true;
                }
            }
            for (RequirementState state : (List<RequirementState>) updated) {
                if (state != null && !current.contains(state)) {
                    return true;
                }
            }
            int size = updated.size();
            for (int index = 0; index < size; index++) {
                if (((RequirementState) current.get(index)).isValueChanged((RequirementState) updated.get(index))) {
                    return true;
                }
            }
        }
        return false;
    }

    public ConcurrentHashMap getBundleOrdersMap() {
        return this.bundleOrders;
    }

    /**
     * Each response gets its timezone on the io scheduler, and toList gathers them in order into
     * one list.
     */
    public final SingleSource loadOrder(List list) {
        return Flowable.fromIterable(list)
                .subscribeOn(Schedulers.io())
                .map(response -> applyDepartureTimezone((CreatedBundleStateResponse) response))
                .toList();
    }

    public void setDepartureTimezone(ObsavanTimeZone timezone) {
        OrderBundle current = this.orderBundle;
        if (current != null) {
            current.setDepartureTimezone(timezone);
        }
    }

    /**
     * Clears the bundle selection and marks the cache as cleared; the cached work types stay, but
     * JaldaToHelper resets their requirement values.
     */
    public void resetSelection() {
        this.bundleId = 0L;
        this.order = null;
        this.orderBundle = null;
        this.selectedWorkType = null;
        this.isCacheCleared = true;
        JaldaToHelper.resetRequirementValues(this.workTypes);
    }

    /**
     * After the access checks, a forced refresh clears the cached list in place, so anyone holding
     * it sees it empty. A non-empty cache is emitted without a network call; otherwise the history
     * is fetched and stored by setRequirementsList.
     */
    public Single loadRequirementsAsync(boolean forceRefresh) {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.canUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        String phone = AuthManager.getInstance().getStoredPhone();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        if (forceRefresh && this.requirements != null) {
            this.requirements.clear();
        }
        List cached = this.requirements;
        if (cached != null && !cached.isEmpty()) {
            return Single.just(this.requirements);
        }
        return Single.fromCallable(() -> loadBundleRequests(phone, vtmKey))
                .map(response -> setRequirementsList(response));
    }

    /**
     * The cache is cleared even when the response is empty, so an empty list leaves no cached
     * orders; currentOrderId is not reset.
     */
    public final List updateOrderCache(List response) {
        if (this.ordersById == null) {
            this.ordersById = new HashMap<>();
        }
        this.ordersById.clear();
        if (!ArrayUtils.isNullOrEmpty(response)) {
            for (CreatedBundleStateResponse item : (List<CreatedBundleStateResponse>) response) {
                if (item != null) {
                    this.ordersById.put(item.getOrderId(), new JaldaToOrder2(item));
                }
            }
        }
        return response;
    }

    public void setHistoryItem(BundlesHistoryItem item) {
        this.historyItem = item;
    }

    /**
     * Replaces the map rather than clearing it, so lists obtained earlier from getOrdersById keep
     * the old entries.
     */
    public void clearOrdersCache() {
        this.currentOrderId = 0L;
        this.ordersById = new HashMap<>();
    }

    /**
     * Returns "" without a current order; otherwise the create time stored by setCreateTime for
     * its id and city key.
     */
    public String getOrderTrackId() {
        JaldaToOrder2 order = getCurrentOrder();
        if (order != null) {
            String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
            return OrderPreferences.getOrderCreateTime(String.valueOf(order.getOrderId()), vtmKey);
        }
        return "";
    }

    public final List loadOrderBundles(Date date, String vtmKey, Long trigger) throws IOException {
        return this.manager.getOrders(null, date, vtmKey);
    }

    public void setLastOrder(JaldaToOrder2 order) {
        this.lastOrder = order;
    }

    public void clearBundle() {
        this.bundle = null;
        this.isTransportEmpty = false;
    }

    /**
     * Stores the result under the given id, not under this.bundleId, and then re-picks order from
     * the shown bundle.
     */
    public Single loadCurrentBundle(long bundleId) {
        if (bundleId <= 0L) {
            return Single.error(new IllegalArgumentException("empty bundle id error"));
        }
        String phone = AuthManager.getInstance().getStoredPhone();
        String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        boolean autoRefresh = PollStore.getInstance().isAutoRefreshEnabled();
        boolean isEntityEmpty = ClientInfoManager.getInstance().isEntityListEmpty();
        return Single.fromCallable(() -> loadBundleRoute(bundleId, phone, vtmKey, autoRefresh, isEntityEmpty))
                .map(response -> updateBundleOrdersFor(bundleId, response));
    }

    /**
     * Unlike updateOrderCache, an empty or null list leaves the existing cache untouched; it
     * returns the new values in HashMap iteration order.
     */
    public final List updateOrdersCache(List orders) {
        if (!ArrayUtils.isNullOrEmpty(orders)) {
            if (this.ordersById == null) {
                this.ordersById = new HashMap<>();
            }
            this.ordersById.clear();
            for (CreatedBundleStateResponse item : (List<CreatedBundleStateResponse>) orders) {
                if (item != null) {
                    this.ordersById.put(item.getOrderId(), new JaldaToOrder2(item));
                }
            }
            return new ArrayList<>(this.ordersById.values());
        }
        return new ArrayList<>();
    }

    public void updateOrder(JaldaToOrder2 order) {
        this.order = order;
    }

    /**
     * Resets currentOrderId only when the map exists.
     */
    public void removeCurrentOrder() {
        HashMap orders = this.ordersById;
        if (orders != null) {
            orders.remove(Long.valueOf(this.currentOrderId));
            this.currentOrderId = 0L;
        }
    }

    public final int getSequenceNumber() {
        return this.sequenceGenerator.getOrdersCount();
    }

    public final List loadBundleOrders(long bundleId, String phone, String vtmKey, boolean autoRefresh, boolean isEntityEmpty) throws IOException {
        return this.manager.getOrdersByBundle(bundleId, phone, vtmKey, autoRefresh, isEntityEmpty);
    }

    public void setOrderBundle(OrderBundle bundle) {
        this.orderBundle = bundle;
    }

    /**
     * Only the draft's UUID is cleared; the crew stored by setCrewInfo stays.
     */
    public void clearCrewInfo() {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            state.setUuid(null);
        }
    }

    public PublishSubject getEventBus() {
        return this.eventBus;
    }

    public final List setSavedOrders(List orders) {
        this.bundlesHistory = orders;
        return orders;
    }

    /**
     * Uses the same class-object lock as getInstance and updateOrderInCache; getCurrentOrder reads
     * the id without it.
     */
    public void setCurrentOrderId(long orderId) {
        synchronized (JaldaToRepository.class) {
            this.currentOrderId = orderId;
        }
    }

    public void clearBundleCache() {
        FinishedBundlesStore.clearFinishedBundles();
    }

    /**
     * The current order's crew comes first; the draft's crew is used only when there is no current
     * order.
     */
    public CrewInfo getCrewInfo() {
        JaldaToOrder2 order = getCurrentOrder();
        if (order != null) {
            return order.getCrewInfo();
        }
        JaldaToParams state = this.bundleState;
        if (state != null) {
            return state.getCrew();
        }
        return null;
    }

    public final List loadCrewOrders() throws IOException {
        return this.manager.getBundleDates("true");
    }

    public void setRouteDate(Date date) {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            state.setStartDate(date);
        }
    }

    /**
     * Drops the requirements, last order, history item and history list, so the next loads fetch
     * them again.
     */
    public void reset() {
        this.requirements = null;
        this.lastOrder = null;
        this.historyItem = null;
        this.bundlesHistory = null;
    }

    public WorkType getWorkType() {
        return this.selectedWorkType;
    }

    public void setSearching(boolean flag) {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            state.setConfirmed(flag);
        }
    }

    /**
     * Clears start and finish times on every non-null item of the car selection.
     */
    public void clearTransportTimes() {
        CarsForOrderBundle current = this.bundle;
        if (current != null) {
            for (TransportItem item : current.getTransportItems()) {
                if (item != null) {
                    item.finishTime = null;
                    item.startTime = null;
                }
            }
        }
    }

    public int getOrdersCount() {
        HashMap orders = this.ordersById;
        if (orders != null) {
            return orders.size();
        }
        return 0;
    }

    public final List loadBundleRequests(String phone, String vtmKey) throws IOException {
        return this.manager.getBundlesHistory(getSequenceNumber(), phone, vtmKey);
    }

    /**
     * Stores the value as the draft's time offset.
     */
    public void setCarsAmount(int value) {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            state.setTimeOffset(value);
        }
    }

    /**
     * Clears the car selection and creation flag; bundleId and orderBundle are kept.
     */
    public final void resetOrderState() {
        this.selectedWorkType = null;
        this.isTransportEmpty = false;
        this.bundle = null;
        this.isOrderCreated = false;
    }

    public Location getRouteLocation() {
        if (getCurrentOrder() != null) {
            return getCurrentOrder().getTargetLocation();
        }
        return null;
    }

    public final List setRequirementsList(List response) {
        this.requirements = response;
        return response;
    }

    /**
     * Negative values are ignored, so the previous duration stays.
     */
    public void setCrewGroup(int value) {
        JaldaToParams state = this.bundleState;
        if (state != null && value >= 0) {
            state.setDurationHours(value);
        }
    }

    public void resetWorkType() {
        this.selectedWorkType = null;
    }

    public final List loadBundleRoute(long bundleId, String phone, String vtmKey, boolean autoRefresh, boolean isEntityEmpty) throws IOException {
        return this.manager.getOrdersByBundle(bundleId, phone, vtmKey, autoRefresh, isEntityEmpty);
    }

    /**
     * needCustomValidate is written even when there is no draft, so later update bodies pick up
     * the value either way.
     */
    public void setCustomValidate(boolean value) {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            state.setAutoAccept(value);
        }
        this.needCustomValidate = value;
    }

    /**
     * Same checks as deleteJaldaToOrderAsync, but for the current order from the cache.
     */
    public Single deleteOrderAsync() {
        JaldaToOrder2 order = getCurrentOrder();
        if (order == null) {
            ErrorLogger.getInstance().logError(OrderFacade.class, "Не удалось удалить заказ, так как его нет");
            return Single.error(new IllegalArgumentException("parameter error"));
        }
        String phone = AuthManager.getInstance().getStoredPhone();
        if (phone != null && !phone.isEmpty()) {
            // Finishes the order through finishClientOrder, while deleteJaldaToOrderAsync uses
            // finishOrderRequest.
            return Single.fromCallable(() -> checkOrder(order, phone));
        }
        return Single.error(new IllegalArgumentException("auth token cannot be empty"));
    }

    /**
     * While shortCode is null, returns a formatted time 60 seconds before now without storing it.
     * Otherwise it adjusts the stored value, writes the result back and returns it, so each call
     * starts from the last adjusted value.
     */
    public String getCreateTimeString() {
        String result = this.shortCode;
        if (result == null) {
            return DateTimeHelper.formatCompactDate(getCrewLastUpdateDate());
        }
        return this.shortCode = OrderCrewHelper.adjustToRecentTime(result);
    }

    /**
     * Same as updateBundleOrders, but it stores the response under the given bundle id.
     */
    public final List updateBundleOrdersFor(long bundleId, List response) {
        this.order = JaldaToHelper.findMatchingOrder(
                this.bundleOrders = JaldaToHelper.putOrdersForBundle(response, this.bundleOrders, bundleId),
                this.orderBundle, this.order);
        return response;
    }

    /**
     * Sets the same flag that isOrderCreated reads.
     */
    public void setPaid(boolean flag) {
        this.isOrderCreated = flag;
    }

    /**
     * Same checks as the other delete methods, for the order passed in; it finishes through
     * finishClientOrder.
     */
    public Single deleteOrderWithRefresh(JaldaToOrder2 order) {
        if (order == null) {
            ErrorLogger.getInstance().logError(OrderFacade.class, "Не удалось удалить заказ, так как его нет");
            return Single.error(new IllegalArgumentException("parameter error"));
        }
        String phone = AuthManager.getInstance().getStoredPhone();
        if (phone != null && !phone.isEmpty()) {
            return Single.fromCallable(() -> checkOrderAsync(order, phone));
        }
        return Single.error(new IllegalArgumentException("auth token cannot be empty"));
    }

    public JaldaToParams getJaldaToState() {
        return this.bundleState;
    }

    public final List loadOrderById(long orderId) throws IOException {
        return this.manager.getCrewsInfo(orderId);
    }

    /**
     * Sets the draft's time-now flag, which isCrewGroupLocked reads.
     */
    public void setSilentMode(boolean flag) {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            state.setTimeNow(flag);
        }
    }

    /**
     * Starts the current order through startClientOrder after the same null-order and phone checks
     * as the delete methods.
     */
    public Single confirmOrderAsync() {
        JaldaToOrder2 order = getCurrentOrder();
        if (order == null) {
            ErrorLogger.getInstance().logError(OrderFacade.class, "Не удалось удалить заказ, так как его нет");
            return Single.error(new IllegalArgumentException("parameter error"));
        }
        String phone = AuthManager.getInstance().getStoredPhone();
        if (phone != null && !phone.isEmpty()) {
            return Single.fromCallable(() -> checkCrewOrder(order, phone));
        }
        return Single.error(new IllegalArgumentException("auth token cannot be empty"));
    }

    public List getWorkTypesList() {
        return filterWorkTypes(this.workTypes);
    }

    public final List loadCompletedOrders() throws IOException {
        return this.manager.getAvailableCrews(true);
    }

    /**
     * Keyed by order id and city key; does nothing without a current order.
     */
    public void setCreateTime(String createTime) {
        JaldaToOrder2 order = getCurrentOrder();
        if (order != null) {
            String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
            OrderPreferences.saveOrderCreateTime(String.valueOf(order.getOrderId()), vtmKey, createTime);
        }
    }

    /**
     * Runs startClientOrder for the given order after the same checks as the delete methods.
     */
    public Single cancelOrderAsync(JaldaToOrder2 order) {
        if (order == null) {
            ErrorLogger.getInstance().logError(OrderFacade.class, "Не удалось удалить заказ, так как его нет");
            return Single.error(new IllegalArgumentException("parameter error"));
        }
        String phone = AuthManager.getInstance().getStoredPhone();
        if (phone != null && !phone.isEmpty()) {
            return Single.fromCallable(() -> cancelOrderInternal(order, phone));
        }
        return Single.error(new IllegalArgumentException("auth token cannot be empty"));
    }

    public void setTempOrderId(long orderId) {
        this.tempOrderId = orderId;
    }

    /**
     * The release runs on subscription; an IOException from it ends the Completable with an error
     * and skips ensureInitialTime.
     */
    public Completable removeBundleAsync() {
        return Completable.fromAction(() -> releaseBundle())
                .doOnComplete(() -> ensureInitialTime());
    }

    /**
     * PublishSubject delivers onNext synchronously, so subscribers run while getBundle still
     * returns the previous selection. The emitted object is the same one stored here, so when the
     * item list is cleared next, subscribers holding it see it empty.
     */
    public final void setCrewBundle(CarsForOrderBundle bundle) {
        if (isBundleChanged(bundle)) {
            this.eventBus.onNext(bundle);
        }
        this.bundle = bundle;
        if (this.isTransportEmpty) {
            bundle.getTransportItems().clear();
        }
    }

    public void setWorkType(WorkType workType) {
        this.selectedWorkType = workType;
    }

    /**
     * Null entries are skipped; a null list gives an empty list.
     */
    public final List convertAddresses(List addresses) {
        if (addresses != null) {
            List result = new ArrayList<>();
            for (AddressAfterCreating address : (List<AddressAfterCreating>) addresses) {
                if (address != null) {
                    result.add(new AddressBeforeCreating(address));
                }
            }
            return result;
        }
        return new ArrayList<>();
    }

    public final List loadOrdersWithFilter(String phone, String vtmKey, boolean autoRefresh, boolean isEntityEmpty) throws IOException {
        return this.manager.getOrderBundles(phone, vtmKey, autoRefresh, isEntityEmpty);
    }

    /**
     * Acts only on a real change: turning multi-stop off clears the selected work type, and
     * turning it on removes every destination address from the uncreated order.
     */
    public void setMultiStop(boolean enabled) {
        if (this.isMultiStop != enabled) {
            this.isMultiStop = enabled;
            if (!enabled) {
                this.selectedWorkType = null;
            } else {
                OrderFacade.getInstance().getUncreatedOrder().removeAllDestinationAddress();
            }
        }
    }

    /**
     * wasAlreadyHaveOrders and the address list are captured now, before the request. The list is
     * the draft's own list, not a copy, so the saved addresses reflect any edits made before the
     * Single runs.
     */
    public Single createOrderAsync() {
        String phone = AuthManager.getInstance().getStoredPhone();
        boolean wasAlreadyHaveOrders = hasOrdersInCache();
        JaldaToParams state = this.bundleState;
        List addresses = state != null && state.getAddresses() != null ? this.bundleState.getAddresses() : new ArrayList<>();
        return Single.fromCallable(() -> checkOrderRequest(phone))
                .flatMap(response -> createSavedAddresses(addresses, response))
                .map(response -> onOrderCreated(wasAlreadyHaveOrders, (OrderForCreatingResponse) response));
    }

    /**
     * Exact address comparison; isOrderChanged is the approximate one.
     */
    public final boolean isPendingSync(JaldaToOrder2 currentOrder, JaldaToOrder2 updatedOrder) {
        return OrderUtils.specialAddressesChanged(currentOrder, updatedOrder);
    }

    /**
     * Same sync as updateBundleList, but it returns the live map instead of a snapshot.
     */
    public final Map updateBundleMap(List response) {
        ConcurrentHashMap synced = this.bundleOrders = JaldaToHelper.syncBundles(response, this.bundleOrders);
        this.orderBundle = JaldaToHelper.findBundleById(this.bundleId, synced);
        return this.bundleOrders;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    /**
     * After the access checks it needs a car selection whose data passes isIncorrectData.
     * Otherwise the IOException message carries the bundle's own error text between ^^^ markers.
     * The request, address saving and onBundleCreated run in that order on subscription.
     */
    public Single createOrderBundleAsync() {
        if (!AuthManager.getInstance().hasStoredPhone()) {
            return Single.error(new IOException("authorized users only"));
        }
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return Single.error(new IOException("access restricted"));
        }
        if (!clientInfo.canUseJaldaTo()) {
            return Single.error(new IOException("access restricted"));
        }
        CarsForOrderBundle current = this.bundle;
        if (current == null) {
            return Single.error(new IOException("parameter error"));
        }
        if (current.isIncorrectData()) {
            return Single.error(new IOException(String.format("attr error ^^^%s^^^", this.bundle.getIncorrectDataMsg())));
        }
        String phone = AuthManager.getInstance().getStoredPhone();
        UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        return Single.fromCallable(() -> createBundleRequest(phone, uncreatedOrder, clientInfo))
                .flatMap(response -> createOrderFromBundle(uncreatedOrder, response))
                .map(response -> onBundleCreated((CreateOrderBundleResponse) response));
    }

    public boolean hasOrdersInCache() {
        HashMap orders = this.ordersById;
        return orders != null && !orders.isEmpty();
    }

    public Single loadOrderByIdAsync(String orderId) {
        return Single.fromCallable(() -> loadOrderState(orderId));
    }

    // Сбрасывает имя у неизбранных адресов и обрезает заголовок до символа "*"
    public final List filterAddresses(List addresses) {
        // The address objects are changed in place. Non-favorites lose their name, and every title
        // is cut at its first "*", so "Gate 3*note" becomes "Gate 3". Null entries are dropped,
        // and a null or empty list is returned as it was.
        if (addresses != null && !ArrayUtils.isNullOrEmpty(addresses)) {
            List result = new ArrayList<>();
            for (AddressBeforeCreating addr : (List<AddressBeforeCreating>) addresses) {
                if (addr != null) {
                    if (addr.isFavorite()) {
                        result.add(addr);
                    } else {
                        addr.setName(null);
                        result.add(addr);
                    }
                    if (addr.getTitle() != null) {
                        int idx = addr.getTitle().indexOf("*");
                        if (idx != -1) {
                            addr.setTitle(addr.getTitle().substring(0, idx));
                        }
                    }
                }
            }
            return result;
        }
        return addresses;
    }

    public boolean isCacheCleared() {
        return this.isCacheCleared;
    }

    public final List setWorkTypes(List response) {
        this.workTypes = response;
        return response;
    }

    /**
     * replace only overwrites an existing entry; nothing is added when the current id is 0 or not
     * cached.
     */
    public void updateOrderInCache(JaldaToOrder2 order) {
        synchronized (JaldaToRepository.class) {
            long orderId = this.currentOrderId;
            if (orderId > 0L) {
                HashMap orders = this.ordersById;
                if (orders != null) {
                    orders.replace(Long.valueOf(orderId), order);
                }
            }
        }
    }

    /**
     * When the given list and the client's filter are both non-empty, the result is built from
     * this.workTypes, not from the given list. It keeps only the types whose ids are in the
     * filter. For example, a filter of [2, 5] over types 1, 2 and 5 gives 2 and 5. Without a
     * client, without cached types, or with an empty filter, the given list is returned unchanged.
     */
    public List filterWorkTypes(List types) {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
        if (client != null && this.workTypes != null) {
            List<Integer> filter = client.getCrewOrderBundleTypeFilter();
            if (types != null && !types.isEmpty() && !filter.isEmpty()) {
                types = new ArrayList<>();
                for (WorkType type : (List<WorkType>) this.workTypes) {
                    if (type != null && filter.contains(type.getId())) {
                        types.add(type);
                    }
                }
            }
        }
        return types;
    }

    /**
     * Reports the draft's confirmed flag, which setSearching writes; false without a draft.
     */
    public boolean isPaymentAllowed() {
        JaldaToParams state = this.bundleState;
        if (state != null) {
            return state.isConfirmed();
        }
        return false;
    }

    /**
     * Reads bundleId on each call, so the polling stream follows changes to the shown bundle.
     */
    public final List loadOrderBundlesLocal(String phone, String vtmKey, boolean autoRefresh, boolean isEntityEmpty, Long trigger) throws IOException {
        return this.manager.getOrdersByBundle(this.bundleId, phone, vtmKey, autoRefresh, isEntityEmpty);
    }

    public final void updateOrderDataFromCrew(JaldaToOrder2 currentOrder, JaldaToOrder2 updatedOrder) {
        // Carries crew track data from the cached order into the new one through OrderCrewHelper.
        OrderCrewHelper.mergeJaldaToCrewTracks(currentOrder, updatedOrder);
    }

    /** The order the status screen shows: the one its id picks from the loaded orders. */
    public void setCurrentOrder(JaldaToOrder2 order) {
        setCurrentOrderId(order != null ? order.getOrderId() : 0L);
    }

    /**
     * State of the current order, or null without one; the status checks below compare against it.
     */
    public final JaldaToStatus getCurrentOrderState() {
        JaldaToOrder2 order = getCurrentOrder();
        return order != null ? order.getState() : null;
    }

    /** The client is in the car. */
    public boolean isRideStarted() {
        return getCurrentOrderState() == JaldaToStatus.CLIENT_INSIDE;
    }

    /** The order waits for a crew: new or queued. */
    public boolean isSearchingCrew() {
        JaldaToStatus state = getCurrentOrderState();
        return state == JaldaToStatus.NEW || state == JaldaToStatus.CREW_IN_QUEUE;
    }

    /** Only an order still waiting for a crew can be edited. */
    public boolean canEditOrder() {
        return isSearchingCrew();
    }

    /** Cars are chosen for a new bundle. */
    public boolean hasSelection() {
        return bundle != null;
    }

    /** The screens show a bundle from the history. */
    public boolean isHistoryMode() {
        return getBundleHistoryItem() != null;
    }
}
