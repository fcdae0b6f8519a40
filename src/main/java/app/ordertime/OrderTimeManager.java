/*
 * Central point for order time zones and server-time correction. It keeps the last server date and
 * its offset from the device clock, set by setServerDate, usually through observeServerDate. It
 * uses them to move dates between server and local time and to build calendars. The observe
 * methods return RxJava Singles that fetch a zone and, on success, write it onto the matching
 * current order held by OrderFacade, JaldaToRepository or DralaRixOrderManager; nothing happens
 * until a Single is subscribed. Most formatting and conversion work is passed on to
 * DepartureTimeUtils and TimeZoneHelper.
 */
package app.ordertime;

import app.order.OrderFacade;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.obsavan.provider.orders_history_provider.internal.OrdersHistoryFormatter;
import com.zenrenix.obsavan.provider.special_transport_provider.models.CreatedBundleStateResponse;
import com.zenrenix.obsavan.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToOrder2;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToParams;
import com.zenrenix.obsavan.provider.special_transport_provider.models.renvino.BundlesHistoryItem;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;

import io.reactivex.rxjava3.core.Single;

import jaldato.JaldaToRepository;

import app.orders2.OrderInfo;
import app.sharing.DralaRixOrderManager;
import app.timezone.DepartureTimeUtils;
import app.timezone.TimeZoneHelper;
import language.LanguageManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Работы с часовыми поясами
 */
public class OrderTimeManager {

    public final OrdersHistoryFormatter dateFormatter;
    /**
     * Last server time passed to setServerDate; null until then, and getCalendar and
     * isServerDateSet read it as is.
     */
    public Date serverDate;
    /**
     * Server time minus device time in fractional hours: a server 90 minutes ahead gives 1.5. Used
     * by toLocalTime and toServerTime.
     */
    public double timeOffsetHours;
    /**
     * Same difference in whole milliseconds; both offsets are set together in setServerDate.
     */
    public long timeOffsetMillis;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    public static volatile OrderTimeManager instance;

    public OrderTimeManager() {
        dateFormatter = new OrdersHistoryFormatter();
    }

    /**
     * Lazily creates the single shared instance; the second null check inside the lock keeps two
     * threads from both creating one.
     */
    public static OrderTimeManager getInstance() {
        if (instance == null) {
            synchronized (OrderTimeManager.class) {
                if (instance == null) {
                    instance = new OrderTimeManager();
                }
            }
        }
        return instance;
    }

    /**
     * The zone setters ignore a null zone and do nothing when there is no current order, so they
     * can be passed straight to doOnSuccess.
     */
    public static void setJaldaToZone(ObsavanTimeZone zone) {

        if (zone != null) {
            JaldaToOrder2 order = JaldaToRepository.getInstance().getCurrentOrder();
            if (order != null) {
                order.setDepartureTimezone(zone);
            }
        }

    }

    public static void setCreatedOrderZone(ObsavanTimeZone zone) {

        if (zone != null) {
            CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();
            if (order != null) {
                order.setDepartureTimezone(zone);
            }
        }

    }

    public static void setMhOrderZone(ObsavanTimeZone zone) {

        if (zone != null) {
            OrderInfo orderInfo = DralaRixOrderManager.getInstance().getSelectedOrder();
            if (orderInfo != null) {
                orderInfo.setDepartureTimezone(zone);
            }
        }

    }

    public static void setDefaultZone(ObsavanTimeZone zone) {

        if (zone != null) {
            JaldaToRepository.getInstance().setDepartureTimezone(zone);
        }

    }

    /**
     * Unlike the other setters, this one needs a non-null item.
     */
    public static void setBundleItemZone(BundlesHistoryItem item, ObsavanTimeZone zone) {

        if (zone != null) {
            item.setDepartureTimezone(zone);
        }

    }

    public static ObsavanTimeZone getUpdatedOrderZone(UpdatedOrder updatedOrder) {
        return TimeZoneHelper.getUpdatedOrderTimeZone(updatedOrder);
    }

    public String formatUncreatedOrderTime(UncreatedOrder order, boolean isPredOrder) {

        return DepartureTimeUtils.getDepartureTimeString(order, isPredOrder);

    }

    public String formatBundleTime(JaldaToParams param, boolean isPredOrder) {

        return DepartureTimeUtils.getSpecialDepartureTimeString(param, isPredOrder);

    }

    /**
     * Built from serverDate and timeOffsetHours, so call setServerDate first to get
     * server-corrected results.
     */
    public Calendar getCalendar(boolean isCurrentTime) {
        return DepartureTimeUtils.getAdjustedCalendar(serverDate, timeOffsetHours, isCurrentTime);
    }

    public int getCalendarOffset(Calendar calendar) {
        return DepartureTimeUtils.getTimeZoneOffsetMinutes(calendar);
    }

    public Date convertToZone(Date date, ObsavanTimeZone ordersZone) {
        if (ordersZone != null) {
            return DepartureTimeUtils.convertToZone(date, ordersZone);
        }
        // A null zone falls back to ObsavanTimeZone.CURRENT.
        return DepartureTimeUtils.convertToZone(date, ObsavanTimeZone.CURRENT);
    }

    public Date getServerDate() {
        return serverDate;
    }

    /**
     * True for a prior order whose departure time is already behind the current time as
     * getCalendar(true) gives it.
     */
    public boolean isOrderInPast() {
        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
        // A non-prior order, or one without a parsed departure time, gives null here, which makes
        // the method return false.
        Date departure = order != null && order.isPrior() ? order.getDepartureTimeInDateFormat() : null;
        return departure != null && departure.before(getCalendar(true).getTime());
    }

    public ObsavanTimeZone getTimeZone() {
        return new ObsavanTimeZone(getOffsetMinutes());
    }

    public final int getOffsetMinutes() {
        // The zone offset is in minutes: the current offset in hours times 60, so 3 gives 180.
        return TimeZoneHelper.getCurrentOffset() * 60;
    }

    public long getTimeOffsetMillis() {
        return timeOffsetMillis;
    }

    public String getCreatedOrderTimeText() {
        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();

        // без времени создания показывается заглушка
        return (order != null && order.getCreateTime() != null) ? DepartureTimeUtils.formatElapsedTime(order.getCreateTime(), false) :
                "\n00:00";
    }

    public String getMhOrderTimeText() {
        OrderInfo orderInfo = DralaRixOrderManager.getInstance().getSelectedOrder();

        // Passes true to formatElapsedTime, where the created-order variant passes false.
        return (orderInfo != null && orderInfo.getCreateTime() != null) ? DepartureTimeUtils.formatElapsedTime(orderInfo.getCreateTime(), true) :
                "\n00:00";
    }

    /**
     * Time comes first, then the two-digit day, month and year, joined by a space. For a prior
     * order the whole string is wrapped in the pre-order resource format.
     */
    public final String formatDateTime(Date date, boolean pre) {
        final Locale locale = LanguageManager.getInstance().getCurrentLocale();
        final String time = new SimpleDateFormat("HH:mm", locale).format(date);
        final String day = new SimpleDateFormat("dd.MM.yy", locale).format(date);
        return pre ? ObsavanApplication.instance().getString(
                R.string.requirements_views_pre_order_time_format,
                time + " " + day) : time + " " + day;
    }

    /**
     * The getZoneFrom methods only pick the TimeZoneHelper reader for each response or order type.
     */
    public ObsavanTimeZone getZoneFromOrderState(OrderForStateResponse stateResponse) {
        return TimeZoneHelper.getOrderStateTimeZone(stateResponse);
    }

    public ObsavanTimeZone getZoneFromBundleState(CreatedBundleStateResponse stateResponse) {
        return TimeZoneHelper.getCreatedBundleStateTimeZone(stateResponse);
    }

    public ObsavanTimeZone getZoneFromCreatedOrder(CreatedOrder createdOrder) {
        return TimeZoneHelper.getCreatedOrderTimeZone(createdOrder);
    }

    public ObsavanTimeZone getZoneFromJaldaTo(JaldaToOrder2 jaldaTo) {
        return TimeZoneHelper.getBundleAddressesTimeZone(jaldaTo);
    }

    public ObsavanTimeZone getZoneFromOrderBundle(OrderBundle orderBundle) {
        return TimeZoneHelper.getOrderBundleTimeZone(orderBundle);
    }

    public Single<ObsavanTimeZone> observeUpdatedOrderTime() {
        // The updated order is captured when the Single is built, not when it runs, so later
        // changes in OrderFacade are not seen.
        UpdatedOrder updatedOrder = OrderFacade.getInstance().getUpdatedOrder();

        return Single.fromCallable(() -> getUpdatedOrderZone(updatedOrder));
    }

    public int getDeviceOffsetSeconds() {
        long regionOffset = new Date().getTime();
        // This is the device zone offset at the current instant, daylight saving included, with
        // milliseconds divided down to seconds; UTC+3 gives 10800.
        return TimeZone.getDefault().getOffset(regionOffset) / 1000;
    }

    public boolean isServerDateSet() {
        return DepartureTimeUtils.isDepartureBefore(serverDate);
    }

    public Single<?> observeUncreatedOrderZone() {
        // On success the fetched zone is persisted and set on the uncreated order; the Single
        // still emits the zone itself.
        return TimeZoneHelper.getCurrentTimeZoneAsync().doOnSuccess(this::applyUncreatedOrderZone);
    }

    public Single<?> observeUpdatedOrderZone() {
        return TimeZoneHelper.getCurrentTimeZoneAsync().doOnSuccess(this::applyUpdatedOrderZone);
    }

    public Single<?> observeJaldaToZone() {
        // The bundle and shared-order Singles both use getBundleTimeZoneAsync but write the zone
        // to different orders.
        return TimeZoneHelper.getBundleTimeZoneAsync().doOnSuccess(OrderTimeManager::setJaldaToZone);
    }

    public Single<?> observeCreatedOrderZone() {
        return TimeZoneHelper.getCreatedOrderTimeZoneAsync().doOnSuccess(OrderTimeManager::setCreatedOrderZone);
    }

    public Single<?> observeMhOrderZone() {
        return TimeZoneHelper.getBundleTimeZoneAsync().doOnSuccess(OrderTimeManager::setMhOrderZone);
    }

    public Single<?> observeBundleZone() {
        // The order-bundle zone goes to the repository's default departure zone, not to one order.
        return TimeZoneHelper.getOrderBundleTimeZoneAsync().doOnSuccess(OrderTimeManager::setDefaultZone);
    }

    public Single<?> observeBundleItemZone(BundlesHistoryItem item) {
        // A zone already on the item is emitted without a request; otherwise the fetched zone is
        // stored on the item.
        if (item.getDepartureTimezone() != null) {
            return Single.just(item.getDepartureTimezone());
        }

        return TimeZoneHelper.getBundleHistoryTimeZoneAsync(item).doOnSuccess((zone -> setBundleItemZone(item, zone)));
    }

    /**
     * persistTimeZone runs before the order gets the zone. A null zone or a missing order skips
     * both steps.
     */
    public final void applyUncreatedOrderZone(ObsavanTimeZone zone) {
        if (zone != null) {
            UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();
            if (order != null) {
                persistTimeZone(zone);
                order.setDepartureTimezone(zone);
            }
        }
    }

    public final void applyUpdatedOrderZone(ObsavanTimeZone zone) {
        if (zone != null) {
            UpdatedOrder order = OrderFacade.getInstance().getUpdatedOrder();
            if (order != null) {
                persistTimeZone(zone);
                order.setDepartureTimezone(zone);
            }
        }
    }

    /**
     * Both offsets come from one reading of now, so they agree: a server 2 hours ahead gives
     * timeOffsetHours 2.0 and timeOffsetMillis 7200000. A null date throws NullPointerException
     * after serverDate has already been set.
     */
    public final void setServerDate(Date date) {
        serverDate = date;
        Date now = new Date();
        timeOffsetHours = (date.getTime() - now.getTime()) / 3600000.0;
        timeOffsetMillis = date.getTime() - now.getTime();
    }

    public Single<Date> observeServerDate() {
        // getServerTime runs on whatever scheduler the subscriber uses, and its result then
        // becomes serverDate through setServerDate.
        return Single.fromCallable(TimeZoneHelper::getServerTime)
                .doOnSuccess(this::setServerDate);
    }

    public final void persistTimeZone(ObsavanTimeZone timeZone) {
        DepartureTimeUtils.setDepartureNowIfZoneChanged(timeZone);
    }

    /**
     * Adds timeOffsetHours, while toServerTime subtracts it, so the two undo each other for the
     * same offset.
     */
    public Date toLocalTime(Date time) {
        return DepartureTimeUtils.addHoursAndMinutes(time, timeOffsetHours);
    }

    public Date startOfDay(Date date) {
        return DepartureTimeUtils.toDepartureZone(date);
    }

    public Date endOfDay(Date date) {
        return DepartureTimeUtils.addServerTimeShift(date);
    }

    public Date toServerTime(Date date) {
        return DepartureTimeUtils.subtractHoursAndMinutes(date, timeOffsetHours);
    }

    public Calendar calendarInZone(Date date, ObsavanTimeZone timeZone) {
        return DepartureTimeUtils.getCalendarInZone(date, timeZone);
    }

    public Date truncateTime(Date date) {
        return DepartureTimeUtils.addWaitingTime(date);
    }

    public String formatDate(Date date, String format) {
        return dateFormatter.formatDate(date, format);
    }

    public Calendar normalizeCalendar(Calendar calendar) {
        return DepartureTimeUtils.roundUpToFiveMinutes(calendar);
    }

    public String formatTimeZone(ObsavanTimeZone timeZone) {
        return DepartureTimeUtils.formatGmtOffset(timeZone);
    }

    public String formatOrderDate(Date serverDate, boolean isPre) {
        // The date is shifted back by timeOffsetHours before formatting, using the shared instance
        // rather than this one.
        Date localTime = getInstance().toServerTime(serverDate);
        return formatDateTime(localTime, isPre);
    }

    /*
     * ============================= EXCEPTIONS =================================
     * */

    public static class OrderTimeException extends RuntimeException { }
}
