/*
 * Builds and reconciles special transport bundle data. buildCarsForOrderBundleRequest gathers the
 * current work type, the uncreated order, the order time zone and the client into a request
 * object, using toAfterCreatingAddresses, buildRequestedGroups and getWorkTypeRequirements for its
 * parts, and turns it into a JsonObject. The request builders read their inputs from singletons
 * such as JaldaToRepository, OrderFacade and OrderTimeManager rather than from parameters. The
 * other methods work on a map from OrderBundle to its orders: syncBundles aligns its keys with the
 * active bundles, putOrdersForBundle replaces one bundle's orders while carrying photos over, and
 * findBundleById and findMatchingOrder look entries up.
 */
package com.zenrenix.obsavan.provider.special_transport_provider.internal;

import app.order.OrderFacade;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CarsForOrderBundleRequest;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.RequestedGroup;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.obsavan.provider.special_transport_provider.models.WorkType;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.DateTimeHelper;

import jaldato.JaldaToRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.ordertime.OrderTimeManager;

import clientinfo.ClientInfoManager;

import app.drararex.DraraRexManager;

import logging.ErrorLogger;

public abstract class JaldaToHelper {

    // -------- helpers --------
    public static JsonObject buildCarsForOrderBundleRequest() {
        // Each required input is checked in turn, and a missing one ends the build with
        // IllegalStateException. Only the client id may be absent, in which case null is sent.
        WorkType currentWorkType = JaldaToRepository.getInstance().getWorkType();
        if (currentWorkType == null) {
            throw new IllegalStateException("required parameter not exists");
        }

        UncreatedOrder newOrder = OrderFacade.getInstance().getUncreatedOrder();
        if (newOrder == null) {
            throw new IllegalStateException("required parameter not exists");
        }

        Date departureTimeInDateFormat = newOrder.getDepartureTimeInDateFormat();
        if (departureTimeInDateFormat == null) {
            throw new IllegalStateException("required parameter not exists");
        }

        List<AddressBeforeCreating> addresses = newOrder.getAddresses();
        if (addresses == null || addresses.isEmpty()) {
            throw new IllegalStateException("required parameter not exists");
        }

        ObsavanTimeZone timeZone = OrderTimeManager.getInstance().getTimeZone();
        if (timeZone == null) {
            throw new IllegalStateException("required parameter not exists");
        }

        Integer currentClientId;
        ClientInfo currClient = ClientInfoManager.getInstance().getCurrentClient();
        if (currClient != null) {
            currentClientId = currClient.getId();
        } else {
            currentClientId = null;
        }

        // The duration falls back to the work type's default when its own duration is 0: duration
        // 0 with default 60 sends 60, while duration 90 sends 90. The requested groups are null
        // when no bundle is selected yet.
        CarsForOrderBundleRequest internalModel = new CarsForOrderBundleRequest(
                currentWorkType.getId(),
                DateTimeHelper.formatIsoDate(departureTimeInDateFormat, timeZone),
                currentWorkType.getDuration() != 0 ? currentWorkType.getDuration() : currentWorkType.getDefaultDuration(),
                toAfterCreatingAddresses(addresses),
                buildRequestedGroups(),
                currentClientId,
                getWorkTypeRequirements()
        );

        // The model is serialized with Gson and parsed back so the API client gets a JSON tree. If
        // parsing fails, the error is logged and execution falls through to the final throw.
        String json = new Gson().toJson(internalModel);
        JsonParser parser = new JsonParser();
        try {
            return (JsonObject) parser.parse(json);
        } catch (JsonParseException e) {
            ErrorLogger.getInstance().logException(e);
        }

        throw new IllegalStateException("required parameter not exists");
    }

    /**
     * Searches the list from getCrewTypeList(false) for a matching id. Non-positive ids, a missing
     * list or no match give null.
     */
    public static CrewType findCrewType(int typeId) {
        if (typeId <= 0)
            return null;

        List<CrewType> list = DraraRexManager.getInstance().getCrewTypeList(false);
        if (list == null)
            return null;

        for (CrewType type : list) {
            if (type != null && type.getCrewTypeId() == typeId)
                return type;
        }
        return null;
    }

    /**
     * Requirements of the work type currently selected in JaldaToRepository, or null when none is
     * selected.
     */
    public static List<Requirement> getWorkTypeRequirements() {
        WorkType workType = JaldaToRepository.getInstance().getWorkType();
        if (workType != null)
            return workType.getRequirements();
        else
            return null;
    }

    /**
     * Turns the transport items of the selected bundle into requested groups, one for each item
     * that has a crew type, in item order.
     */
    public static List<RequestedGroup> buildRequestedGroups() {
        List<RequestedGroup> requestedGroups = new ArrayList<>();

        JaldaToRepository repository = JaldaToRepository.getInstance();
        CarsForOrderBundle bundle = repository.getBundle();
        // Null, not an empty list, means there is no bundle or the order-created flag is unset.
        // The request builder passes this value on unchanged.
        if (bundle == null || !repository.isOrderCreatedFlag()) {
            return null;
        }

        List<TransportItem> items = bundle.getTransportItems();
        if (items.isEmpty()) {
            return new ArrayList<>();
        }

        // The time zone is needed only once there are items to format, so an empty item list
        // succeeds even without one.
        ObsavanTimeZone timezone = OrderTimeManager.getInstance().getTimeZone();
        if (timezone == null) {
            throw new IllegalStateException("required parameter not exists");
        }

        for (TransportItem item : items) {
            if (item == null) {
                continue;
            }

            CrewType crewType = item.crewType;
            if (crewType == null) {
                continue;
            }

            // A missing start or finish time is sent as null; the group is still added.
            String startTime = null;
            String finishTime = null;
            if (item.startTime != null) {
                startTime = DateTimeHelper.formatIsoDate(item.startTime, timezone);
            }
            if (item.finishTime != null) {
                finishTime = DateTimeHelper.formatIsoDate(item.finishTime, timezone);
            }

            requestedGroups.add(new RequestedGroup(
                    crewType.getCrewTypeId(),
                    startTime,
                    finishTime
            ));
        }

        return requestedGroups;
    }

    // Выбран с.т. заявки другой стартовый время, или длительность
    public static boolean isBundleChanged(CarsForOrderBundle currentBundle,
                                          UncreatedOrder uncreatedOrder,
                                          WorkType currentWorkType) {

        // Any null input, or a missing departure time, counts as unchanged.
        if (currentBundle == null || uncreatedOrder == null || currentWorkType == null) {
            return false;
        }

        if (uncreatedOrder.getDepartureTimeInDateFormat() == null) {
            return false;
        }
        // Both times are truncated to whole minutes before comparing, so a departure of 10:15:42
        // and a bundle start of 10:15:00 count as equal.
        Calendar creatingDepartTime = Calendar.getInstance();
        creatingDepartTime.setTime(uncreatedOrder.getDepartureTimeInDateFormat());
        creatingDepartTime.set(Calendar.SECOND, 0);
        creatingDepartTime.set(Calendar.MILLISECOND, 0);

        // Same duration fallback as in buildCarsForOrderBundleRequest.
        int creatingDuration = currentWorkType.getDuration() != 0 ? currentWorkType.getDuration() : currentWorkType.getDefaultDuration();

        Calendar bundleDepartTime = null;
        if (currentBundle.getStartTimeFromTM() != null) {
            bundleDepartTime = DateTimeHelper.parseIsoCalendar(currentBundle.getStartTimeFromTM());
        }

        if (bundleDepartTime != null) {
            bundleDepartTime.set(Calendar.SECOND, 0);
            bundleDepartTime.set(Calendar.MILLISECOND, 0);
        }

        // A bundle duration of 0 skips the duration check, and an unparsed bundle start skips the
        // time check. For example, a bundle duration of 60 against a work type duration of 90
        // reports a change.
        if ((currentBundle.getDuration() != 0 && creatingDuration != currentBundle.getDuration())
                || (bundleDepartTime != null && !bundleDepartTime.equals(creatingDepartTime))) {
            return true;
        }

        return false;
    }

    // Сбрасывает изменённые значения требований к значениям по умолчанию
    public static void resetRequirementValues(List<WorkType> allWorkTypes) {
        // Only values flagged as changed are set back to their defaults. Null work types,
        // requirement lists and values are skipped, and the value objects are changed in place.
        if (allWorkTypes == null || allWorkTypes.isEmpty()) return;

        for (WorkType type : allWorkTypes) {
            if (type == null) continue;

            List<Requirement> requirements = type.getRequirements();
            if (requirements == null || requirements.isEmpty()) continue;

            for (Requirement requirement : requirements) {
                if (requirement == null) continue;

                Requirement.Value value = requirement.getValue();
                if (value != null && value.isValueChanged()) {
                    value.setCurrentValue(value.getDefaultValue());
                }
            }
        }
    }

    /**
     * Linear scan over the map keys that returns the first bundle whose id matches. Non-positive
     * ids and a null or empty map give null.
     */
    public static OrderBundle findBundleById(long bundleId, Map<OrderBundle, List<JaldaToOrder2>> bundles) {
        if (bundles == null || bundleId <= 0) return null;

        Set<OrderBundle> keySet = bundles.keySet();
        if (keySet.isEmpty()) return null;

        for (OrderBundle bundle : keySet) {
            if (bundle != null && bundle.getId() == bundleId) {
                return bundle;
            }
        }

        return null;
    }

    /**
     * Wraps each address, in the same order, as an AddressAfterCreating built with the flag true.
     */
    public static List<AddressAfterCreating> toAfterCreatingAddresses(List<AddressBeforeCreating> addresses) {
        List<AddressAfterCreating> internal = new ArrayList<>();
        for (AddressBeforeCreating addr : addresses) {
            internal.add(new AddressAfterCreating(addr, true));
        }
        return internal;
    }

    // Обновить заявки bundle, сохранив фото машины и водителя из прежних заявок
    public static ConcurrentHashMap<OrderBundle, List<JaldaToOrder2>> putOrdersForBundle(
            List<JaldaToOrder2> orders,
            ConcurrentHashMap<OrderBundle, List<JaldaToOrder2>> bundles,
            long bundleId) {

        // The map passed in is changed in place and also returned. When it is empty or holds no
        // bundle with bundleId, it comes back untouched.
        if (bundles == null || bundles.isEmpty()) return bundles;

        OrderBundle currentUpdatedBundle = null;
        Iterator<OrderBundle > iterator = bundles.keySet().iterator();
        while (iterator.hasNext()) {
            OrderBundle bundle = iterator.next();
            if (bundle.getId() == bundleId) {
                currentUpdatedBundle = bundle;
                break;
            }
        }

        if (currentUpdatedBundle == null) return bundles;

        if (orders == null || orders.isEmpty()) {
            // A null order list is stored as an empty list, so this bundle never maps to null.
            bundles.put(currentUpdatedBundle, orders != null ? orders : new ArrayList<JaldaToOrder2>());
            return bundles;
        }

        // Old and new orders are paired by list position, not by search. Photos carry over only
        // where the orders at the same index share an order id, and each photo only when the car
        // id or the driver id is unchanged. For example, old orders [5, 6] against new [5] copy
        // photos for order 5; index 1 then throws IndexOutOfBoundsException, which is ignored.
        List<JaldaToOrder2> oldInternalOrderBundle = JaldaToRepository.getInstance().getBundleOrders();
        int oldOrdersSize = oldInternalOrderBundle.size();
        for (int i = 0; i < oldOrdersSize; i++) {
            try {
                JaldaToOrder2 oldOrder = oldInternalOrderBundle.get(i);
                JaldaToOrder2 newOrder = orders.get(i);
                if (oldOrder != null && newOrder != null && oldOrder.getOrderId() == newOrder.getOrderId()) {
                    CrewInfo oldCrewInfo = oldOrder.getCrewInfo();
                    CrewInfo newCrewInfo = newOrder.getCrewInfo();
                    if (oldCrewInfo != null && newCrewInfo != null) {
                        if (oldCrewInfo.getCarId() == newCrewInfo.getCarId()) {
                            newCrewInfo.setCarPhoto(oldCrewInfo.getCarPhoto());
                        }
                        if (oldCrewInfo.getDriverId() == newCrewInfo.getDriverId()) {
                            newCrewInfo.setDriverPhoto(oldCrewInfo.getDriverPhoto());
                        }
                    }
                }
            } catch (IndexOutOfBoundsException | NullPointerException ignore) {}
        }

        // Putting an equal key replaces only the value, so the key object already in the map is
        // kept.
        bundles.put(currentUpdatedBundle, orders);
        return bundles;
    }

    // Из active_bundle_orders, убрать/добавить рейсам в bundle
    public static ConcurrentHashMap<OrderBundle, List<JaldaToOrder2>> syncBundles(
            List<OrderBundle> activeBundles,
            ConcurrentHashMap<OrderBundle, List<JaldaToOrder2>> originalBundles) {

        // With no active bundles, the original map is emptied in place and returned; the other
        // path returns a new map.
        if (activeBundles == null || activeBundles.isEmpty()) {
            originalBundles.clear();
            return originalBundles;
        }

        // Works on a copy so the caller's map keeps its entries, but the OrderBundle key objects
        // are shared between both maps.
        ConcurrentHashMap<OrderBundle, List<JaldaToOrder2>> sortedBundles = new ConcurrentHashMap<>(originalBundles);

        // сперва добавляем все активные
        for (OrderBundle activeBundle : activeBundles) {
            if (activeBundle != null) {
                List<JaldaToOrder2> bundleOrders = sortedBundles.get(activeBundle);
                if (bundleOrders == null) { //если bundle нет
                    sortedBundles.put(activeBundle, new ArrayList<>());
                }
            }
        }

        // убираем лишние, которых уже нет
        Set<OrderBundle> activeBundlesKey = sortedBundles.keySet();
        // Removing while iterating the key set is allowed for ConcurrentHashMap, whose iterators
        // do not throw ConcurrentModificationException. Membership is decided by
        // OrderBundle.equals through List.contains.
        for (OrderBundle activeBundle : activeBundlesKey) {
            if (activeBundle != null && !activeBundles.contains(activeBundle)) {
                sortedBundles.remove(activeBundle);
            }
        }

        // обновляем существующие bundle данными из активных
        List<OrderBundle> cleanArray = new ArrayList<>(originalBundles.keySet());
        // Updates the key objects from the original map in place with the fields of the equal
        // active bundle. Because those objects are shared with the copy, the returned map sees the
        // new state, duration, start time, addresses, type and requirements. Bundles added above
        // are already the active objects.
        for (OrderBundle currentBundle : cleanArray) {
            for (OrderBundle activeBundle : activeBundles) {
                if (currentBundle != null) {
                    if (currentBundle.equals(activeBundle)) {
                        currentBundle.setState(activeBundle.getState());
                        currentBundle.setDuration(activeBundle.getDuration());
                        currentBundle.setStartTime(activeBundle.getStartTime());
                        currentBundle.setAddresses(activeBundle.getAddresses());
                        currentBundle.setTypeId(activeBundle.getTypeId());
                        currentBundle.setRequirements(activeBundle.getRequirements());
                        break;
                    }
                }
            }
        }

        return sortedBundles;
    }

    // Получить заявку из активного пакетного заказа
    public static JaldaToOrder2 findMatchingOrder(
            Map<OrderBundle, List<JaldaToOrder2>> newBundles,
            OrderBundle targetBundle,
            JaldaToOrder2 oldOrder) {

        // Falls back to oldOrder when there is nothing to search or no target. It returns null
        // when the target has no orders in the map, for example after syncBundles gave a new
        // active bundle an empty list.
        if (newBundles == null || newBundles.isEmpty()) return oldOrder;
        if (targetBundle == null) return oldOrder;

        List<JaldaToOrder2> orders = newBundles.get(targetBundle);
        if (orders == null || orders.isEmpty()) return null;

        // Looks in the target's list for an order with the same order id as oldOrder and returns
        // that newer object. For example, old order 42 and a list holding a new order 42 return
        // the new one; with no match, oldOrder itself comes back.
        if (oldOrder != null) {
            List<JaldaToOrder2> currentOrders = newBundles.get(targetBundle);
            if (currentOrders != null) {
                for (JaldaToOrder2 order : currentOrders) {
                    if (order.getOrderId() == oldOrder.getOrderId()) {
                        return order;
                    }
                }
            }
        }

        return oldOrder;
    }
}
