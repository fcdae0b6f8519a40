/*
 * Keeps one process-wide store of orders keyed by order id, plus a nullable id naming the active
 * order in that store. set(List) rebuilds the whole store from a server state list and copies
 * fields held only locally from the old active object onto its replacement. setActive either
 * creates a skeleton entry for the new active id or updates the flags of the existing one, and
 * remove clears the active id when it removes that order. getActive looks the id up on every call,
 * so the active id can stay set after its entry is gone, and then getActive returns null.
 */
package com.zenrenix.obsavan.provider.order_provider.models.order_models;

import app.order.OrderFacade;

import android.location.Location;
import android.util.LongSparseArray;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

/**
 * Хранилище всех заказов
 */
@Keep
public class CreatedOrders {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile CreatedOrders instance = null;

    /**
     * Keys are order ids; put on an existing id replaces the stored object.
     */
    private final LongSparseArray<CreatedOrder> ORDERS = new LongSparseArray<>();

    /**
     * Null means no active order; after a rebuild that drops this id, the id stays set but
     * getActive returns null.
     */
    @Nullable
    private Long activeOrderId;

    /**
     * Добавляет(если еще не существует) или обновляет заказ
     *
     * @param item
     *            данные по заказу, которым нужно обновить store
     */
    public void set(@NonNull final CreatedOrder item) {
        ORDERS.put(item.getOrderId(), item);
    }

    public void set(final List<OrderForStateResponse> ordersForState) {

        CreatedOrder activeOrderClone = getActive();
        // -1 stands for no active order; the match below also requires activeOrderClone to be
        // non-null.
        long activeOrderId = -1;

        ObsavanTimeZone departureTimezone = null;
        Location correctedLocation = null;
        Location specifiedLocation = null;
        MapGeoPosition[] track = null;
        List<Integer> refusedList = null;

        if (activeOrderClone != null) {
            activeOrderId = getActive().getOrderId();
            departureTimezone = getActive().getDepartureTimezone();
            correctedLocation = getActive().getCorrectedLocation();
            specifiedLocation = getActive().getSpecifiedLocation();
            track = getActive().getTrack();
            refusedList = getActive().getRefusedList();
        }

        CreatedOrder CreatedOrder;
        // Clearing before the loop removes every order missing from the new list; the old active
        // fields were captured above because the old object is gone after this.
        ORDERS.clear();
        for (OrderForStateResponse orderfs : ordersForState) {
            CreatedOrder = new CreatedOrder(orderfs);
            // если это активный заказ, переносим в него сохранённые ранее данные
            if (activeOrderClone != null && activeOrderId != -1 && CreatedOrder.getOrderId() == activeOrderId) {
                CreatedOrder.setDepartureTimezone(departureTimezone);
                CreatedOrder.setCorrectedLocation(correctedLocation);
                CreatedOrder.setSpecifiedLocation(specifiedLocation);
                // For the active order the combine flags and pay system are set from the fresh
                // response; the pay system is left untouched when autoPayment is null.
                CreatedOrder.setCanBeCombined(orderfs.isCanBeCombined());
                CreatedOrder.setPartOfCombined(orderfs.isPartOfCombined());
                if (orderfs.getAutoPayment() != null) {
                    CreatedOrder.setPaySystem(orderfs.getAutoPayment().getPaySystem());
                }
                // A null or empty saved refused list is not copied, so the new object keeps
                // whatever its constructor gave it.
                if (refusedList != null && !refusedList.isEmpty()) {
                    CreatedOrder.setRefusedList(refusedList);
                }

                CreatedOrder.setTrack(track);
            }
            // Runs for every order in the list, comparing the previous active object (possibly
            // null) with each new one.
            CreatedOrder.setNeedToGetOrderTrack(OrderFacade.getInstance().isSameRouteOrder(activeOrderClone, CreatedOrder));
            ORDERS.put(CreatedOrder.getOrderId(), CreatedOrder);
        }
    }

    /**
     * Конструктор класса
     */
    private CreatedOrders() {
    }

    /**
     * Синглетон
     *
     * @return единственный объект класса CreatedOrders
     */
    public static CreatedOrders getInstance() {

        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both passed the first test from creating two instances.
        if (instance == null) {
            synchronized (CreatedOrders.class) {
                if (instance == null) {
                    instance = new CreatedOrders();
                }
            }
        }
        return instance;
    }

    /**
     * Сбрасывает активный заказ
     */
    public void clearActive() {
        activeOrderId = null;
    }

    /**
     * @return активный заказ или null
     */
    @Nullable
    public CreatedOrder getActive() {
        if (activeOrderId == null) {
            return null;
        }

        // Any exception from the lookup is logged and turned into a null result.
        try {
            return ORDERS.get(activeOrderId);
        } catch (final Exception exception) {
            ErrorLogger.getInstance().logException(exception);
        }

        return null;
    }

    @NonNull
    public List<CreatedOrder> getOrders() {
        final List<CreatedOrder> result = new ArrayList<>();

        // An index that stops being valid during the loop is logged and skipped, so the result may
        // hold fewer orders than the store.
        for (int i = 0; i < ORDERS.size(); ++i) {
            try {
                result.add(ORDERS.valueAt(i));
            } catch (final ArrayIndexOutOfBoundsException aiobe) {
                ErrorLogger.getInstance().logException(aiobe);
            }
        }

        return result;
    }

    @NonNull
    public List<CreatedOrder> getObsavanOrders(){
        List<CreatedOrder> result = new ArrayList<>();
        // Works on a list snapshot and skips null entries, so an empty or null snapshot yields an
        // empty list.
        List<CreatedOrder> ordersSnapshot = ArrayUtils .toList(ORDERS);
        if (ArrayUtils.isNullOrEmpty(ordersSnapshot)){
            return result;
        }

        for (CreatedOrder order: ordersSnapshot
        ) {
            if (order != null && order.isObsavanOrder()){
                result.add(order);
            }
        }
        return result;
    }

    /**
     * Проверяет, соответствует ли идентификатор заказа id активного заказа
     *
     * @param order заказ для проверки
     *
     * @return TRUE - заказы совпадают, FALSE - активного заказа нет или они не совпадают
     */
    public boolean isOrderActive(final Order order) {
        // Order id 0 never counts as active; order must be non-null.
        return order.getOrderId() != 0L && activeOrderId != null && order.getOrderId() == activeOrderId;
    }

    /**
     * Удаляет заказ согласно полю orderId из параметра
     *
     * @param order
     *            заказ, поле orderId которого по которому будет удален заказ в {@link CreatedOrders}
     */
    public void remove(final CreatedOrder order) {
        if (order == null) {
            return;
        }

        long itemOrderId = order.getOrderId();

        // A removed order that is active also clears the active id, so getActive returns null
        // afterwards.
        if (activeOrderId != null && activeOrderId == itemOrderId) {
            activeOrderId = null;
        }

        ORDERS.remove(itemOrderId);
    }

    /**
     * Устанавливает активный заказ по идентификатору
     *
     * @param orderId
     *         идентификатор активного заказа
     * @param clientId
     *          id клиента
     */
    public void setActive(final long orderId, final int clientId, List<AddressAfterCreating> addresses, boolean canBeCombined, boolean isPartOfCombined) {
        // The id is stored first so getActive resolves it; if no entry exists, a skeleton order
        // with these values is added, otherwise only the two combine flags are updated and
        // clientId and addresses are ignored.
        activeOrderId = orderId;

        if (getActive() == null) {
            final CreatedOrder order = new CreatedOrder();
            order.setOrderId(orderId);
            order.setClientId(clientId);
            order.setCanBeCombined(canBeCombined);
            order.setPartOfCombined(isPartOfCombined);
            if (addresses != null) {
                order.setAddresses(addresses);
            }

            set(order);
        } else {
            getActive().setCanBeCombined(canBeCombined);
            getActive().setPartOfCombined(isPartOfCombined);
        }
    }

}
