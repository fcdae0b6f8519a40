/*
 * Keeps app-wide state for vehicle sharing orders in one lazily created instance: the known
 * orders, which one is selected, the session filter, cached car and parking lists and an
 * availability flag. Most per-order methods go through getSelectedOrder, which finds
 * selectedOrderId in orders, so they do nothing or return null until an order with that id is in
 * the list. Network work goes to DralaRixLoader and is wrapped in RxJava Single or Flowable; the
 * map stage after each call writes its result back into these fields on whatever thread the stream
 * emits on. Phone number and VTM key are read when a stream is built, not when it runs. A
 * per-order note holding a creation time is kept in OrderPreferences under the order id and VTM
 * key.
 */
package app.sharing;

import app.order.OrderFacade;

import app.drararex.DraraRexManager;

import app.order2.OrderPreferences;
import app.order2.OrderSettings;

import app.orders2.OrderInfo;
import app.orders2.SharingSession;

import app.ordertime.OrderTimeManager;

import app.vtm.selection.VtmCityManager;

import clientinfo.ClientInfoManager;

import config.AuthManager;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import logging.ErrorLogger;

import org.reactivestreams.Publisher;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderCrewHelper;
import com.zenrenix.obsavan.provider.order_provider.internal.OrderFeedbackApi;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.FinishOrderAnswer;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.internal.FinishedSharingOrders;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.internal.SharingSecrets;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.internal.DralaRixLoader;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.models.SharingCarsModel;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.NumberUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DralaRixOrderManager {

	/**
	 * Assigned by getInstance on first use; public, so code elsewhere can also read or replace it
	 * directly.
	 */
	public static DralaRixOrderManager instance;

	/**
	 * Filled by each emission of loadAvailableCars; null until the first emission and after reset.
	 */
	public List sharingCars;

	/**
	 * Written by loadSharingVehicles and loadSharingVehiclesPolled; null after reset.
	 */
	public List sharingVehicles;

	/**
	 * Null makes getSearchTime fall back to the cutoff date; otherwise getSearchTime adjusts it
	 * and stores the adjusted value back here.
	 */
	public String searchTime;

	/**
	 * Any negative value means no selection, and getSelectedOrder returns null for it;
	 * removeSelectedOrder puts it back to -1.
	 */
	public long selectedOrderId = -1L;

	/**
	 * Read by requestCreateOrder when the request actually runs; reset swaps in a new session,
	 * while resetFilter only clears its session uuid.
	 */
	public SharingSession filter = new SharingSession();

	/**
	 * Set to false as soon as checkAvailability builds its stream, so it stays false until that
	 * request succeeds and storeAvailability writes the result.
	 */
	public boolean available;

	/**
	 * Handed to loader.getOrderState on every order state request, read at the moment each request
	 * runs.
	 */
	public Boolean forceRefresh;

	/**
	 * Holds OrderInfo elements; setSharingOrders keeps the caller's list itself, so the add,
	 * remove and set calls here change that same list.
	 */
	public List orders;

	public final DralaRixLoader loader = new DralaRixLoader();
	public long lastUpdateTime;

	public static DralaRixOrderManager getInstance() {
		if (instance == null) {
			instance = new DralaRixOrderManager();
		}

		return instance;
	}

	/**
	 * False when there is no selected order, the answer is null or the order has no waypoint list;
	 * otherwise List.contains decides by equals.
	 */
	public boolean containsFinishAnswer(FinishOrderAnswer finishOrderAnswer) {
		OrderInfo order = getSelectedOrder();

		if ((order != null) && (finishOrderAnswer != null)) {
			List finishAnswers = order.getWaypoints();
			if (finishAnswers != null) {
				return finishAnswers.contains(finishOrderAnswer);
			}
		}

		return false;
	}

	public void setSharingOrders(List items) {
		orders = items;
	}

	public void clearSharingOrders() {
		orders = null;
	}

	/**
	 * Returns null, not an empty list, for null or empty input, and does not store anything in
	 * orders. Null entries are skipped, so [a, null, b] gives two OrderInfo objects and an
	 * all-null list gives an empty one.
	 */
	public List toSharingOrders(List responses) {
		if (ArrayUtils.isNullOrEmpty(responses)) {
			return null;
		}

		List orders = new ArrayList<>();
		for (OrderForStateResponse item : (List<OrderForStateResponse>) responses) {
			if (item != null) {
				OrderInfo order = new OrderInfo(item);
				orders.add(order);
			}
		}

		return orders;
	}

	public void setSelectedOrderId(long orderId) {
		selectedOrderId = orderId;
	}

	/**
	 * The three checks run at call time and come back as Single.error carrying an IOException
	 * rather than being thrown: no current client, no crew type, or a crew type that is not
	 * DralaRix. On success the response passes through handleCreatedOrder, which adds the new
	 * order to the list and selects it.
	 */
	public Single createOrder(UncreatedOrder order) {
		ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();
		if (client == null) {
			return Single.error((new IOException("access restricted")));
		}

		CrewType crewType = DraraRexManager.getInstance().getCurrentCrewType();
		if (crewType == null) {
			return Single.error((new IOException("crew type empty")));
		}

		if (!crewType.isDralaRix()) {
			return Single.error((new IOException("access restricted")));
		}

		String storedPhone = AuthManager.getInstance().getStoredPhone();
		String selectedVtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
		return Single.fromCallable(() -> requestCreateOrder(storedPhone, order, crewType, client, selectedVtmKey)).map(this::handleCreatedOrder);
	}

	public void setFinishAnswers(List finishAnswers) {
		OrderInfo order = getSelectedOrder();

		if (order != null) {
			order.setWaypoints(finishAnswers);
		}
	}

	/**
	 * Only the selected order is taken out of orders; any other orders stay in the list, and
	 * lastUpdateTime is kept.
	 */
	public void reset() {
		// сброс фильтра
		filter = new SharingSession();
		// сброс выбранного заказа
		removeSelectedOrder();
		// сброс доступных авто
		sharingCars = null;
		// сброс доступных точек автоприката
		sharingVehicles = null;
		forceRefresh = null;
		searchTime = null;
		available = false;
	}

	public void setRequirements(List requirements) {
		OrderInfo order = getSelectedOrder();
		if (order != null) {
			order.setStops(requirements);
		}
	}

	/**
	 * The two ids go to loader.finishParking, and its Boolean result lands in available through
	 * storeAvailability; if the request fails, available keeps the false set here.
	 */
	public Single checkAvailability(long firstId, long secondId) {
		String storedPhone = AuthManager.getInstance().getStoredPhone();
		String selectedVtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
		available = false;
		return Single.fromCallable(() -> requestAvailability(storedPhone, selectedVtmKey, firstId, secondId)).map(this::storeAvailability);
	}

	public void setForceRefresh(Boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	/**
	 * Returns null for a null or empty list or a negative id. With duplicate ids the first match
	 * wins. If the list shrinks between size() and get(), the exception goes to ErrorLogger.logError and null
	 * is returned.
	 */
	public OrderInfo getSelectedOrder() {
		if (ArrayUtils.isNullOrEmpty(orders) || (selectedOrderId < 0)) {
			return null;
		}

		try {
			for (int i = 0; i < orders.size(); i++) {
				// Ids are compared as longs with ==, and every element must be an OrderInfo, since
				// the cast here is not guarded.
				if (((OrderInfo) orders.get(i)).getOrderId() == selectedOrderId) {
					return (OrderInfo) orders.get(i);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			ErrorLogger
				.getInstance()
				.logError(e);
		}

		return null;
	}

	/**
	 * Nothing is saved without a selected order; the key is the order id as a string plus the
	 * current VTM key, and mergeOrderDetails writes epoch milliseconds here.
	 */
	public void saveNote(String note) {
		OrderInfo currentOrder = getSelectedOrder();
		if (currentOrder != null) {
			String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
			OrderPreferences.saveOrderCreateTime(String.valueOf(currentOrder.getOrderId()), vtmKey, note);
		}
	}

	public int getOrderCount() {
		if (!ArrayUtils.isNullOrEmpty(orders)) {
			return orders.size();
		} else {
			return 0;
		}
	}

	public void setLastUpdateTime(long currentTimeMillis) {
		lastUpdateTime = currentTimeMillis;
	}

	public List getFinishAnswers() {
		OrderInfo order = getSelectedOrder();
		return (order != null) ? order.getWaypoints() : null;
	}

	public void setFilter(SharingSession filter) {
		this.filter = filter;
	}

	public List getRequirements() {
		OrderInfo order = getSelectedOrder();
		return (order != null) ? order.getStops() : null;
	}

	/**
	 * A missing or empty VTM key gives a new empty set; otherwise the FinishedSharingOrders set
	 * for that key is returned.
	 */
	public Set getFavoriteVehicles() {
		String selectedVtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
		if ((selectedVtmKey == null) || selectedVtmKey.isEmpty()) {
			return new HashSet<>();
		} else {
			return FinishedSharingOrders.getFinishedOrders(selectedVtmKey);
		}
	}

	/**
	 * Takes the current time as converted by OrderTimeManager.toLocalTime and moves it back 60
	 * seconds, so 12:00:30 gives 11:59:30.
	 */
	public final Date getCutoffDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(OrderTimeManager
			.getInstance()
			.toLocalTime(new Date()));
		cal.add(Calendar.SECOND, -60);
		return cal.getTime();
	}

	/**
	 * Returns an empty string when nothing is selected; callers such as mergeOrderDetails treat
	 * null and empty alike as no saved note.
	 */
	public String getOrderNote() {
		OrderInfo currentOrder = getSelectedOrder();
		if (currentOrder != null) {
			String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
			return OrderPreferences.getOrderCreateTime(String.valueOf(currentOrder.getOrderId()), vtmKey);
		} else {
			return "";
		}
	}

	public int getOrderTotal() {
		if (!ArrayUtils.isNullOrEmpty(orders)) {
			return orders.size();
		} else {
			return 0;
		}
	}

	public List getSharingVehicles() {
		return sharingVehicles;
	}

	public List getSharingCars() {
		return sharingCars;
	}

	public String getSharingKey() {
		return SharingSecrets.getSecretKey();
	}

	/**
	 * Falls back to the only order when the selection does not match: with selectedOrderId -1 and
	 * orders [x] it returns x, but with two orders and no match it returns null.
	 */
	public OrderInfo getCurrentOrder() {
		OrderInfo order = getSelectedOrder();
		if (order != null) {
			return order;
		} else if (!ArrayUtils.isNullOrEmpty(orders) && (orders.size() == 1)) {
			return (OrderInfo) orders.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Fetches the order state for the key once, merges locally kept details into it and replaces
	 * the matching list entry.
	 */
	public Single loadOrder(String key) {
		return Single.fromCallable(() -> requestOrderByKey(key)).map(this::mergeOrderDetails);
	}

	/**
	 * The fallback value is formatted fresh on each call and not stored, so it follows the clock
	 * until searchTime is set.
	 */
	public String getSearchTime() {
		if (searchTime == null) {
			return DateTimeHelper.formatCompactDate(getCutoffDate());
		}

		searchTime = OrderCrewHelper.adjustToRecentTime(searchTime);
		return searchTime;
	}

	/**
	 * With no selected order the distance formatted is 0.0.
	 */
	public String getFormattedDistance() {
		return NumberUtils.formatDistanceWithUnit(NumberUtils.formatWithPattern((getSelectedOrder() != null) ? getSelectedOrder().getTripDistance() : 0.0));
	}

	/**
	 * For 3725 seconds, hours is 1 and minutes is 62 - 60 = 2, so the hours-and-minutes string is
	 * used; for 1500 seconds hours is 0 and only 25 minutes is shown.
	 */
	public String getFormattedDuration() {
		long totalSeconds = (getSelectedOrder() != null) ? getSelectedOrder().getTripTime() : 0;
		long hours = TimeUnit.SECONDS.toHours(totalSeconds);
		long minutes = TimeUnit.SECONDS.toMinutes(totalSeconds) - (TimeUnit.SECONDS.toHours(totalSeconds) * 60);
		return (hours == 0) ? ObsavanApplication.instance().getString(R.string.time_minutes_abbr, minutes) : ObsavanApplication.instance().getString(R.string.time_hours_minutes_abbr, hours, minutes);
	}

	public SharingSession getFilter() {
		return filter;
	}

	public boolean hasActiveOrder() {
		return getCurrentOrder() != null;
	}

	public boolean isAvailable() {
		return available;
	}

	/**
	 * The value comes from OrderSettings.isUseEmojiForFeedback and is passed into each feedback
	 * request by submitOrder.
	 */
	public boolean isPreferenceEnabled() {
		return OrderSettings.isUseEmojiForFeedback();
	}

	/**
	 * Blocking call run inside the Single from createOrder; the filter sent is whatever the field
	 * holds when the request runs.
	 */
	public final OrderForCreatingResponse requestCreateOrder(String storedPhone, UncreatedOrder order, CrewType crewType, ClientInfo client, String selectedVtmKey) throws IOException, DralaRixLoader.OrderNotAllowedException, DralaRixLoader.OrderRejectedException, DralaRixLoader.CrewTypeException, DralaRixLoader.ClientBlockedException, DralaRixLoader.SharingCarsException, DralaRixLoader.SharingUnavailableException {
		return loader.createOrder(storedPhone, order, filter, crewType, client, selectedVtmKey);
	}

	/**
	 * Only a positive id is stored: a placeholder OrderInfo with just that id is appended,
	 * creating the list if needed, then selected and saved through OrderFacade. If the id is
	 * already in the list a second entry is added, and getSelectedOrder returns the first one. A
	 * non-positive id leaves all state untouched.
	 */
	public final OrderForCreatingResponse handleCreatedOrder(OrderForCreatingResponse response) {
		if (response.getOrderId() > 0) {
			if (orders == null) {
				orders = new ArrayList<>();
			}

			OrderInfo item = new OrderInfo();
			item.setOrderId(response.getOrderId());
			orders.add(item);

			selectOrderId(response.getOrderId());

			// сохранение номера заказа
			OrderFacade
				.getInstance()
				.saveOrderId(response.getOrderId());
		}

		return response;
	}

	public final Boolean requestAvailability(String storedPhone, String selectedVtmKey, long firstId, long secondId) throws IOException, DralaRixLoader.ParkingFinishException, DralaRixLoader.ParkingNotFoundException, DralaRixLoader.OrderStateException, DralaRixLoader.SharingUnavailableException {
		return loader.finishParking(storedPhone, selectedVtmKey, firstId, secondId);
	}

	public final Boolean storeAvailability(Boolean result) {
		available = result;
		return result;
	}

	/**
	 * Blocking call with the flags false, false, true and the current forceRefresh.
	 */
	public final OrderInfo requestOrderByKey(String key) throws IOException {
		return loader.getOrderState(key, false, false, true, forceRefresh);
	}

	/**
	 * Copies values from the selected order onto the freshly fetched item wherever the selected
	 * one has them, so the response does not wipe out timezone, parking, comment, passenger count,
	 * stops, waypoints or crew info held locally. The source is whichever order is selected, not
	 * one matched by the item's id.
	 */
	public final OrderInfo mergeOrderDetails(OrderInfo item) throws ParseException {
		OrderInfo selected = getSelectedOrder();
		if (selected != null) {
			if (selected.getDepartureTimezone() != null) {
				item.setDepartureTimezone(selected.getDepartureTimezone());
			}

			if (selected.getParking() != null) {
				item.setParking(selected.getParking());
			}

			if ((selected.getComment() != null) && !selected.getComment().isEmpty()) {
				item.setComment(selected.getComment());
			}

			// A count of zero or less on the selected order leaves the fetched count in place.
			if (selected.getPassengerCount() > 0) {
				item.setPassengerCount(selected.getPassengerCount());
			}

			if (!ArrayUtils.isNullOrEmpty(selected.getStops())) {
				item.setStops(selected.getStops());
			}

			if (!ArrayUtils.isNullOrEmpty(selected.getWaypoints())) {
				item.setWaypoints(selected.getWaypoints());
			}

			if ((selected.getCrewInfo() != null) && (selected.getCrewInfo().getFavoriteKind() != null)) {
				SharingCarsModel crewInfo = selected.getCrewInfo();
				crewInfo.setFavoriteKind(selected.getCrewInfo().getFavoriteKind());

				// The crew info object of the selected order is shared with the item, not copied.
				item.setCrewInfo(crewInfo);
			}

			//Если нет сохранилось время заказа, то берем время состояния заказа
			String orderNote = getOrderNote();
			// When no note is saved yet, the item's create time is parsed as yyyyMMddHHmmss in the
			// device's default time zone and its epoch milliseconds are saved; a string that does
			// not match throws ParseException, which ends the stream.
			if ((orderNote == null) || orderNote.isEmpty()) {
				String currentTime = String.valueOf((new Date()).getTime());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
				Date parsedTime = sdf.parse(item.getCreateTime());
				if (parsedTime != null) {
					saveNote(String.valueOf(parsedTime.getTime()));
				} else {
					saveNote(currentTime);
				}
			}
		}

		// Replaces the first list entry with the same id; if no entry matches, the item is not
		// added.
		updateOrderInList(item);
		return item;
	}

	public final List requestSharingVehicles(String storedPhone, String selectedVtmKey, long currentLastUpdateTime) throws IOException, DralaRixLoader.SharingCarsException {
		return loader.getParkings(storedPhone, selectedVtmKey, currentLastUpdateTime);
	}

	public final List setSharingVehicles(List response) {
		sharingVehicles = response;
		return response;
	}

	public final OrderInfo requestOrderById(String orderId, Long unused) throws IOException {
		return loader.getOrderState(orderId, false, false, true, forceRefresh);
	}

	/**
	 * Merges in the same way as mergeOrderDetails, applied to each polled result from
	 * loadOrderDetails.
	 */
	public final OrderInfo mergeOrderDetailsOnLoad(OrderInfo item) throws ParseException {
		OrderInfo selected = getSelectedOrder();
		if (selected != null) {
			if (selected.getDepartureTimezone() != null) {
				item.setDepartureTimezone(selected.getDepartureTimezone());
			}

			if (selected.getParking() != null) {
				item.setParking(selected.getParking());
			}

			if ((selected.getComment() != null) && !selected.getComment().isEmpty()) {
				item.setComment(selected.getComment());
			}

			if (selected.getPassengerCount() > 0) {
				item.setPassengerCount(selected.getPassengerCount());
			}

			if (!ArrayUtils.isNullOrEmpty(selected.getStops())) {
				item.setStops(selected.getStops());
			}

			if (!ArrayUtils.isNullOrEmpty(selected.getWaypoints())) {
				item.setWaypoints(selected.getWaypoints());
			}

			if ((selected.getCrewInfo() != null) && (selected.getCrewInfo().getFavoriteKind() != null)) {
				SharingCarsModel crewInfo = selected.getCrewInfo();
				crewInfo.setFavoriteKind(selected.getCrewInfo().getFavoriteKind());

				item.setCrewInfo(crewInfo);
			}

			//Если нет сохранилось время заказа, то берем время состояния заказа
			String orderNote = getOrderNote();
			if ((orderNote == null) || orderNote.isEmpty()) {
				String currentTime = String.valueOf((new Date()).getTime());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
				Date parsedTime = sdf.parse(item.getCreateTime());
				if (parsedTime != null) {
					saveNote(String.valueOf(parsedTime.getTime()));
				} else {
					saveNote(currentTime);
				}
			}
		}

		updateOrderInList(item);
		return item;
	}

	public final List requestAvailableCars(String storedPhone, String selectedVtmKey, long currentLastUpdateTime, Long unused) throws IOException, DralaRixLoader.SharingCarsException {
		return loader.getSharingCars(storedPhone, selectedVtmKey, currentLastUpdateTime);
	}

	/**
	 * Emits immediately and then every 30 000 ms; each tick makes a blocking loader call with the
	 * same arguments captured at start, and an exception ends the whole stream.
	 */
	public final Publisher pollAvailableCars(String storedPhone, String selectedVtmKey, long currentLastUpdateTime) {
		return Flowable.interval(0, 30 * 1000, TimeUnit.MILLISECONDS)
			.map(ms -> requestAvailableCars(storedPhone, selectedVtmKey, currentLastUpdateTime, ms));
	}

	public final List setSharingCars(List response) {
		sharingCars = response;
		return response;
	}

	public final List storeSharingVehicles(List response) {
		sharingVehicles = response;
		return response;
	}

	public final List fetchSharingVehiclesPolled(String storedPhone, String selectedVtmKey, long currentLastUpdateTime, Long unused) throws IOException, DralaRixLoader.SharingCarsException {
		return loader.getParkings(storedPhone, selectedVtmKey, currentLastUpdateTime);
	}

	/**
	 * Emits immediately and then every 30 000 ms, each tick calling loader.getParkings with the
	 * arguments captured at start; any exception ends the stream.
	 */
	public final Publisher pollSharingVehicles(String storedPhone, String selectedVtmKey, long currentLastUpdateTime) {
		return Flowable.interval(0, 30 * 1000, TimeUnit.MILLISECONDS)
			.map(ms -> fetchSharingVehiclesPolled(storedPhone, selectedVtmKey, currentLastUpdateTime, ms));
	}

	/**
	 * Blocking send of the rating, with the emoji setting read at send time.
	 */
	public final Boolean submitOrder(List attributes, int rating, String comment, long orderId, String orderKey) throws IOException {
		return OrderFeedbackApi.sendRatingWithAttributes(attributes, rating, comment, orderId, orderKey, isPreferenceEnabled());
	}

	/**
	 * When the order has no list yet, a new one is made holding the answer and attached; the
	 * contains check that follows then finds it, so the answer is not added twice. An existing
	 * list gets the answer only if no equal element is in it.
	 */
	public void addFinishAnswer(FinishOrderAnswer finishOrderAnswer) {
		OrderInfo order = getSelectedOrder();

		if ((order != null) && (finishOrderAnswer != null)) {
			List finishAnswers = order.getWaypoints();
			if (finishAnswers == null) {
				finishAnswers = new ArrayList();
				finishAnswers.add(finishOrderAnswer);
				order.setWaypoints(finishAnswers);
			}

			if (!finishAnswers.contains(finishOrderAnswer)) {
				finishAnswers.add(finishOrderAnswer);
			}
		}
	}

	/**
	 * A single request whose result replaces sharingVehicles.
	 */
	public Single loadSharingVehicles(long currentLastUpdateTime) {
		String storedPhone = AuthManager.getInstance().getStoredPhone();
		String selectedVtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
		return Single.fromCallable(() -> requestSharingVehicles(storedPhone, selectedVtmKey, currentLastUpdateTime)).map(this::setSharingVehicles);
	}

	/**
	 * A value of zero or less, or a missing VTM key, is ignored; otherwise the value goes into the
	 * FinishedSharingOrders set for that key.
	 */
	public void addFavoriteVehicle(long currentLastUpdateTime) {
		String selectedVtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
		if ((currentLastUpdateTime > 0) && (selectedVtmKey != null) && !selectedVtmKey.isEmpty()) {
			FinishedSharingOrders.addFinishedOrder(currentLastUpdateTime, selectedVtmKey);
		}
	}

	/**
	 * The order id is fixed when this is called, and is "0" when nothing is selected. Polling
	 * starts at once and repeats every 10 seconds, and each result is merged with whatever order
	 * is selected at that tick.
	 */
	public Flowable loadOrderDetails() {
		OrderInfo currentOrder = getSelectedOrder();
		String orderId = String.valueOf((currentOrder != null) ? currentOrder.getOrderId() : 0L);
		return Flowable.interval(0, 10 * 1000, TimeUnit.MILLISECONDS)
			.map(ms -> requestOrderById(orderId, ms))
			.map(item -> mergeOrderDetailsOnLoad(item));
	}

	/**
	 * Acts only when the requirement can be used for feedback; every stop with the same id gets
	 * its selected-feedback flag, not just the first, and the same list is set back on the order.
	 */
	public void updateRequirementFeedback(Requirement requirement) {
		OrderInfo order = getSelectedOrder();

		if ((order != null) && (requirement != null) && requirement.isCanUseForFeedback()) {
			List requirements = order.getStops();
			if (requirements != null) {
				for (Requirement item : (List<Requirement>) requirements) {
					if ((item != null) && (item.getRequirementId() == requirement.getRequirementId())) {
						item.setSelectedFeedback(requirement.isSelectedFeedback());
					}
				}
			}

			order.setStops(requirements);
		}
	}

	/**
	 * Phone and key are read now; defer builds the 30-second poll only on subscription, and each
	 * emission replaces sharingCars.
	 */
	public Flowable loadAvailableCars(long currentLastUpdateTime) {
		String storedPhone = AuthManager.getInstance().getStoredPhone();
		String selectedVtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
		return Flowable.defer(() -> pollAvailableCars(storedPhone, selectedVtmKey, currentLastUpdateTime)).map(response -> setSharingCars((List) response));
	}

	/**
	 * Clears the stored create time for the selected order under the current VTM key; does nothing
	 * without a selection.
	 */
	public void confirmOrder() {
		OrderInfo currentOrder = getSelectedOrder();

		if (currentOrder != null) {
			String vtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
			OrderPreferences.clearOrderCreateTime(String.valueOf(currentOrder.getOrderId()), vtmKey);
		}
	}

	/**
	 * Each poll result replaces sharingVehicles; phone and key are captured when this is called.
	 */
	public Flowable loadSharingVehiclesPolled(long currentLastUpdateTime) {
		String storedPhone = AuthManager.getInstance().getStoredPhone();
		String selectedVtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
		return Flowable.defer(() -> pollSharingVehicles(storedPhone, selectedVtmKey, currentLastUpdateTime)).map(response -> storeSharingVehicles((List) response));
	}

	public void confirmOrderById(long orderId, String vtmKey) {
		OrderPreferences.clearOrderCreateTime(String.valueOf(orderId), vtmKey);
	}

	/**
	 * List.remove takes out only the first element equal to the answer.
	 */
	public void removeFinishAnswer(FinishOrderAnswer finishOrderAnswer) {
		OrderInfo order = getSelectedOrder();

		if ((order != null) && (finishOrderAnswer != null)) {
			List finishAnswers = order.getWaypoints();
			if (finishAnswers != null) {
				finishAnswers.remove(finishOrderAnswer);
			}
		}
	}

	/**
	 * The selection is cleared only when a matching order is found, and that order is removed by
	 * equals; an id with no match stays as it is.
	 */
	public void removeSelectedOrder() {
		if (orders != null) {
			OrderInfo order = getSelectedOrder();

			if (order != null) {
				orders.remove(order);
				selectedOrderId = -1L;
			}
		}
	}

	/**
	 * Ignored for values of zero or less or a missing VTM key; otherwise removes the value from
	 * that key's FinishedSharingOrders set.
	 */
	public void removeFavoriteVehicle(long currentLastUpdateTime) {
		String selectedVtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
		if ((currentLastUpdateTime > 0) && (selectedVtmKey != null) && !selectedVtmKey.isEmpty()) {
			FinishedSharingOrders.removeFinishedOrder(currentLastUpdateTime, selectedVtmKey);
		}
	}

	public void resetFilter() {
		if (getFilter() != null) {
			getFilter().setSessionUuid(null);
		}
	}

	/**
	 * Emits the single Boolean result of the blocking submitOrder call when subscribed.
	 */
	public Flowable submitOrderAsync(List attributes, int rating, String comment, long orderId, String orderKey) {
		return Flowable.fromCallable(() -> submitOrder(attributes, rating, comment, orderId, orderKey));
	}

	public void clearFinishAnswers() {
		OrderInfo order = getSelectedOrder();

		if (order != null) {
			order.setWaypoints(null);
		}
	}

	public void selectOrderId(long orderId) {
		selectedOrderId = orderId;
	}

	public void clearFavoriteVehicles() {
		String selectedVtmKey = VtmCityManager.getInstance().getSelectedVtmKey();
		if ((selectedVtmKey != null) && !selectedVtmKey.isEmpty()) {
			FinishedSharingOrders.clearFinishedOrders(selectedVtmKey);
		}
	}

	/**
	 * Does nothing for a null or empty list or when no id matches; newOrder must not be null,
	 * since its id is read for each comparison.
	 */
	public void updateOrderInList(OrderInfo newOrder) {
		if (!ArrayUtils.isNullOrEmpty(orders)) {
			for (int i = 0; i < orders.size(); i++) {
				if (((OrderInfo) orders.get(i)).getOrderId() == newOrder.getOrderId()) {
					orders.set(i, newOrder);
					break;
				}
			}
		}
	}
}
