/*
 * Acts as a process-wide singleton for the orders history: it pages orders from
 * OrdersHistoryLoader and sorts them, keeps crews, photos and orders in an OrderCacheManager,
 * merges an order-state response into a history item and deletes orders. Most methods are one-line
 * delegations to four collaborators (the settings, the formatter, the applier and the cache), and
 * several of them call a method with a different name. The selected item and location are mutable
 * state shared by all callers; applyOrderState needs setSelectedItem to have been called first,
 * and resetSelection clears both. History loading and deletion read the stored phone from
 * AuthManager at call time and defer the loader work until subscription.
 */
package history.provider;

import app.order.OrderFacade;

import android.graphics.Bitmap;
import android.location.Location;
import android.text.TextUtils;

import app.vtm.selection.VtmCityManager;

import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.BillForState;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.CrewInfoForState;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.orders_history_provider.internal.OrderHistoryApplier;
import com.zenrenix.obsavan.provider.orders_history_provider.internal.OrderHistorySettings;
import com.zenrenix.obsavan.provider.orders_history_provider.internal.OrdersHistoryFormatter;
import com.zenrenix.obsavan.provider.orders_history_provider.internal.OrdersHistoryLoader;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrderHistoryPaymentOptions;
import com.zenrenix.obsavan.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.obsavan.utils.DateTimeHelper;

import config.AuthManager;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import logging.ErrorLogger;

import orders.cache.OrderCacheManager;

/**
 * Controller for Orders History
 */
public class OrdersHistoryManager {

    /**
     * Its isOrderIdVisible backs isLoaded, and its getOrdersCount supplies the page size used when
     * loadHistory gets an offset of zero.
     */
    public final OrderHistorySettings historyLoader;
    /**
     * The name says sorter, but this object formats order numbers and times, parses dates and
     * supplies the comparator that sortList uses.
     */
    public final OrdersHistoryFormatter sorter;
    /**
     * Supplies the flags behind the can* checks and the apply methods behind setItemFlag and the
     * mark* methods.
     */
    public final OrderHistoryApplier orderActions;

    /**
     * Being volatile lets getInstance read this without a lock and still see a fully built
     * manager.
     */
    public static volatile OrdersHistoryManager instance;

    /**
     * Not final, because resetCache swaps in a new OrderCacheManager; code that kept a reference
     * to the old one keeps using it.
     */
    public OrderCacheManager cache;

    public Location location;

    /**
     * applyOrderState reads this field's isJaldaTo flag, and resetSelection sets it back to null.
     */
    public OrdersHistoryItem selectedItem;

    public OrdersHistoryManager() {
        historyLoader = new OrderHistorySettings();
        sorter = new OrdersHistoryFormatter();
        cache =
                new OrderCacheManager();
        orderActions = new OrderHistoryApplier();
    }

    public static OrdersHistoryManager getInstance() {
        // Copying the field into a local means the common path does a single volatile read.
        OrdersHistoryManager local = instance;
        if (local == null) {
            synchronized (OrdersHistoryManager.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // building a manager.
                local = instance;
                if (local == null) {
                    instance = local = new OrdersHistoryManager();
                }
            }
        }
        return local;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Returns the cache's crew groups.
     */
    public List getCachedOrders() {
        return cache.getCrewGroups();
    }

    public void addToCache(Object item) {
        cache.cacheItem(item);
    }

    /**
     * Stores the bitmap through cache.savePhoto for the given item and index and returns the
     * cache's string; getItemText asks the same cache's getPhotoPath for that pair.
     */
    public String buildItemText(Bitmap highresPath, OrdersHistoryItem viewHolder, int item) {
        return cache.savePhoto(highresPath, viewHolder, item);
    }

    public String getItemText(OrdersHistoryItem viewHolder, int item) {
        return cache.getPhotoPath(viewHolder, item);
    }

    public Single loadOrderItems(OrdersHistoryItem pathToHighresPhoto) {
        return cache.getCachedOrder(pathToHighresPhoto);
    }

    /**
     * The name says add, but this removes the item from the cache.
     */
    public void addItem(Object item) {
        cache.removeFromCache(item);
    }

    public String formatItem(OrdersHistoryItem order) {
        return sorter.formatHistoryOrderNumber(order);
    }

    /**
     * Returns null at once when the crew list is missing or empty or when id or vehicleId is zero
     * or less, so an id of 0 never triggers a scan.
     */
    public CrewInfo findCrew(int id, int vehicleId) {
        List crewList = cache.getCrewList();
        if (crewList == null || crewList.isEmpty() || id <= 0 || vehicleId <= 0) {
            return null;
        }

        // The first crew whose id equals id and whose driver id equals vehicleId wins, and null
        // entries are skipped. For id 7 and vehicleId 3, a crew with id 7 but driver 4 is passed
        // over.
        for (CrewInfo c : (List<CrewInfo>) crewList) {
            if (c != null && c.getId() == id && c.getDriverId() == vehicleId) {
                return c;
            }
        }

        return null;
    }

    public CrewInfo getCachedCrew(CrewInfo crew) {
        return cache.getCachedCrew(crew);
    }

    public void setCrewList(List crewList) {
        cache.setCrewList(crewList);
    }

    public void addCrew(CrewInfo crew) {
        cache.addCrew(crew);
    }

    /**
     * True when the cache reports the crew inside its current crew list.
     */
    public boolean isCrewSelectable(CrewInfo crewInfo) {
        return cache.containsCrew(crewInfo, cache.getCrewList());
    }

    public boolean isLoaded() {
        return historyLoader.isOrderIdVisible();
    }

    public Date parseDate(String dateString) {
        return sorter.parseDate(dateString);
    }

    public String getStatusText(int orderStatus) {
        return orderActions.getListItemText(orderStatus);
    }

    public String formatDate(Date date) {
        return sorter.formatTime(date);
    }

    /**
     * Removes nothing; it returns the cache's isCached Single for the object.
     */
    public Single removeItem(Object order) {
        return cache.isCached(order);
    }

    public String formatCreatedOrder(CreatedOrder order) {
        return sorter.formatCreatedOrderNumber(order);
    }

    /**
     * Nothing happens until the Completable is subscribed. Each subscription then clears the
     * cache's disk cache again.
     */
    public Completable observeOrders() {
        return Completable.fromAction(cache::clearDiskCache);
    }

    /**
     * Runs clearDiskCacheFully right away on the calling thread, unlike the deferred
     * observeOrders.
     */
    public void clearCache() {
        cache.clearDiskCacheFully();
    }

    /**
     * Clears the cached crews together with the selection and location, but keeps the same cache
     * object, unlike resetCache.
     */
    public void resetSelection() {
        cache.clearCrewCache();
        selectedItem = null;
        location = null;
    }

    /**
     * Each can* check reads a differently named applier flag: canRate reads
     * isNotOnlineOrderAllowed, canRepeat reads isDestinationCoordinatesRequired, canEdit reads
     * isCrewTypeUndefined and canShare reads isDepartureCoordinatesRequired.
     */
    public boolean canRate() {
        return orderActions.isNotOnlineOrderAllowed();
    }

    public boolean canRepeat() {
        return orderActions.isDestinationCoordinatesRequired();
    }

    public boolean canEdit() {
        return orderActions.isCrewTypeUndefined();
    }

    public boolean canShare() {
        return orderActions.isDepartureCoordinatesRequired();
    }

    public void setSelectedItem(OrdersHistoryItem item) {
        this.selectedItem = item;
    }

    public OrdersHistoryItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Both guards throw IllegalArgumentException on the calling thread before Single.p is reached.
     * One fires when the stored phone from AuthManager is null or empty, the other when no VTM key
     * is selected.
     */
    public Single loadHistory(int offset, int limit, boolean includeVendor, String phone, String deviceId) {
        String storedPhone = AuthManager.getInstance().getStoredPhone();
        if (storedPhone == null || storedPhone.isEmpty()) {
            throw new IllegalArgumentException("auth token cannot be empty");
        }

        String selectedVtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
        if (selectedVtmKey == null || selectedVtmKey.isEmpty()) {
            throw new IllegalArgumentException("vtm key cannot be empty");
        }

        // An offset of 0 means a count from getDefaultCount(). Any other offset value is passed on
        // as the count itself, so an offset of 20 requests 20 orders.
        int ordersCount = offset == 0 ? getDefaultCount() : offset;
        // Read once here, before the Single exists, so a later change to this setting does not
        // affect the request.
        boolean disabled = !OrderFacade.getInstance().isOrderHistoryEnabled();

        // The loader call waits until subscription, and an IOException from it reaches the
        // subscriber as an error. Argument order matters: limit fills the loader's offset slot and
        // includeVendor fills its withCancelled flag. The list is sorted before it is emitted.
        return Single.fromCallable(() -> fetchOrdersHistoryPage(storedPhone, disabled, selectedVtmKey, ordersCount, limit, includeVendor, phone, deviceId))
                .map(this::sortAndReturn);
    }

    public static List fetchOrdersHistoryPage(String storedPhone, boolean isOrderHistoryDisabled, String selectedVtmKey, int ordersCount, int offset, boolean withCancelled, String phone, String deviceId) throws IOException {
        return OrdersHistoryLoader.loadOrders(storedPhone, isOrderHistoryDisabled, selectedVtmKey, ordersCount, offset, withCancelled, phone, deviceId);
    }

    public final List sortAndReturn(List items) {
        sortList(items);
        return items;
    }

    public void sortList(List items) {
        // Sorts in place with the formatter's comparator, so the caller's list is changed; a null
        // or empty list is left as it is.
        if (items != null && !items.isEmpty()) {
            Collections.sort(items, sorter.comparator());
        }
    }

    /**
     * Passes the flag unchanged to the applier's applyAddressesToOrder.
     */
    public void setItemFlag(OrdersHistoryItem historyItem, boolean validation) {
        orderActions.applyAddressesToOrder(historyItem, validation);
    }

    /**
     * Each mark* method passes the item to a differently named applier method: markAsViewed to
     * applyRequirements, markAsShared to applyDepartureDetails, markAsRated to applyBonusOptions,
     * markAsRepeated to applyCrewType, markAsCancelled to applyClientInfo and markAsEdited to
     * applyPaymentType.
     */
    public void markAsViewed(OrdersHistoryItem order) {
        orderActions.applyRequirements(order);
    }

    public void markAsShared(OrdersHistoryItem order) {
        orderActions.applyDepartureDetails(order);
    }

    public void markAsRated(OrdersHistoryItem order) {
        orderActions.applyBonusOptions(order);
    }

    public void markAsRepeated(OrdersHistoryItem order) {
        orderActions.applyCrewType(order);
    }

    public void markAsCancelled(OrdersHistoryItem order) {
        orderActions.applyClientInfo(order);
    }

    public void markAsEdited(OrdersHistoryItem order) {
        orderActions.applyPaymentType(order);
    }

    public final String formatFinishTime(String finishTime) {
        // A new SimpleDateFormat is made on each call, because that class is not safe to share
        // between threads. The output is a 14-digit string running from year to second in the
        // default time zone, and a null or empty finishTime yields the current time.
        DateFormat estimateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return TextUtils.isEmpty(finishTime) ? estimateTimeFormat.format(new Date()) : estimateTimeFormat.format(DateTimeHelper.parseIsoCalendar(finishTime).getTime());
    }

    public Single applyOrderState(OrderForStateResponse response, OrdersHistoryItem historyItem) {
        // A null response returns a new empty OrderForStateResponse and leaves historyItem
        // untouched, including its details-loaded flag.
        if (response == null) {
            return Single.just(new OrderForStateResponse());
        }

        // The item is marked as loaded before any field is copied, so the flag stays set even if a
        // later step throws.
        historyItem.setDetailsLoaded(true);
        OrderDetails details = new OrderDetails();

        final List<AddressAfterCreating> addresses = response.getAddresses();
        // Addresses are replaced only by a non-empty list, so a response without addresses keeps
        // the item's existing ones.
        if (addresses != null && !addresses.isEmpty()) {
            historyItem.setAddresses(addresses);
        }

        // The crew id, driver id, driver info and partner info all come from a CrewInfo built from
        // the response's crew info.
        final CrewInfo crew = new CrewInfo(response.getCrewInfo());
        details.setCrewId(crew.getId());
        details.setDriverId(crew.getDriverId());
        details.setDriverInfo(crew.getDriverInfo());
        details.setPartnerInfo(crew.getPartnerInfo());

        details.setFiscalOperations(response.getFiscalOperations());

        // This check reads the manager's selectedItem, not historyItem, so setSelectedItem must
        // have been called first. For such orders the feedback is built from 0 and the response
        // comment, and any feedback in the response is ignored.
        if (selectedItem.isJaldaTo()) {
            details.setFeedback(new Feedback(0, response.getComment()));
        } else if (response.getFeedback() != null) {
            details.setFeedback(response.getFeedback());
        }

        if (response.getRequirements() != null && !response.getRequirements().isEmpty()) {
            details.setRequirements(response.getRequirements());
        }

        details.setCrewGroupId(response.getCrewGroup());
        details.setClientId(response.getClientId());
        details.setAbortReason(response.getAbortReason());

        final CrewInfoForState crewInfo = response.getCrewInfo();
        // The phone stays null when the response carries no crew info.
        details.setPhone(crewInfo != null ? response.getCrewInfo().getDriverPhone() : null);
        details.setDurationMinutes(response.getDurationMinutes());
        details.setSharing(response.isSharing());


        final BillForState bill = response.getBill();
        if (bill != null) {
            // The pay system comes from the auto-payment when there is one and is null otherwise.
            OrderHistoryPaymentOptions paymentOptions = new OrderHistoryPaymentOptions(bill.getSum(), bill.getCashSum(), bill.getCashlessSum(), bill.getBonusSum(), bill.getBankCardSum(), bill.getTripTime(), bill.getTripDistance(), response.getAutoPayment() != null ? response.getAutoPayment().getPaySystem() : null, bill.isClientUseBonus());
            details.setPaymentOptions(paymentOptions);
        }

        if (!TextUtils.isEmpty(response.getClientName())) {
            details.setClientName(response.getClientName());
        }

        if (!TextUtils.isEmpty(response.getClientType())) {
            details.setClientType(response.getClientType());
        }

        // Details are attached before the total and finish-time updates, which write to
        // historyItem directly rather than to details.
        historyItem.setHistoryItemDetails(details);

        // The item's total follows the bill: a stored total of 100 with a bill sum of 120 becomes
        // 120.
        if (bill != null && historyItem.getTotalSum() != bill.getSum()) {
            historyItem.setTotalSum(bill.getSum());
        }

        // The finish time is rewritten in the 14-digit form only when the response has one, so
        // here formatFinishTime never takes its current-time branch.
        if(!TextUtils.isEmpty(response.getFinishTime())){
            historyItem.setFinishTime(formatFinishTime(response.getFinishTime()));
        }

        if(response.getOrderTrack()!=null){
            historyItem.setOrderTrack(response.getOrderTrack());
        }

        // Emits the same response it was given, after historyItem has been updated.
        return Single.just(response);
    }

    public AddressBeforeCreating toAddressBefore(AddressAfterCreating adress) {
        return orderActions.toAddressBeforeCreating(adress);
    }

    public Location getLocation() {
        return location;
    }

    /**
     * The name says fetch, but this hands the stored phone and the order to the loader's
     * deleteOrder; deleteOrder below wraps it.
     */
    public static void fetchOrderDetails(String storedPhone, OrdersHistoryItem order) throws IOException {
        OrdersHistoryLoader.deleteOrder(storedPhone, order);
    }

    /**
     * Swaps in a fresh OrderCacheManager; the old one is dropped without any of its clear methods
     * being called.
     */
    public void resetCache() {
        cache = new OrderCacheManager();
    }

    /**
     * A null order or an id of zero or less is logged and answered with Observable.empty().ignoreElements(), and the
     * loader is never called. Otherwise the stored phone is read now and the loader's deleteOrder
     * runs through fetchOrderDetails.
     */
    public Completable deleteOrder(OrdersHistoryItem order) {
        if (order == null || order.getOrderId() <= 0) {
            ErrorLogger.getInstance().logError(OrdersHistoryManager.class, "Не удалось удалить заказ из истории, так как его нет");
            return Observable.empty().ignoreElements();
        }

        // The phone is read when deleteOrder is called, not when the Completable is subscribed.
        final String token = AuthManager.getInstance().getStoredPhone();

        // The loader call runs on subscription, and an IOException from it ends the Completable
        // with an error.
        return Completable.fromAction(() -> fetchOrderDetails(token, order));
    }

    public int getDefaultCount() {
        return historyLoader.getOrdersCount();
    }

}
