/*
 * Converts order departure times between the server time zone, the device's system zone and the
 * order's departure zone, using ObsavanTimeZone offsets in minutes, and formats the results. Most
 * methods read shared singletons: OrderTimeManager supplies the server zone and the clock
 * synchronisation offset, and OrderFacade supplies the uncreated or updated order whose departure
 * zone is used. Each shift adds minutes to a java.util.Calendar, so results depend on the offsets
 * at call time rather than on stored state. getAdjustedCalendar chains subtractHoursAndMinutes
 * into applyDepartureZoneOffset, and both hour helpers fold in getPriorOrderOffset.
 */
package app.timezone;

import app.order.OrderFacade;

import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.special_transport_provider.models.JaldaToParams;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.ordertime.OrderTimeManager;

import app.sharing.DralaRixOrderManager;

import logging.ErrorLogger;

/**
 * Holds only static helpers; being abstract, it cannot be instantiated directly.
 */
public abstract class DepartureTimeUtils {

    /**
     * Splits a fractional hour count into whole hours and rounded minutes, then also adds
     * getPriorOrderOffset minutes: 2.5 hours adds 2 hours and 30 minutes plus that offset. For
     * -1.5 the cast truncates toward zero, giving -1 hour and -30 minutes. A null source returns
     * the current time with nothing added.
     */
    public static Date addHoursAndMinutes(Date sourceDate, double hours) {

        Calendar calendar = Calendar.getInstance();

        if(sourceDate != null) {
            calendar.setTime(sourceDate);
            int hoursToAdd = (int)hours;
            calendar.add(Calendar.HOUR_OF_DAY, hoursToAdd);
            int minutesToAdd = (int) Math.round((hours - hoursToAdd) * 60) + getPriorOrderOffset();
            calendar.add(Calendar.MINUTE, minutesToAdd);
        }

        return calendar.getTime();
    }




    /**
     * Приведение времени к часовому поясу отправления
     *
     * @param serverTime серверное время
     * @return серверное время в зоне отправления
     */
    public static Date toDepartureZone(Date serverTime) {

        ObsavanTimeZone currentZone = OrderTimeManager.getInstance().getTimeZone();
        // The uncreated order is dereferenced directly, so the facade must already hold one.
        ObsavanTimeZone departureZone = OrderFacade.getInstance().getUncreatedOrder().getDepartureTimezone();

        // The shift is server offset minus departure offset in minutes: with the server at +180
        // and the departure zone at +120, the time moves 60 minutes later. If either zone is
        // unknown, the time is only truncated to the minute.
        int offset = 0;
        if(currentZone != null && departureZone != null) {
            offset = currentZone.getOffset() - departureZone.getOffset();
        }

        Calendar departureCalendar = Calendar.getInstance();
        departureCalendar.setTime(serverTime);
        departureCalendar.add(Calendar.MINUTE, offset);

        // Seconds and milliseconds are cleared so the result lands on a whole minute.
        departureCalendar.set(Calendar.SECOND, 0);
        departureCalendar.set(Calendar.MILLISECOND, 0);

        return departureCalendar.getTime();
    }

    /**
     * Shifts the date by the offset between server and client time.
     *
     * @param sourceDate source date
     * @return shifted date
     */
    public static Date addServerTimeShift(Date sourceDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(sourceDate);
        // The shift comes from getServerTimeOffsetMillis, which combines the clock synchronisation
        // offset with the device-to-server zone difference.
        int serverTimeShiftMillis = getServerTimeOffsetMillis();
        calendar.add(Calendar.MILLISECOND, serverTimeShiftMillis);
        return calendar.getTime();
    }

    /**
     * Mirrors addHoursAndMinutes: 2.5 hours removes 2 hours, then 30 minutes plus
     * getPriorOrderOffset minutes, so the prior-order offset is subtracted here where the other
     * method adds it. A null source returns the current time unchanged.
     */
    public static Date subtractHoursAndMinutes(Date sourceDate, double hours) {

        Calendar calendar = Calendar.getInstance();

        if(sourceDate != null) {
            calendar.setTime(sourceDate);
            int hoursToAdd = (int)hours;
            calendar.add(Calendar.HOUR_OF_DAY, -hoursToAdd);
            int minutesToAdd = (int) Math.round((hours - hoursToAdd) * 60);
            calendar.add(Calendar.MINUTE, -minutesToAdd-getPriorOrderOffset());
        }

        return calendar.getTime();
    }

    /**
     * Приведение серверного времени к часовому поясу отправления заказа
     *
     * @param serverTime серверное время
     */
    public static Calendar getCalendarInZone(Date serverTime, ObsavanTimeZone departureZone) {

        ObsavanTimeZone currentZone = OrderTimeManager.getInstance().getTimeZone();
        // The sign is the reverse of toDepartureZone: departure offset minus server offset, so
        // departure +300 with server +180 moves the time 120 minutes later. An unknown zone on
        // either side leaves the time unshifted but still truncated to the minute.
        int offset = 0;
        if(currentZone != null && departureZone != null) {
            offset = departureZone.getOffset() - currentZone.getOffset();
        }

        Calendar departureCalendar = Calendar.getInstance();
        departureCalendar.setTime(serverTime);
        departureCalendar.add(Calendar.MINUTE, offset);

        departureCalendar.set(Calendar.SECOND, 0);
        departureCalendar.set(Calendar.MILLISECOND, 0);

        // Returns the Calendar itself so callers can read its fields in the shifted wall-clock
        // time.
        return departureCalendar;
    }

    /**
     * Adds the facade's created timestamp, cast to int, as milliseconds; a null date yields the
     * current time without the addition.
     */
    public static Date addWaitingTime(Date firstDate) {

        Calendar calendar = Calendar.getInstance();
        if(firstDate != null) {
            calendar.setTime(firstDate);
            calendar.add(Calendar.MILLISECOND, (int)OrderFacade.getInstance().getCreatedTimestamp());
        }

        return calendar.getTime();
    }

    /**
     * Приведение даты отправления заказа к системному часовому поясу
     */
    public static Calendar applyDepartureZoneOffset(final Calendar departureDate, boolean isUpdatedOrder) {

        ObsavanTimeZone departureOffsetObsavanTimeZone;

        // isUpdatedOrder picks the zone source. When set, it uses the updated order's zone,
        // falling back to ObsavanTimeZone.CURRENT when there is no updated order. When not set, it
        // uses the uncreated order's zone, which may be null.
        if (isUpdatedOrder) {
            UpdatedOrder currentUpdatedOrder = OrderFacade.getInstance().getUpdatedOrder();

            if (currentUpdatedOrder != null) {
                departureOffsetObsavanTimeZone = currentUpdatedOrder.getDepartureTimezone();
            } else {
                departureOffsetObsavanTimeZone = ObsavanTimeZone.CURRENT;
            }
        } else {
            departureOffsetObsavanTimeZone = OrderFacade.getInstance().getUncreatedOrder().getDepartureTimezone();
        }

        //вычисляем разницу между серверной и системной временной зоной
        ObsavanTimeZone serverOffsetObsavanTimeZone = OrderTimeManager.getInstance().getTimeZone();
        // The device zone is built from the default Calendar's offset at this moment, so current
        // daylight saving is included.
        ObsavanTimeZone systemOffsetObsavanTimeZone = new ObsavanTimeZone(getTimeZoneOffsetMinutes(Calendar.getInstance()));

        //время для отвображения пользователю устанавливаем в системной зоне
        int offsetMinutes = 0;
        // With a known departure zone the two steps always net to departure offset minus server
        // offset, since a skipped step would add zero anyway. For example, system +120, server
        // +180 and departure +300 give -60 then +180, a 120-minute shift. With a null departure
        // zone, only system minus server applies.
        if (!serverOffsetObsavanTimeZone.equals(systemOffsetObsavanTimeZone)) {
            offsetMinutes += systemOffsetObsavanTimeZone.getOffset() - serverOffsetObsavanTimeZone.getOffset();
        }

        //время для отвображения пользователю устанавливаем в зоне подачи
        if (departureOffsetObsavanTimeZone != null && !departureOffsetObsavanTimeZone.equals(systemOffsetObsavanTimeZone)) {
            offsetMinutes -= systemOffsetObsavanTimeZone.getOffset() - departureOffsetObsavanTimeZone.getOffset();
        }

        if (offsetMinutes != 0) {
            // The passed Calendar is modified in place and also returned, so any caller holding it
            // sees the shift.
            departureDate.add(Calendar.MINUTE, offsetMinutes);
        }
        return departureDate;
    }


    /**
     * Получаем разницу между серверным и клиентским временем
     *
     * @return смещение между времеными зонами в милисекундах
     */
    public static int getServerTimeOffsetMillis() {

        //вычисляем разницу между серверной и системной временной зоной
        final ObsavanTimeZone currentTimeZone = ObsavanTimeZone.CURRENT;
        final ObsavanTimeZone serverTimeZone = OrderTimeManager.getInstance().getTimeZone();
        final long synchronizationTimeOffsetMinutes = OrderTimeManager.getInstance().getTimeOffsetMillis();

        // Starts from the synchronisation offset in milliseconds and subtracts the
        // device-to-server zone difference. With sync 5,000 ms, device +240 and server +180, the
        // result is 5,000 - 60 * 60,000 = -3,595,000. If either zone is null, only the sync offset
        // is returned.
        long serverTimeOffsetMillis = synchronizationTimeOffsetMinutes;
        if (currentTimeZone != null && serverTimeZone != null) {

            final int delta = currentTimeZone.getOffset() - serverTimeZone.getOffset();
            serverTimeOffsetMillis = synchronizationTimeOffsetMinutes - ((long) delta * 60 * 1000);
        }

        // The long is narrowed to int, which holds about 24.8 days of milliseconds in either
        // direction.
        return (int) serverTimeOffsetMillis;
    }

    /**
     * Moves the minute forward to the next multiple of five and leaves the seconds as they are.
     * For example, 12:07 becomes 12:10 and 12:58 rolls over to 13:00, while 12:10 is unchanged.
     * The Calendar is changed in place and returned.
     */
    public static Calendar roundUpToFiveMinutes(Calendar calendar) {
        int minutes = calendar.get(Calendar.MINUTE);
        int difference = minutes % 5;
        if (difference != 0) {
            calendar.add(Calendar.MINUTE, 5 - difference);
        }
        return calendar;
    }

    /**
     * Builds a label from the zone's minute offset: -330 becomes "GMT-05:30". The sign is taken
     * from the whole offset, so -30 still gives "GMT-00:30". The zone name is appended after a
     * space unless it matches the label ignoring case, in which case the label alone is returned.
     * A null zone gives an empty string.
     */
    public static String formatGmtOffset(ObsavanTimeZone timeZone) {
        if (timeZone == null) {
            return "";
        }
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, timeZone.getOffset());

        final int msOffset = timeZone.getOffset() * 60 * 1000;
        final String time = String.format(Locale.US, "%02d:%02d", Math.abs(msOffset / 1000 / 60 / 60), Math.abs(msOffset / 1000 / 60 % 60));
        final String zoneId = "GMT" + (msOffset >= 0 ? "+" : "-") + time;
        String zoneName = timeZone.getName();

        if (zoneName.toLowerCase().equals(zoneId.toLowerCase())) {
            zoneName = zoneId;
        } else {
            zoneName = zoneId + " " + zoneName;
        }
        return zoneName;
    }

    /**
     * Получаем дату и время отправления заказа с учетом таймзоны.
     *
     * @param uncreatedOrder       не созданный заказ
     * @param applyDepartureZone   флаг конвертации время
     * @return дата и время отправления заказа в строке с форматом YYYYMMDDHHMMSS
     */
    public static String getDepartureTimeString(final UncreatedOrder uncreatedOrder, final boolean applyDepartureZone) {

        final ObsavanTimeZone serverTimeZone = OrderTimeManager.getInstance().getTimeZone();
        final ObsavanTimeZone orderTimeZone = uncreatedOrder.getDepartureTimezone();

        // Converts only a scheduled, non-now departure whose zone is known and differs from the
        // server zone; any other case returns the order's own formatted string.
        if (applyDepartureZone && !uncreatedOrder.isDepartureTimeNow() && serverTimeZone != null && orderTimeZone != null && !serverTimeZone.equals(orderTimeZone)) {

            // Shifts by server offset minus order offset: with server +180 and order +300, a 14:00
            // departure reads 12:00. If the order has no parsed departure date, the current time
            // is formatted without a shift.
            final int deltaZones = serverTimeZone.getOffset() - orderTimeZone.getOffset();
            final Calendar departureCalendar = Calendar.getInstance();
            final Date departureDate = uncreatedOrder.getDepartureTimeInDateFormat();

            if (departureDate != null) {
                departureCalendar.setTime(departureDate);
                departureCalendar.add(Calendar.MINUTE, deltaZones);
            }

            // Locale.US keeps the yyyyMMddHHmmss digits ASCII regardless of the device locale.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            return sdf.format(departureCalendar.getTime());
        }

        return uncreatedOrder.getDepartureTimeInStringFormat();
    }

    /**
     * Same conversion as getDepartureTimeString, but for JaldaToParams: the start date is shifted
     * by server minus order offset and formatted as yyyyMMddHHmmss. Otherwise
     * params.formatStartTime() is returned.
     */
    public static String getSpecialDepartureTimeString(JaldaToParams params, final boolean applyDepartureZone) {

        ObsavanTimeZone serverZone = OrderTimeManager.getInstance().getTimeZone();
        ObsavanTimeZone orderZone = params.getDepartureTimezone();

        if (applyDepartureZone && !params.isTimeNow() && serverZone != null && orderZone != null && !serverZone.equals(orderZone)) {
            int delta = serverZone.getOffset() - orderZone.getOffset();
            Calendar departureCalendar = Calendar.getInstance();
            Date departureDate = params.getStartDate();
            if (departureDate != null) {
                departureCalendar.setTime(departureDate);
                departureCalendar.add(Calendar.MINUTE, delta);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            return sdf.format(departureCalendar.getTime());
        }
        return params.formatStartTime();
    }

    /**
     * Вычитает часы из даты и приводит результат к зоне отправления
     */
    public static Calendar getAdjustedCalendar(Date sourceDate, double hours, boolean addZoneOffset) {

        final Calendar calendar = Calendar.getInstance();
        final Date date = subtractHoursAndMinutes(sourceDate, hours);
        calendar.setTime(date);

        // addZoneOffset is passed on as applyDepartureZoneOffset's isUpdatedOrder flag, so it
        // chooses the updated order's zone rather than switching the shift off.
        return applyDepartureZoneOffset(calendar, addZoneOffset);
    }

    /**
     * For a prior order, returns device offset minus server offset in minutes, e.g. device +120
     * and server +180 give -60. A missing or non-prior order, or matching zones, give 0.
     */
    public static int getPriorOrderOffset() {

        UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();

        if(order != null && order.isPrior()) {
            ObsavanTimeZone serverOffsetObsavanTimeZone = OrderTimeManager.getInstance().getTimeZone();
            ObsavanTimeZone systemOffsetObsavanTimeZone = new ObsavanTimeZone(getTimeZoneOffsetMinutes(Calendar.getInstance()));
            if (!serverOffsetObsavanTimeZone.equals(systemOffsetObsavanTimeZone)) {
                int offset = systemOffsetObsavanTimeZone.getOffset() - serverOffsetObsavanTimeZone.getOffset();
                return offset;
            }
        }

        return 0;
    }

    /**
     * Asks the Calendar's own TimeZone for its offset at that Calendar's instant, so daylight
     * saving is included, and divides by 60,000: 10,800,000 ms becomes 180. A null Calendar gives
     * 0.
     */
    public static int getTimeZoneOffsetMinutes(Calendar date) {
        int timeZoneOffsetMinutes;
        if (date != null) {
            TimeZone timeZone = date.getTimeZone();
            int timeZoneOffsetMillis = timeZone.getOffset(date.getTimeInMillis());
            timeZoneOffsetMinutes = timeZoneOffsetMillis / 60000;
        } else {
            timeZoneOffsetMinutes = 0;
        }
        return timeZoneOffsetMinutes;
    }

    /**
     * Приведение времени к указанной таймзоне относительно серверной.
     *
     * @param time              исходное время
     * @param convertToTimeZone целевая таймзона
     * @return преобразованное время относительно таймзоны
     */
    public static Date convertToZone(final Date time, final ObsavanTimeZone convertToTimeZone) {
        // A null target, an unknown server zone, or a target equal to the server zone returns the
        // input Date as is.
        if (null == convertToTimeZone) {
            return time;
        }

        final ObsavanTimeZone currentTimeZone = OrderTimeManager.getInstance().getTimeZone();
        if (null != currentTimeZone && !currentTimeZone.equals(convertToTimeZone)) {
            //вычисляем разницу между целевой и серверной временной зоной
            final int deltaZones = convertToTimeZone.getOffset() - currentTimeZone.getOffset();
            // Shifts by target minus server offset, so target +60 with server +180 moves the time
            // 120 minutes earlier. A null time is replaced by the current time before the shift.
            final Calendar departureCalendar = Calendar.getInstance();
            if (null != time) {
                departureCalendar.setTime(time);
            }
            departureCalendar.add(Calendar.MINUTE, deltaZones);
            return departureCalendar.getTime();
        }
        return time;
    }

    /**
     * Shows how long ago the last order was created, as a string starting with a newline.
     * lastCreateTimeText only has to be non-empty. The timestamp actually parsed as epoch
     * milliseconds comes from DralaRixOrderManager when vehicle_sharing is set and from
     * OrderFacade otherwise, and is then passed through toServerTime. A missing, unparsable or
     * future timestamp, or any exception, ends in "\n00:00".
     */
    public static String formatElapsedTime(String lastCreateTimeText, boolean vehicle_sharing) {
        try {
            if (null != lastCreateTimeText && !lastCreateTimeText.isEmpty()) {
                String timestamp;
                if (vehicle_sharing)
                    timestamp = DralaRixOrderManager.getInstance().getOrderNote();
                else
                    timestamp = OrderFacade.getInstance().getLastCreateTimeText();

                final Date createDate = new Date();
                final Date time1 = new Date();

                Date nowTime = createDate;

                if ((null != timestamp) && !timestamp.isEmpty()) {
                    try {
                        Long time = Long.parseLong(timestamp);
                        // nowTime still refers to createDate here, so a parse failure leaves it at
                        // the current time and the elapsed time near zero.
                        nowTime.setTime(time);

                        final OrderTimeManager orderTimeManager = OrderTimeManager.getInstance();
                        nowTime = orderTimeManager.toServerTime(nowTime);

                    } catch (Exception exc) {
                        ErrorLogger.getInstance().logException(exc);
                    }
                }


                if (null != nowTime) {
                    // time1 is created after createDate, so the difference is measured against the
                    // moment of the call.
                    final long diffInMillisec = time1.getTime() - nowTime.getTime();
                    if (diffInMillisec > 0) {
                        final long minute = TimeUnit.MILLISECONDS.toMinutes(diffInMillisec);
                        final long hour = TimeUnit.MILLISECONDS.toHours(diffInMillisec);
                        final long day = TimeUnit.MILLISECONDS.toDays(diffInMillisec);

                        // The difference is peeled into days, hours, minutes and seconds:
                        // 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds and prints
                        // "\n01:02:05", while 90,061,000 ms prints "\n1:01:01:01".
                        long diff = diffInMillisec;

                        final long daysPart = TimeUnit.MILLISECONDS.toDays(diff);
                        diff -= TimeUnit.DAYS.toMillis(daysPart);

                        final long hoursPart = TimeUnit.MILLISECONDS.toHours(diff);
                        diff -= TimeUnit.HOURS.toMillis(hoursPart);

                        final long minutesPart = TimeUnit.MILLISECONDS.toMinutes(diff);
                        diff -= TimeUnit.MINUTES.toMillis(minutesPart);

                        final long secondsPart = TimeUnit.MILLISECONDS.toSeconds(diff);

                        // day, hour and minute are totals used only to pick the widest format;
                        // anything under a minute prints as "\n00:ss".
                        if (day > 0) {
                            return String.format(Locale.US, "\n%d:%02d:%02d:%02d", daysPart, hoursPart, minutesPart, secondsPart);
                        } else if (hour > 0) {
                            return String.format(Locale.US, "\n%02d:%02d:%02d", hoursPart, minutesPart, secondsPart);
                        } else if (minute > 0) {
                            return String.format(Locale.US, "\n%02d:%02d", minutesPart, secondsPart);
                        } else {
                            return String.format(Locale.US, "\n%02d:%02d", 0, secondsPart);
                        }
                    }
                }
            }
        } catch (final Exception exc) {
            ErrorLogger.getInstance().logException(exc);
        }

        return "\n00:00";
    }


    /**
     * Проверка, есть ли время отправления до переданной даты
     *
     */
    public static boolean isDepartureBefore(Date checkingDate) {

        boolean isBefore = false;

        final UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();

        // A departure set to now is never reported as before the date.
        if(!uncreatedOrder.isDepartureTimeNow()) {
            final UncreatedOrder order = OrderFacade.getInstance().getUncreatedOrder();

            final ObsavanTimeZone currentZone = OrderTimeManager.getInstance().getTimeZone();
            final ObsavanTimeZone departureZone = order.getDepartureTimezone();

            Calendar departureCalendar = Calendar.getInstance();

            Date departureDate = order.getDepartureTimeInDateFormat();

            // The zone shift, current minus departure offset, is applied only when the server zone
            // compares greater than the departure zone; otherwise the stored time is used
            // unshifted. A missing departure date leaves the calendar at the current time.
            if(currentZone != null && departureZone != null && currentZone.compareTo(departureZone) > 0) {
                int offset = currentZone.getOffset() - departureZone.getOffset();
                if (departureDate != null) {
                    departureCalendar.setTime(departureDate);
                    departureCalendar.add(Calendar.MINUTE, offset);
                }
            } else if(departureDate != null) {
                departureCalendar.setTime(departureDate);
            }

            Date departureTime = departureCalendar.getTime();

            // Strictly earlier: a departure equal to checkingDate gives false.
            if(departureTime.compareTo(checkingDate) < 0) {
                isBefore =  true;
            }

        }

        return isBefore;
    }

    /**
     *  Если поменялась таймзона, выставляем "через сколько"
     */
    public static void setDepartureNowIfZoneChanged(ObsavanTimeZone currentTimeZone) {
        final UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
        final ObsavanTimeZone orderDepartureZone = uncreatedOrder.getDepartureTimezone();

        // When the order's zone is set and differs from the given zone, the departure becomes now:
        // the flag is set and the time is replaced with the normalised current time. A null order
        // zone, an equal zone or a null normalised calendar leaves the order untouched.
        if (orderDepartureZone != null && !orderDepartureZone.equals(currentTimeZone)) {

            Calendar referenceCalendar = OrderTimeManager.getInstance().normalizeCalendar(Calendar.getInstance());
            if (referenceCalendar != null) {
                Date referenceDate = referenceCalendar.getTime();
                uncreatedOrder.setDepartureTimeNow(true);
                uncreatedOrder.setDepartureTime(referenceDate);
            }
        }

    }
}
