/*
 * Parses, shifts and formats the dates and times used for orders and on screens. Compact
 * "yyyyMMddHHmmss" strings and ISO 8601 strings with a "+HH:MM" offset are read into Date or
 * Calendar values. They are then moved between time zones through OrderTimeManager and turned into
 * display text. Most parsers fall back to the current moment instead of failing, and they log the
 * parse error through ErrorLogger. The order helpers chain parsing, zone conversion and
 * formatting, and they pass null straight through when no order is given.
 */
package com.zenrenix.obsavan.utils;

import android.text.TextUtils;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.obsavan.provider.time_provider.models.ObsavanTimeZone;

import app.ordertime.OrderTimeManager;
import language.LanguageManager;
import logging.ErrorLogger;
import jaldato.JaldaToRepository;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DateTimeHelper {



	/**
	 * Changes the passed calendar itself and returns that same instance, so the caller's object
	 * ends up at midnight too.
	 */
	public static Calendar truncateToDay(Calendar calendar) {
		if (calendar == null) {
			return null;
		}
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

    /**
     * Парсит строку в формате YYYYMMDDHHMMSS
     * @param compactDate Строка даты
     * @return Дата в формате Date или текущая дата, если передана не правильная строка.
     */
    public static Date parseCompactDate(String compactDate) {
        // Locale.US keeps the digit fields ASCII whatever the device language is. A non-null
        // result is returned as is, and a bad string gives the current time.
        DateFormat deliveryTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            Date parsedDate = deliveryTimeFormat.parse(compactDate);
            return (parsedDate != null) ? parsedDate : new Date();
        } catch (ParseException e) {
            ErrorLogger.getInstance().logException(e);
            return new Date();
        }
    }

    /**
     * Форматирует дату в строковый вид
     */
    public static String formatOrderDateTime(Date date, boolean isPreorder) {
        // Both patterns use the default locale. For a preorder the string resource is the format,
        // and it takes the date as argument 1 and the time as argument 2.
        SimpleDateFormat formatter1 = new SimpleDateFormat("dd.MM.yy");
        SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm");
        String dateStr = formatter1.format(date);
        String timeStr = formatter2.format(date);
        return String.format(isPreorder ? ObsavanApplication.instance().getString(R.string.prior_order_time_prefix) : "%1$s %2$s", dateStr, timeStr);
    }

	// Парсит минуты и возвращает дату, которая отстоит на такое количество минут от текущего времени
	public static Date parseDateInMinutes(String minutesString) {
		// Needs at most one non-digit, then digits, then a non-digit, then at least one more
		// character. "15 min" gives 15, so the result is now plus 15 minutes. A bare "15" does not
		// match and gives now.
		Pattern pattern = Pattern.compile("^\\D?(\\d+)\\D.+");

		Matcher matcher = pattern.matcher(minutesString);

		if (matcher.matches() && matcher.groupCount() != 0) {
			String minutesStringGroup = matcher.group(1);
			int minutes;

			if (minutesStringGroup != null && !minutesStringGroup.isEmpty()) {
				try {
					// A digit run too long for an int throws NumberFormatException here, which
					// falls back to now.
					minutes = Integer.parseInt(minutesStringGroup);
				} catch (Exception ex) {
					ErrorLogger.getInstance().logException(ex);
					return new Date();
				}
			} else {
				return new Date();
			}

			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, minutes);
			return calendar.getTime();
		}

		return new Date();
	}

    /**
     * Парсит строку в формате YYYYMMDDHHMMSS
     * @param compactDate Строка даты
     * @return Дата в формате Date или текущая дата, если передана не правильная строка.
     */
    public static Date parseCompactDateOrNow(String compactDate) {
        // Unlike parseCompactDate, a null string skips parsing and gives now directly.
        if (compactDate != null) {
            DateFormat deliveryTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            try {
                return deliveryTimeFormat.parse(compactDate);
            } catch (ParseException | NullPointerException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }
        return new Date();
    }

    /**
     * Парсит строку в формате ISO 8601
     * @param isoCalendar Строка даты
     * @return Дата в формате Calendar с серверной таймзоной или текущая дата, если передана не правильная строка.
     */
	public static Calendar parseIsoCalendar(String isoCalendar) {
        // Starts as now in the device zone. It is returned unchanged when the string is empty or
        // does not match, or when parsing fails partway.
        Calendar targetCalendar = Calendar.getInstance();

        if (TextUtils.isEmpty(isoCalendar)) {
            return targetCalendar;
        }

        // Accepts only second precision and a numeric offset. A "Z" suffix or fractional seconds
        // make the match fail, and the result is then the current time.
        Pattern pattern = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})([+-])(\\d{2}):(\\d{2})$");
        Matcher matcher = pattern.matcher(isoCalendar);

        if (matcher.matches() && matcher.groupCount() == 9) {
            try {
                // The wall-clock fields are set as read, in the device calendar's zone. The offset
                // correction below moves them into the order-time zone.
                targetCalendar.set(Integer.parseInt(matcher.group(1)), // year
                        Integer.parseInt(matcher.group(2)) - 1, // month. need to be decremented because January is 0
                        Integer.parseInt(matcher.group(3)), // day
                        Integer.parseInt(matcher.group(4)), // hour
                        Integer.parseInt(matcher.group(5)), // minute
                        Integer.parseInt(matcher.group(6))
                );
                targetCalendar.set(Calendar.MILLISECOND, 0);

                ObsavanTimeZone orderTimeZone = parseIsoTimeZone(isoCalendar);
                ObsavanTimeZone taxiTimeZone = OrderTimeManager.getInstance().getTimeZone();

                if(taxiTimeZone != null) {
                    // Both offsets are in minutes. If the order string says +03:00 (180) and the
                    // order-time zone is 300, diff is 120 and two hours are added.
                    int diff = taxiTimeZone.getOffset() - orderTimeZone.getOffset();
                    if(diff != 0){
                        targetCalendar.add(Calendar.MINUTE, diff);
                    }
                }
            } catch (NumberFormatException | NullPointerException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        return targetCalendar;
    }

	// Возвращает дату, которая на 90 секунд отстоит от текущей
	public static Date getDateNinetySecondsAgo() {
		Calendar calendar = Calendar.getInstance();
		// The device time is first converted to the order-time zone, so the result is 90 seconds
		// before the local "now" of that zone.
		Date currentDate = OrderTimeManager.getInstance().toLocalTime(new Date());
		calendar.setTime(currentDate);
		calendar.add(Calendar.SECOND, -90);
		return calendar.getTime();

	}

    public static Calendar parseIsoCalendarMidnight(String isoCalendar) {
        // Inherits parseIsoCalendar's fallback, so an unparsable string gives today's midnight.
        Calendar targetCalendar = parseIsoCalendar(isoCalendar);
        targetCalendar.set(Calendar.HOUR_OF_DAY, 0);
        targetCalendar.set(Calendar.MINUTE, 0);
        targetCalendar.set(Calendar.SECOND, 0);
        targetCalendar.set(Calendar.MILLISECOND, 0);
        return targetCalendar;
    }

    public static String formatIsoDate(Date date, ObsavanTimeZone timeZone) {
        // The fields are read in the device's default zone. timeZone only supplies the offset
        // suffix and does not shift the fields.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.ENGLISH);
        NumberFormat dailyNumberFormat = new DecimalFormat("00", dfs);
        return String.format(Locale.ENGLISH, "%1$s-%2$s-%3$sT%4$s:%5$s:%6$s%7$s%8$s:%9$s",
                calendar.get(Calendar.YEAR),

                dailyNumberFormat.format(calendar.get(Calendar.MONTH) + 1),
                dailyNumberFormat.format(calendar.get(Calendar.DAY_OF_MONTH)),

                dailyNumberFormat.format(calendar.get(Calendar.HOUR_OF_DAY)),
                dailyNumberFormat.format(calendar.get(Calendar.MINUTE)),
                dailyNumberFormat.format(calendar.get(Calendar.SECOND)),

                (timeZone.getOffset() >= 0) ? "+" : "-",

                dailyNumberFormat.format(Math.abs(timeZone.getOffset() / 60)),
                dailyNumberFormat.format(Math.abs(timeZone.getOffset() % 60)));
    }

    public static String formatTechWorkTime(String techTimeFrom) {
        String techWorkStr = "";
        // An empty or null start time gives an empty string rather than a formatted message.
        if (!TextUtils.isEmpty(techTimeFrom)) {
            String techWorkTimeFormatStr = ObsavanApplication.instance().getResources().getString(R.string.special_transport_create_order_tech_work_time_msg);
            techWorkStr = String.format(techWorkTimeFormatStr, techTimeFrom);
        }
        return techWorkStr;
    }

    public static String formatJaldaToTime(Date time, int minutes, boolean withPattern){

        if(time == null){
            time = new Date();
        }
        String jaldaToTime;
        // Four formats are possible. The bundle and withPattern flags choose the resource, and the
        // plain bundle case uses a literal "date time" pattern.
        if (JaldaToRepository.getInstance().canCreateBundle()){
            if (withPattern){
                jaldaToTime = ObsavanApplication.instance().getResources().getString(R.string.special_transport_create_order_tech_work_time_duration_simple);
            } else {
                jaldaToTime = "%1$s %2$s";
            }
        } else {
            jaldaToTime = ObsavanApplication.instance().getResources().getString(R.string.special_transport_create_order_tech_work_time);
            if (withPattern) {
                jaldaToTime = ObsavanApplication.instance().getResources().getString(R.string.special_transport_create_order_tech_work_time_duration);
            }
        }

        Locale locale = LanguageManager.getInstance().getCurrentLocale();
        SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy", locale);
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", locale);
        String dateStr = formatDate.format(time);
        String timeStr = formatTime.format(time);

        // Only the pattern variants take the minutes as a third format argument.
        if (withPattern){
            return String.format(jaldaToTime, dateStr, timeStr, minutes);
        } else {
            return String.format(jaldaToTime, dateStr, timeStr);
        }
    }



    public static String formatDateTime(Date date) {
		Locale locale = LanguageManager.getInstance().getCurrentLocale();
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", locale);
		// A null date shows the current moment instead of failing.
		return (date != null) ? df.format(date) : df.format(new Date());
    }

	public static Date getCreatedOrderArrivalDate(CreatedOrder order) {
		if (order == null) {
			return null;
		}

		// A missing or bad arrival string becomes now before conversion, so a non-null order
		// always yields a date.
		Date arrivalDate = parseCompactDateOrNow(order.getTimeThatDriverSetAsArrival());

        // The order's own departure zone wins. Without it, the date is converted to
        // ObsavanTimeZone.CURRENT.
        if(order.getDepartureTimezone() != null){
            Date convertedDate = OrderTimeManager.getInstance().convertToZone(arrivalDate, order.getDepartureTimezone());
            return convertedDate;
        } else {
            return OrderTimeManager.getInstance().convertToZone(arrivalDate, ObsavanTimeZone.CURRENT);
        }
	}

    public static Date getUpdatedOrderDepartureDate(UpdatedOrder order) {
        if (order == null) {
            return null;
        }

        // Same flow as the arrival date, but it reads the departure time string of an updated
        // order.
        Date departureDate = parseCompactDateOrNow(order.getDepartureTimeInStringFormat());

        if(order.getDepartureTimezone() != null){
            Date convertedDate = OrderTimeManager.getInstance().convertToZone(departureDate, order.getDepartureTimezone());
            return convertedDate;
        } else {
            return OrderTimeManager.getInstance().convertToZone(departureDate, ObsavanTimeZone.CURRENT);
        }
    }

    public static String formatCreatedOrderTime(CreatedOrder order, boolean isPreorder) {
        Date orderDate = getCreatedOrderArrivalDate(order);

        String formattedTime = null;
        if (orderDate != null) {
            // Preorders get the taxi time-zone note in parentheses after the date. Regular orders
            // show just "date time".
            formattedTime = formatOrderDateTime(orderDate, isPreorder) + (isPreorder ? " (" + ObsavanApplication.instance().getString(R.string.taxi_time_zone_msg) + ")" : "");
        }
        return formattedTime;
    }

    public static String formatUpdatedOrderTime(UpdatedOrder order, boolean isPreorder) {
        Date orderDate = getUpdatedOrderDepartureDate(order);

        String formattedTime = null;
        if (orderDate != null) {
            // Same output shape as formatCreatedOrderTime. Null comes back only when the order is
            // null.
            formattedTime = formatOrderDateTime(orderDate, isPreorder) + (isPreorder ? " (" + ObsavanApplication.instance().getString(R.string.taxi_time_zone_msg) + ")" : "");
        }
        return formattedTime;
    }

    /**
     * A non-matching string keeps sign null, hour 0 and minute 0, so it yields a zero offset. A
     * null string would throw from matcher().
     */
    public static ObsavanTimeZone parseIsoTimeZone(String isoCalendar) {
        Pattern pattern = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})([+-])(\\d{2}):(\\d{2})$");
        Matcher matcher = pattern.matcher(isoCalendar);

        String timeOffsetSign = null;
        int timeOffsetHour = 0;
        int timeOffsetMinutes = 0;

        if (matcher.matches() && matcher.groupCount() == 9) {
            timeOffsetSign = matcher.group(7);
            timeOffsetHour = Integer.parseInt(matcher.group(8));
            timeOffsetMinutes = Integer.parseInt(matcher.group(9));
        }

        // The offset is counted in minutes. "-05:30" gives 5*60+30=330, which becomes -330 after
        // the sign.
        int offset = (timeOffsetHour * 60 + timeOffsetMinutes);
        int sign = TextUtils.equals(timeOffsetSign, "-") ? -1 : 1;
        offset = offset * sign;

        return new ObsavanTimeZone(offset);
    }

    /**
     * Null gives an empty string, so callers can bind the result straight to a text view.
     */
    public static String formatTime(Calendar calendar) {
        if (calendar != null) {
            SimpleDateFormat dt = new SimpleDateFormat("HH:mm", LanguageManager.getInstance().getCurrentLocale());
            return dt.format(calendar.getTime());
        }
        return "";
    }

    public static String formatCompactDate(Date date) {
        // The inverse of parseCompactDate. A date formatted here parses back to the same second.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return df.format(date);
    }

    public static boolean isSameDay(Calendar date1, Calendar date2) {
        // The fields are read in each calendar's own zone. Two instants on the same day in
        // different zones can therefore compare unequal.
        return date1 != null && date2 != null &&
                date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) &&
                date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH) &&
                date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Both bounds are exclusive, and a target equal to before or after gives false. A null after
     * leaves the range open-ended, and a null target or before gives false.
     */
    public static boolean isBetween(Date targetDate, Date before, Date after) {
        if (targetDate == null || before == null)
            return false;
        if (after == null)
            return targetDate.after(before);
        return targetDate.after(before) && targetDate.before(after);
    }
}
