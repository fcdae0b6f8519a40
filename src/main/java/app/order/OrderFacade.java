/*
 * Keeps the app's order state in one lazily created object that screens reach through getInstance.
 * The draft order is changed in place through thin delegating methods, checked by
 * validateAddresses and validateOrderAddresses, and sent by createOrder; a successful answer to
 * createOrder makes the new order the active one in CreatedOrders. Most questions about the
 * created order read CreatedOrders' active order, so their answers change as setActive,
 * clearActive, loadOrdersIntoStore and storeOrderState write the store. Server calls are wrapped
 * in Single, Completable or Flowable and run only when subscribed, and the polling streams tick
 * every 10 seconds. Feature switches are read straight from OrderSettings, and the client's rights
 * come from ClientInfoManager's current client.
 */
package app.order;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crew_types_provider.models.ListDraraRex;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.order_provider.internal.AgreementPdfFile;
import com.zenrenix.obsavan.provider.order_provider.internal.AuctionHelper;
import com.zenrenix.obsavan.provider.order_provider.internal.ChatManager;
import com.zenrenix.obsavan.provider.order_provider.internal.ExistingOrderProvider;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderFormState;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderManager;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderStateRequests;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderUtils;
import com.zenrenix.obsavan.provider.order_provider.internal.PreliminaryCostCalculator;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressIndex;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.ChatMessage;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrders;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.FinishOrderAnswer;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.PreOrderTemplate;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrderTemplate;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import com.zenrenix.obsavan.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;
import com.zenrenix.obsavan.view.view.order_finish.ObsavanRatingBarView;
import com.zenrenix.obsavan.view.view.select_crew.ChatView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.drararex.DraraRexManager;
import app.order2.OrderPreferences;
import app.payment.PaymentManager;
import app.promotion.PromoCodeController;
import app.order2.OrderSettings;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import geo.markers.GeoCircle;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.processors.PublishProcessor;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;
import relay.ContentChangeRelay;
import app.vtm.selection.VtmCityManager;

/**
 * The order state of the app, one instance: the order being filled in ({@link UncreatedOrder}),
 * the orders created ({@link CreatedOrders}), the order being edited ({@link UpdatedOrder}), the
 * cost estimate, the chat and feedback state, and what the settings allow. Requests are handed on
 * to {@link OrderManager}, {@link OrderStateRequests}, {@link PreliminaryCostCalculator},
 * {@link ChatManager} and {@link ExistingOrderProvider}, which talk to the server API.
 */
public class OrderFacade {

    /**
     * Volatile, so that the double-checked locking in getInstance lets other threads see a fully
     * built object and not one still being constructed.
     */
    private static volatile OrderFacade instance;

    /**
     * These helpers make the network calls. chatManager alone is not final, because
     * closeChatManager replaces it with a fresh one.
     */
    private final OrderManager orderManager = new OrderManager();
    private final ExistingOrderProvider existingOrderProvider = new ExistingOrderProvider();
    private final AuctionHelper auctionHelper = new AuctionHelper();
    private ChatManager chatManager = new ChatManager();

    /**
     * The draft order. The initializer, setUncreatedOrder and resetUncreatedOrder are the only
     * writers here, and each stores a non-null object, so the delegating methods below call it
     * without a null check.
     */
    private UncreatedOrder uncreatedOrder = new UncreatedOrder();
    /**
     * Snapshot made by cloneAddresses, holding only the addresses and the comment. It is null when
     * there is nothing to restore, which makes restoreUncreatedOrder do nothing.
     */
    private UncreatedOrder uncreatedTemplate;
    /**
     * The created order being edited. It stays null until createUpdatedOrderFromCurrent or
     * setUpdatedOrder runs, and clearUpdatedOrder and clearAllOrderState set it back to null.
     */
    private UpdatedOrder updatedOrder;
    /**
     * Form state rebuilt from the latest create answer by setCreateResponse. It starts as an empty
     * form.
     */
    private OrderFormState dialogState = new OrderFormState();
    /**
     * Last create answer, stored by createOrder and setCreateResponse. hasOrderConfirmationData
     * only asks whether it is non-null.
     */
    private OrderForCreatingResponse createResponse;

    /**
     * The PublishSubject and the PublishProcessor hand on only values emitted after a subscriber
     * joins. The BehaviorSubjects replay their latest value to each new subscriber;
     * resolveUriAndLoad feeds routesSubject, and observeOrderFinished exposes the processor.
     */
    private final PublishSubject<Boolean> timeSubject = PublishSubject.create();
    private final BehaviorSubject<MapGeoPosition[]> primarySubject = BehaviorSubject.create();
    private final BehaviorSubject<List<MapGeoPosition>> routesSubject = BehaviorSubject.create();
    private final PublishProcessor<Boolean> orderFinishedProcessor = PublishProcessor.create();

    /**
     * Written only through setUnreadOperatorMessages, which swaps null for an empty list, so
     * getCachedOrders and its aliases always return a list.
     */
    private List<OrderForStateResponse.ClientMessage> unreadOperatorMessages = new ArrayList<>();
    /**
     * Order ids as decimal strings, which filterOrders leaves out. getHiddenOrderIds returns this
     * set itself, so additions made by a caller take effect in the next filterOrders call.
     */
    private final Set<String> hiddenOrderIds = new HashSet<>();
    /**
     * Filled by saveOrderPhotoUrl and emptied by clearCachedPhotos. getOrderSubscriptionIds
     * returns the live set.
     */
    private final Set<String> subscribedOrderIds = new HashSet<>();
    /**
     * Order ids that isOrderPhoneStored checks next to the preference record. saveOrderPhoneStore
     * removes one id and clearOrderPhoneCache removes them all.
     */
    private final Set<String> storedOrderPhones = new HashSet<>();
    /**
     * Feedback answers picked for the finished trip. addFinishAnswer keeps this list free of
     * duplicates, and clearFinishAnswers replaces it with a new list.
     */
    private List<FinishOrderAnswer> finishAnswers = new ArrayList<>();
    /**
     * Null until setFinishAnswers, and null again after clearFinishAnswers. updateAnswerAttribute
     * only adds to a list that is already set.
     */
    private List<Requirement> answersAttributes;

    /**
     * Addresses parked between screens through their setters. Nothing in this class reads them
     * except their getters and hasPreOrderAddress.
     */
    private AddressBeforeCreating arrivalCache;
    private AddressBeforeCreating departureCache;
    private AddressBeforeCreating sourceOrderAddress;
    private List<MapGeoPosition> routePoints;
    private Location chatLocation;
    private Location correctedLocation;
    private ChatView.WorkMode chatWorkMode;
    private ChatMessage pendingChatMessage;
    private String chatDraft;
    private String pendingMessage;
    private String showSpecifiedLocation;
    private String cachedPhotoUrl;
    private String lastFinishTime;
    private String orderNote;
    private String errorMessage;
    private AddressIndex errorMessageIndex;

    /**
     * -1 stands for no status code; clearCachedState puts it back to -1.
     */
    private int currentStatusCode = -1;
    private int editingAddressIndex = -1;
    private int currentRating;
    private long lastCreateTime;
    private long lastReadMessageId;
    private long orderCounter;
    private long selectedOrderId;

    private boolean visibleFlag;
    private boolean pendingFlag;
    private boolean waitingFlag;
    private boolean onlineFlag = true;
    private boolean paidFlag;
    private boolean yesFlag;
    private boolean goodsFlag;
    private boolean unreadFlag;
    /**
     * Set by prepareOrder, and cleared by clearCrewFlag, clearCrewFlags and clearCachedDriver.
     */
    private boolean crewSearchActive;
    private boolean crewSelectionStarted;
    private boolean crewSelectionCancelled;
    private boolean notifyOnCrewAssigned;
    private boolean needBonusPopup;
    private boolean needToResetDestination;
    private boolean needToRefreshRoute;
    private boolean needsRecalculation;
    private boolean cancelRequested;
    private boolean confirmationShown;
    private boolean chatLocationMode;
    private boolean orderReady;
    private boolean orderRestoring;
    /**
     * True only while the callable in createOrder runs; its finally block resets it even when the
     * call throws.
     */
    private boolean orderCreating;
    /**
     * Written both by setDeliveryMode and by setYesFlag, so either call changes what
     * isCrewTypeDelivery and isActiveCrewDelivery report.
     */
    private boolean deliveryMode;
    private boolean openedFromList;
    private boolean currentOrdersOpened;
    private boolean uncreatedOrderOpened;
    private boolean bonusSaved;

    /**
     * Private, so the single instance comes only from getInstance.
     */
    private OrderFacade() {
    }

    /**
     * Double-checked locking. The first, unsynchronized null check keeps later calls free of the
     * lock. The second check, inside the lock, stops two threads that both saw null from each
     * building an object.
     */
    public static OrderFacade getInstance() {
        if (instance == null) {
            synchronized (OrderFacade.class) {
                if (instance == null) {
                    instance = new OrderFacade();
                }
            }
        }
        return instance;
    }

    // ---- the order being filled in ----

    public UncreatedOrder getUncreatedOrder() {
        // Returns the live draft, not a copy, so a caller's changes are changes to this state.
        // getOrderDraft returns the same object.
        return uncreatedOrder;
    }

    public UncreatedOrder getOrderDraft() {
        return uncreatedOrder;
    }

    public void setUncreatedOrder(UncreatedOrder order) {
        // A null argument becomes a fresh empty draft, which keeps the field non-null.
        uncreatedOrder = order != null ? order : new UncreatedOrder();
    }

    public void resetUncreatedOrder() {
        uncreatedOrder = new UncreatedOrder();
    }

    /** Keeps a copy of the addresses so that a cancelled edit can restore them. */
    public void cloneAddresses() {
        // Only the address list, passed through OrderUtils.copyAddresses, and the comment go into
        // the snapshot. Crew, time, cost and the other draft fields are not part of it, so
        // restoreUncreatedOrder leaves them as they are.
        uncreatedTemplate = new UncreatedOrder();
        uncreatedTemplate.setAddresses(OrderUtils.copyAddresses(uncreatedOrder.getAddresses()));
        uncreatedTemplate.setComment(uncreatedOrder.getComment());
    }

    public void restoreUncreatedOrder() {
        // Does nothing without a snapshot. The snapshot's addresses pass through
        // OrderUtils.copyAddresses again, and the snapshot stays set, so a second restore works
        // from the same data.
        if (uncreatedTemplate != null) {
            uncreatedOrder.setAddresses(OrderUtils.copyAddresses(uncreatedTemplate.getAddresses()));
            uncreatedOrder.setComment(uncreatedTemplate.getComment());
        }
    }

    public void destroyTemplate() {
        // Unlike resetUncreatedTemplate, this also clears the crew type held by the
        // UncreatedOrderTemplate singleton.
        uncreatedTemplate = null;
        UncreatedOrderTemplate.getInstance().setCrewType(null);
    }

    public void resetUncreatedTemplate() {
        uncreatedTemplate = null;
    }

    public void applyCrewTemplate() {
        // The restore has to run before the reset. Resetting first would leave
        // restoreUncreatedOrder with no snapshot, and the draft would keep its edits.
        restoreUncreatedOrder();
        resetUncreatedTemplate();
    }

    public AddressBeforeCreating getDepartureAddress() {
        return uncreatedOrder.getDepartureAddress();
    }

    public void setDepartureAddress(AddressBeforeCreating address) {
        uncreatedOrder.setDepartureAddress(address);
    }

    /** Sets the departure only when it differs from the one already set. */
    public void setDepartureAddressChecked(AddressBeforeCreating address) {
        AddressBeforeCreating current = uncreatedOrder.getDepartureAddress();
        // Sets the address when either side is null or equals() reports a difference. Passing null
        // over a set departure therefore clears it, while an equal address leaves the existing
        // object in place.
        if (current == null || address == null || !current.equals(address)) {
            uncreatedOrder.setDepartureAddress(address);
        }
    }

    public void setFirstAddress(AddressBeforeCreating address) {
        uncreatedOrder.setDepartureAddress(address);
    }

    public void resetFirstAddress() {
        uncreatedOrder.setDepartureAddress(null);
    }

    public AddressBeforeCreating getDestinationAddress() {
        return uncreatedOrder.getDestinationAddress();
    }

    public void setArrivalAddress(AddressBeforeCreating address) {
        uncreatedOrder.setDestinationAddress(address);
    }

    public void setAddressAt(int index, AddressBeforeCreating address) {
        uncreatedOrder.setAddress(index, address);
    }

    public List<AddressBeforeCreating> getAddressesForOrder() {
        return uncreatedOrder.getAddresses();
    }

    public List<AddressBeforeCreating> filterActiveAddresses(List<AddressBeforeCreating> addresses) {
        // Keeps the non-null addresses that have a non-empty title, in their original order, in a
        // new list. A null list gives an empty list. For example, [A titled "Main St", null, B
        // with no title] gives [A].
        List<AddressBeforeCreating> result = new ArrayList<>();
        if (addresses != null) {
            for (AddressBeforeCreating address : addresses) {
                if (address != null && !TextUtils.isEmpty(address.getTitle())) {
                    result.add(address);
                }
            }
        }
        return result;
    }

    public void resetAddresses() {
        uncreatedOrder.clearAllAddresses();
    }

    public void resetDestinations() {
        uncreatedOrder.removeAllDestinationAddress();
    }

    public void clearAddressesAndComment() {
        uncreatedOrder.clearAllAddresses();
        uncreatedOrder.setComment(null);
    }

    public void refreshAddresses() {
        notifyAddressesChanged();
    }

    public void notifyAddressesChanged() {
        // Sets the draft's changed flag, which isOrderFlagged reads back. refreshAddresses does
        // exactly the same.
        uncreatedOrder.setAddressChanged(true);
    }

    public int getDestinationAddressesCount() {
        return uncreatedOrder.getDestinationAddressesCount();
    }

    public ContentChangeRelay getAddressesChangeSubject() {
        return uncreatedOrder.getAddressesChangeSubject();
    }

    /** The entrance, apartment and comment of the old address go to the new one where it has none. */
    public void mergeAddressExtras(AddressBeforeCreating target, AddressBeforeCreating source) {
        // Either argument being null makes this a no-op. Each of the three fields is copied on its
        // own. For example, a target entrance "2" stays "2", while an empty target apartment takes
        // the source's "15".
        if (target == null || source == null) {
            return;
        }
        if (TextUtils.isEmpty(target.getEntranceNumber())) {
            target.setEntranceNumber(source.getEntranceNumber());
        }
        if (TextUtils.isEmpty(target.getApartmentNumber())) {
            target.setApartmentNumber(source.getApartmentNumber());
        }
        if (TextUtils.isEmpty(target.getComment())) {
            target.setComment(source.getComment());
        }
    }

    public boolean hasStops() {
        return uncreatedOrder.isStopsExists();
    }

    public boolean hasArrivalAddresses() {
        return uncreatedOrder.isArrivalExists();
    }

    public boolean hasEmptyStops() {
        // Stops at the first stop that is null or has no title. A draft with no stops gives false.
        for (AddressBeforeCreating stop : uncreatedOrder.getStopsAddress()) {
            if (stop == null || TextUtils.isEmpty(stop.getTitle())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasStopsWithoutCoordinates() {
        // Answered by OrderManager rather than by reading the draft held here.
        return orderManager.hasIntermediateAddressWithoutCoordinates();
    }

    public boolean hasMultipleAddresses() {
        // Counts every address of the draft. hasMultipleInputAddresses counts only the
        // destinations, and hasMultipleUncreatedAddresses is the same as this method.
        return uncreatedOrder.getAddressesCount() > 1;
    }

    public boolean hasMultipleInputAddresses() {
        return uncreatedOrder.getDestinationAddressesCount() > 1;
    }

    public boolean hasMultipleUncreatedAddresses() {
        return hasMultipleAddresses();
    }

    public boolean hasDepartureLocation() {
        AddressBeforeCreating departure = uncreatedOrder.getDepartureAddress();
        // Needs both a departure and its coordinates. A titled departure without a point gives
        // false.
        return departure != null && departure.withCoordinates();
    }

    public boolean isDepartureEmpty() {
        return uncreatedOrder.getDepartureAddress() == null;
    }

    public boolean isSameAddress(AddressAfterCreating first, AddressAfterCreating second) {
        // Two nulls count as the same and a single null does not. Otherwise the titles must match
        // and the latitude and longitude must be exactly equal as doubles, so points a tiny
        // fraction of a degree apart count as different addresses.
        if (first == null || second == null) {
            return first == second;
        }
        return TextUtils.equals(first.getTitle(), second.getTitle())
                && first.getLatitude() == second.getLatitude() && first.getLongitude() == second.getLongitude();
    }

    public boolean positionsEqual(MapGeoPosition[] first, MapGeoPosition[] second) {
        // Arrays.equals treats null as equal to null and compares elements with equals() position
        // by position. The same positions in a different order are therefore unequal.
        return Arrays.equals(first, second);
    }

    /**
     * True when every address given has its point; otherwise remembers the first one's title for the
     * message. A missing destination is not this check's: the order checks ask for it where the tariff needs one.
     */
    public boolean validateAddresses() {
        // Null addresses and empty addresses are skipped. The first address that has content but
        // no point ends the loop, and its title is left for getValidationMessage and
        // getErrorMessage. A passing run leaves any earlier message as it was.
        for (AddressBeforeCreating address : uncreatedOrder.getAddresses()) {
            if (address != null && !address.isEmptyAddress() && !address.withCoordinates()) {
                errorMessage = address.getTitle();
                return false;
            }
        }
        return true;
    }

    /** True when every address is recognized; otherwise remembers which one needs correcting. */
    public boolean validateOrderAddresses() {
        boolean recognized = uncreatedOrder.isAllAddressesRecognized();
        // Cleared on success. Otherwise it holds the index the draft reports as needing a
        // correction, for getErrorMessageIndex.
        errorMessageIndex = recognized ? null : uncreatedOrder.getAddressIndexToCorrect();
        return recognized;
    }

    /**
     * Returns the same value as getErrorMessage: the title saved by validateAddresses.
     */
    public String getValidationMessage() {
        return errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public AddressIndex getErrorMessageIndex() {
        return errorMessageIndex;
    }

    public boolean allowsAddressWithoutCoordinates() {
        return OrderSettings.isAllowUnrecognizedOptionalAddresses();
    }

    public List<AddressBeforeCreating> getUncreatedClientAddresses() {
        return uncreatedOrder.getClientAddresses();
    }

    public void setUncreatedClientAddresses(List<AddressBeforeCreating> addresses) {
        uncreatedOrder.setClientAddresses(addresses);
    }

    public List<AddressBeforeCreating> getClientAddresses() {
        // Comes from the active created order, not from the draft, and is null when no order is
        // active. getClientAddresses2 returns the same result.
        CreatedOrder order = getCreatedOrder();
        return order != null ? order.getClientAddresses() : null;
    }

    public List<AddressBeforeCreating> getClientAddresses2() {
        return getClientAddresses();
    }

    public AddressBeforeCreating getArrivalCache() {
        return arrivalCache;
    }

    public void setCachedArrivalAddress(AddressBeforeCreating address) {
        arrivalCache = address;
    }

    public AddressBeforeCreating getDepartureCache() {
        return departureCache;
    }

    public void setCachedDepartureAddress(AddressBeforeCreating address) {
        departureCache = address;
    }

    public void setSourceOrder(AddressBeforeCreating address) {
        sourceOrderAddress = address;
    }

    /**
     * True once setSourceOrder has been given a non-null address.
     */
    public boolean hasPreOrderAddress() {
        return sourceOrderAddress != null;
    }

    public void setEditingAddressIndex(int index) {
        editingAddressIndex = index;
    }

    public List<EntrancePoint> getEntrancePoints() {
        return uncreatedOrder.getEntrancePoints();
    }

    public void setEntrancePoints(List<EntrancePoint> points) {
        uncreatedOrder.setEntrancePoints(points);
    }

    public void setGeoCircle(GeoCircle circle) {
        uncreatedOrder.setGeoCircle(circle);
    }

    public String getComment() {
        return uncreatedOrder.getComment();
    }

    public void setComment(String comment) {
        uncreatedOrder.setComment(comment);
    }

    public String getPhoneToDial() {
        return uncreatedOrder.getPhoneToDial();
    }

    public void setPhoneToDial(String phone) {
        uncreatedOrder.setPhoneToDial(phone);
    }

    public String getPassengerName() {
        return uncreatedOrder.getPassengerName();
    }

    public void setPassengerName(String name) {
        uncreatedOrder.setPassengerName(name);
    }

    public String getFlightNumber() {
        return uncreatedOrder.getFlightNumber();
    }

    public Date getDepartureTime() {
        return uncreatedOrder.getDepartureTimeInDateFormat();
    }

    public boolean isDepartureTimeNowSelected() {
        return uncreatedOrder.isDepartureTimeNow();
    }

    /**
     * A prior order here simply means the departure time is not "now". isPreOrder returns the same
     * answer.
     */
    public boolean isPriorOrderSet() {
        return !uncreatedOrder.isDepartureTimeNow();
    }

    public ObsavanTimeZone getDepartureTimezone2() {
        return uncreatedOrder.getDepartureTimezone();
    }

    public CrewInfo getSelectedCrew() {
        return uncreatedOrder.getSelectedCrew();
    }

    public void setSelectedCrew(CrewInfo crew) {
        uncreatedOrder.setSelectedCrew(crew);
    }

    public void clearSelectedCrew() {
        uncreatedOrder.setSelectedCrew(null);
    }

    public boolean isAutoCrewSearch() {
        return areStopsEnabled();
    }

    /**
     * Returns the draft itself rather than a separate options object.
     */
    public UncreatedOrder getCrewSearchOptions() {
        return uncreatedOrder;
    }

    public void setNeedCustomValidate(boolean value) {
        uncreatedOrder.setNeedCustomValidate(value);
    }

    public void setPreCostRequested(boolean value) {
        uncreatedOrder.setPreCostRequested(value);
    }

    /** A new guid makes the next create request a new order rather than a repeat. */
    public void regenerateGuid() {
        uncreatedOrder.setCurrentGuid(UUID.randomUUID());
    }

    public void clearGuid() {
        uncreatedOrder.setCurrentGuid(null);
    }

    public void clearUncreatedTrack() {
        uncreatedOrder.clearTrackInfo();
    }

    public void clearRoute() {
        // Drops both the route loaded by resolveUriAndLoad and the draft's track.
        // clearUncreatedTrack drops only the track.
        routePoints = null;
        uncreatedOrder.clearTrackInfo();
    }

    public MapGeoPosition[] getOrderComment() {
        return uncreatedOrder.getTrack();
    }

    public List<MapGeoPosition> getRoutePoints() {
        return routePoints;
    }

    public List<PreOrderTemplate> getPreOrderTemplates() {
        return uncreatedOrder.getPreOrderTemplates();
    }

    public void setOrderTemplates(List<PreOrderTemplate> templates) {
        uncreatedOrder.setPreOrderTemplates(templates);
    }

    public void resetPreOrderTemplatesCall() {
        uncreatedOrder.resetPreOrderTemplates();
    }

    /** The preset minutes for a prior order, from the settings (for example "15,30,60"). */
    public List<Integer> loadStopsFromPrefs() {
        // Splits the preset on commas, trims each part and skips parts that are not integers. For
        // example, "15, x,60" gives [15, 60]. An empty part throws inside parseInt, is caught and
        // is skipped, and a null or empty preset gives an empty list.
        List<Integer> result = new ArrayList<>();
        String preset = OrderSettings.getPresetMinutesForPriorOrder();
        if (!TextUtils.isEmpty(preset)) {
            for (String part : preset.split(",")) {
                try {
                    result.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return result;
    }

    public List parseOrderIdList() {
        // Splits the id setting on commas, trims each part and drops blank parts. For example, "
        // 3, ,7" gives ["3", "7"]. The elements are Strings, although the return type is the raw
        // List.
        List<String> result = new ArrayList<>();
        String ids = OrderSettings.getAttributesIds();
        if (!TextUtils.isEmpty(ids)) {
            for (String part : ids.split(",")) {
                if (!part.trim().isEmpty()) {
                    result.add(part.trim());
                }
            }
        }
        return result;
    }

    public int getOrderMinTime() {
        return OrderSettings.getMinTimeLimitForPriorOrder();
    }

    public int getOrderPhoneLimit() {
        return OrderSettings.getClientFeedbackTimeLimit();
    }

    public int getOrderLimit() {
        return OrderSettings.getClientConnectHoursAfterFinish();
    }

    public int getMaxOrdersCount() {
        // When simultaneous orders are off, the limit is 1 whatever count is configured; otherwise
        // it is the configured count. getOrderMaxTime returns this same number.
        return OrderSettings.isUseSimultaneousOrders() ? OrderSettings.getSimultaneousOrders() : 1;
    }

    public int getOrderMaxTime() {
        return getMaxOrdersCount();
    }

    public OrderFormState getDialogState() {
        return dialogState;
    }

    public void setCreateResponse(OrderForCreatingResponse response) {
        createResponse = response;
        // The form is rebuilt on a fresh OrderFormState each time, so nothing from the previous
        // answer's form carries over. It is built from the current draft as well, so the draft
        // should hold the order before this is called.
        dialogState = OrderUtils.fillOrderForm(response, uncreatedOrder, new OrderFormState());
    }

    /** Keeps the address check and the default departure time before the order is sent. */
    /** The order button without a chosen crew: as a crew's confirmation does, the search for a crew starts. */
    public void prepareOrder() {
        crewSearchActive = true;
        // A guid that is already present is kept, so under the rule stated at regenerateGuid a
        // retried create counts as a repeat. Only a null guid gets a new one.
        orderManager.ensureAddressExists(uncreatedOrder);
        if (uncreatedOrder.getCurrentGuid() == null) {
            regenerateGuid();
        }
    }

    // ---- creating and the created orders ----

    /** Sends the order being filled in; the server's answer comes back as is. */
    public Single<OrderForCreatingResponse> createOrder() {
        // Runs at subscription, on the subscribing thread, because fromCallable switches no
        // threads. orderCreating is true for the length of the call and is reset in finally, so an
        // exception from prepareOrder or from the request also clears it.
        return Single.fromCallable(() -> {
            orderCreating = true;
            try {
                prepareOrder();
                OrderForCreatingResponse response = orderManager.createOrder(authToken(), uncreatedOrder);
                createResponse = response;
                // Only an answer with code 0 and a positive order id activates the new order for
                // the selected client. For example, code 0 with id 0, or code 5, leaves the active
                // order as it was. The answer is returned either way, and a null answer is
                // returned as null.
                Long orderId = response != null && response.code != null && response.code == 0
                        ? response.getOrderId() : null;
                if (orderId != null && orderId > 0) {
                    CreatedOrders.getInstance().setActive(orderId,
                            ClientInfoManager.getInstance().getSelectedClientId(), null, false, false);
                }
                return response;
            } finally {
                orderCreating = false;
            }
        });
    }

    public CreatedOrder getCreatedOrder() {
        // The active order of the CreatedOrders singleton. When it is null, most checks below
        // return false, 0 or null.
        return CreatedOrders.getInstance().getActive();
    }

    public CreatedOrder getCurrentOrder() {
        return getCreatedOrder();
    }

    public long getCurrentOrderId() {
        CreatedOrder order = getCreatedOrder();
        // Gives 0 when no order is active, and the chat and agreement calls below then pass 0 as
        // the order id.
        return order != null ? order.getOrderId() : 0L;
    }

    public List<CreatedOrder> getOrders() {
        return CreatedOrders.getInstance().getOrders();
    }

    public void setActiveOrderState(long orderId, boolean canBeCombined, boolean isPartOfCombined) {
        CreatedOrders.getInstance().setActive(orderId, ClientInfoManager.getInstance().getSelectedClientId(),
                null, canBeCombined, isPartOfCombined);
    }

    public void setCurrentOrder(long orderId, boolean canBeCombined, boolean isPartOfCombined) {
        setActiveOrderState(orderId, canBeCombined, isPartOfCombined);
    }

    public void setCurrentOrderId(long orderId) {
        // A zero or negative id clears the active order rather than activating one.
        if (orderId > 0) {
            setActiveOrderState(orderId, false, false);
        } else {
            CreatedOrders.getInstance().clearActive();
        }
    }

    public void clearCurrentOrder() {
        CreatedOrders.getInstance().clearActive();
    }

    public void loadCurrentOrder() {
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            // Copies only the active order's time zone into the draft. Nothing happens when no
            // order is active.
            uncreatedOrder.setDepartureTimezone(order.getDepartureTimezone());
        }
    }

    public void clearActiveOrder() {
        CreatedOrders.getInstance().clearActive();
    }

    public void clearActiveOrders() {
        // Empties the stored list and then clears the active mark.
        CreatedOrders.getInstance().set(new ArrayList<>());
        CreatedOrders.getInstance().clearActive();
    }

    public void removeActiveOrder() {
        CreatedOrders.getInstance().remove(getCreatedOrder());
    }

    public void removeOrder(long orderId) {
        for (CreatedOrder order : getOrders()) {
            if (order.getOrderId() == orderId) {
                CreatedOrders.getInstance().remove(order);
            }
        }
    }

    public void saveOrderId(Long orderId) {
        // Null, zero and negative ids are ignored. Any other id is activated the same way
        // createOrder activates a new order.
        if (orderId != null && orderId > 0) {
            CreatedOrders.getInstance().setActive(orderId, ClientInfoManager.getInstance().getSelectedClientId(),
                    null, false, false);
        }
    }

    /**
     * With onlyActive false, every stored order is counted; with true, orders whose isOrderEnds is
     * true are skipped. For example, three orders with one of them ended give 3 or 2.
     * getOrdersCount and both getActiveOrdersCount overloads route here.
     */
    public int countOrders(boolean onlyActive) {
        int count = 0;
        for (CreatedOrder order : getOrders()) {
            if (!onlyActive || !order.isOrderEnds()) {
                count++;
            }
        }
        return count;
    }

    public int getOrdersCount(boolean onlyActive) {
        return countOrders(onlyActive);
    }

    public int getActiveOrdersCount(boolean onlyActive) {
        return countOrders(onlyActive);
    }

    public int getActiveOrdersCount() {
        return countOrders(true);
    }

    public int countObsavanOrders() {
        // The count that isSecondOrderAllowed and canCreateOrderNowAsync compare with
        // getMaxOrdersCount.
        return CreatedOrders.getInstance().getObsavanOrders().size();
    }

    /**
     * Keeps the original order and drops nulls and any order whose id, as a decimal string, is in
     * hiddenOrderIds. For example, an order with id 42 is hidden by "42". A null list gives an
     * empty list.
     */
    public List<CreatedOrder> filterOrders(List<CreatedOrder> orders) {
        List<CreatedOrder> result = new ArrayList<>();
        if (orders != null) {
            for (CreatedOrder order : orders) {
                if (order != null && !hiddenOrderIds.contains(String.valueOf(order.getOrderId()))) {
                    result.add(order);
                }
            }
        }
        return result;
    }

    public boolean hasOrder() {
        return getCreatedOrder() != null;
    }

    public boolean hasOrders(boolean onlyActive) {
        return countOrders(onlyActive) > 0;
    }

    public boolean hasActiveOrders(boolean onlyActive) {
        return hasOrders(onlyActive);
    }

    public boolean hasActiveOrder() {
        CreatedOrder order = getCreatedOrder();
        // Active here means the order exists and isOrderEnds is false. hasOrderInProgress and
        // isOrderPendingOrAccepted give the same answer.
        return order != null && !order.isOrderEnds();
    }

    public boolean hasActiveUnfinishedOrder() {
        CreatedOrder order = getCreatedOrder();
        // Tests the finished and cancelled states one by one rather than calling isOrderEnds as
        // hasActiveOrder does. isCurrentOrderActive and isPaymentPending build on this.
        return order != null && !order.isStateFinished() && !order.isStateCancelled();
    }

    public boolean hasOrderInProgress() {
        return hasActiveOrder();
    }

    public boolean hasActiveOrder(boolean includePrior) {
        CreatedOrder order = getCreatedOrder();
        // With includePrior false, prior orders are also left out. For example, a running prior
        // order counts only when includePrior is true.
        return order != null && !order.isOrderEnds() && (includePrior || !order.isPrior());
    }

    public boolean isOrderCreated() {
        return getCreatedOrder() != null;
    }

    public boolean isOrderStoreEmpty() {
        return getOrders().isEmpty();
    }

    /** The route is followed on the map while the created order is on its way. */
    public boolean isOrderSendable() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isCrewAssigned() && !order.isOrderEnds();
    }

    public MapGeoPosition[] getRoutePositions() {
        CreatedOrder order = getCreatedOrder();
        return order != null ? order.getRouteToDestAddress() : null;
    }

    public boolean hasOrdersList() {
        // Requires more than one stored order. hasSingleOrder covers exactly one, and neither is
        // true for an empty store.
        return getOrders().size() > 1;
    }

    public boolean hasSingleOrder() {
        return getOrders().size() == 1;
    }

    public boolean hasNewOrder() {
        CreatedOrder order = getCreatedOrder();
        // An active order that has no crew yet and has not ended. isNewOrderState and
        // isNotificationPending return the same answer.
        return order != null && !order.isCrewAssigned() && !order.isOrderEnds();
    }

    public boolean isCurrentOrderActive() {
        return hasActiveUnfinishedOrder();
    }

    public boolean isCurrentOrderFinished() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isStateFinished();
    }

    public boolean isSameRouteOrder(CreatedOrder first, CreatedOrder second) {
        // Requires both orders, the same id, and addresses that OrderUtils reports as unchanged. A
        // null on either side gives false.
        return first != null && second != null && first.getOrderId() == second.getOrderId()
                && !OrderUtils.addressesChanged(first, second);
    }

    /** Loads the orders from the server into the store. */
    public Completable refreshOrders(boolean addPrizeOrders) {
        // Nothing loads until subscription. An IOException from the load reaches the subscriber as
        // the Completable's error.
        return Completable.fromAction(() -> loadOrdersIntoStore(addPrizeOrders));
    }

    public Completable loadOrderList(boolean addPrizeOrders) {
        return refreshOrders(addPrizeOrders);
    }

    public Single<List<CreatedOrder>> refreshOrdersState(boolean addPrizeOrders) {
        // Loads the orders first and then returns the store's list, so the caller sees exactly
        // what was stored.
        return Single.fromCallable(() -> {
            loadOrdersIntoStore(addPrizeOrders);
            return getOrders();
        });
    }

    /** Polls the orders every 10 seconds, as the server's order list. */
    public Flowable<List<CreatedOrder>> observeOrders(boolean addPrizeOrders) {
        // The initial delay of 0 makes the first load happen at once. interval runs on RxJava's
        // computation scheduler by default, so the loads run there. The tick value is ignored, and
        // an exception from any load ends the stream.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(tick -> {
                    loadOrdersIntoStore(addPrizeOrders);
                    return getOrders();
                });
    }

    @SuppressWarnings("unchecked")
    private void loadOrdersIntoStore(boolean addPrizeOrders) throws IOException {
        // Both filters are passed as null, and the whole answer goes to CreatedOrders.set in a
        // single call.
        List<OrderForStateResponse> orders = existingOrderProvider.loadOrders(null, null, addPrizeOrders);
        CreatedOrders.getInstance().set(orders);
    }

    /** Polls the active order's state; each answer updates the store and is handed on. */
    public Flowable<CreatedOrder> observeCreatedOrders(boolean includeCompletionOrderIds, boolean defaultAttributes) {
        // Each polled answer is cast to OrderForStateResponse, and the CreatedOrder built from it
        // by storeOrderState is what gets emitted.
        return OrderStateRequests.pollOrderState(includeCompletionOrderIds, defaultAttributes)
                .map(response -> storeOrderState((OrderForStateResponse) response));
    }

    public Flowable<OrderForStateResponse> requestOrder(long orderId, String value) {
        // Emits a single state, asked for with checkPayment false. requestOrderState lets the
        // caller choose the flag.
        return Flowable.fromCallable(() -> OrderStateRequests.requestOrderStateById(orderId, false));
    }

    public Single<OrderForStateResponse> requestOrderState(long orderId, boolean checkPayment) {
        return Single.fromCallable(() -> OrderStateRequests.requestOrderStateById(orderId, checkPayment));
    }

    /** The route an order took, from the server. */
    public Single<ArrayList<MapGeoPosition>> refreshOrder(long orderId) {
        // Gets the route from OrderManager. The answer is not stored here, unlike
        // resolveUriAndLoad.
        return Single.fromCallable(() -> orderManager.fetchOrderRoute(orderId));
    }

    public Single<OrderForStateResponse> fetchOrderByPhone(String orderUid) {
        // Looks the order up by the given uid, with checkPayment false.
        return Single.fromCallable(() -> OrderStateRequests.requestOrderStateByUid(orderUid, false));
    }

    /** A past order's state, with the track its car took (what the history's map draws). */
    public Single<OrderForStateResponse> checkCrewCode(String orderId) {
        return OrderStateRequests.singleHistoricalOrderState(orderId).map(state -> orderManager.attachOrderTrack((OrderForStateResponse) state));
    }

    public Flowable<List<OrderForStateResponse>> loadAllOrdersInfo(boolean addPrizeOrders) {
        // The answers are handed on without being stored, unlike loadOrderList.
        return Flowable.fromCallable(() -> existingOrderProvider.loadOrders(null, null, addPrizeOrders));
    }

    private CreatedOrder storeOrderState(OrderForStateResponse response) {
        // The active order is read before set(). When the new state is for the same order, the
        // time zone and corrected location held on the old object move to the new one; a state for
        // another order starts without them.
        CreatedOrder order = new CreatedOrder(OrderStateRequests.convertAddresses(response));
        CreatedOrder active = getCreatedOrder();
        CreatedOrders.getInstance().set(order);
        if (active != null && active.getOrderId() == order.getOrderId()) {
            order.setDepartureTimezone(active.getDepartureTimezone());
            order.setCorrectedLocation(active.getCorrectedLocation());
        }
        // The order's bill reaches the payment options, as the vehicle sharing's loader hands on its own.
        if (response.getBill() != null) {
            // A state without a bill leaves the payment options as they were.
            PaymentManager.getInstance().getPaymentOptions()
                    .updateFromNewState(response.getBill(), response.getAutoPayment(), response.getClientName());
        }
        return order;
    }

    public Completable cancelOrderAsync(long orderId) {
        // The server cancel runs first. The local order is removed only if that call returns
        // without throwing, so after a failed cancel the order stays and the error reaches the
        // subscriber.
        return Completable.fromAction(() -> {
            CreatedOrder order = findOrder(orderId);
            orderManager.cancelOrder(order);
            removeOrder(orderId);
        });
    }

    /**
     * An id that is not in the store gets a bare CreatedOrder with only that id set, so a cancel
     * can still be sent for an order the list does not hold.
     */
    private CreatedOrder findOrder(long orderId) {
        for (CreatedOrder order : getOrders()) {
            if (order.getOrderId() == orderId) {
                return order;
            }
        }
        CreatedOrder order = new CreatedOrder();
        order.setOrderId(orderId);
        return order;
    }

    public boolean canCancelOrder() {
        CreatedOrder order = getCreatedOrder();
        // Each of these can- and is- checks tests the active order's state against a set of states
        // that CreatedOrder supplies. No active order gives false.
        return order != null && CreatedOrder.userCanCancelOrderStates().contains(order.getState());
    }

    public boolean isOrderCancellable() {
        CreatedOrder order = getCreatedOrder();
        return order != null && CreatedOrder.canUserCancelOrderStrict().contains(order.getState());
    }

    public boolean canOpenOrderDetail() {
        CreatedOrder order = getCreatedOrder();
        return order != null && CreatedOrder.canUserOpenOrderDetail().contains(order.getState());
    }

    public boolean canEditOrderAll() {
        CreatedOrder order = getCreatedOrder();
        return order != null && CreatedOrder.canUserEditOrder().contains(order.getState());
    }

    public boolean canEditOrderRoute() {
        // Needs both an editable state and the update-order setting.
        return canEditOrderAll() && OrderSettings.isUseUpdateOrder();
    }

    public boolean canEditOrderPoints() {
        CreatedOrder order = getCreatedOrder();
        return order != null && CreatedOrder.canUserEditOrderPoints().contains(order.getState());
    }

    public boolean canEditPayments() {
        CreatedOrder order = getCreatedOrder();
        return order != null && CreatedOrder.canUserEditPayments().contains(order.getState());
    }

    public boolean canEditOptions() {
        return canEditOrderAll();
    }

    public boolean isCrewAssigned() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isCrewAssigned();
    }

    public boolean isCrewReachedDeparture() {
        CreatedOrder order = getCreatedOrder();
        return order != null && CreatedOrder.isCrewReachedDeparturePoint().contains(order.getState());
    }

    public boolean isChatAvailable() {
        return orderManager.isChatAvailable();
    }

    public boolean isOrderCompleted() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isStateFinished();
    }

    public boolean isOrderClosed() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isStateCancelled();
    }

    public boolean isOrderEnded() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isOrderEnds();
    }

    public boolean isOrderFinishable() {
        CreatedOrder order = getCreatedOrder();
        return order != null && CreatedOrder.isFinishedOrder().contains(order.getState());
    }

    public boolean isOrderFinishAllowed() {
        // The setting and the order state must both allow it. isFinishOrderEnabled and
        // isFinishedOrdersKept read the setting alone.
        return OrderSettings.isUseClientFinishedOrderState() && isOrderFinishable();
    }

    public boolean isFinishOrderEnabled() {
        return OrderSettings.isUseClientFinishedOrderState();
    }

    public boolean isFinishPending(OrderForStateResponse order) {
        // Matches the order id, as a decimal string, against the stored set. A null order gives
        // false.
        return order != null && OrderPreferences.getNeedToShowCompletionOrderIds()
                .contains(String.valueOf(order.getOrderId()));
    }

    public boolean isFinishedOrdersKept() {
        return OrderSettings.isUseClientFinishedOrderState();
    }

    public boolean isOrderPendingOrAccepted() {
        CreatedOrder order = getCreatedOrder();
        return order != null && !order.isOrderEnds();
    }

    public boolean isNewOrderState() {
        return hasNewOrder();
    }

    public boolean isNotConfirmed() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isAutoSearchState();
    }

    public boolean isCrewSearchOn() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isAutoSearchState();
    }

    public boolean isAuctionMode() {
        CreatedOrder order = getCreatedOrder();
        // With no active order, this falls back to the payment manager's auction choice for the
        // draft.
        return order != null ? order.isInAuctionMode() : PaymentManager.getInstance().isAuctionOrder();
    }

    public boolean isGooglePayOrder() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isGooglePayUsed();
    }

    public boolean isPrizeOrder() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isPrize();
    }

    public boolean isNotFriendOrder() {
        return !OrderSettings.isOrderFriendDisabled();
    }

    public String getAssignedCrewId() {
        // Null when no order is active or when the active order has no assigned crew; otherwise
        // the crew's id as text.
        CreatedOrder order = getCreatedOrder();
        return order != null && order.getAssignedCrew() != null
                ? String.valueOf(order.getAssignedCrew().getId()) : null;
    }

    public boolean hasSuggestedCrew() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.getSuggestedCrew() != null;
    }

    public boolean isCrewTypeDelivery() {
        return deliveryMode;
    }

    public boolean isActiveCrewDelivery() {
        return deliveryMode && hasActiveOrder();
    }

    public void setDeliveryMode(boolean value) {
        deliveryMode = value;
    }

    public MapGeoPosition[] getTrackPositions() {
        CreatedOrder order = getCreatedOrder();
        return order != null ? order.getTrack() : null;
    }

    public int getDurationMinutes() {
        CreatedOrder order = getCreatedOrder();
        return order != null ? order.getDurationMinutes() : 0;
    }

    public long getCreatedTimestamp() {
        return lastCreateTime;
    }

    public void setLastCreateTime(long time) {
        lastCreateTime = time;
    }

    public String getLastCreateTimeText() {
        // The raw value as decimal text, so an unset time gives "0".
        return String.valueOf(lastCreateTime);
    }

    public double getOrderCost() {
        CreatedOrder order = getCreatedOrder();
        return order != null ? order.getTotalSum() : 0.0;
    }

    public double getTipsAmount() {
        CreatedOrder order = getCreatedOrder();
        // Read per order id and the selected city key. Gives 0.0 when no order is active.
        return order != null ? OrderPreferences.getOrderTip(String.valueOf(order.getOrderId()),
                VtmCityManager.getInstance().getSelectedVtmKey()) : 0.0;
    }

    public String getTripTimeText() {
        CreatedOrder order = getCreatedOrder();
        return order != null ? String.valueOf(order.getTripTime()) : null;
    }

    public String getTripDistanceText() {
        CreatedOrder order = getCreatedOrder();
        return order != null ? String.valueOf(order.getTripDistance()) : null;
    }

    public ObsavanTimeZone getOrderTimeZone() {
        CreatedOrder order = getCreatedOrder();
        return order != null ? order.getDepartureTimezone() : null;
    }

    public ClientInfo getActiveClientInfo() {
        CreatedOrder order = getCreatedOrder();
        // With no active order, the current client from ClientInfoManager is used instead.
        return order != null ? order.getClientFromOrder() : ClientInfoManager.getInstance().getCurrentClient();
    }

    public String getOrderRouteKey() {
        CreatedOrder order = getCreatedOrder();
        // Null when no order is active. Otherwise OrderManager gets the order id as text and the
        // order type's enum name, or null when the order has no type.
        return order != null ? orderManager.getAccelerationValue(String.valueOf(order.getOrderId()),
                order.getType() != null ? order.getType().name() : null) : null;
    }

    public Set<String> getOrderSubscriptionIds() {
        return subscribedOrderIds;
    }

    public Set<String> getHiddenOrderIds() {
        return hiddenOrderIds;
    }

    public Flowable<Boolean> observeOrderFinished() {
        // Returns the processor itself, so subscribers get only the signals sent after they
        // subscribe. A PublishProcessor signals MissingBackpressureException to a subscriber that
        // has not requested items.
        return orderFinishedProcessor;
    }

    /** A finished order is remembered so that its completion screen shows once. */
    public void markOrderFinished(long orderId) {
        // The id is stored before the signal goes out, so a subscriber that reacts to the signal
        // finds the id already recorded.
        OrderPreferences.addFinishedOrderId(orderId);
        orderFinishedProcessor.onNext(true);
    }

    public void setLastFinishTime(String time) {
        lastFinishTime = time;
    }

    // ---- the order being edited ----

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public void setUpdatedOrder(UpdatedOrder order) {
        updatedOrder = order;
    }

    public void clearUpdatedOrder() {
        updatedOrder = null;
    }

    public void createUpdatedOrderFromCurrent() {
        // When the check below fails, nothing is assigned, so updatedOrder keeps its previous
        // value: null or an earlier edit.
        CreatedOrder order = getCreatedOrder();
        // Not before the order's state is loaded: an order just created holds no addresses yet.
        if (order != null && order.getState() != null) {
            updatedOrder = new UpdatedOrder(order.getOrderId());
            updatedOrder.initAddresses(order);
            // The edits start from what the order holds (its ChangeComparator compares with it).
            updatedOrder.setCrewGroupId(order.getCrewGroupId());
            updatedOrder.setComment(order.getComment());
            updatedOrder.setPhoneToDial(order.getPhoneToDial());
            updatedOrder.setPassenger(order.getPassenger());
            updatedOrder.setFlightNumber(order.getFlightNumber());
            updatedOrder.setRequirementsStates(order.getRequirements());
            // The prior flag and the "now" flag are set as opposites, so an order with a set time
            // is never "now".
            updatedOrder.setPrior(order.isPrior());
            updatedOrder.setSourceTimeIsNow(!order.isPrior());
            updatedOrder.setSourceTimeIso(order.getSourceTimeIso());
            updatedOrder.setCreateTime(order.getCreateTime());
            updatedOrder.setDepartureTimezone(order.getDepartureTimezone());
            // A deep copy: the edits leave the created order's own requirement states alone.
            updatedOrder = new UpdatedOrder(updatedOrder);
        }
    }

    public boolean hasPendingChanges() {
        // Only address changes and crew group changes count here. Other change types have to be
        // asked about through isComparatorMatch.
        return updatedOrder != null && updatedOrder.getComparator() != null
                && (updatedOrder.getComparator().hasAddressesChanged()
                || updatedOrder.getComparator().hasCrewGroupChanged());
    }

    public boolean isComparatorMatch(UpdatedOrder.OrderChangeType type) {
        // False when there is no edit or the edit has no comparator.
        return updatedOrder != null && updatedOrder.getComparator() != null
                && updatedOrder.getComparator().isChanged(type);
    }

    // ---- the cost estimate ----

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return uncreatedOrder.getPreliminaryInfo();
    }

    public void setPreliminaryInfo(OrderPreliminaryInfo info) {
        uncreatedOrder.setPreliminaryInfo(info);
    }

    public boolean hasCalculatedCost() {
        OrderPreliminaryInfo info = getPreliminaryInfo();
        // Needs a cost above zero for the selected crew group, so a cost of exactly 0 counts as
        // not calculated.
        return info != null && info.getCostForSelectedCrewGroup() != null
                && info.getCostForSelectedCrewGroup().getCost() > 0.0;
    }

    /** Asks the server for the estimate of the order being filled in (stored by the calculator). */
    public Single<OrderPreliminaryInfo> requestPreliminaryInfo(String paymentId) {
        // The request is built at subscription, from the draft as it stands at that moment.
        // updatedOrder, which may be null, is passed alongside it.
        return Single.fromCallable(() -> PreliminaryCostCalculator.calculatePreliminaryCost(
                buildPreliminaryCostRequest(paymentId), updatedOrder));
    }

    private OrderPreliminaryCostRequest buildPreliminaryCostRequest(String paymentId) {
        OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest();
        request.setAddresses(uncreatedOrder.getAddresses());
        request.setComment(uncreatedOrder.getComment());
        // The selected client from ClientInfoManager, not the client of the active order.
        request.setClientId(ClientInfoManager.getInstance().getSelectedClientId());
        request.setCrewGroupId(uncreatedOrder.getCrewGroupId());
        // Each listed tariff shows its own price, so the estimate is asked for all of them.
        ListDraraRex listed = DraraRexManager.getInstance().getVisibleDraraRex();
        // When there is no visible tariff list, no group ids are set and the request carries only
        // the draft's crew group.
        if (listed != null && listed.getDraraRex() != null) {
            List<Integer> ids = new ArrayList<>();
            for (CrewType type : listed.getDraraRex()) ids.add(type.getCrewTypeId());
            request.setCrewGroupsIds(ids);
        }
        request.setSourceTimeIsNow(uncreatedOrder.isDepartureTimeNow());
        // The order time is sent only for a prior order. A "now" order sends just the flag.
        if (!uncreatedOrder.isDepartureTimeNow()) {
            request.setOrderTime(uncreatedOrder.getDepartureTimeInStringFormat());
        }
        // A non-empty payment id marks the order as paid by bank card. Null or empty means it is
        // not.
        request.setClientUseBankCard(!TextUtils.isEmpty(paymentId));
        // The promo code chosen prices the order as it will be created with it.
        String promoCode = PromoCodeController.getInstance().getSelectedCode();
        if (!TextUtils.isEmpty(promoCode)) request.setPromoCode(promoCode);
        // A route is asked for every time.
        request.setNeedRoute(true);
        return request;
    }

    /** The auction price where the crew type takes part in an auction, the given cost otherwise. */
    public double calculateCrewPrice(double cost, CrewType crewType) {
        return auctionHelper.getAuctionPrice(cost, crewType);
    }

    public boolean isAuctionAvailable(CrewType crewType) {
        return auctionHelper.isAuctionPossible(crewType);
    }

    public boolean isAuctionCrewType(CrewType crewType) {
        return auctionHelper.isAuctionCrew(crewType);
    }

    public boolean isAuctionApplicable() {
        return auctionHelper.isAuctionApplicableFor(DraraRexManager.getInstance().getCurrentCrewType());
    }

    public boolean isApplicableAuction() {
        return isAuctionApplicable();
    }

    public boolean isAuctionPriceEntered() {
        // The auction must be chosen and its price must be above zero. isCustomCostSet returns the
        // same answer.
        return PaymentManager.getInstance().isAuctionOrder() && PaymentManager.getInstance().getAuctionCost() > 0.0;
    }

    public boolean isAuctionSelected() {
        return PaymentManager.getInstance().isAuctionOrder();
    }

    public boolean isAuctionOrderType() {
        return isAuctionApplicable();
    }

    public boolean isOrderTypeBool() {
        return isAuctionApplicable();
    }

    public boolean isAuctionEnabled() {
        return isOrderAuctionAllowed();
    }

    public boolean canCrewTypeUse(CrewType crewType) {
        return crewType != null && crewType.canUseAuctionOrders();
    }

    public boolean isCrewTypeAllowed(CrewType crewType) {
        return crewType != null && !crewType.isDeliveryType();
    }

    public boolean isCrewTypeCombinable(CrewType crewType) {
        return auctionHelper.isAuctionCapable(crewType);
    }

    public boolean isCrewTypeUsable(CrewType crewType) {
        // A null crew type gives false. For any non-null type, the answer is the opposite of
        // hasTariffCost.
        return crewType != null && !orderManager.isEstimateFinalFor(crewType);
    }

    public boolean hasFixedCost(CrewType crewType) {
        // Reads the crew type's own flag. hasTariffCost and isFinalPriceFor ask OrderManager
        // instead.
        return crewType != null && crewType.isEstimateIsFinal();
    }

    public boolean hasTariffCost(CrewType crewType) {
        return crewType != null && orderManager.isEstimateFinalFor(crewType);
    }

    public boolean isFinalPriceFor(CrewType crewType) {
        return orderManager.isEstimateFinalFor(crewType);
    }

    public boolean isEstimateFinal() {
        return OrderSettings.isEstimateFinal();
    }

    public boolean isDefaultEstimateFinal() {
        return OrderSettings.isEstimateFinal();
    }

    public boolean isCrewOrderAvailable() {
        return orderManager.isEstimateFinalForCrew();
    }

    public boolean isPriceFinal() {
        return orderManager.isEstimateFinalForCrew();
    }

    public boolean isCustomCostSet() {
        return isAuctionPriceEntered();
    }

    public boolean isPreliminaryCostEnabled() {
        return OrderSettings.isUseCalcOrderCost();
    }

    public boolean isCostCalculationEnabled() {
        return OrderSettings.isUseCalcOrderCost();
    }

    public boolean isCostPreviewEnabled() {
        return OrderSettings.isDisplayMinCostFromTm();
    }

    public boolean isCostVisible() {
        return OrderSettings.isTripCostOnCompletionScreenShown();
    }

    public boolean isSimpleCostFormat() {
        return OrderSettings.isUseHourMinuteFormatForCashless();
    }

    public boolean useSimpleCostFormat() {
        return isSimpleCostFormat();
    }

    public boolean useShortAmountFormat() {
        return isSimpleCostFormat();
    }

    public boolean useFractionalAmounts() {
        return !isSimpleCostFormat();
    }

    public void setNeedsRecalculation(boolean value) {
        needsRecalculation = value;
    }

    // ---- what the settings and the client allow ----

    private static ClientInfo client() {
        // May be null. Each client-based check below then answers false.
        return ClientInfoManager.getInstance().getCurrentClient();
    }

    public boolean isPreOrderTemplateOn() {
        // On when the preset-minutes setting is non-empty; that same text is what
        // loadStopsFromPrefs parses.
        return !TextUtils.isEmpty(OrderSettings.getPresetMinutesForPriorOrder());
    }

    public boolean isFastPreOrderTemplateOn() {
        // Without a pre-order template the form's pager is the plain one (payment, requirements).
        return !isPreOrderTemplateOn() || OrderSettings.isAppMode1();
    }

    public boolean isPreOrderEnabled() {
        return !OrderSettings.isPriorOrderNotGuaranteed();
    }

    public boolean isPreOrder() {
        return isPriorOrderSet();
    }

    public boolean isPreOrderConfirmable() {
        return isPriorOrderSet() && OrderSettings.isPriorOrderNotGuaranteed();
    }

    public boolean canUsePriorOrdersForCrew() {
        // A negative minimum time turns this off, and so does the not-guaranteed setting. A
        // minimum of 0 still allows prior orders.
        return OrderSettings.getMinTimeLimitForPriorOrder() >= 0 && !OrderSettings.isPriorOrderNotGuaranteed();
    }

    public boolean isCrewSharingOn() {
        return OrderSettings.isDisplayChooseCrewOnMainScreen();
    }

    public boolean isSupportOn() {
        ClientInfo client = client();
        return client != null && client.isCanUseDispatcherChat();
    }

    public boolean isCommentAllowed() {
        return OrderSettings.isUseOrderComment();
    }

    public boolean isCommentAvailable() {
        return OrderSettings.isUseOrderComment();
    }

    public boolean isOrderAuctionAllowed() {
        ClientInfo client = client();
        return client != null && client.canUseAuctionOrders();
    }

    public boolean isBonusEnabled() {
        return OrderSettings.isUseFlat();
    }

    public boolean isApartmentEnabled() {
        return OrderSettings.isUseFlat();
    }

    public boolean isPriorOrderAllowed() {
        return OrderSettings.isEntranceFieldUsed();
    }

    public boolean isEntranceEnabled() {
        return OrderSettings.isEntranceFieldUsed();
    }

    public boolean isEntranceEnabledPlain() {
        return OrderSettings.isEntranceFieldUsed();
    }

    /** Whether the client can tell the crew at the place that the client is coming (button and push action). */
    public boolean isBonusAllowed() {
        return OrderSettings.isUseClientIsComing();
    }

    public boolean isBonusesEnabled() {
        ClientInfo client = client();
        return client != null && client.canWorkWithBonuses();
    }

    public boolean isSaveRouteEnabled() {
        return OrderSettings.isDisplayRoundTripButton();
    }

    public boolean isRouteSaved() {
        return isSaveRouteEnabled() && uncreatedOrder.isArrivalExists();
    }

    /** Whether the form asks for destinations (an order's addresses past the departure and its price). */
    public boolean isRecommendedCrewEnabled() {
        return OrderSettings.isUseDestination();
    }

    public boolean isRecentAddressesEnabled() {
        return !OrderSettings.isDynamicSearchTextDisabled();
    }

    public boolean isOrderRefreshable() {
        return OrderSettings.isSyncOrdersFromTm();
    }

    public boolean isOrderSyncEnabled() {
        return OrderSettings.isSyncOrdersFromTm();
    }

    public boolean isOrderSyncOnly() {
        return OrderSettings.isSyncOrdersFromTm() && !OrderSettings.isUseUpdateOrder();
    }

    /** The created order is paid online (bank card or Google Pay) rather than in cash or cashless. */
    public boolean isOnlinePayment() {
        CreatedOrder order = getCreatedOrder();
        return order != null && (order.isUseBankCard() || order.isCardPayUsed() || order.isGooglePayUsed());
    }

    public boolean isNotified() {
        ClientInfo client = client();
        return client != null && client.needToNotifyCreateOrder();
    }

    public boolean isNotificationEnabled() {
        ClientInfo client = client();
        return client != null && client.needToNotifyFinishOrder();
    }

    public boolean isNotificationPending() {
        return hasNewOrder();
    }

    public boolean isPhoneRequired() {
        return OrderSettings.isUseConnectClientAndDriver();
    }

    public boolean isPaymentSelectionEnabled() {
        // Open while no order is active, or at any time while the payment manager reports that an
        // auction is available.
        return PaymentManager.getInstance().isAuctionAvailable() || !isOrderCreated();
    }

    public boolean isPaymentLocked() {
        // Locked only when an order exists and its state does not allow payment edits.
        return isOrderCreated() && !canEditPayments();
    }

    public boolean isPaymentPreset() {
        ClientInfo client = client();
        return client != null && client.useCashlessByDefault();
    }

    public boolean isCombinedOrderAvailable() {
        ClientInfo client = client();
        return client != null && client.isUseCombinedOrders();
    }

    /** Whether the client is filling in a new order: no order of theirs is under way. */
    public boolean isPaymentPending() {
        return !hasActiveUnfinishedOrder();
    }

    public boolean isPaymentReady() {
        CreatedOrder order = getCreatedOrder();
        return order != null && order.isStateCalcCompleted();
    }

    public boolean isCashlessUsable() {
        ClientInfo client = client();
        return client != null && client.isUseCashlessAccount();
    }

    public boolean isGooglePayAllowed() {
        return orderManager.isGooglePayAvailable();
    }

    public boolean isMapEnabled() {
        // Off in app mode 0. isMapPresent and needsRouteLoad build on this.
        return !OrderSettings.isAppMode0();
    }

    public boolean isMapPresent() {
        return isMapEnabled();
    }

    public boolean isOrderHistoryEnabled() {
        return !OrderSettings.isHideFeedbackScreen();
    }

    /** Whether a finished trip's cost shows (completion screen, orders history list). */
    public boolean isSmsAvailable() {
        return OrderSettings.isTripCostOnCompletionScreenShown();
    }

    public boolean isSmsOn() {
        ClientInfo client = client();
        return client != null && !client.isDisableSMS();
    }

    public boolean isCrewDefaultOn() {
        ClientInfo client = client();
        return client != null && !client.isDisableCallback();
    }

    public boolean isDriverCallbackEnabled() {
        return OrderSettings.isCallbackDisableable();
    }

    public boolean isShareTripAvailable() {
        return OrderSettings.isShareOrderButtonEnabled();
    }

    public boolean isCreateCrewEnabled() {
        return OrderSettings.isUseClientIsComing();
    }

    public boolean isFavoritePromptOn() {
        return OrderSettings.isUseClientFeedbackAttributes();
    }

    public boolean isOrderAutoSelectEnabled() {
        return OrderSettings.isUseClientFeedbackAttributes();
    }

    public boolean isSmileRating() {
        return OrderSettings.isUseEmojiForFeedback();
    }

    public boolean canShowRating() {
        return !OrderSettings.isHideFeedbackScreen();
    }

    public boolean isAnnouncementOn() {
        return OrderSettings.isUseFlightNumber();
    }

    public boolean hasFlightNumberOption() {
        return OrderSettings.isUseFlightNumber();
    }

    public boolean isStopsEnabled() {
        return OrderSettings.isUseStops();
    }

    public boolean areStopsEnabled() {
        return OrderSettings.isUseStops();
    }

    public boolean isDestinationEnabled() {
        return OrderSettings.isUseDestination();
    }

    public boolean isDestinationMandatory() {
        return OrderSettings.isDestinationRequired();
    }

    public boolean isFullRouteRequired() {
        return OrderSettings.isDestinationRequired();
    }

    public boolean isDepartureRuleForDestinations() {
        return OrderSettings.isAllowUnrecognizedRequiredAddresses();
    }

    public boolean isNavigationRequired() {
        return OrderSettings.isNotifySourceAddressNotRecognized();
    }

    public boolean isMultipleOrdersAllowed() {
        return OrderSettings.isUseSimultaneousOrders();
    }

    public boolean allowsSecondOrder() {
        return OrderSettings.isUseSimultaneousOrders();
    }

    public boolean isSecondOrderAllowed() {
        // For example, with simultaneous orders on and a limit of 3, two stored orders allow
        // another and three do not. With the setting off, this is always false.
        return OrderSettings.isUseSimultaneousOrders() && countObsavanOrders() < getMaxOrdersCount();
    }

    public boolean canRepeatOrder() {
        // Allowed when a second order is allowed, or when no order is active.
        return isSecondOrderAllowed() || !hasActiveOrder();
    }

    public boolean canCreateOrderNowAsync() {
        // Also false while createOrder runs. With simultaneous orders off the limit is 1, so a
        // single stored order blocks a new one.
        return !orderCreating && (countObsavanOrders() < getMaxOrdersCount());
    }

    public boolean isOrderCreationLocked() {
        return orderCreating;
    }

    public boolean isOrderCreating() {
        return orderCreating;
    }

    public boolean isCrewAvailable() {
        return OrderSettings.isDisplayChooseCrewOnMainScreen();
    }

    public boolean isCrewTimeVisible() {
        return OrderSettings.isDisplayTimeOnFeedMarker();
    }

    public boolean isCrewInfoVisible() {
        return isCrewAssigned();
    }

    public boolean isDepartTimeEnabled() {
        return !OrderSettings.isHideTravelTimeForCalcOrderCost();
    }

    public boolean isAutoSelectOn() {
        return OrderSettings.isAutosearchScreenExpanded();
    }

    public boolean isAllCarsShown() {
        return !OrderSettings.isDisplayChooseCrewOnMainScreen();
    }

    public boolean isAssignedOrdersShown() {
        return !OrderSettings.isUseSimultaneousOrders();
    }

    public boolean isTrackHidden() {
        return OrderSettings.isHideAttributesUnlessUseStops();
    }

    public boolean isRetryAllowed() {
        return OrderSettings.isUseForcedCostRequest();
    }

    public boolean isFastModeEnabled() {
        return OrderSettings.isAppMode1();
    }

    public boolean isFullModeEnabled() {
        return OrderSettings.isAppMode0();
    }

    public boolean hasMiddleScreen() {
        // True for any app mode above 1.
        return OrderSettings.getAppMode() > 1;
    }

    public boolean hasNextStep() {
        // True when the setting requires a destination and the draft has none yet.
        return uncreatedOrder.getDestinationAddress() == null && OrderSettings.isDestinationRequired();
    }

    public boolean needsOrderConfirmation() {
        return OrderSettings.isPriorOrderNotGuaranteed();
    }

    public boolean hasOrderConfirmationData() {
        // Any stored answer counts, even one whose code is not 0.
        return createResponse != null;
    }

    public boolean isGroupIconsEnabled() {
        return OrderSettings.isPrevDisplayEnabled();
    }

    public boolean isBusIconsEnabled() {
        return OrderSettings.isDisplayRoundTripButton();
    }

    public boolean isTaxiStatusOn() {
        return hasActiveOrder();
    }

    public boolean isSingleVtmForSelectedCity() {
        return !VtmCityManager.getInstance().isVtmKeyEmptyWithServiceOn();
    }

    public boolean isDraraRexCollapsible() {
        return OrderSettings.isAutosearchScreenExpanded();
    }

    public boolean isExtendedHeader() {
        return hasStops();
    }

    public boolean isLargeMainContainer() {
        return hasStops();
    }

    public boolean isRouteMode() {
        return isSaveRouteEnabled();
    }

    public boolean isCrewTypeOverridden() {
        return uncreatedOrder.getSelectedCrew() != null;
    }

    public boolean hasParentCrewType() {
        // A crew group id above 0 counts as set.
        return uncreatedOrder.getCrewGroupId() > 0;
    }

    public boolean needsRouteLoad() {
        // Needed when feed markers show time or when a map is shown.
        return OrderSettings.isDisplayTimeOnFeedMarker() || isMapEnabled();
    }

    public boolean needsExtraBottomMargin() {
        return isPreOrderTemplateOn() && hasStops();
    }

    public boolean shouldShowBottomPanel() {
        return !hasActiveOrder();
    }

    public boolean isOrderFlagged() {
        return uncreatedOrder.isAddressChanged();
    }

    public boolean isBonusSaved() {
        return bonusSaved;
    }

    public void resetBonusFlag() {
        bonusSaved = false;
    }

    public String getDeviceOrCachedId() {
        return AuthManager.getInstance().getOrCreateDeviceId();
    }

    // ---- screen state kept between screens ----

    public int getCurrentStatusCode() {
        return currentStatusCode;
    }

    public void setCurrentStatusCode(int code) {
        currentStatusCode = code;
    }

    public void setVisibleFlag(boolean value) {
        visibleFlag = value;
    }

    public void setPendingFlag(boolean value) {
        pendingFlag = value;
    }

    public void setWaitingFlag(boolean value) {
        waitingFlag = value;
    }

    public boolean isWaitingFlag() {
        return waitingFlag;
    }

    public void setOnlineFlag(boolean value) {
        onlineFlag = value;
    }

    public void setPaidFlag(boolean value) {
        paidFlag = value;
    }

    public boolean isPaidFlag() {
        return paidFlag;
    }

    public void setYesFlag(boolean value) {
        yesFlag = value;
        // Also switches delivery mode, which isCrewTypeDelivery and isActiveCrewDelivery read.
        deliveryMode = value;
    }

    public void setGoodsFlag(boolean value) {
        goodsFlag = value;
    }

    public boolean isSpecialOrderFlag() {
        return goodsFlag;
    }

    public boolean isLoadedFlag() {
        return visibleFlag;
    }

    public void setCrewSearchActive(boolean value) {
        crewSearchActive = value;
    }

    public boolean isCrewSearchActive() {
        return crewSearchActive;
    }

    public void setCrewSelectionStarted(boolean value) {
        crewSelectionStarted = value;
    }

    public void setCrewSelectionCancelled(boolean value) {
        crewSelectionCancelled = value;
    }

    public void resetCrewSelection() {
        // Unlike clearCrewFlags, this leaves crewSearchActive alone but clears the crew selected
        // on the draft.
        crewSelectionStarted = false;
        crewSelectionCancelled = false;
        uncreatedOrder.setSelectedCrew(null);
    }

    public void clearCrewFlag() {
        crewSearchActive = false;
    }

    public void clearCrewFlags() {
        crewSearchActive = false;
        crewSelectionStarted = false;
        crewSelectionCancelled = false;
    }

    public void setNotifyOnCrewAssigned(boolean value) {
        notifyOnCrewAssigned = value;
    }

    public void setNeedBonusPopup(boolean value) {
        needBonusPopup = value;
    }

    public void setNeedToResetDestination(boolean value) {
        needToResetDestination = value;
    }

    public void setNeedToRefreshRoute(boolean value) {
        needToRefreshRoute = value;
    }

    public boolean isNeedToRefreshRoute() {
        return needToRefreshRoute;
    }

    public void setCancelRequested(boolean value) {
        cancelRequested = value;
    }

    public void setOrderReady(boolean value) {
        orderReady = value;
    }

    public boolean isOrderReady() {
        return orderReady;
    }

    public void setOrderRestoring(boolean value) {
        orderRestoring = value;
    }

    public boolean isOrderRestoring() {
        return orderRestoring;
    }

    public void setOpenedFromList(boolean value) {
        openedFromList = value;
    }

    public void markCurrentOrdersOpened() {
        currentOrdersOpened = true;
    }

    public void markUncreatedOrderOpened() {
        uncreatedOrderOpened = true;
    }

    public Location getLastLocation() {
        return chatLocation;
    }

    public Location getUserLocation() {
        return chatLocation;
    }

    public Location getOrderLocation() {
        CreatedOrder order = getCreatedOrder();
        // While an order is active, its corrected location is returned, even when that is null.
        // With no active order, the value last set here is returned.
        return order != null ? order.getCorrectedLocation() : correctedLocation;
    }

    public void setCorrectedLocation(Location location) {
        // Kept both here and on the active order. storeOrderState copies it onto the next state of
        // the same order, and getOrderLocation falls back to this field when no order is active.
        correctedLocation = location;
        CreatedOrder order = getCreatedOrder();
        if (order != null) {
            order.setCorrectedLocation(location);
        }
    }

    public void setCorrectedLocation2(Location location) {
        setCorrectedLocation(location);
    }

    public PublishSubject<Boolean> getTimeSubject() {
        return timeSubject;
    }

    public BehaviorSubject<MapGeoPosition[]> getPrimarySubject() {
        return primarySubject;
    }

    public BehaviorSubject<List<MapGeoPosition>> getRoutesSubject() {
        return routesSubject;
    }

    public Single<List<MapGeoPosition>> resolveUriAndLoad(Uri uri) {
        return Single.fromCallable(() -> {
            String id = uri != null ? uri.getLastPathSegment() : null;
            // The last path segment must be a decimal id; for example, a URI ending in /1234 loads
            // route 1234. A non-numeric segment throws NumberFormatException, which becomes the
            // Single's error. A null URI or a URI with no segment gives an empty route.
            List<MapGeoPosition> route = id != null ? orderManager.fetchOrderRoute(Long.parseLong(id)) : new ArrayList<>();
            // The route is stored and pushed to routesSubject before it is returned, so
            // BehaviorSubject subscribers, including later ones, get it too.
            routePoints = route;
            routesSubject.onNext(route);
            return route;
        });
    }

    public ArrayList<MapGeoPosition> getOrderHistory(long orderId) {
        // Runs the fetch on the caller's thread, unlike refreshOrder, which defers it to
        // subscription.
        return orderManager.fetchOrderRoute(orderId);
    }

    // ---- per-order records kept in the order preferences ----

    public void clearOrderCacheEntry(long orderId) {
        // Each method in this group removes one OrderPreferences record, keyed by the order id as
        // a decimal string and, where given, the city key.
        OrderPreferences.removeNeedToShowCompletionOrderId(orderId);
    }

    public void clearOrderNote(String orderId) {
        OrderPreferences.clearOrderTip(orderId);
    }

    public void clearOrderState(long orderId, String vtmKey) {
        OrderPreferences.clearOrderCreateTime(String.valueOf(orderId), vtmKey);
    }

    public void clearOrderStatus(long orderId, String vtmKey) {
        OrderPreferences.clearOrderInQueueHidden(String.valueOf(orderId), vtmKey);
    }

    public void clearOrderDetails(long orderId, String vtmKey) {
        OrderPreferences.clearPartOfCombined(String.valueOf(orderId), vtmKey);
    }

    public void clearOrderInfo(long orderId, String vtmKey) {
        OrderPreferences.clearOrderAccelerationDialogShown(String.valueOf(orderId), vtmKey);
    }

    public void clearOrderCache(long orderId, String vtmKey) {
        OrderPreferences.clearOrderAccelerationStartTime(String.valueOf(orderId), vtmKey);
    }

    public void clearOrderParams(long orderId, String vtmKey) {
        OrderPreferences.clearSuggestedCrewRejected(String.valueOf(orderId), vtmKey);
    }

    public void clearOrderExtras(long orderId, String vtmKey) {
        OrderPreferences.clearHoldSuccessMsgShown(String.valueOf(orderId), vtmKey);
    }

    public void clearOrderEntries(long orderId, String vtmKey) {
        OrderPreferences.clearPenaltyMsgShown(String.valueOf(orderId), vtmKey);
    }

    public void clearOrderRecords(long orderId, String vtmKey) {
        OrderPreferences.clearFeedbackPhotos(String.valueOf(orderId), vtmKey);
    }

    public void clearOrderNotes(String orderId, String vtmKey) {
        OrderPreferences.clearIAmComingStatusForKeys(orderId, vtmKey);
    }

    public void clearOrderMarks(long orderId, String vtmKey) {
        OrderPreferences.clearOrderCreatedFromDialog(String.valueOf(orderId));
    }

    public void clearOrderTraces(String orderId) {
        OrderPreferences.clearIAmComingStatus(orderId);
    }

    public void clearOrderSaved(long orderId, String vtmKey) {
        // Runs three of the clears above: the create time, in-queue hidden and part-of-combined
        // records.
        clearOrderState(orderId, vtmKey);
        clearOrderStatus(orderId, vtmKey);
        clearOrderDetails(orderId, vtmKey);
    }

    public void clearAllOrderCache() {
        OrderPreferences.clearFinishedOrders();
    }

    public void clearAllOrderState() {
        // Leaves the chat, the feedback answers, the flags and the sets kept here untouched.
        clearActiveOrders();
        resetUncreatedOrder();
        updatedOrder = null;
    }

    public void clearOrderPhoneCache() {
        storedOrderPhones.clear();
    }

    public void deleteOrderSaved() {
        OrderPreferences.clearRestoreDepartureOnSelectCity();
    }

    public void resetOrderTimer(long orderId) {
        // Removes the same record as clearOrderCache, using the currently selected city key.
        OrderPreferences.clearOrderAccelerationStartTime(String.valueOf(orderId),
                VtmCityManager.getInstance().getSelectedVtmKey());
    }

    public void saveOrderCost(long orderId, double amount) {
        OrderPreferences.saveOrderTip(String.valueOf(orderId), amount);
    }

    // The records below are dropped when a finished special-transport order is cleaned up.

    public void saveOrderBalance(long orderId, String vtmKey) {
        OrderPreferences.clearHoldSuccessMsgShown(String.valueOf(orderId), vtmKey);
    }

    public void saveOrderCache(long orderId, String vtmKey) {
        OrderPreferences.clearOrderAccelerationStartTime(String.valueOf(orderId), vtmKey);
    }

    public void saveOrderDetails(long orderId, String vtmKey) {
        OrderPreferences.clearPartOfCombined(String.valueOf(orderId), vtmKey);
    }

    public void saveOrderHash(long orderId, String vtmKey) {
        OrderPreferences.clearOrderAccelerationDialogShown(String.valueOf(orderId), vtmKey);
    }

    public void saveOrderKey(long orderId, String vtmKey) {
        OrderPreferences.clearOrderInQueueHidden(String.valueOf(orderId), vtmKey);
    }

    public void saveOrderLocation(long orderId, String vtmKey) {
        OrderPreferences.clearSuggestedCrewRejected(String.valueOf(orderId), vtmKey);
    }

    public void saveOrderNote(long orderId, String vtmKey) {
        OrderPreferences.clearPenaltyMsgShown(String.valueOf(orderId), vtmKey);
    }

    public void saveOrderPhoneStore(long orderId, String vtmKey) {
        // Removes the id from the in-memory set only; the preference records are untouched.
        storedOrderPhones.remove(String.valueOf(orderId));
    }

    public void saveOrderSnapshot(long orderId, String vtmKey) {
        OrderPreferences.clearOrderCreateTime(String.valueOf(orderId), vtmKey);
    }

    public void saveOrderCrewPhone(String orderId, String vtmKey) {
        OrderPreferences.clearIAmComingStatusForKeys(orderId, vtmKey);
    }

    public void saveOrderInfo(String orderId, String vtmKey) {
        // Unlike the clears above, this writes the coming record for the order and city key.
        OrderPreferences.setIAmComingForKeys(orderId, vtmKey);
    }

    public void saveOrderCrewKey(String orderId) {
        OrderPreferences.setOrderCreatedFromDialog(orderId);
    }

    public void saveOrderPhotoUrl(String orderId) {
        // Adds the order id to the set that getOrderSubscriptionIds returns.
        subscribedOrderIds.add(orderId);
    }

    public void setCachedPhotoUrl(String value) {
        cachedPhotoUrl = value;
    }

    public void saveLastOrderNote(String orderId) {
        OrderPreferences.setIAmComing(orderId);
    }

    public boolean isOrderPhoneStored(String orderId) {
        // True when either the preference record or the in-memory set holds the id.
        return OrderPreferences.isIAmComing(orderId) || storedOrderPhones.contains(orderId);
    }

    public String getOrderNote() {
        // Falls back to the draft's comment while orderNote is null.
        return orderNote != null ? orderNote : uncreatedOrder.getComment();
    }


    public void clearCachedState() {
        // Resets only the status code, back to -1.
        currentStatusCode = -1;
    }

    public void clearCachedChat() {
        // Keeps the same ChatManager and resets it. closeChatManager replaces the object instead.
        chatManager.reset();
    }

    public void clearCachedCrew() {
        uncreatedOrder.setSelectedCrew(null);
    }

    public void clearCrewCache() {
        clearCachedCrew();
    }

    public void clearCachedDriver() {
        // Clears only crewSearchActive.
        crewSearchActive = false;
    }

    public void clearCachedPhotos() {
        subscribedOrderIds.clear();
    }

    public void clearCachedRoute() {
        clearRoute();
    }

    // ---- the agreement ----

    public Single<String> fetchCrewTimeout() {
        // Fetches the agreement of the active order, or of id 0 when no order is active.
        return Single.fromCallable(() -> orderManager.fetchClientAgreement(authToken(), getCurrentOrderId()));
    }

    public Single<Bitmap> loadAgreementImage() {
        return loadAgreementImage(getCurrentOrderId());
    }

    /** The agreement of the order (e.g. a past one): saved as the PDF, its first page drawn. */
    public Single<Bitmap> loadAgreementImage(long orderId) {
        // Saving has to come before loading: loadAgreementBitmap takes no argument and reads what
        // saveAgreementFromBase64 last wrote, so each fetch replaces the previous agreement.
        return Single.fromCallable(() -> orderManager.fetchClientAgreement(authToken(), orderId)).map(agreement -> {
            AgreementPdfFile.saveAgreementFromBase64(agreement);
            return AgreementPdfFile.loadAgreementBitmap();
        });
    }

    public String getFileURI() {
        // The URI of the agreement file saved last.
        return AgreementPdfFile.getAgreementUri();
    }

    // ---- chat with the driver and the dispatcher ----

    public void resetChatManager() {
        chatManager.reset();
    }

    public void closeChatManager() {
        chatManager = new ChatManager();
    }

    public void setChatWorkMode(ChatView.WorkMode mode) {
        // The mode is stored here and passed to the current ChatManager. After closeChatManager,
        // the new manager does not get the mode until this runs again.
        chatWorkMode = mode;
        chatManager.setLoadMode(mode);
    }

    public void setChatListener(ChatView.WorkMode mode) {
        setChatWorkMode(mode);
    }

    public void setChatLocation(Location location) {
        chatLocation = location;
    }

    public void setChatLocationMode(boolean value) {
        chatLocationMode = value;
    }

    public void setChatDraft(String draft) {
        chatDraft = draft;
    }

    public void setPendingChatMessage(ChatMessage message) {
        pendingChatMessage = message;
    }

    public String getPendingMessage() {
        return pendingMessage;
    }

    public void setPendingMessage(String message) {
        pendingMessage = message;
    }

    public String getShowSpecifiedLocation() {
        return showSpecifiedLocation;
    }

    public void setShowSpecifiedLocation(String value) {
        showSpecifiedLocation = value;
    }

    public boolean isConfirmationShown() {
        return confirmationShown;
    }

    public void setConfirmationShown(boolean value) {
        confirmationShown = value;
    }

    public int getChatMessageLimit() {
        return chatManager.getPageLimit();
    }

    public long getMaxDriverReadMessageId() {
        CreatedOrder order = getCreatedOrder();
        // Gives 0 when no order is active.
        return order != null ? order.getMaxDriverReadMessageId() : 0L;
    }

    public long getOrderCounter() {
        // Reads the last-read id stored for the active order and city key, the same value
        // sendOrderTime stores.
        return chatManager.getLastReadMessageId(getCurrentOrderId(), vtmKey());
    }

    public long getUnreadCount() {
        // Reads the first-visible id stored for the active order and city key, the same value
        // sendRecordMessage stores.
        return chatManager.getFirstVisibleMessageId(getCurrentOrderId(), vtmKey());
    }

    public void sendOrderTime(long messageId) {
        chatManager.storeLastReadMessageId(messageId, getCurrentOrderId(), vtmKey());
    }

    public void sendRecordMessage(long messageId) {
        chatManager.storeFirstVisibleMessageId(messageId, getCurrentOrderId(), vtmKey());
    }

    public void sendLocationMessage(long messageId, long clientId) {
        // Makes the same call as saveLastReadMessageId, with the dispatcher chat of the client
        // under the selected city key.
        chatManager.storeLastReadDispMessageId(messageId, clientId, vtmKey());
    }

    public long getLastReadMessageId(long clientId) {
        return chatManager.getLastReadDispMessageId(clientId, vtmKey());
    }

    public void saveLastReadMessageId(long messageId, long clientId) {
        chatManager.storeLastReadDispMessageId(messageId, clientId, vtmKey());
    }

    public long getLastDeliveredMessageId(long clientId) {
        return chatManager.getFirstVisibleDispMessageId(clientId, vtmKey());
    }

    public void saveLastDeliveredMessageId(long messageId, long clientId) {
        chatManager.storeFirstVisibleDispMessageId(messageId, clientId, vtmKey());
    }

    public void setLastReadMessageId(long messageId) {
        lastReadMessageId = messageId;
    }

    public long getSelectedOrderId() {
        // A selectedOrderId of 0 falls back to the active order's id.
        return selectedOrderId != 0L ? selectedOrderId : getCurrentOrderId();
    }

    public ObsavanTimeZone getSelectedOrderTimeZone() {
        return getOrderTimeZone();
    }

    public void markOrderRead(boolean sent, long clientId) {
        // Makes the same call as setClientUnreadFlag.
        chatManager.storeLastReadDispMessageSend(clientId, vtmKey(), sent);
    }

    public void setClientUnreadFlag(boolean sent, long clientId) {
        chatManager.storeLastReadDispMessageSend(clientId, vtmKey(), sent);
    }

    public void setUnreadFlag(boolean value) {
        unreadFlag = value;
    }

    public String getLastChatMessageTime(long orderId) {
        return OrderPreferences.getLastChatMessageChangeTime(String.valueOf(orderId), vtmKey());
    }

    public void saveOrderPhoneCache(String message, long orderId) {
        // Keeps the value as pendingMessage and also stores it in the preferences under the order
        // and city key, where getLastChatMessageTime reads it back.
        pendingMessage = message;
        OrderPreferences.saveLastChatMessageChangeTime(message, String.valueOf(orderId), vtmKey());
    }

    public Single<Long> markMessageRead(long messageId) {
        // Marks the driver chat read (isOperator false) for the active order and the selected
        // client.
        return Single.fromCallable(() -> chatManager.markMessagesRead(authToken(), vtmKey(),
                ClientInfoManager.getInstance().getSelectedClientId(), messageId, false, getCurrentOrderId()));
    }

    public Single<Boolean> sendMessageAsync(ChatMessage message) {
        // The active order id and the city key are read when this method is called, not at
        // subscription. A later change of the active order does not redirect a Single that has
        // already been built.
        return sendChatWithOrder(message, getCurrentOrderId(), vtmKey());
    }

    public Single<Boolean> sendChatWithOrder(ChatMessage message, long orderId, String vtmKey) {
        // authToken() is read at subscription, inside the callable, so the latest stored value is
        // used.
        return Single.fromCallable(() -> chatManager.sendOrderMessage(authToken(), vtmKey, message, orderId));
    }

    public Single<Boolean> sendChatWithDuration(ChatMessage message, long clientId, long orderId, String vtmKey) {
        return Single.fromCallable(() -> chatManager.sendClientMessage(authToken(), vtmKey, message, clientId, orderId));
    }

    /** A message to the dispatcher chat of a client, about one of its orders. */
    public Single<Boolean> sendChatWithTimes(ChatMessage message, long clientId, long orderId) {
        return sendChatWithDuration(message, clientId, orderId, vtmKey());
    }

    /** The driver chat of an order, merged into what was loaded before. */
    public Single<List<ChatMessage>> requestOrderListAsync(long orderId) {
        return Single.fromCallable(() -> chatManager.mergeMessages(chatManager.loadOrderMessages(authToken(), vtmKey(), orderId)));
    }

    /** Marks the driver chat of an order (isOperator false) or the dispatcher chat of a client read up to a message; the id the server holds. */
    public Single<Long> fetchRouteTask(long lastId, long orderId, boolean isOperator, long clientId) {
        return Single.fromCallable(() -> chatManager.markMessagesRead(authToken(), vtmKey(), clientId, lastId, isOperator, orderId));
    }

    /** The dispatcher chat of a client, optionally filtered by a search text. */
    @SuppressWarnings("unchecked")
    public Single<List<ChatMessage>> fetchPairMapped(long clientId, @Nullable String search) {
        // A non-null search passes true as the last flag of mergeOperatorMessages. The messages
        // come from loadClientMessages, so a missing answer merges an empty list.
        return Single.fromCallable(() -> (List<ChatMessage>) chatManager.mergeOperatorMessages(
                loadClientMessages(clientId, search), false, search != null));
    }

    public Single<List<ChatMessage>> fetchPairAsync(long clientId, @Nullable String search) {
        return fetchPairMapped(clientId, search);
    }

    /** Marks the dispatcher chat read up to a message; the answer is the id the server holds. */
    public Single<Long> fetchOrderTaskTimed(long clientId, long messageId, long orderId) {
        return Single.fromCallable(() -> chatManager.markMessagesRead(authToken(), vtmKey(), clientId, messageId,
                true, orderId));
    }

    /** The driver chat of an order, loaded again every 10 seconds. */
    public Flowable<List<ChatMessage>> pollOrderStatus(long orderId) {
        // Each tick merges the fresh page into ChatManager's held messages, as
        // requestOrderListAsync does. An exception on any tick ends the stream.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(tick -> (List<ChatMessage>) chatManager.mergeMessages(
                        chatManager.loadOrderMessages(authToken(), vtmKey(), orderId)));
    }

    /** The id of the newest message of the driver chat (or of the dispatcher chat), every 10 seconds. */
    public Flowable<Long> pollOrderRoute(long orderId, boolean operatorChat, long clientId) {
        // operatorChat picks the source on each tick. newestMessageId gives 0 for an empty chat,
        // and a load that throws ends the stream.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(tick -> newestMessageId(operatorChat
                        ? loadClientMessages(clientId, null)
                        : (List<ChatMessage>) chatManager.loadOrderMessages(authToken(), vtmKey(), orderId)));
    }

    public Flowable<Long> pollOrderChanges(long orderId, boolean operatorChat, long clientId) {
        return pollOrderRoute(orderId, operatorChat, clientId);
    }

    /** The dispatcher chat of a client with the time of its last change, every 10 seconds. */
    @SuppressWarnings("unchecked")
    public Flowable<android.util.Pair<List<ChatMessage>, String>> pollOrderDelayed(long clientId) {
        // The pair is handed on as it is. Its first element holds the list, which
        // loadClientMessages reads in the same way.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(tick -> (android.util.Pair<List<ChatMessage>, String>)
                        chatManager.loadClientMessages(authToken(), vtmKey(), clientId, false, null));
    }

    @SuppressWarnings("unchecked")
    private List<ChatMessage> loadClientMessages(long clientId, @Nullable String search) throws IOException {
        // A null pair or a null list gives an empty list, so callers iterate without checks. The
        // search text is passed through unchanged.
        android.util.Pair pair = chatManager.loadClientMessages(authToken(), vtmKey(), clientId, false, search);
        return pair != null && pair.first != null ? (List<ChatMessage>) pair.first : new ArrayList<>();
    }

    private static long newestMessageId(List<ChatMessage> messages) {
        // Takes the largest id, not the last one. For example, ids 7, 12 and 9 give 12. A null or
        // empty list gives 0, and negative ids never lift the result above 0.
        long newest = 0L;
        if (messages != null) {
            for (ChatMessage message : messages) {
                newest = Math.max(newest, message.getId());
            }
        }
        return newest;
    }

    public List<OrderForStateResponse.ClientMessage> getCachedOrders() {
        // getCachedOrders, getClientsMessageList and getClientMessages all return this same list.
        return unreadOperatorMessages;
    }

    public List<OrderForStateResponse.ClientMessage> getClientsMessageList() {
        return unreadOperatorMessages;
    }

    public List<OrderForStateResponse.ClientMessage> getClientMessages() {
        return unreadOperatorMessages;
    }

    public void setUnreadOperatorMessages(List<OrderForStateResponse.ClientMessage> messages) {
        // Null is replaced with an empty list.
        unreadOperatorMessages = messages != null ? messages : new ArrayList<>();
    }

    public void setOrdersSnapshot(List<OrderForStateResponse.ClientMessage> messages) {
        setUnreadOperatorMessages(messages);
    }

    // ---- feedback after the trip ----

    public int getCurrentRating() {
        return currentRating;
    }

    public void setCurrentRating(int rating) {
        currentRating = rating;
    }

    /** The face items of the rating bar. */
    @SuppressWarnings("unchecked")
    public List<ObsavanRatingBarView.RatingItem> getRatingBarsConfig() {
        // Casts the face items RatingFaces supplies into the rating bar's item type.
        return (List<ObsavanRatingBarView.RatingItem>) RatingFaces.getSmileItems();
    }

    /** The face score of a star rating (see {@link RatingFaces#mapRatingToScore}). */
    public int getCrewTypeName(int rating) {
        return RatingFaces.mapRatingToScore(rating);
    }

    public List<FinishOrderAnswer> initBadChoiceItems() {
        return OrderUtils.getBadFinishAnswers();
    }

    public List<FinishOrderAnswer> initGoodChoiceItems() {
        return OrderUtils.getGoodFinishAnswers();
    }

    public List<FinishOrderAnswer> initAllChoiceItems() {
        // Bad answers come first, then good ones, in a new list, so adding to the result leaves
        // the OrderUtils lists unchanged.
        List<FinishOrderAnswer> answers = new ArrayList<>(OrderUtils.getBadFinishAnswers());
        answers.addAll(OrderUtils.getGoodFinishAnswers());
        return answers;
    }

    public List<FinishOrderAnswer> getFinishAnswers(boolean forCreatedOrder) {
        return finishAnswers;
    }

    public void setFinishAnswers(List<Requirement> requirements, boolean forCreatedOrder) {
        answersAttributes = requirements;
    }

    public void clearFinishAnswers(boolean forCreatedOrder) {
        // Builds a new list rather than calling clear(), so a list handed out earlier by
        // getFinishAnswers keeps its contents.
        finishAnswers = new ArrayList<>();
        answersAttributes = null;
    }

    public boolean containsFinishAnswer(FinishOrderAnswer answer, boolean forCreatedOrder) {
        return finishAnswers.contains(answer);
    }

    public void addFinishAnswer(FinishOrderAnswer answer, boolean forCreatedOrder) {
        // contains() compares with equals(), so an answer equal to one already in the list is not
        // added again.
        if (!finishAnswers.contains(answer)) {
            finishAnswers.add(answer);
        }
    }

    public void removeFinishAnswer(FinishOrderAnswer answer, boolean forCreatedOrder) {
        // Removes the first answer equal to the given one, if there is one.
        finishAnswers.remove(answer);
    }

    public List<FinishOrderAnswer> filterActiveOrderAnswers(List<FinishOrderAnswer> answers) {
        // Keeps the non-null, selected answers in their original order. A null list gives an empty
        // list.
        List<FinishOrderAnswer> result = new ArrayList<>();
        if (answers != null) {
            for (FinishOrderAnswer answer : answers) {
                if (answer != null && answer.isSelected()) {
                    result.add(answer);
                }
            }
        }
        return result;
    }

    public List<Requirement> getAnswersAttributes(boolean forCreatedOrder) {
        return answersAttributes;
    }

    public void updateAnswerAttribute(Requirement requirement, boolean forCreatedOrder) {
        // Ignored while answersAttributes is null, which is before setFinishAnswers or after
        // clearFinishAnswers. Duplicates by equals() are skipped, and the list given to
        // setFinishAnswers is changed in place.
        if (answersAttributes != null && !answersAttributes.contains(requirement)) {
            answersAttributes.add(requirement);
        }
    }

    public void updateFeedbackRequirement(Requirement requirement, boolean forCreatedOrder) {
        updateAnswerAttribute(requirement, forCreatedOrder);
    }

    // ---- helpers ----

    private static String authToken() {
        // Gives the phone that AuthManager stores, read again on every call. This value is passed
        // as the first argument of each server call above.
        return AuthManager.getInstance().getStoredPhone();
    }

    private static String vtmKey() {
        // Read on every call, so a change of city applies to the next request that is built.
        return VtmCityManager.getInstance().getSelectedVtmKey();
    }
}
