/*
 * Stateless helpers for the order screens that check, copy and compare order data. A route is
 * valid when it has at least two addresses and none of its non-null addresses lacks coordinates.
 * The copy methods build new lists of copied addresses and requirements. fillOrderForm fills an
 * OrderFormState from an uncreated order, the server's creation data and the DraraRexManager,
 * RequirementsRepository, PaymentManager and VtmCityManager instances. The change checks compare
 * address lists, either by rounded coordinates or by approximatelyEquals, and compare route arrays
 * point by point. getPreOrderTemplates and isBeforeDeadline read their time limits from
 * OrderFacade.
 */
package com.zenrenix.obsavan.provider.order_provider.internal;

import app.order.OrderFacade;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.FinishOrderAnswer;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.PreOrderTemplate;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.utils.DateTimeHelper;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.view.view.models.MapGeoPosition;

import app.payment.PaymentManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.ordertime.OrderTimeManager;

import app.drararex.DraraRexManager;

import requirements.RequirementsRepository;

import app.vtm.selection.VtmCityManager;

import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;

public abstract class OrderUtils {

    /**
     * True only for a non-null order with at least two addresses in which every non-null address
     * has coordinates; null entries are skipped and do not fail the check, while one address
     * without coordinates makes the result false.
     */
    public static boolean hasValidAddresses(CreatedOrder order) {

        boolean result = false;

        // Параметры, когда заполнены адреса, у обоих одинаковые
        if (order != null) {
            List<AddressAfterCreating> addresses = order.getAddresses();

            if (addresses != null && addresses.size() >= 2) {

                result = true;

                for (AddressAfterCreating address : addresses) {

                    if (address != null) {

                        if (!address.withCoordinates()) {

                            result = false;
                            break;
                        }

                    }
                }
            }
        }

        return result;
    }

    /**
     * Same rule as hasValidAddresses, applied to the addresses of an order that has not been
     * created yet.
     */
    public static boolean hasValidAddressesBeforeCreating(UncreatedOrder order) {

        boolean result = false;

        // Параметры, когда заполнены адреса, у обоих одинаковые
        if (order != null) {
            List<AddressBeforeCreating> addresses = order.getAddresses();

            if (addresses != null && addresses.size() >= 2) {

                result = true;

                for (AddressBeforeCreating address : addresses) {

                    if (address != null) {

                        if (!address.withCoordinates()) {

                            result = false;
                            break;
                        }

                    }
                }
            }
        }

        return result;
    }

    /**
     * Создаёт список копий адресов
     *
     * @param addresses список, который требуется скопировать
     * @return новый список с независимыми адресами
     */
    public static List<AddressBeforeCreating> copyAddresses(List<AddressBeforeCreating> addresses) {

        // Null and empty input both give a new empty list, never null.
        if (addresses != null && !addresses.isEmpty()) {

            List<AddressBeforeCreating> copy = new ArrayList<>();
            for (AddressBeforeCreating address : addresses) {

                // Each entry goes through the copy constructor, so the returned list holds new
                // address objects rather than the caller's.
                AddressBeforeCreating addressCopy = new AddressBeforeCreating(address);

                copy.add(addressCopy);
            }

            return copy;

        } else {

            return new ArrayList<>();
        }
    }

    public static List<Requirement> copyRequirements(List<Requirement> requirements) {

        // Unlike copyAddresses, null or empty input returns null here, so callers must check for
        // it.
        if (requirements != null && !requirements.isEmpty()) {

            List<Requirement> copy = new ArrayList<>();

            for (Requirement requirement : requirements) {

                Requirement requirementCopy = new Requirement(requirement);

                copy.add(requirementCopy);
            }

            return copy;

        } else {

            return null;
        }
    }

    /**
     * Создаёт список шаблонов времени для формирования предварительных заказов
     *
     * @return список шаблонов, начиная с минимального времени
     */
    public static List<PreOrderTemplate> getPreOrderTemplates() {

        List<PreOrderTemplate> plusList = new ArrayList<>();

        int minTimeToCreate = OrderFacade.getInstance().getOrderMinTime();
        // The list from loadStopsFromPrefs is used without a null check, and each Integer is
        // unboxed in the comparison below.
        List<Integer> options = OrderFacade.getInstance().loadStopsFromPrefs();

        // The minimum time always comes first; a stored option is added only if it is strictly
        // greater and not already present under PreOrderTemplate equality, and the stored order is
        // kept. For example, a minimum of 30 with options 15, 30, 60, 60, 120 gives 30, 60, 120,
        // provided templates with equal values are equal.
        plusList.add(new PreOrderTemplate(minTimeToCreate));

        if (!options.isEmpty()) {

            for (Integer option : options) {

                if (option > minTimeToCreate) {

                    PreOrderTemplate preOrderTemplate = new PreOrderTemplate(option);
                    if( !plusList.contains(preOrderTemplate)) {
                        plusList.add(preOrderTemplate);
                    }
                }
            }
        }

        return plusList;
    }

    public static List<FinishOrderAnswer> getBadFinishAnswers() {

        // Double-brace initialisation creates an anonymous ArrayList subclass on each call, so
        // each caller gets a new mutable list of four answers, each built with the flag false.
        List<FinishOrderAnswer> options = new ArrayList<FinishOrderAnswer>() {{
            add(new FinishOrderAnswer(R.string.finish_order_choice_0_bad_msg, false));
            add(new FinishOrderAnswer(R.string.finish_order_choice_1_bad_msg, false));
            add(new FinishOrderAnswer(R.string.finish_order_choice_2_bad_msg, false));
            add(new FinishOrderAnswer(R.string.finish_order_choice_3_bad_msg, false));
        }};

        return options;
    }

    public static List<FinishOrderAnswer> getGoodFinishAnswers() {

        // Same shape as getBadFinishAnswers, with the four good-answer strings.
        List<FinishOrderAnswer> options = new ArrayList<FinishOrderAnswer>() {{
            add(new FinishOrderAnswer(R.string.finish_order_choice_0_good_msg, false));
            add(new FinishOrderAnswer(R.string.finish_order_choice_1_good_msg, false));
            add(new FinishOrderAnswer(R.string.finish_order_choice_2_good_msg, false));
            add(new FinishOrderAnswer(R.string.finish_order_choice_3_good_msg, false));
        }};

        return options;
    }

    /**
     * Заполнение формы заказа
     *
     * @param responseData ответ сервера с данными для создания заказа
     * @param uncreatedOrder несозданный заказ, чьи параметры являются основными для формы
     * @param state форма, которую требуется заполнить
     * @return заполненная форма
     */
    @Nullable
    public static OrderFormState fillOrderForm(OrderForCreatingResponse responseData,
                                               UncreatedOrder uncreatedOrder,
                                               OrderFormState state) {

        // Any null argument returns null and leaves state untouched; otherwise the passed state
        // object itself is filled and returned.
        if (responseData != null && uncreatedOrder != null && state != null ) {

            //Note: адреса в форму передаём независимыми
            state.setIntermediateAddresses(copyAddresses(uncreatedOrder.getAddresses()));
            state.setPassengerCount(DraraRexManager.getInstance().getCurrentCrewTypeId());
            //заполняем список потребностей
            CrewType currentCrewType = DraraRexManager.getInstance().getCurrentCrewType();
            // The requirements filtered for the current crew type are copied, and because
            // copyRequirements returns null for an empty list, the form can receive null here.
            state.setAttributeErrors(copyRequirements(RequirementsRepository.getInstance().getRequirementsFiltered(currentCrewType, false, true)));
            state.setComment(uncreatedOrder.getComment());
            state.setClientPhone(uncreatedOrder.getPhoneToDial());
            state.setTariffName(uncreatedOrder.getFlightNumber());
            state.setCreationTime(uncreatedOrder.getDepartureTimeInDateFormat());
            state.setResponseData(responseData.data);

            OrderForCreatingResponse.Data data = responseData.data;
            // The flag is true only when the server data exists and allows creating the order; a
            // null data block gives false.
            state.setFixedPrice(data != null && data.canCreateOrder);

            state.setCrewInfo(uncreatedOrder.getSelectedCrew());

            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            // With no payment options, the payment-related fields keep whatever the state already
            // held.
            if (paymentOptions != null) {
                state.setCashless(paymentOptions.useCash());
                state.setBonusUsed(paymentOptions.useCashless());
                state.setCardPayment(paymentOptions.useCard());
                state.setPaymentErrorCode(paymentOptions.getUseCard());
                state.setPrepayRequired(paymentOptions.useBonus());
            }

            state.setDestinationAddress(VtmCityManager.getInstance().getSelectedVtmKey());

        } else {

            return null;
        }

        return state;
    }

    /**
     * Изменились ли адреса в маршруте между двумя заказами
     *
     * @param order заказ, маршрут которого требуется сравнить
     * @param responseOrder заказ, с маршрутом которого мы сравниваем
     * @return true - если адреса различны
     */
    public static boolean addressesChanged(CreatedOrder order, CreatedOrder responseOrder) {

        // A null order or response gives false, as do two null lists; exactly one null list or
        // lists of different sizes give true.
        if (order != null && responseOrder != null) {

            List<AddressAfterCreating> first = order.getAddresses();
            List<AddressAfterCreating> second = responseOrder.getAddresses();

            if (first == null && second == null) {
                return false;
            }
            if (first == null && second != null) {
                return true;
            }
            if (second == null && first != null) {
                return true;
            }

            if (first.size() != second.size()) {
                return true;
            }

            int addressesCount = second.size();

            for (int addressIndex = 0; addressIndex < addressesCount; addressIndex++) {
                AddressAfterCreating addressOrder = first.get(addressIndex);
                AddressAfterCreating addressResponse = second.get(addressIndex);

                // Pairs where either address is null, or either lacks coordinates, never count as
                // a change.
                if (addressOrder != null && addressResponse != null) {

                    if (addressOrder.withCoordinates() && addressResponse.withCoordinates()) {

                        //Сравниваем координаты, округлённые до 6 знаков после точки
                        double o_lat = NumberUtils2.round(addressOrder.getLatitude(), 6);
                        double o_lng = NumberUtils2.round(addressOrder.getLongitude(), 6);
                        double r_lat = NumberUtils2.round(addressResponse.getLatitude(), 6);
                        double r_lng = NumberUtils2.round(addressResponse.getLongitude(), 6);

                        // Double.compare treats two NaN values as equal and tells 0.0 from -0.0,
                        // unlike ==. For example, latitudes 55.7558261 and 55.7558264 both round
                        // to the same six-place value and compare equal.
                        int lat = Double.compare(o_lat, r_lat);
                        int lng = Double.compare(o_lng, r_lng);

                        if (lat != 0 || lng != 0) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same comparison as addressesChanged, applied to the address lists of JaldaToOrder2 orders.
     */
    public static boolean specialAddressesChanged(JaldaToOrder2 order, JaldaToOrder2 responseOrder) {

        if (order != null && responseOrder != null) {

            List<AddressAfterCreating> first = order.getAddresses();
            List<AddressAfterCreating> second = responseOrder.getAddresses();

            if (first == null && second == null) {
                return false;
            }
            if (first == null && second != null) {
                return true;
            }
            if (second == null && first != null) {
                return true;
            }

            if (first.size() != second.size()) {
                return true;
            }

            int addressesCount = second.size();

            for (int addressIndex = 0; addressIndex < addressesCount; addressIndex++) {
                AddressAfterCreating addressOrder = first.get(addressIndex);
                AddressAfterCreating addressResponse = second.get(addressIndex);

                if (addressOrder != null && addressResponse != null) {

                    if (addressOrder.withCoordinates() && addressResponse.withCoordinates()) {

                        //Сравниваем координаты, округлённые до 6 знаков после точки
                        double o_lat = NumberUtils2.round(addressOrder.getLatitude(), 6);
                        double o_lng = NumberUtils2.round(addressOrder.getLongitude(), 6);
                        double r_lat = NumberUtils2.round(addressResponse.getLatitude(), 6);
                        double r_lng = NumberUtils2.round(addressResponse.getLongitude(), 6);

                        int lat = Double.compare(o_lat, r_lat);
                        int lng = Double.compare(o_lng, r_lng);

                        if (lat != 0 || lng != 0) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Each position is judged by AddressAfterCreating.approximatelyEquals instead of by rounded
     * coordinates; a null order or response gives false.
     */
    public static boolean addressesApproximatelyChanged(CreatedOrder order, CreatedOrder responseOrder) {

        if (order != null && responseOrder != null) {

            List<AddressAfterCreating> firstList = order.getAddresses();
            List<AddressAfterCreating> secondList = responseOrder.getAddresses();

            if (firstList == null || firstList.isEmpty() && (secondList != null && !secondList.isEmpty())) {
                return true;
            }

            if (secondList == null || secondList.isEmpty() && (!firstList.isEmpty())) {
                return true;
            }

            // After the two checks above, both lists are non-null; two empty lists reach this
            // point and give false, and different counts give true.
            int firstCount = firstList.size();
            int secondCount = secondList.size();

            if (firstCount != secondCount) {
                return true;
            }

            for (int index = 0; index < firstCount; index++) {

                AddressAfterCreating firstAddress = firstList.get(index);
                AddressAfterCreating secondAddress = secondList.get(index);

                // A null address on either side is skipped and never counts as a change.
                if (firstAddress != null && secondAddress != null) {

                    if (!firstAddress.approximatelyEquals(secondAddress)) {

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same logic as addressesApproximatelyChanged, applied to JaldaToOrder2 address lists.
     */
    public static boolean specialAddressesApproximatelyChanged(JaldaToOrder2 order, JaldaToOrder2 responseOrder) {

        if (order != null && responseOrder != null) {

            List<AddressAfterCreating> firstList = order.getAddresses();
            List<AddressAfterCreating> secondList = responseOrder.getAddresses();

            if (firstList == null || firstList.isEmpty() && (secondList != null && !secondList.isEmpty())) {
                return true;
            }

            if (secondList == null || secondList.isEmpty() && (!firstList.isEmpty())) {
                return true;
            }

            int firstCount = firstList.size();
            int secondCount = secondList.size();

            if (firstCount != secondCount) {
                return true;
            }

            for (int index = 0; index < firstCount; index++) {

                AddressAfterCreating firstAddress = firstList.get(index);
                AddressAfterCreating secondAddress = secondList.get(index);

                if (firstAddress != null && secondAddress != null) {

                    if (!firstAddress.approximatelyEquals(secondAddress)) {

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Проверка двух маршрутов предполагаемого движения автомобиля
     * @param currentRoute первый маршрут
     * @param newRoute второй маршрут
     * @return true - если маршруты различаются
     */
    public static boolean routeChanged(MapGeoPosition[] currentRoute, MapGeoPosition[] newRoute) {

        // A null route on either side gives false, so no change is reported.
        if (currentRoute != null && newRoute != null) {

            if (currentRoute.length != newRoute.length) {

                return true;

            } else {

                int routeLength = currentRoute.length;

                // Two empty routes count as unchanged.
                if (routeLength == 0) {

                    return false;
                }

                MapGeoPosition firstCurrent = currentRoute[0];
                MapGeoPosition firstNew = newRoute[0];

                MapGeoPosition lastCurrent = currentRoute[routeLength - 1];
                MapGeoPosition lastNew = newRoute[routeLength - 1];

                //В каком-то из маршрутов точек отправления и назначения поменяны местами
                if ( !(firstCurrent.equals(firstNew)) && !(lastCurrent.equals(lastNew))
                        && (firstCurrent.equals(lastNew) && lastCurrent.equals(firstNew))) {

                    // Reached only when both ends differ at their own positions but match
                    // crosswise; the new route is then read backwards, so a fully reversed route
                    // counts as unchanged. For example, A,B,C against C,B,A gives false, while
                    // A,B,C against C,D,A gives true. A one-point route can never enter here,
                    // because its first and last points are the same.
                    for(int ind = 0; ind < routeLength; ind++) {

                        MapGeoPosition pointCurrent = currentRoute[ind];
                        MapGeoPosition pointNew = newRoute[routeLength - 1 - ind];

                        if (!pointCurrent.equals(pointNew)) {

                            return true;

                        }
                    }

                    return false;

                } else {
                    //Проверяем все точки
                    for(int ind = 0; ind < routeLength; ind++) {
                        // Every other case, including one where only one end moved, compares the
                        // points at the same index with MapGeoPosition.equals.
                        MapGeoPosition pointCurrent = currentRoute[ind];
                        MapGeoPosition pointNew = newRoute[ind];

                        if (!pointCurrent.equals(pointNew)) {

                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Проверяет, что текущее время раньше указанного времени, сдвинутого на допустимое число минут
     * @param timeText строка со временем
     * @return true - если срок ещё не истёк, время не задано или ограничение не установлено
     */
    public static boolean isBeforeDeadline(String timeText) {

        // TextUtils.isEmpty also covers null, so a missing time counts as before the deadline.
        if (!TextUtils.isEmpty(timeText)) {

            int preOrderDuration = OrderFacade.getInstance().getOrderPhoneLimit();
            // A limit of 0 turns the check off.
            if (preOrderDuration == 0) {

                return true;

            } else {

                Calendar preOrderLimit = DateTimeHelper.parseIsoCalendar(timeText);
                // The deadline is the parsed time plus the limit in minutes; for example, 10:00
                // with a limit of 15 gives 10:15.
                preOrderLimit.add(Calendar.MINUTE, preOrderDuration);

                Calendar currentTimeCalendar = Calendar.getInstance();
                // The current moment is passed through OrderTimeManager.toLocalTime before the
                // comparison; Calendar.before is strict, so at exactly 10:15 in the example the
                // method already returns false.
                Date time = OrderTimeManager.getInstance().toLocalTime(new Date());
                currentTimeCalendar.setTime(time);

                return currentTimeCalendar.before(preOrderLimit);
            }

        } else {

            return true;
        }
    }
}
