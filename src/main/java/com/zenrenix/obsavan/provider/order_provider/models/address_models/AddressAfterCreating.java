/*
 * Holds a chosen trip point as coordinates plus one delimited address string, tmAddress, which is
 * built from an AddressBeforeCreating selection and parsed back into display text. buildTmAddress
 * assembles the string from several parts: a POI name, a city between "/" marks, subtitle text
 * between "*" marks, a place name between "~" marks and entrance details from
 * getFormattedEntranceNumber. getAddressTitle, getAddressSubtitle, getPoiSubtitle and getEntrance
 * cut it apart again with index searches and regexes. The name and city fields are shared state:
 * buildTmAddress and getAddressTitle overwrite them while parsing, and getAddressSubtitle reads
 * city, so calling getAddressTitle changes what later calls see. Equality uses coordinates when
 * both sides have nonzero ones, otherwise the string.
 */
package com.zenrenix.obsavan.provider.order_provider.models.address_models;

import app.order.OrderFacade;

import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.AddressParser;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.GeocodingSettings;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.TextHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.vtm.selection.VtmCityManager;

import logging.ErrorLogger;

@Keep
public class AddressAfterCreating extends Address implements Serializable
{
	static final String ADDRESS_DELIMITER = "*";
	static final String ENTRANCE_DELIMITER = "~";
	static final String TITLE_DELIMITER = "/";

	/**
	 * Display separator; convertToObsavanFormat and convertToTmFormat swap it with
	 * TM_ENTRANCE_DELIMITER, and buildTmAddress puts it before a house number.
	 */
	private static final String OBSAVAN_DELIMITER = ", ";
	/**
	 * Decimal places kept by approximatelyEquals when rounding coordinates.
	 */
	private static final int APPROXIMATION_VALUE = 5;

	/**
	 * Separator before entrance details. convertToObsavanFormat turns it into ", ", and
	 * convertToTmFormat turns ", " back into it.
	 */
	public static final String TM_ENTRANCE_DELIMITER = " *";
	/**
	 * Fallback used by getEntrance when the only "*" has no space before it.
	 */
	public static final String TM_ENTRANCE_CHAR = "*";
	/**
	 * Splits a string into a street part and a part that begins with digits after a whitespace
	 * character; the lazy first group stops at the earliest such point, so "Main St 5a" gives
	 * "Main St " and "5a", while "Main St" does not match at all.
	 */
	public static final Pattern PATTERN = Pattern.compile("^(.+?)(?<=\\s)(\\d+.*)$");

	@Expose
	@SerializedName("address")
	private String tmAddress;

	@Expose
	@SerializedName("lat")
	private double lat;

	@Expose
	@SerializedName("lon")
	private double lon;

	@SerializedName("stop_time_iso8601")
	private String stopTimeIso8601;

	@SerializedName("stop_duration")
	private int stopDuration;

	/**
	 * name and city are set by the constructors and also overwritten as side effects of
	 * buildTmAddress and getAddressTitle parsing tmAddress; a non-empty poi makes isPoi true and
	 * getAddressTitle return it directly.
	 */
	private String name;
	private String city;
	private String poi;
	private String tmEntrance;

	private static final Pattern SLASH_PATTERN = Pattern.compile("^[^/]+/([^/]{2,}).*", Pattern.CASE_INSENSITIVE);
	private static final Pattern ASTER_PATTERN = Pattern.compile(".*?(?<=[*])([^*]+)(?=[*]).*?", Pattern.CASE_INSENSITIVE);

	public AddressAfterCreating()
	{
		// Starts with an empty string so the string parsers do not meet null; coordinates stay 0,
		// which withCoordinates reports as having none.
		tmAddress = "";
	}

	/**
	 * Копия адреса.
	 */
	public AddressAfterCreating(AddressAfterCreating address)
	{
		// Copies all nine instance fields; the strings are immutable, so the copy and the source
		// stay independent.
		tmAddress = address.tmAddress;
		lat = address.lat;
		lon = address.lon;
		name = address.name;
		city = address.city;
		poi = address.poi;
		tmEntrance = address.tmEntrance;
		stopTimeIso8601 = address.stopTimeIso8601;
		stopDuration = address.stopDuration;
	}

	/**
	 * Адрес из избранного
	 */
	public AddressAfterCreating(@NonNull ClientInfo.Favourite favourite)
	{
		// A favourite leaves poi, city and tmEntrance null, so isPoi is false and getCity returns
		// an empty string.
		tmAddress = favourite.getTmAddress();
		lat = favourite.getLatitude();
		lon = favourite.getLongitude();
		name = favourite.getName();
	}

	/** Выбор адреса */
	public AddressAfterCreating(AddressBeforeCreating result, boolean requestFromTextField)
	{
		// buildTmAddress runs first and may itself set this.tmAddress, name and city; an empty
		// result falls back to the selection's own tmAddress, and a null selection leaves
		// tmAddress null.
		String tmAddress = buildTmAddress(result, requestFromTextField);
		if (!TextUtils.isEmpty(tmAddress))
		{
			this.tmAddress = tmAddress;
		}
		else if (result != null)
		{
			this.tmAddress = result.getTmAddress();
		}
		if (result != null)
		{
			lon = result.getLongitude();
			lat = result.getLatitude();
			tmEntrance = result.getEntranceNumber();
			poi = result.getPoi();
			// For non-favourites the selection's name replaces whatever buildTmAddress parsed from
			// "~...~"; favourites keep that parsed value or null.
			if (!result.isFavorite())
			{
				name = result.getName();
			}
		}
	}

	@Override
	public boolean withCoordinates()
	{
		// Either coordinate being nonzero counts; a point exactly at (0, 0) reads as having no
		// coordinates.
		return lat != 0 || lon != 0;
	}

	@NonNull
	public String getPoi()
	{
		return poi != null ? poi : "";
	}

	public boolean getIsPoiObject()
	{
		return poi != null && !poi.isEmpty();
	}

	public String getTmAddress()
	{
		return tmAddress;
	}

	public void setTmAddress(String tmAddress)
	{
		this.tmAddress = tmAddress;
	}

	/**
	 * Empty until city is set by buildTmAddress or getAddressTitle parsing the text between "/"
	 * marks.
	 */
	public String getCity()
	{
		return city != null ? city : "";
	}

	/**
	 * Display form of tmAddress; e.g. "Main St 5 *entr 2" becomes "Main St 5, entr 2".
	 */
	public String getAddress()
	{
		return convertToObsavanFormat(tmAddress);
	}

	/**
	 * Вернуть адрес без суффикса (всё, что после первого "*")
	 *
	 * @return строка с адресом для отображение пользователю
	 */
	private String getAddressWithoutSuffix()
	{
		if (tmAddress != null)
		{
			try
			{
				// The index is taken in tmAddress but applied to the display string. " *" and ", "
				// have the same length, so positions agree unless whitespace was collapsed or
				// trimmed; an out-of-range index is logged and the whole address returned. For
				// "Main St 5 *entr 2" the cut at 10 yields "Main St 5,".
				int i = tmAddress.indexOf(ADDRESS_DELIMITER);

				if (i == -1)
				{
					return getAddress();
				}
				return getAddress().substring(0, i).trim();
			}
			catch (StringIndexOutOfBoundsException e)
			{
				ErrorLogger.getInstance().logError(e);
			}
		}

		return getAddress();
	}

	/**
	 * Получить подзаголовок: для POI - его подзаголовок,
	 * иначе название города, найденного в адресе, или пустую строку
	 *
	 * @return строка с подзаголовком
	 */
	public String getAddressSubtitle()
	{
		// POIs take their subtitle from the starred text; other addresses match the city field, or
		// the full display address when city is empty, against the known cities.
		if (isPoi())
		{
			return getPoiSubtitle();
		}

		String addressString = this.city != null && !this.city.isEmpty() ? this.city : getAddress();

		if (TextUtils.isEmpty(addressString))
		{
			return "";
		}

		List<CityInfo> cities = getAllCities();

		// The first listed city that addressContainsCity matches wins. The city parsed from the
		// tmAddress slashes, without removeIgnoredWords, is then preferred over the list name, so
		// the list decides only whether any subtitle is shown.
		for (CityInfo cityInfo : cities)
		{
			String containedCity = cityInfo.getName();
			if (addressContainsCity(addressString, containedCity))
			{
				CityInfo fromTmAddress = getCityInfoFromTmAddress(false);
				if (fromTmAddress != null && fromTmAddress.getName() != null && !fromTmAddress.getName().isEmpty())
				{
					return fromTmAddress.getName().trim();
				}

				return containedCity;
			}
		}

		return "";
	}

	/**
	 * Builds the suffix buildTmAddress puts after the street, choosing by isCleanPoi, isCityExists
	 * and name; returns "" when the subtitle is empty in the first case or no case applies.
	 */
	private String getFormattedSubtitle(AddressBeforeCreating result)
	{
		if (result.isCleanPoi() && !result.isCityExists())
		{
			// Drops a trailing comma plus one whitespace character, so "Main St 5, " becomes "Main
			// St 5" and the result is " *Main St 5*".
			String or = result.getSubtitle() != null ? result.getSubtitle().replaceAll(",\\s$", "") : "";
			if (!TextUtils.isEmpty(or))
			{
				return " " + ADDRESS_DELIMITER + or + ADDRESS_DELIMITER;
			}
		}
		else if (result.isCleanPoi() && result.getName() != null && !result.getName().isEmpty())
		{
			String st = result.getSubtitle();
			String cc = result.getCleanCity();
			// With subtitle "Main St 5, Springfield" and clean city "Springfield", the leftover
			// "Main St 5," ends in a comma with text before it, so only " /Springfield/" is
			// returned; otherwise the whole subtitle goes between slashes. The empty fallback when
			// either value is null keeps cc from being dereferenced.
			String trim = st != null && cc != null ? st.replace(cc, "").trim() : "";
			if (trim.endsWith(",") && !trim.substring(0, trim.length() - 1).isEmpty() && !cc.isEmpty())
			{
				return " " + TITLE_DELIMITER + cc + TITLE_DELIMITER;
			}
			else
			{
				return " " + TITLE_DELIMITER + result.getSubtitle() + TITLE_DELIMITER;
			}

		}
		else if (result.isCleanPoi())
		{
			String st = result.getSubtitle();
			String cc = result.getCleanCity();
			// Same split as above, but the street remainder is kept as a starred segment: "
			// /Springfield/ *Main St 5*".
			String trim = st != null && cc != null ? st.replace(cc, "").trim() : "";
			if (trim.endsWith(","))
			{
				String substring = trim.substring(0, trim.length() - 1);
				if (!substring.isEmpty() && !cc.isEmpty())
				{
					return " " + TITLE_DELIMITER + cc + TITLE_DELIMITER + " " + ADDRESS_DELIMITER + substring + ADDRESS_DELIMITER;
				}
			}
			return " " + TITLE_DELIMITER + result.getSubtitle() + TITLE_DELIMITER;
		}
		else if (!TextUtils.isEmpty(result.getSubtitle()))
		{
			String buffer = result.getSubtitle();
			// When a space-separated word of the subtitle is a known city, that city goes between
			// slashes and the rest of the subtitle follows, with the city name used as a regex by
			// replaceAll; otherwise the full subtitle is wrapped in slashes.
			String currentCity = getCurrentCity(buffer);
			if (currentCity != null && !currentCity.isEmpty())
			{
				String city = TITLE_DELIMITER + currentCity + TITLE_DELIMITER;
				return " " + city + TextHelper.trimSeparators(buffer.replaceAll(currentCity, "").trim());
			}
			else
			{
				return " " + TITLE_DELIMITER + result.getSubtitle() + TITLE_DELIMITER;
			}
		}

		return "";
	}

	private String getFormattedEntrance(AddressBeforeCreating result)
	{
		// Favourites and nameless selections get no "~name~" marker, and callers take the empty
		// result to mean no entrance.
		if (result != null && !result.isFavorite() && result.getName() != null && !result.getName().isEmpty())
		{
			return ENTRANCE_DELIMITER + result.getName() + ENTRANCE_DELIMITER;
		}
		return "";
	}

	public String getEntrance()
	{
		// With two distinct "*" positions this returns the untrimmed text after the last one. With
		// a single "*" it returns the text after it, also skipping the space when written " *", so
		// "Main St 5 *entr 2" gives "entr 2". No "*" or a null address gives "".
		if (tmAddress != null)
		{
			int startInd = tmAddress.indexOf(ADDRESS_DELIMITER);
			int endInd = tmAddress.lastIndexOf(ADDRESS_DELIMITER);

			if (startInd > -1 && endInd > -1 && startInd != endInd)
			{
				return tmAddress.substring(tmAddress.lastIndexOf(ADDRESS_DELIMITER) + 1);
			}
			else if (tmAddress.contains(TM_ENTRANCE_DELIMITER))
			{
				return tmAddress.substring(tmAddress.indexOf(TM_ENTRANCE_DELIMITER) + 2);
			}
			else if (tmAddress.contains(TM_ENTRANCE_CHAR))
			{
				return tmAddress.substring(tmAddress.indexOf(TM_ENTRANCE_CHAR) + 1);
			}
		}

		return "";
	}

	public String getFormattedEntranceNumber(final AddressBeforeCreating form, boolean requestFromTextField)
	{
		// Which parts are written depends on the three OrderFacade flags; with none set, or a null
		// form, the result is empty.
		boolean bool = OrderFacade.getInstance().isBonusEnabled();
		boolean bool2 = OrderFacade.getInstance().isPriorOrderAllowed();
		boolean bool3 = OrderFacade.getInstance().isCommentAllowed();

		StringBuilder entranceNumber = new StringBuilder();
		Resources r = ObsavanApplication.instance().getResources();

		if (form != null && (bool || bool2 || bool3))
		{
			String appartament = form.getApartmentNumber() != null ? form.getApartmentNumber() : "";
			String entry = form.getEntranceNumber() != null ? form.getEntranceNumber() : "";
			String comm = form.getComment() != null ? form.getComment() : "";

			// An entrance containing the fixed text of entrance_internal_format (the format
			// applied to "") counts as already formatted. It is converted to TM separators and
			// prefixed with "*" if needed, and apartment and comment are dropped.
			if (entry.contains(
					String.format(r.getString(R.string.entrance_internal_format), "")))
			{
				String replace = convertToTmFormat(entry);

				if (!replace.isEmpty())
				{
					if (!replace.startsWith(ADDRESS_DELIMITER))
					{
						return ADDRESS_DELIMITER + replace;
					}
					
					return replace;
				}

				return replace;
			}

			if (TextUtils.isEmpty(appartament) && TextUtils.isEmpty(entry) && TextUtils.isEmpty(comm))
			{
				return "";
			}

			// Every non-empty result from here starts with "*"; buildTmAddress relies on that when
			// substring(1) strips it before joining the details to a "~name~" entrance.
			entranceNumber.append(ADDRESS_DELIMITER);

			// When isBonusEnabled and isPriorOrderAllowed both hold, entrance, apartment and
			// comment are written in that order. The apartment always goes through its format, and
			// the entrance only for text-field requests, where a space follows it; a raw entrance
			// gets no space after it. Entrance "3", apartment "12", no comment, from a text field
			// gives "*", the formatted entrance, a space and the formatted apartment.
			if (bool && bool2)
			{
				String format = r.getString(R.string.entrance_internal_format);

				if (!TextUtils.isEmpty(entry) && !entry.contains(String.format(format, "")))
				{
					if (requestFromTextField)
					{
						entranceNumber.append(String.format(format, entry));
						if (!TextUtils.isEmpty(appartament) || !TextUtils.isEmpty(comm))
						{
							entranceNumber.append(" ");
						}
					}
					else
					{
						entranceNumber.append(entry);
					}
				}

				if (!TextUtils.isEmpty(appartament))
				{
					entranceNumber.append(String.format(r.getString(R.string.apartment_internal_format), appartament));

					if (!TextUtils.isEmpty(comm))
					{
						entranceNumber.append(" ");
					}
				}

				if (!TextUtils.isEmpty(comm))
				{
					entranceNumber.append(comm);
				}
			}
			else if (bool2)
			{
				if (!TextUtils.isEmpty(entry))
				{
					if (requestFromTextField)
					{
						entranceNumber.append(String.format(r.getString(R.string.entrance_internal_format), entry));
					}
					else
					{
						entranceNumber.append(entry);
					}
					if (!TextUtils.isEmpty(comm))
					{
						entranceNumber.append(" ");
					}
				}

				if (!TextUtils.isEmpty(comm))
				{
					entranceNumber.append(comm);
				}
			}
			else
			{
				if (!TextUtils.isEmpty(appartament))
				{
					if (requestFromTextField)
					{
						entranceNumber.append(String.format(r.getString(R.string.apartment_internal_format), appartament));
					}
					else
					{
						entranceNumber.append(appartament);
					}
					if (!TextUtils.isEmpty(comm))
					{
						entranceNumber.append(" ");
					}
				}

				if (!TextUtils.isEmpty(comm))
				{
					entranceNumber.append(comm);
				}
			}

			// Any ", " inside the parts becomes the " *" separator here, so "*3, back door" turns
			// into "*3 *back door".
			return convertToTmFormat(entranceNumber.toString());
		}

		return "";
	}

	@Override
	public String getSubtitle()
	{
		// Always null; display subtitles come from getAddressSubtitle or getPoiSubtitle.
		return null;
	}

	/** Перевести адрес из формата ТМ в формат таксофона */
	private String convertToObsavanFormat(String tmAddress)
	{
		if (tmAddress != null)
		{
			// Runs of two or more whitespace characters become one space and the ends are trimmed;
			// a null address gives "", so getAddress and getTitle never return null.
			String replace = tmAddress.replace(TM_ENTRANCE_DELIMITER, OBSAVAN_DELIMITER);
			return replace.replaceAll("\\s{2,}", " ").trim();
		}
		return "";
	}

	/**
	 * Вернуть адрес в формате для отображения пользователю
	 *
	 * @return строка с адресом
	 */
	@Override
	public String getTitle()
	{
		return getAddress();
	}

	public boolean isPoi()
	{
		return poi != null && !poi.isEmpty();
	}

	public boolean isEmptyAddress()
	{
		// isEmptyAddress needs both coordinates zero and no title, while isNotEmptyAddress needs
		// both coordinates nonzero or a title, so one zero coordinate with an empty title
		// satisfies neither.
		return lat == 0 && lon == 0 && (getTitle() == null || getTitle().isEmpty());
	}

	public boolean isNotEmptyAddress()
	{
		return lat != 0 && lon != 0 || getTitle() != null && !getTitle().isEmpty();
	}

	@Override
	public double getLatitude()
	{
		return lat;
	}

	@Override
	public void setLatitude(double latitude)
	{
		this.lat = latitude;
	}

	@Override
	public double getLongitude()
	{
		return lon;
	}

	@Override
	public void setLongitude(double longitude)
	{
		this.lon = longitude;
	}

	public int getStopDuration()
	{
		return stopDuration;
	}

	public String getStopTimeIso8601()
	{
		return stopTimeIso8601;
	}

	/**
	 * Returns "" for a null selection or an empty title, and returns a supplied tmAddress
	 * unchanged. Without one it picks among four builds: POI with name, POI only, a title split by
	 * PATTERN into street and house number, or the plain title. Only the two POI builds also store
	 * the result in this.tmAddress.
	 */
	private String buildTmAddress(AddressBeforeCreating result, boolean requestFromTextField)
	{

		if (result != null && result.getTitle() != null && !result.getTitle().isEmpty())
		{

			String buffer;
			int from;
			int to;

			if (result.getTmAddress() == null)
			{
				// tmAddress отсутствует, собираем его
				String entrance = "";
				if (result.getName() != null && !result.getName().isEmpty() && result.getPoi() != null && !result.getPoi().isEmpty())
				{
					StringBuilder tmAddress = new StringBuilder();
					tmAddress.append(result.getPoi());

					if (result.getCleanCity() != null && !result.getCleanCity().isEmpty())
					{
						tmAddress.append(TITLE_DELIMITER);
						tmAddress.append(result.getCleanCity());
						tmAddress.append(TITLE_DELIMITER);
					}

					if (result.getSubtitle() != null && !result.getSubtitle().isEmpty())
					{
						String subTitle = result.getSubtitle();

						if (result.getCleanCity() != null && !result.getCleanCity().isEmpty())
						{
							if (subTitle.contains(result.getCleanCity()))
							{
								// The clean city is used as a regex here.
								String replaced = subTitle.replaceAll(result.getCleanCity(), "");
								subTitle = TextHelper.trimSeparators(replaced);
							}
						}

						// добавили подзаголовок без города
						tmAddress.append(ADDRESS_DELIMITER).append(subTitle).append(ADDRESS_DELIMITER);
					}

					if (result.getName() != null && !result.getName().isEmpty() && !result.isFavorite())
					{
						tmAddress.append(ENTRANCE_DELIMITER).append(result.getName()).append(ENTRANCE_DELIMITER);
					}

					// For non-favourites the name marker was just appended, and for favourites
					// getFormattedEntrance is empty, so this containment test keeps the marker
					// from being written twice.
					if (!tmAddress.toString().contains(getFormattedEntrance(result)))
					{
						entrance = getFormattedEntrance(result);
					}

					String entranceNumber = getFormattedEntranceNumber(result, requestFromTextField);

					if (entrance == null)
					{
						entrance = "";
					}

					if (entranceNumber == null)
					{
						entranceNumber = "";
					}

					try
					{
						// Joining rule used by every build: entrance details alone are appended as
						// they are, since they begin with "*", and a name alone gets a "*" before
						// it. Both together give "*~Gate~" followed by the details without their
						// leading "*", e.g. "*~Gate~entr 3".
						if (entranceNumber.isEmpty() && !entrance.isEmpty())
						{
							tmAddress.append(ADDRESS_DELIMITER).append(entrance);
						}
						else if (entrance.isEmpty() && !entranceNumber.isEmpty())
						{
							tmAddress.append(entranceNumber);
						}
						else if (!entrance.isEmpty() && !entranceNumber.isEmpty())
						{
							tmAddress.append(ADDRESS_DELIMITER).append(entrance);
							try
							{
								tmAddress.append(entranceNumber.substring(1));
							}
							catch (IndexOutOfBoundsException e)
							{
								ErrorLogger.getInstance().logError(e);
							}
						}
					}
					catch (Exception e)
					{
						ErrorLogger.getInstance().logError(e);
					}

					return this.tmAddress = tmAddress.toString();

				}
				if (result.getPoi() != null && !result.getPoi().isEmpty())
				{
					StringBuilder tmAddress = new StringBuilder();
					tmAddress.append(result.getPoi());

					if (result.getCleanCity() != null && !result.getCleanCity().isEmpty())
					{
						tmAddress.append(" ").append(TITLE_DELIMITER).append(result.getCleanCity()).append(TITLE_DELIMITER);
					}

					if (result.getSubtitle() != null && !result.getSubtitle().isEmpty())
					{
						Matcher m = PATTERN.matcher(result.getSubtitle());
						if (m.find() && m.group(1) != null && m.group(2) != null)
						{
							String street = m.group(1) != null ? m.group(1).replaceAll(",", "").trim() : "";
							String housenumber = m.group(2) != null ? m.group(2).trim() : "";

							tmAddress.append(ADDRESS_DELIMITER).append(street);

							if (!TextUtils.isEmpty(housenumber))
							{
								String city = result.getCleanCity() != null ? result.getCleanCity() : "";
								// replaceAll treats the city as a regex, so a city name that is
								// not a valid pattern raises PatternSyntaxException; it is logged
								// and the house number is kept as split.
								try
								{
									housenumber = TextHelper.trimSeparators(housenumber.replaceAll(city, "").trim());
								}
								catch (PatternSyntaxException e)
								{
									ErrorLogger.getInstance().logError(e);
								}

								tmAddress.append(", ").append(housenumber).append(ADDRESS_DELIMITER);
							}
						}
						else
						{
							// A subtitle without the street-then-number shape is starred whole;
							// the city is stripped from it only when the builder already contains
							// that city.
							tmAddress.append(ADDRESS_DELIMITER).append(
									result.getCleanCity() != null ?
											(!tmAddress.toString().contains(result.getCleanCity()) ?
													result.getSubtitle() :
													TextHelper.trimSeparators(result.getSubtitle().replaceAll(result.getCleanCity(), ""))) :
											result.getSubtitle()).append(ADDRESS_DELIMITER);
						}
					}

					entrance = getFormattedEntrance(result);
					String entranceNumber = getFormattedEntranceNumber(result, requestFromTextField);

					try
					{
						if ((entranceNumber != null && !entranceNumber.isEmpty()) || entrance.isEmpty())
						{
							if (entrance.isEmpty() && entranceNumber != null && !entranceNumber.isEmpty())
							{
								tmAddress.append(entranceNumber);
							}
							else if (!entrance.isEmpty() && (entranceNumber != null && !entranceNumber.isEmpty()))
							{
								tmAddress.append(ADDRESS_DELIMITER).append(entrance);
								try
								{
									tmAddress.append(entranceNumber.substring(1));
								}
								catch (IndexOutOfBoundsException e)
								{
									ErrorLogger.getInstance().logError(e);
								}
							}
						}
						else
						{
							tmAddress.append(ADDRESS_DELIMITER).append(entrance);
						}
					}
					catch (Exception e)
					{
						ErrorLogger.getInstance().logError(e);
					}

					// Only this build passes its result through TextHelper.trimAsterisks.
					return this.tmAddress = TextHelper.trimAsterisks(tmAddress.toString());
				}
				// No POI: the title is split by PATTERN, and the formatted subtitle goes between
				// street and house number. Title "Main St 5" with a subtitle "North district"
				// whose words match no known city gives "Main St /North district/, 5" plus any
				// entrance.
				Matcher m = null;
				try
				{
					m = PATTERN.matcher(result.getTitle());
				}
				catch (PatternSyntaxException e)
				{
					ErrorLogger.getInstance().logError(e);
				}

				StringBuilder tmAddress = new StringBuilder();

				if (m != null)
				{
					if (m.find())
					{
						if (m.group(1) != null && m.group(2) != null)
						{
							String dom = "";

							String street = m.group(1) != null ? m.group(1).replaceAll(",", "").trim() : "";
							String housenumber = m.group(2) != null ? m.group(2).trim() : "";

							tmAddress.append(street);
							tmAddress.append(getFormattedSubtitle(result));

							if (!TextUtils.isEmpty(housenumber))
							{
								dom = housenumber;
								tmAddress.append(OBSAVAN_DELIMITER).append(dom);
							}

							entrance = getFormattedEntrance(result);
							String entranceNumber = getFormattedEntranceNumber(result, requestFromTextField);

							try
							{
								if ((entranceNumber != null && !entranceNumber.isEmpty()) || entrance.isEmpty())
								{
									if (entrance.isEmpty() && entranceNumber != null && !entranceNumber.isEmpty())
									{
										tmAddress.append(entranceNumber);
									}
									else if (!entrance.isEmpty() && (entranceNumber != null && !entranceNumber.isEmpty()))
									{
										tmAddress.append(ADDRESS_DELIMITER).append(entrance);
										try
										{
											tmAddress.append(entranceNumber.substring(1));
										}
										catch (IndexOutOfBoundsException e)
										{
											ErrorLogger.getInstance().logError(e);
										}
									}
								}
								else
								{
									tmAddress.append(ADDRESS_DELIMITER).append(entrance);
								}
							}
							catch (Exception e)
							{
								ErrorLogger.getInstance().logError(e);
							}

							return tmAddress.toString();
						}
					}
				}

				// Fallback when the title has no whitespace-then-digit point: the trimmed title,
				// then the formatted subtitle, then the entrance, in that order.
				if (!TextUtils.isEmpty(result.getTitle()))
				{
					String buffer1 = "";
					if (result.getTitle() != null && !result.getTitle().isEmpty())
					{
						buffer1 = result.getTitle().trim();
						tmAddress.append(buffer1);
					}

					tmAddress.append(getFormattedSubtitle(result));

					String entranceStr = getFormattedEntrance(result);
					String entranceNumber = getFormattedEntranceNumber(result, requestFromTextField);

					try
					{
						if ((entranceNumber != null && !entranceNumber.isEmpty()) || entranceStr.isEmpty())
						{
							if (entranceStr.isEmpty() && entranceNumber != null && !entranceNumber.isEmpty())
							{
								tmAddress.append(entranceNumber);
							}
							else if (!entranceStr.isEmpty() && (entranceNumber != null && !entranceNumber.isEmpty()))
							{
								tmAddress.append(ADDRESS_DELIMITER).append(entranceStr);
								try
								{
									tmAddress.append(entranceNumber.substring(1));
								}
								catch (IndexOutOfBoundsException e)
								{
									ErrorLogger.getInstance().logError(e);
								}
							}
						}
						else
						{
							tmAddress.append(ADDRESS_DELIMITER).append(entranceStr);
						}
					}
					catch (Exception e)
					{
						ErrorLogger.getInstance().logError(e);
					}

					return tmAddress.toString();
				}
			}
			else
			{
				// tmAddress уже есть
				buffer = result.getTmAddress();

				// ищем Entrance
				if ((buffer != null && buffer.contains(ENTRANCE_DELIMITER)))
				{
					// An existing tmAddress is returned unchanged after name is read between the
					// first and last "~" and city between the first and last "/". With only one
					// such mark the two indexes are equal and substring throws; the exception is
					// logged and the field keeps its old value.
					from = buffer.indexOf(ENTRANCE_DELIMITER);
					to = buffer.lastIndexOf(ENTRANCE_DELIMITER);
					try
					{
						name = buffer.substring(from + 1, to);
					}
					catch (IndexOutOfBoundsException e)
					{
						ErrorLogger.getInstance().logError(e);
					}
				}
				// ищем title
				if ((buffer != null && buffer.contains(TITLE_DELIMITER)))
				{
					from = buffer.indexOf(TITLE_DELIMITER);
					to = buffer.lastIndexOf(TITLE_DELIMITER);

					if ((from > -1 && to > -1))
					{
						try
						{
							city = buffer.substring(from + 1, to);
						}
						catch (IndexOutOfBoundsException e)
						{
							ErrorLogger.getInstance().logError(e);
						}
					}
				}

				return result.getTmAddress();
			}
		}

		return "";
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTmEntrance()
	{
		return tmEntrance;
	}

	public void setTmEntrance(String tmEntrance)
	{
		this.tmEntrance = tmEntrance;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AddressAfterCreating that = (AddressAfterCreating) o;

		// Two addresses whose four coordinates are all nonzero compare by exact coordinates and
		// ignore the text; if either side has a zero coordinate, the strings decide, and two null
		// strings count as equal.
		if (lat != 0 && lon != 0 && that.lat != 0 && that.lon != 0)
			return Double.compare(that.lat, lat) == 0 && Double.compare(that.lon, lon) == 0;

		// Без координат сравниваем по строке адреса.
		return TextUtils.equals(tmAddress, that.tmAddress);
	}

	/** Сравнение координат с округлением до APPROXIMATION_VALUE знаков после запятой. */
	public boolean approximatelyEquals(Object o)
	{
		// Unlike equals, a null tmAddress never matches here, not even another null, when
		// coordinates are missing.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AddressAfterCreating that = (AddressAfterCreating) o;
		if (lat != 0 && lon != 0 && that.lat != 0 && that.lon != 0)
		{
			return Double.compare(NumberUtils2.round(that.lat, APPROXIMATION_VALUE),
					NumberUtils2.round(lat, APPROXIMATION_VALUE))
					== 0 && Double.compare(NumberUtils2.round(that.lon, APPROXIMATION_VALUE),
					NumberUtils2.round(lon, APPROXIMATION_VALUE)) == 0;
		}
		// Без координат сравниваем по строке адреса.
		return tmAddress != null ? tmAddress.equals(that.tmAddress) : false;
	}

	private String convertToTmFormat(String stringForTm)
	{
		// Needs a non-null argument; every ", " becomes " *", the reverse of
		// convertToObsavanFormat.
		return stringForTm.replace(OBSAVAN_DELIMITER, TM_ENTRANCE_DELIMITER);
	}

	@NonNull
	@Override
	public String toString()
	{
		return "AddressAfterCreating{" + "tmAddress='" + tmAddress + '\'' + ", lat=" + lat + ", lon=" + lon + '}';
	}

	private List<CityInfo> getAllCities()
	{

		// Appends to the list VtmCityManager returns. Priority cities from GeocodingSettings that
		// are not already present by case-insensitive name come after it, and the cleaned slash
		// city from tmAddress comes last, so earlier entries win the first-match search in
		// getAddressSubtitle.
		final List<CityInfo> cities = VtmCityManager.getInstance().getCities(true);

		ArrayList<String> addressPriorityList = GeocodingSettings.getPriorityCityList();

		if (addressPriorityList != null && !addressPriorityList.isEmpty())
		{
			final List<CityInfo> additionalCitiesForAddressRequest = new ArrayList<>();

			for (String priorityCity : addressPriorityList)
			{
				if (!isCityInfoExists(cities, priorityCity))
				{
					CityInfo city = new CityInfo();
					city.setName(priorityCity);
					additionalCitiesForAddressRequest.add(city);
				}
			}
			// Добавляем приоритетные города, которых ещё нет в списке
			cities.addAll(additionalCitiesForAddressRequest);

			final CityInfo fromTmAddress = getCityInfoFromTmAddress(true);
			if (fromTmAddress != null && !isCityInfoExists(cities, fromTmAddress.getName()))
			{
				cities.add(fromTmAddress);
			}

			return cities;
		}

		final CityInfo fromTmAddress = getCityInfoFromTmAddress(true);
		if (fromTmAddress != null && !isCityInfoExists(cities, fromTmAddress.getName()))
		{
			cities.add(fromTmAddress);
		}
		return cities;
	}

	private boolean isCityInfoExists(List<CityInfo> cities, String cityName)
	{
		for (CityInfo city : cities)
		{
			// Case-insensitive; every listed city must have a non-null name, while a null cityName
			// just yields false.
			if (city.getName().equalsIgnoreCase(cityName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Парсит имя города из tmAddress.
	 */
	private CityInfo getCityInfoFromTmAddress(boolean isClean)
	{
		// Returns null without a SLASH_PATTERN match; with isClean the name passes through
		// AddressParser.removeIgnoredWords before trimming, otherwise it is only trimmed.
		if (tmAddress != null && !tmAddress.isEmpty())
		{
			Matcher m = SLASH_PATTERN.matcher(tmAddress);
			if (m.matches() && (m.group(1) != null))
			{
				String cityName = m.group(1);

				if (cityName != null && !cityName.isEmpty())
				{
					CityInfo cityInfo = new CityInfo();
					if (isClean)
					{
						cityInfo.setName(AddressParser.removeIgnoredWords(cityName).trim());
					}
					else
					{
						cityInfo.setName(cityName.trim());
					}
					return cityInfo;
				}
			}
		}

		return null;
	}

	public String getPoiSubtitle()
	{
		Matcher m = ASTER_PATTERN.matcher(tmAddress);
		String addressSubtitle = "";
		if (m.matches() && (m.group(1) != null))
		{
			addressSubtitle = m.group(1);
			if (addressSubtitle != null && !addressSubtitle.isEmpty())
			{
				addressSubtitle = addressSubtitle.trim();
			}
		}

		CityInfo cityInfo = getCityInfoFromTmAddress(true);
		if (cityInfo != null && cityInfo.getName() != null && !cityInfo.getName().isEmpty())
		{
			return String.format("%s, %s", cityInfo.getName(), addressSubtitle);
		}

		return addressSubtitle;
	}

	private String getCurrentCity(String addressString)
	{
		// Returns the list's spelling of the first space-separated word, after trimSeparators,
		// that equals a known city ignoring case; multi-word city names cannot match because each
		// token is a single word.
		if (addressString != null && !addressString.isEmpty())
		{
			List<CityInfo> cityList = VtmCityManager.getInstance().getCities(true);

			StringTokenizer tokens = new StringTokenizer(addressString, " ", false);
			while (tokens.hasMoreElements())
			{
				String token = tokens.nextToken();

				// убираем разделители вокруг слова
				String w = TextHelper.trimSeparators(token.trim());

				for (CityInfo city : cityList)
				{
					if (city.getName() != null && city.getName().equalsIgnoreCase(w))
					{
						return city.getName();
					}
				}
			}
		}

		return null;
	}

	public void removeAutoDetectArrivalAddress()
	{
		// Needs a non-null tmAddress. When the trimmed address ends in " * (" followed by letters
		// or spaces and ")", every such segment is removed, so "Main St 5 * (Airport)" becomes
		// "Main St 5".
		tmAddress = tmAddress.trim();
		String prefix = "^.*";
		String delimiter = "(\\s\\" + ADDRESS_DELIMITER + "\\s\\([\\p{L}\\s]+\\))";
		String suffix = "$";
		String regex = prefix + delimiter + suffix;
		Pattern compile = Pattern.compile(regex, Pattern.UNICODE_CASE);
		if(compile.matcher(tmAddress).matches())
		{
			tmAddress = tmAddress.replaceAll(delimiter, "");
		}
	}

	private static boolean containsSlashes(String addressString)
	{
		// True for text, "/", at least one character, "/", then anything, with text before the
		// first slash: "Main St /Springfield/, 5" matches, "/Springfield/" does not.
		Pattern slashPatternForWordFilter = Pattern.compile("^[^/]+/[^/]+?/.*", Pattern.CASE_INSENSITIVE);
		Matcher matcherFilter = slashPatternForWordFilter.matcher(addressString);

		return matcherFilter.matches();
	}

	private static boolean containsParenthesis(String addressString)
	{
		// True when one parenthesised group without nested parentheses has text before it and at
		// least one character after it: "Main St (Springfield) 5" matches, "Main St (Springfield)"
		// does not.
		Pattern pattern = Pattern.compile("[^(]+\\([^()]+?\\).+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(addressString);
		return matcher.matches();
	}

	private String cleanAddressString(String addrWithoutPoi)
	{
		String resultString = "";
		if (TextUtils.isEmpty(addrWithoutPoi))
		{
			return resultString;
		}
		// Keeps characters in \p{Alnum}, "№", "#", whitespace, ".", ",", "/" and "-", then
		// tightens spacing: "Main St , 5 - 7 ." becomes "Main St, 5-7.".
		resultString = addrWithoutPoi.replaceAll("[^\\p{Alnum}№#\\s.,/-]", "");
		resultString = resultString.replaceAll("\\s{2,}", " ");
		resultString = resultString.replaceAll("\\s+,", ",");
		resultString = resultString.replaceAll("\\s+\\.", ".");
		resultString = resultString.replaceAll("\\s+-\\s+", "-");

		return resultString;
	}

	@NonNull
	private String removeEndingComma(String s)
	{
		// Any one-character string, comma or not, returns "". Otherwise the last character is
		// dropped when the trimmed string ends in a comma, the span from the first "~" to the last
		// is removed and whitespace collapsed, so "Main St 5 ~Gate~," gives "Main St 5". Callers
		// pass trimmed strings, so the dropped character is the comma.
		if (!TextUtils.isEmpty(s))
		{
			if (s.length() == 1)
			{
				return "";
			}
			if (s.trim().endsWith(","))
			{
				String substring = s.substring(0, s.length() - 1);
				substring = substring.replaceAll("~.*~", "");
				substring = substring.replaceAll("\\s+", " ");
				// trim beginning & end of string + remove double white spaces
				substring = substring.trim();

				return substring;
			}
			s = s.replaceAll("~.*~", "");
			s = s.replaceAll("\\s+", " ");
			// trim beginning & end of string + remove double white spaces
			s = s.trim();
			return s;
		}

		return "";
	}

	public enum TripPointType
	{
		DEPARTURE, ARRIVAL;

		public static TripPointType[] all()
		{
			// Builds a new array on each call, so a caller that changes it affects no one else.
			return new TripPointType[]
					{DEPARTURE, ARRIVAL};
		}
	}

	public static String getStrangeAddress(AddressAfterCreating address, AddressAfterCreating.TripPointType tripPointType, String delimiter)
	{
		// getAddressTitle also rewrites name and city as a side effect.
		String titleFromGetTitle = address.getAddressTitle(tripPointType, delimiter);
		String subtitleFromGetSubtitle = address.getAddressSubtitle();

		// Fallback when the title is empty: the display title with the subtitle removed as a
		// literal, ignoring case, and a trailing "()" dropped, so "Main St 5 (Springfield)" with
		// subtitle "Springfield" gives "Main St 5".
		if (titleFromGetTitle.isEmpty())
		{
			String title = address.getTitle();
			String subtitle = subtitleFromGetSubtitle;

			if (title != null && subtitle != null)
			{
				if (title.toLowerCase().contains(subtitle.toLowerCase()))
				{
					title = Pattern.compile(Pattern.quote(subtitle), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(title).replaceAll("").trim();
				}
			}

			if (title != null && title.endsWith("()"))
			{
				String trimmedTitle = title.substring(0, title.length() - "()".length());
				title = trimmedTitle.trim();
			}

			titleFromGetTitle = title;
		}

		return titleFromGetTitle;
	}

	/**
	 * Вернуть заголовок для отображения пользователю
	 *
	 * @param tripPointType - тип отображаемой точки маршрута
	 * @param delimiter     - разделитель перед дополнением к адресу
	 * @return строка с заголовком адреса
	 */
	public String getAddressTitle(TripPointType tripPointType, String delimiter)
	{

		// POIs return the POI name. Otherwise the title is the display address without its "*"
		// suffix and city part, and DEPARTURE points get the text after the first "*" re-attached
		// through delimiter. For "Main St /Springfield/, 5*entr 3" as DEPARTURE with delimiter ",
		// ", and Springfield among the known cities, the slash part is cut and "entr 3" appended,
		// and the spacing is cleaned to "Main St 5, entr 3".
		String addrWithoutSuffix = tmAddress;
		String addrFromArrivalAreas = null;

		if (isPoi())
		{
			return poi;
		}

		// Удаляем признак автоматически определенного пункта положения.
		if (addrWithoutSuffix != null)
		{
			// A trailing " * (…)" auto-detection marker, with or without the leading space, is
			// removed before parsing, so it never reaches the departure suffix.
			addrWithoutSuffix = addrWithoutSuffix.replaceAll("(\\s?\\" + ADDRESS_DELIMITER + "\\s\\([^)]+\\))$", "");
		}

		if ((addrWithoutSuffix != null && addrWithoutSuffix.contains(ENTRANCE_DELIMITER)))
		{
			// Sets name from between the first and last "~" and then drops everything from the
			// first "~" on; with a single "~" the name read fails and is logged, but the cut still
			// happens.
			int from = addrWithoutSuffix.indexOf(ENTRANCE_DELIMITER);
			int to = addrWithoutSuffix.lastIndexOf(ENTRANCE_DELIMITER);

			try
			{
				name = addrWithoutSuffix.substring(from + 1, to);
			}
			catch (IndexOutOfBoundsException e)
			{
				ErrorLogger.getInstance().logError(e);
			}

			if ((from > -1 && to > -1))
			{
				try
				{
					// нашли ~ и отрезаем, чтобы не мешался под ногами
					addrWithoutSuffix = addrWithoutSuffix.substring(0, from);
					addrWithoutSuffix = TextHelper.trimSeparators(addrWithoutSuffix);
				}
				catch (IndexOutOfBoundsException e)
				{
					ErrorLogger.getInstance().logError(e);
				}
			}
		}
		if ((addrWithoutSuffix != null && addrWithoutSuffix.contains(TITLE_DELIMITER)))
		{
			// Sets the city field that getAddressSubtitle reads below; a lone "/" makes the
			// indexes equal, and the read is logged and skipped.
			int from = addrWithoutSuffix.indexOf(TITLE_DELIMITER);
			int to = addrWithoutSuffix.lastIndexOf(TITLE_DELIMITER);

			if ((from > -1 && to > -1))
			{
				try
				{
					city = addrWithoutSuffix.substring(from + 1, to);
				}
				catch (IndexOutOfBoundsException e)
				{
					ErrorLogger.getInstance().logError(e);
				}
			}
		}
		if ((addrWithoutSuffix != null && !addrWithoutSuffix.isEmpty()))
		{
			// для точки подачи берём часть после "*"
			if (tripPointType == AddressAfterCreating.TripPointType.DEPARTURE)
			{
				// addrFromArrivalAreas keeps the "*" and everything after it, e.g. "*entr 3"; its
				// "*" marks are removed before it is appended.
				if (addrWithoutSuffix.contains(ADDRESS_DELIMITER))
				{
					int from = addrWithoutSuffix.indexOf(ADDRESS_DELIMITER);
					if (from != -1)
					{
						try
						{
							addrFromArrivalAreas = addrWithoutSuffix.substring(from).trim();
						}
						catch (IndexOutOfBoundsException e)
						{
							ErrorLogger.getInstance().logError(e);
						}
					}
				}
			}
		}

		// mainLine is cut from the full tmAddress, not from the stripped copy above, and an empty
		// one yields the empty-address string resource. Getting past that return means tmAddress
		// is non-null, which the indexOf calls further down depend on.
		String mainLine = getAddressWithoutSuffix();

		if (TextUtils.isEmpty(mainLine))
		{
			return ObsavanApplication.instance().getString(R.string.orders_activity_empty_address);
		}

		String subLine = getAddressSubtitle();

		if (!TextUtils.isEmpty(subLine))
		{

			// Убираем из адреса часть с городом
			String beforeReplace = "";

			// The city part is removed in one of three ways: every "(…)" group, every "/…/" with
			// an optional comma after it, or everything from the first occurrence of the subtitle
			// on; if none applies, beforeReplace stays empty.
			if (containsParenthesis(mainLine))
			{
				beforeReplace = mainLine != null ? mainLine.replaceAll("\\([^()]+\\)", "").trim() : "";
			}
			else if (containsSlashes(mainLine))
			{
				beforeReplace = mainLine != null ? mainLine.replaceAll("/[^/]+/,?", "").trim() : "";
			}
			else
			{
				if (mainLine != null && mainLine.contains(subLine))
				{
					int startIndex = mainLine.indexOf(subLine);
					if (startIndex != -1)
					{
						try
						{
							beforeReplace = mainLine.substring(0, startIndex).trim();
						}
						catch (IndexOutOfBoundsException e)
						{
							ErrorLogger.getInstance().logError(e);
						}
					}
					else
					{
						if (mainLine.lastIndexOf(",") != mainLine.indexOf(","))
						{
							startIndex = mainLine.indexOf(",") + 1;
							int endIndex = mainLine.lastIndexOf(",");
							try
							{
								beforeReplace = mainLine.substring(startIndex, endIndex).trim();
							}
							catch (IndexOutOfBoundsException e)
							{
								ErrorLogger.getInstance().logError(e);
							}
						}
					}
				}
			}

			if (!TextUtils.isEmpty(addrFromArrivalAreas))
			{
				if (addrFromArrivalAreas != null && addrFromArrivalAreas.contains(ADDRESS_DELIMITER))
				{
					addrFromArrivalAreas = addrFromArrivalAreas.replaceAll("\\" + ADDRESS_DELIMITER, "");
				}

				// If beforeReplace already ends with the visible part of delimiter, only its
				// whitespace is added: with ", " a text ending in "5," gets " entr 3" rather than
				// ", entr 3".
				if (!beforeReplace.endsWith(delimiter.trim()))
				{
					beforeReplace += (delimiter + addrFromArrivalAreas);
				}
				else
				{
					beforeReplace += (delimiter.replace(delimiter.trim(), "") + addrFromArrivalAreas);
				}

			}
			else if (!TextUtils.isEmpty(tmEntrance) && tripPointType == AddressAfterCreating.TripPointType.DEPARTURE)
			{

				// Without a "*" suffix, departures append tmEntrance instead, first removing it
				// from the end so it is not repeated.
				if (beforeReplace.endsWith(tmEntrance))
				{
					try
					{
						beforeReplace = beforeReplace.substring(0, beforeReplace.length() - tmEntrance.length());
					}
					catch (IndexOutOfBoundsException e)
					{
						ErrorLogger.getInstance().logError(e);
					}
				}

				if (!beforeReplace.endsWith(delimiter.trim()))
				{
					beforeReplace += (delimiter + tmEntrance);
				}
				else
				{
					beforeReplace += (delimiter.replace(delimiter.trim(), "") + tmEntrance);
				}
			}

			// Text between the first and last "*" of tmAddress is added after ", " unless already
			// present; a single "*" gives equal indexes and adds nothing.
			int from = this.tmAddress.indexOf(ADDRESS_DELIMITER);
			int to = this.tmAddress.lastIndexOf(ADDRESS_DELIMITER);

			if (beforeReplace != null && (from > -1 && to > -1) && from != to)
			{
				// добавляем текст между первой и последней "*", если его ещё нет
				try
				{
					String nextK = this.tmAddress.substring(from + 1, to);
					if (!TextUtils.isEmpty(nextK))
					{
						if (!beforeReplace.contains(nextK))
						{
							beforeReplace += (", " + nextK);
						}
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					ErrorLogger.getInstance().logError(e);
				}
			}

			// Cleanup runs in this order: trim, then removeEndingComma drops a trailing comma and
			// any "~…~" span, then cleanAddressString filters characters and tightens spacing.
			return cleanAddressString(removeEndingComma(beforeReplace.trim()));
		}

		// With no subtitle the main line is kept whole, and only the departure suffix is appended
		// with the same delimiter rule as above.
		if (!TextUtils.isEmpty(addrFromArrivalAreas))
		{
			if (addrFromArrivalAreas != null && addrFromArrivalAreas.contains(ADDRESS_DELIMITER))
			{
				addrFromArrivalAreas = addrFromArrivalAreas.replaceAll("\\" + ADDRESS_DELIMITER, "");
			}

			if (!mainLine.endsWith(delimiter.trim()))
			{
				mainLine += (delimiter + addrFromArrivalAreas);
			}
			else if (addrFromArrivalAreas != null)
			{
				String clearNumFromArrivalAreas = addrFromArrivalAreas.replace(ADDRESS_DELIMITER, "");
				mainLine += (delimiter.replace(delimiter.trim(), "") + clearNumFromArrivalAreas);
			}
		}

		return mainLine;
	}

	public static boolean addressContainsCity(String address, String findStr)
	{
		// First test: equal trimmed lengths and, once whitespace, ".", ",", "/" and "-" are
		// removed, the same non-empty text ignoring case, so "St-Louis" matches "St Louis".
		if (address != null && findStr != null && address.trim().length() == findStr.trim().length())
		{
			// пустые строки после очистки не считаем совпадением
			String putBuffer = address.replaceAll("[\\s.,/-]", "");
			String saveBuffer = findStr.replaceAll("[\\s.,/-]", "");
			if (!putBuffer.equals("") && !saveBuffer.equals("") && putBuffer.equalsIgnoreCase(saveBuffer))
			{
				return true;
			}
		}

		if (TextUtils.isEmpty(address) || TextUtils.isEmpty(findStr))
		{
			return false;
		}

		if (address != null)
		{
			// ищем строку с городом
			address = address.replaceAll("[,()/]", "");
			// Second test: after ",", "(", ")" and "/" are removed, any whitespace-separated word
			// of the address that equals findStr ignoring case counts, so "Springfield, Main St 5"
			// contains "springfield". A multi-word findStr can pass only the first test.
			StringTokenizer tokens = new StringTokenizer(address);

			while (tokens.hasMoreElements())
			{
				String t = tokens.nextToken().trim();
				if (t.equalsIgnoreCase(findStr))
				{
					return true;
				}
			}
		}
		return false;
	}
}
