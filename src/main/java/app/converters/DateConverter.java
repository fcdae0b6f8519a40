/*
 * Converts between Date and epoch-millisecond Long, passing null through unchanged in both
 * directions.
 */
package app.converters;

import java.util.Date;

public abstract class DateConverter {

	public static Long dateToLong(final Date date) {
		return date == null ? null : date.getTime();
	}

	public static Date longToDate(final Long dateStr) {
		return dateStr == null ? null : new Date(dateStr);
	}

}
