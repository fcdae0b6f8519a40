/*
 * Filters, trims and orders geocoding suggestions using settings held in static fields. The static
 * block calls loadSettings once when the class is first used. The filter methods read its flags
 * and lists, so loadSettings must be called again after settings or the selected city change.
 * createSuggestionComparator works out the query forms, the city priority list and the device
 * location once, then returns a comparator that hands each pair to compareSuggestions.
 * compareSuggestions caches derived keys in each address's sortInfo, so repeated comparisons
 * during a sort reuse them. Every filter except filterByStreetSearch logs its input and output
 * counts through ErrorLogger.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.internal;

import geo.GeoCoordinate;
import app.geocoding.GeocodingManager;
import app.location.LocationStore;
import logging.ErrorLogger;
import app.order.OrderFacade;
import app.map.descriptor.PointFocus;
import app.order2.OrderSettings;
import app.vtm.selection.VtmCityManager;

import android.location.Location;
import android.text.TextUtils;

import com.zenrenix.obsavan.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.obsavan.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.obsavan.provider.geocoding_provider.models.HeuristicAddress;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddressAllaLin;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.GeoUtils;
import com.zenrenix.obsavan.utils.ICoordinated;
import com.zenrenix.obsavan.utils.ITitled;
import com.zenrenix.obsavan.utils.NumberUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Утилиты для сортировки/фильтрации адресов.
 */
public abstract class AddressSortHelper {

    /**
     * Removes every character that \p{Alnum}, whitespace or a hyphen does not match;
     * normalizeTitle and the city part of buildSortKey both use it.
     */
    public final static Pattern NON_ALPHANUMERIC_PATTERN = Pattern.compile("[^\\p{Alnum}\\s-]");
    public final static Pattern MULTIPLE_SPACES_PATTERN = Pattern.compile("\\s{2,}");
    /**
     * Matches only a whole string made of a lowercase run followed by an uppercase letter and
     * anything after it, e.g. "mainStreet" gives groups "main" and "Street".
     */
    public final static Pattern LOWER_UPPER_SPLIT_PATTERN = Pattern.compile("^(\\p{Ll}+)(\\p{Lu}+.*)$");
    /**
     * The lazy group takes the shortest non-empty prefix before the first run of digits, e.g.
     * "Lenina 12" gives "Lenina ". A string made only of digits with nothing before them does not
     * match.
     */
    public final static Pattern HOUSE_NUMBER_PREFIX_PATTERN = Pattern.compile("^(.+?)[\\d]+");
    /**
     * Splits titles and queries into word tokens at each non-word character; adjacent separators
     * produce empty tokens, and split with limit 0 drops only the trailing empty ones.
     */
    public final static Pattern NON_WORD_PATTERN = Pattern.compile("[\\W]");
    /**
     * Splits a title on single spaces, so double spaces yield empty aliases, which the startsWith
     * checks in compareSuggestions cannot match.
     */
    public final static Pattern SPACE_PATTERN = Pattern.compile(" ");

    /**
     * Filled from the unrecognized-required-addresses setting; isCoordinateAcceptable reads it
     * when onlyAddressesWithName is true.
     */
    public static boolean preferLocalAddresses;
    /**
     * Filled from the unrecognized-optional-addresses setting; isCoordinateAcceptable reads it
     * when onlyAddressesWithName is false.
     */
    public static boolean includeNonLocalAddresses;
    /**
     * Lets isTitleAcceptable pass addresses with an empty title when topProvider is true.
     */
    public static boolean includeUntitledAddresses;
    /**
     * When false, filterByCityAndStreet does not require the found city to be in cityNames; it
     * still requires that some city is found.
     */
    public static boolean cityFilterEnabled;
    /**
     * When true, filterByCityAndStreet also requires the street to contain the query, and
     * compareSuggestions skips its first tier, which matches titles against the query core.
     */
    public static boolean streetFilterEnabled;

    /**
     * Priority cities plus the selected city, built by loadCityNames; when this list is empty,
     * filterByCityAndStreet returns an empty list.
     */
    public static ArrayList cityNames;
    /**
     * Filled from AddressParser.getCityNames(). removeStopWords drops query tokens found here, and
     * filterByHeuristicCity keeps only addresses whose city is listed here.
     */
    public static ArrayList<String> stopWords;

    static {
        // Runs once on class initialization, so the statics hold values before any filter or
        // comparator uses them.
        loadSettings();
    }

    /**
     * Because && binds tighter than ||, this is true when the coordinate exists and has
     * coordinates, or when the caller flags a street or placeId address, or when the setting for
     * the required or optional case allows it. Example: no coordinates, not a street,
     * onlyAddressesWithName true and preferLocalAddresses false gives false.
     */
    public static boolean isCoordinateAcceptable(ICoordinated coordinate, boolean onlyAddressesWithName, boolean addressWithCityOrStreet) {
        return coordinate != null && coordinate.withCoordinates() ||
                //адреса с улицей или placeId пропускаем без проверки координат
                addressWithCityOrStreet || ((onlyAddressesWithName && preferLocalAddresses) || (!onlyAddressesWithName && includeNonLocalAddresses));
    }

    /**
     * Сравнение очередности вывода
     *
     * @param name, otherName - имена городов, которые надо сравнить
     * @param cityOrder       - список очередности вывода
     * @return -1 если name выше чем otherName, 1 если name ниже чем otherName, иначе результат сравнения имен без учета регистра
     */
    public static int compareCityPriority(HeuristicAddress point, CityInfo selectedCity, ArrayList cityOrder, String name, String otherName) {
        // Ranks two city names in tiers, moving on only while the result is 0: a name equal to the
        // city parsed from the query comes first, then one equal to the selected city, then
        // position in cityOrder, and finally case-insensitive alphabetical order.
        int comparison = 0;
        if (point != null && point.getCity() != null && !point.getCity().equals("")) {
            if (name.equalsIgnoreCase(point.getCity())) {
                comparison = -1;
            }
            if (otherName.equalsIgnoreCase(point.getCity())) {
                comparison = 1;
            }
        }
        if (comparison == 0 && selectedCity != null && selectedCity.getName() != null) {
            if (name.equalsIgnoreCase(selectedCity.getName())) {
                comparison = -1;
            }
            if (otherName.equalsIgnoreCase(selectedCity.getName())) {
                comparison = 1;
            }
        }
        // indexOf uses case-sensitive equals, which is why collectCityCandidates passes uppercased
        // names and an uppercased list. Example with order [OMSK, TOMSK]: "TOMSK" against "KAZAN"
        // gives -1 because only TOMSK is listed. If neither name is listed, both indexes are -1
        // and the names fall through to alphabetical order.
        if (comparison == 0 && cityOrder.size() > 0) {
            int nameOrderIndex = cityOrder.indexOf(name);
            int otherNameOrderIndex = cityOrder.indexOf(otherName);
            if (nameOrderIndex != -1 && otherNameOrderIndex == -1) {
                comparison = -1;
            } else if (otherNameOrderIndex != -1 && nameOrderIndex == -1) {
                comparison = 1;
            } else if (nameOrderIndex < otherNameOrderIndex) {
                comparison = -1;
            } else if (nameOrderIndex > otherNameOrderIndex) {
                comparison = 1;
            }
        }
        if (comparison == 0) {
            comparison = name.compareToIgnoreCase(otherName);
        }
        return comparison;
    }

    /**
     * Orders two suggestions by tiers, each tried only while comp is still 0. As called from
     * createSuggestionComparator, number is the uppercased query core, searchQuery is the raw
     * query, searchQueryNorm is its normalized lowercase form and query is that form uppercased.
     * The tiers are: core match in the title, city priority, exact key match, exact title match,
     * word-prefix match, positions of query words, address type ordinal, then title. Derived
     * strings are stored in sortInfo on first use and reused afterwards, including by later
     * comparators.
     */
    public static int compareSuggestions(String number, ArrayList cityOrder, String searchQuery, String searchQueryNorm, String query, Location gps, String[] queryWords, SuggestedAddress a, SuggestedAddress b) {

        // The exception leaves Collections.sort at once, so a sort in progress is abandoned and
        // the list may be left partly reordered.
        if (GeocodingManager.getInstance().isReverseGeoEnabled()) {
            throw new SearchCanceledException();
        }
        // sortInfo is created lazily; each of its fields is computed once and never recomputed
        // here, so all comparisons of one address see the same keys.
        if (a.sortInfo == null) {
            a.sortInfo = new SuggestedAddress.SortInfo();
        }
        if (b.sortInfo == null) {
            b.sortInfo = new SuggestedAddress.SortInfo();
        }
        int comp = 0;

        //сначала адреса, название которых начинается с ядра запроса или содержит его
        if (!streetFilterEnabled) {
            if (a.sortInfo.district == null) {
                a.sortInfo.district = normalizeTitle(a.getTitle()).toUpperCase().trim();
            }

            if (b.sortInfo.district == null) {
                b.sortInfo.district = normalizeTitle(b.getTitle()).toUpperCase().trim();
            }

            if (a.sortInfo.district.startsWith(number) && !b.sortInfo.district.startsWith(number)) {
                comp = -1;
            } else if (!a.sortInfo.district.startsWith(number) && b.sortInfo.district.startsWith(number)) {
                comp = 1;
            }

            // When both titles start with the core, or neither does, a title that only contains
            // the core still beats one that lacks it.
            if (comp == 0) {
                if (a.sortInfo.district.contains(number) && !b.sortInfo.district.contains(number)) {
                    comp = -1;
                } else if (!a.sortInfo.district.contains(number) && b.sortInfo.district.contains(number)) {
                    comp = 1;
                }
            }

        }

        //сравниваем по очередности городов :)
        if (comp == 0) {
            // secondaryName is the comparable title with ignored words removed; buildSortKey later
            // reuses it as the street part of its keys.
            if (a.sortInfo.secondaryName == null) {
                a.sortInfo.secondaryName = AddressParser.removeIgnoredWords(a.getComparableTitle());
            }
            if (b.sortInfo.secondaryName == null) {
                b.sortInfo.secondaryName = AddressParser.removeIgnoredWords(b.getComparableTitle());
            }
            // City priority is applied only when both addresses keep a non-empty name after
            // ignored words are removed.
            if (a.sortInfo.secondaryName != null && !a.sortInfo.secondaryName.isEmpty()
                    && b.sortInfo.secondaryName != null && !b.sortInfo.secondaryName.isEmpty()) {
                comp = compareByCityName(cityOrder, a, b);
            }
        }

        if (comp == 0) {
            //Теперь все проверки проверяют совпадения с поисковым запросом
            if (searchQuery != null && !searchQuery.isEmpty()) {
                // zone is the street-first key "name house city" in lower case. Example: name
                // "lenina", house "5", city "Omsk" gives "lenina 5 omsk", which equals the
                // normalized query "lenina 5 omsk" and sorts that address first. The key is not
                // trimmed, so an empty city leaves a trailing space that no trimmed query can
                // equal.
                if (a.sortInfo.zone == null) {
                    a.sortInfo.zone = buildSortKey(a, false);
                }
                if (b.sortInfo.zone == null) {
                    b.sortInfo.zone = buildSortKey(b, false);
                }
                if (a.sortInfo.zone.equals(searchQueryNorm) && !b.sortInfo.zone.equals(searchQueryNorm)) {
                    comp = -1;
                } else if (!a.sortInfo.zone.equals(searchQueryNorm) && b.sortInfo.zone.equals(searchQueryNorm)) {
                    comp = 1;
                }

                if (comp == 0) {
                    // building is the city-first key "city name house", checked only when the
                    // street-first key did not decide.
                    if (a.sortInfo.building == null) {
                        a.sortInfo.building = buildSortKey(a, true);
                    }
                    if (b.sortInfo.building == null) {
                        b.sortInfo.building = buildSortKey(b, true);
                    }

                    if (a.sortInfo.building.equals(searchQueryNorm) && !b.sortInfo.building.equals(searchQueryNorm)) {
                        comp = -1;
                    } else if (!a.sortInfo.building.equals(searchQueryNorm) && b.sortInfo.building.equals(searchQueryNorm)) {
                        comp = 1;
                    }
                }

                // district is still null here when streetFilterEnabled skipped the first tier; the
                // exact-title checks below need it.
                if (a.sortInfo.district == null) {
                    a.sortInfo.district = normalizeTitle(a.getTitle()).toUpperCase().trim();
                }

                if (b.sortInfo.district == null) {
                    b.sortInfo.district = normalizeTitle(b.getTitle()).toUpperCase().trim();
                }


                if (comp == 0) {
                    //для адресов 2ГИС учитываем тип объекта и расстояние до POI
                    if (a instanceof SuggestedAddressAllaLin && b instanceof SuggestedAddressAllaLin) {
                        SuggestedAddressAllaLin aAllaLin = (SuggestedAddressAllaLin) a;
                        SuggestedAddressAllaLin bAllaLin = (SuggestedAddressAllaLin) b;

                        if (a.sortInfo.district.equals(query) && !b.sortInfo.district.equals(query) && aAllaLin.getAllaLinAddressType() != SuggestedAddressAllaLin.AllaLinAddressType.STATION) {
                            comp = -1;
                        } else if (b.sortInfo.district.equals(query) && !a.sortInfo.district.equals(query) && bAllaLin.getAllaLinAddressType() != SuggestedAddressAllaLin.AllaLinAddressType.STATION) {
                            comp = 1;
                        } else if (a.sortInfo.district.equals(query) && b.sortInfo.district.equals(query)) {
                            if (aAllaLin.getAllaLinAddressType() != SuggestedAddressAllaLin.AllaLinAddressType.STATION && bAllaLin.getAllaLinAddressType() == SuggestedAddressAllaLin.AllaLinAddressType.STATION) {
                                comp = -1;
                            } else if (aAllaLin.getAllaLinAddressType() == SuggestedAddressAllaLin.AllaLinAddressType.STATION
                                    && bAllaLin.getAllaLinAddressType() != SuggestedAddressAllaLin.AllaLinAddressType.STATION) {
                                comp = 1;
                            }
                        } else if (aAllaLin.getPoi() != null && bAllaLin.getPoi() != null && gps != null && gps.getLatitude() != 0 && gps.getLongitude() != 0) {
                            // rating caches the haversine distance from the GPS fix. A value of 0
                            // means not yet computed, so a distance of exactly 0 is recomputed on
                            // each call and leaves the pair undecided by the check below.
                            if (a.sortInfo.rating == 0) {
                                a.sortInfo.rating = GeoUtils.haversineDistance(gps.getLatitude(), gps.getLongitude(), a.getLatitude(), a.getLongitude());
                            }

                            if (b.sortInfo.rating == 0) {
                                b.sortInfo.rating = GeoUtils.haversineDistance(gps.getLatitude(), gps.getLongitude(), b.getLatitude(), b.getLongitude());
                            }

                            if (a.sortInfo.rating != 0 && b.sortInfo.rating != 0) {
                                if (a.sortInfo.rating < b.sortInfo.rating) {
                                    comp = -1;
                                } else if (b.sortInfo.rating < a.sortInfo.rating) {
                                    comp = 1;
                                }
                            }
                        }
                    } else {
                        // For any other pair, only an exact match between the normalized uppercase
                        // title and the uppercase query decides.
                        if (a.sortInfo.district.equals(query) && !b.sortInfo.district.equals(query)) {
                            comp = -1;
                        } else if (b.sortInfo.district.equals(query) && !a.sortInfo.district.equals(query)) {
                            comp = 1;
                        }
                    }
                }

                // An address counts as matching when any space-separated word of its title starts
                // with the raw query in upper case or with the normalized uppercase query.
                // Example: title "Lenina street 5" and query "len" match through "LENINA".
                boolean aContainsAll = false;
                boolean bContainsAll = false;
                if (comp == 0) {
                    if (a.sortInfo.aliases == null) {
                        a.sortInfo.aliases = SPACE_PATTERN.split(a.getTitle(), 0);
                    }

                    for (String alias : a.sortInfo.aliases) {
                        if (alias != null && alias.toUpperCase().startsWith(searchQuery.toUpperCase())) {
                            aContainsAll = true;
                            break;
                        }
                    }

                    if (!aContainsAll) {
                        for (String alias : a.sortInfo.aliases) {
                            if (alias != null && alias.toUpperCase().startsWith(query)) {
                                aContainsAll = true;
                                break;
                            }
                        }
                    }

                    if (b.sortInfo.aliases == null) {
                        b.sortInfo.aliases = SPACE_PATTERN.split(b.getTitle(), 0);
                    }

                    for (String alias : b.sortInfo.aliases) {
                        if (alias != null && (alias.toUpperCase().startsWith(searchQuery.toUpperCase()) || alias.toUpperCase().startsWith(query))) {
                            bContainsAll = true;
                            break;
                        }
                    }
                }

                if (comp == 0) {
                    // Decision table for this tier: a matches and b does not gives -1 (outer
                    // else), b matches and a does not gives 1 (inner else). If both match, a
                    // STREET sorts first, and if neither is a street, a HOUSE sorts first. If
                    // neither matches, nothing is decided here.
                    if (!aContainsAll || bContainsAll) {
                        if (aContainsAll || !bContainsAll) {
                            if (aContainsAll && bContainsAll) {
                                //если оба адреса совпадают с запросом, поднимаем выше улицы
                                if (a.getAddressType() == SuggestedAddress.AddressType.STREET && b.getAddressType() != SuggestedAddress.AddressType.STREET) {
                                    comp = -1;
                                } else if (b.getAddressType() == SuggestedAddress.AddressType.STREET && a.getAddressType() != SuggestedAddress.AddressType.STREET) {
                                    comp = 1;
                                } else if (b.getAddressType() != SuggestedAddress.AddressType.STREET && a.getAddressType() != SuggestedAddress.AddressType.STREET) {
                                    //выводим наверх адреса-дома
                                    if (a.getAddressType() == SuggestedAddress.AddressType.HOUSE && b.getAddressType() != SuggestedAddress.AddressType.HOUSE) {
                                        comp = -1;
                                    } else if (b.getAddressType() == SuggestedAddress.AddressType.HOUSE && a.getAddressType() != SuggestedAddress.AddressType.HOUSE) {
                                        comp = 1;
                                    }
                                }
                            }
                        } else {
                            comp = 1;
                        }
                    } else {
                        comp = -1;
                    }

                    if (comp == 0) {
                        //сравниваем позиции слов запроса в названии до символа "/"
                        if (a.sortInfo.tags == null) {
                            int index = a.getTitle().indexOf("/");
                            String tmp = index != -1
                                    ? a.getTitle().substring(0, index).trim()
                                    : a.getTitle();
                            a.sortInfo.tags = NON_WORD_PATTERN.split(tmp, 0);
                        }
                        if (b.sortInfo.tags == null) {
                            int index = b.getTitle().indexOf("/");
                            String tmp = index != -1
                                    ? b.getTitle().substring(0, index).trim()
                                    : b.getTitle();
                            b.sortInfo.tags = NON_WORD_PATTERN.split(tmp, 0);
                        }

                        // The loop does not break, so the last query word found in both titles at
                        // different positions decides. Example: words [A, B] with A at 0 in a and
                        // 2 in b (gives -1), then B at 3 in a and 1 in b, gives a final result of
                        // 1. Words missing from either title are skipped.
                        for (String word : queryWords) {
                            Integer aIndex = indexOfWord(a.sortInfo.tags, word);
                            Integer bIndex = indexOfWord(b.sortInfo.tags, word);
                            if (aIndex != null && bIndex != null) {
                                if (aIndex < bIndex) {
                                    comp = -1;
                                } else if (bIndex < aIndex) {
                                    comp = 1;
                                }
                            }
                        }
                    }
                }
                // Typed addresses sort before untyped ones; between two typed addresses the lower
                // enum ordinal comes first.
                if (comp == 0 && a.getAddressType() != null && b.getAddressType() == null) {
                    comp = -1;
                } else if (comp == 0 && a.getAddressType() == null && b.getAddressType() != null) {
                    comp = 1;
                } else if (comp == 0 && a.getAddressType() != null && b.getAddressType() != null) {
                    if (a.getAddressType().ordinal() < b.getAddressType().ordinal()) {
                        comp = -1;
                    } else if (a.getAddressType().ordinal() > b.getAddressType().ordinal()) {
                        comp = 1;
                    }
                }
                // Case-insensitive title order; titles that differ only in case still compare as 0
                // here.
                if (comp == 0) {
                    String aTitle = a.getTitle();
                    String bTitle = b.getTitle();
                    if (aTitle.compareToIgnoreCase(bTitle) > 0) {
                        comp = 1;
                    } else if (aTitle.compareToIgnoreCase(bTitle) < 0) {
                        comp = -1;
                    }
                }
                //избавляемся от не стабильного сравнения адресов с одинаковым title.
                if (comp == 0) {
                    if (a.getTitle().length() < b.getTitle().length()) {
                        return -1;
                    }
                    if (b.getTitle().length() < a.getTitle().length()) {
                        return 1;
                    }
                }
            }
        }
        return comp;
    }

    /**
     * Sorts nearest first by the distance from each address to position; only exactly equal
     * distances give 0.
     */
    public static int compareByDistance(GeoPosition position, SuggestedAddress a, SuggestedAddress b) {
        double d0 = distanceMeters(a.getLatitude(), a.getLongitude(), position.getLatitude(), position.getLongitude());
        double d1 = distanceMeters(b.getLatitude(), b.getLongitude(), position.getLatitude(), position.getLongitude());
        return d0 == d1
                ? 0
                : d0 > d1 ? 1 : -1;
    }

    /**
     * Splits on StringTokenizer's default whitespace delimiters, drops tokens equal ignoring case
     * to any entry of stopWords, and rejoins the rest with single spaces. Example: "Omsk Lenina 5"
     * with "omsk" in stopWords gives "Lenina 5". Null or empty input gives "".
     */
    public static String removeStopWords(String query) {
        String res = "";
        if (query != null && !query.isEmpty()) {
            StringTokenizer st = new StringTokenizer(query);
            StringBuilder sb = new StringBuilder();
            while (st.hasMoreElements()) {
                String tmp = st.nextToken().trim();
                if (!listContainsIgnoreCase(stopWords, tmp)) {
                    sb.append(tmp).append(" ");
                }
            }
            res = sb.toString().trim();
        }
        return res;
    }

    public static ArrayList sortByDistance(final GeoPosition position, ArrayList addresses) {
        // Sorts the given list in place and returns the same instance; every element must be a
        // SuggestedAddress or the cast fails.
        Collections.sort(addresses, (a, b) -> compareByDistance(position, (SuggestedAddress) a, (SuggestedAddress) b));
        return addresses;
    }

    /**
     * Inserts one space where a leading lowercase run meets an uppercase letter, e.g. "mainStreet"
     * becomes "main Street". Strings that do not match the whole pattern, such as "main street" or
     * "MainStreet", are returned unchanged, and null is returned as null.
     */
    public static String insertSpaceAtCaseBoundary(String s) {
        String res = s;
        if (s != null && !s.isEmpty()) {
            Matcher matcher = LOWER_UPPER_SPLIT_PATTERN.matcher(s);
            if (matcher.find() && matcher.groupCount() == 2) {
                String part1 = matcher.group(1);
                String part2 = matcher.group(2);
                if (part1 != null && part2 != null) {
                    res = part1 + " " + part2;
                }
            }
        }
        return res;
    }

    /**
     * Null stays null, and an empty list or one no longer than the limit is returned as the same
     * instance. Only a longer list is copied, keeping its first limit items: with a limit of 10
     * and 25 items the result has 10 items. A limit of 0 or less yields an empty new list.
     */
    public static ArrayList truncateToLimit(ArrayList addresses) {
        ArrayList list;

        if (addresses != null) {
            if (addresses.isEmpty()) {
                list = addresses;
            } else {
                list = new ArrayList();
                int limit = GeocodingSettings.getMaxSearchedItemsCount();
                int total = addresses.size();
                int copyCount = Math.min(limit, total);
                if (total > limit) {
                    for (int i = 0; i < copyCount; i++) list.add(addresses.get(i));
                } else {
                    list = addresses;
                }
            }
        } else {
            list = null;
        }
        return list;
    }

    /**
     * Расстояние между двумя координатами.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        // Wraps both pairs in GeoCoordinate and returns GeoCoordinate.distanceTo, in whatever unit
        // that method uses.
        return pointDistance(new GeoCoordinate(lat1, lon1), new GeoCoordinate(lat2, lon2));
    }

    public static double pointDistance(GeoCoordinate p1, GeoCoordinate p2) {
        return p1.distanceTo(p2);
    }

    /**
     * Strips characters that NON_ALPHANUMERIC_PATTERN matches, lowercases, collapses runs of
     * whitespace into one space and trims. Example: "Lenina St., 5!" becomes "lenina st 5". Null
     * or empty input gives "".
     */
    public static String normalizeTitle(final String title) {
        String res = "";

        if (title == null || title.isEmpty()) {
            return res;
        }

        res = NON_ALPHANUMERIC_PATTERN.matcher(title).replaceAll("");
        res = res.toLowerCase();
        res = MULTIPLE_SPACES_PATTERN.matcher(res).replaceAll(" ");
        res = res.trim();

        return res;
    }

    /**
     * Сравнение очередности вывода
     *
     * @param a    - адрес подсказки A
     * @param b    - адрес подсказки B
     * @param cIds - список очередности вывода
     * @return -1 если город a выше города b, 1 если ниже, иначе 0
     */
    public static int compareByCityName(ArrayList cIds, SuggestedAddress a, SuggestedAddress b) {
        // primaryName is the address city with ignored words removed, cached in sortInfo. A
        // missing city loses to a non-empty one. When both are present, a name listed in cIds
        // (looked up in upper case) beats an unlisted one, and a lower index wins. Example with
        // [OMSK, TOMSK]: a in Tomsk and b in Omsk gives 1. Two unlisted cities give 0.
        int rank = 0;
        if (a.sortInfo.primaryName == null) {
            a.sortInfo.primaryName = AddressParser.removeIgnoredWords(a.getCity());
        }
        if (b.sortInfo.primaryName == null) {
            b.sortInfo.primaryName = AddressParser.removeIgnoredWords(b.getCity());
        }
        if (a.sortInfo.primaryName == null && b.sortInfo.primaryName != null && !b.sortInfo.primaryName.equals(""))
            rank = 1; //id1 не указан, а id2 - указан.
        else if (b.sortInfo.primaryName == null && a.sortInfo.primaryName != null && !a.sortInfo.primaryName.equals("")) {
            rank = -1; //id1 указан, а id2 - не указан.
        } else if (a.sortInfo.primaryName != null && b.sortInfo.primaryName != null) {
            if (cIds != null && cIds.size() > 0) {
                int ind1 = cIds.indexOf(a.sortInfo.primaryName.toUpperCase());
                int ind2 = cIds.indexOf(b.sortInfo.primaryName.toUpperCase());
                if (ind1 != -1 && ind2 == -1) {
                    rank = -1; //id1 в списке, а id2 - нет.
                } else if (ind2 != -1 && ind1 == -1) {
                    rank = 1; //id1 не в списке, а id2 - в списке.
                } else if ((ind1 != -1) && (ind1 > ind2)) {
                    rank = 1; //ниже по списку.
                } else if ((ind2 != -1) && (ind2 > ind1)) {
                    rank = -1; //выше по списку.
                }
            }
        }
        return rank;
    }

    /**
     * Items are cast to String and compared ignoring case with the trimmed query; the items
     * themselves are not trimmed. A null list, a null query or an empty query gives false.
     */
    public static boolean listContainsIgnoreCase(List list, String query) {
        boolean res = false;

        if (list != null && query != null && !query.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                String sItem = (String) list.get(i);
                if (sItem != null && sItem.equalsIgnoreCase(query.trim())) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Character.isDigit also accepts non-ASCII decimal digits; null or empty input gives false.
     */
    public static boolean containsDigit(String query) {
        boolean res = false;
        if (query != null && !query.isEmpty()) {
            for (char item : query.toCharArray()) {
                res = Character.isDigit(item);
                if (res) {
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Формирует кодовое название адреса для сортировки.
     *
     * @param address     адрес
     * @param withoutCity true - город в начале ключа, false - город в конце ключа
     */
    public static String buildSortKey(SuggestedAddress address, boolean withoutCity) {
        // The name part is the cached secondaryName when there is one, else the normalized street.
        // The city has only punctuation stripped, and the house is used as given. Missing parts
        // leave double spaces, which are collapsed. A null address gives "".
        if (address == null) {
            return "";
        }
        String res, name = address.sortInfo != null && address.sortInfo.secondaryName != null
                ? address.sortInfo.secondaryName
                : normalizeTitle(address.getStreet());
        String city = address.getCity() != null
                ? NON_ALPHANUMERIC_PATTERN.matcher(address.getCity()).replaceAll("")
                : "";

        if (withoutCity) {
            res = city + " " + name + " " + (address.getHouse() != null ? address.getHouse() : "");
            res = res.toLowerCase();
            res = MULTIPLE_SPACES_PATTERN.matcher(res).replaceAll(" ");
        } else {
            res = name + " " + (address.getHouse() != null ? address.getHouse() : "") + " " + city;
            res = res.toLowerCase();
            res = MULTIPLE_SPACES_PATTERN.matcher(res).replaceAll(" ");
        }
        return res;
    }

    /**
     * Фильтрация адресов по выбранному городу и улице.
     *
     * @param addresses исходный список на фильтрацию.
     * @param query     действительная строка запроса.
     * @return новый список после прохождения фильтра.
     */
    public static ArrayList filterByCityAndStreet(List addresses, String query) {
        // When cityNames is empty, nothing passes and an empty list is returned. The city is
        // looked up in the subtitle first, then in the city field. An address with no city found
        // is dropped even when both filters are off. The contains check skips duplicates by
        // equals. Each kept address has its street rewritten in place through
        // insertSpaceAtCaseBoundary, so the input objects change.
        ArrayList res = new ArrayList();
        if (!cityNames.isEmpty()) {
            String city;
            for (Object o : addresses) {
                SuggestedAddress address = (SuggestedAddress) o;
                if (address != null) {
                    city = AddressParser.findCityInAddress(address.getSubtitle());
                    if (city == null) {
                        city = AddressParser.findCityInAddress(address.getCity());
                    }
                    if (city != null && !city.isEmpty()) {
                        if ((!cityFilterEnabled || listContainsIgnoreCase(cityNames, city))
                                && (!streetFilterEnabled || address.getStreet().toUpperCase().contains(query.toUpperCase()))) {
                            if (!res.contains(address)) {
                                res.add(address);
                                address.setStreet(insertSpaceAtCaseBoundary(address.getStreet()));
                            }
                        }
                    }
                }
            }
        }
        String msg = String.format(Locale.US, "Включена фильтрация по выбранному городу, "
                + "всего адресов %1$d, из них прошли фильтр %2$d", addresses.size(), res.size());
        ErrorLogger.getInstance().addInfo(AddressSortHelper.class, "SORT_INFO", msg);
        return res;
    }

    /**
     * Фильтрация адресов по типу. Адреса без типа проходят фильтр.
     *
     * @param addresses исходный список на фильтрацию.
     * @return исходный список, если он null или типы не заданы, иначе новый список.
     */
    public static ArrayList filterByAddressType(ArrayList addresses, SuggestedAddress.AddressType... addressTypes) {
        // Returns the input itself when it is null or no types are given. Otherwise it returns a
        // new list holding untyped addresses and those of the listed types.
        if (addresses != null && addressTypes.length != 0) {
            ArrayList res = new ArrayList();

            List<SuggestedAddress.AddressType> allowedTypesList = Collections.unmodifiableList(Arrays.asList(addressTypes));

            for (SuggestedAddress address : (ArrayList<SuggestedAddress>) addresses) {
                if (address.getAddressType() == null || allowedTypesList.contains(address.getAddressType())) {
                    res.add(address);
                }
            }

            String msg = String.format(Locale.US, "Фильтрация по типу адреса, всего адресов %1$d, из них прошли фильтр %2$d", addresses.size(), res.size());
            ErrorLogger.getInstance().addInfo(AddressSortHelper.class, "SORT_INFO", msg);

            return res;
        }
        return addresses;
    }

    /**
     * Фильтрация адресов без явного названия.
     *
     * @param addresses исходный список на фильтрацию.
     * @param topProvider true - применять правила для обязательных адресов
     * @return новый список после прохождения фильтра.
     */
    public static ArrayList filterEmptyTitles(ArrayList addresses, boolean topProvider) {
        // When topProvider is false, the input list itself is returned and the logged counts are
        // equal. When it is true, an address passes if it has a non-empty title or
        // includeUntitledAddresses is set.
        ArrayList res = new ArrayList();
        if (topProvider) {
            for (SuggestedAddress address : (ArrayList<SuggestedAddress>) addresses) {
                if (isTitleAcceptable(address, true)) {
                    res.add(address);
                }
            }
        } else {
            res = addresses;
        }
        String msg = String.format(Locale.US, "Фильтрация по пустому тайтлу адреса, всего адресов %1$d, из них прошли фильтр %2$d", addresses.size(), res.size());
        ErrorLogger.getInstance().addInfo(AddressSortHelper.class, "SORT_INFO", msg);
        return res;
    }

    /**
     * Фильтрация в зависимости от распознанности точек.
     *
     * @param addresses исходный список на фильтрацию.
     * @param topProvider true - применять правила для обязательных адресов
     * @return новый список после прохождения фильтра.
     */
    public static ArrayList filterRecognized(ArrayList addresses, boolean topProvider) {
        // Street addresses and those with a placeId always pass. Others pass if they have
        // coordinates or the setting for the required or optional case allows them. The result is
        // always a new list.
        ArrayList res = new ArrayList();
        for (SuggestedAddress address : (ArrayList<SuggestedAddress>) addresses) {
            if (isCoordinateAcceptable(address, topProvider, address.isStreetAddress() || address.hasPlaceId())) {
                res.add(address);
            }
        }

        String msg = String.format(Locale.US, "Фильтрация по распознанности адреса, всего адресов %1$d, из них прошли фильтр %2$d", addresses.size(), res.size());
        ErrorLogger.getInstance().addInfo(AddressSortHelper.class, "SORT_INFO", msg);
        return res;
    }

    /**
     * Фильтрация по правилам обязательных полей адреса в зависимости от маршрута.
     *
     * @param addresses исходный список.
     * @return новый список после прохождения фильтра.
     */
    public static ArrayList filterByRouteMode(ArrayList addresses, PointFocus questionPointFocus) {
        // Only an ARRIVAL point with the map disabled uses the optional-address rules. Every other
        // case uses the required-address rules, under which titles are filtered before
        // recognition.
        boolean topProvider = true;
        if (questionPointFocus.equals(PointFocus.ARRIVAL) && OrderFacade.getInstance().isMapEnabled() == false) {
            topProvider = false;
        }

        return filterRecognized(filterEmptyTitles(addresses, topProvider), topProvider);
    }

    /**
     * Фильтрация адресов по выбранному городу.
     *
     * @param addresses исходный список на фильтрацию.
     * @param city      выбранный город.
     * @return новый список после прохождения фильтра.
     */
    public static ArrayList filterByCity(List addresses, String city) {
        // Only the city found in the subtitle is compared, with no fallback to the city field. A
        // null or empty city lets nothing pass, and the empty list is still logged.
        ArrayList res = new ArrayList();
        for (Object o : addresses) {
            SuggestedAddress address = (SuggestedAddress) o;
            if (city != null && !city.isEmpty() && city.equalsIgnoreCase(AddressParser.findCityInAddress(address.getSubtitle()))) {
                res.add(address);
            }
        }

        String msg = String.format(Locale.US, "Включена фильтрация по городу %1$s, всего адресов %2$d, из них прошли фильтр %3$d",
                city, addresses.size(), res.size());
        ErrorLogger.getInstance().addInfo(AddressSortHelper.class, "SORT_INFO", msg);
        return res;
    }

    /**
     * Оставляет только адреса, у которых город и улица совпадают с заданными.
     *
     * @param addresses       исходный список на фильтрацию.
     * @param streetToCompare улица для фильтрации.
     * @return новый список после прохождения фильтра.
     */
    public static ArrayList filterByStreetSearch(ArrayList addresses, AddressForOnlyHousesSearch streetToCompare) {
        // Keeps addresses whose city matches the city name and whose street matches the original
        // street name of streetToCompare, both compared ignoring case.
        ArrayList addressesToReturn = new ArrayList<>();

        String selectedCityName = streetToCompare.getCityName();

        for (int i = 0; i < addresses.size(); i++) {
            SuggestedAddress suggestedAddress = (SuggestedAddress) addresses.get(i);

            if (suggestedAddress.getCity().equalsIgnoreCase(selectedCityName) &&
                    suggestedAddress.getStreet().equalsIgnoreCase(streetToCompare.getOriginalStreetName())) {
                addressesToReturn.add(suggestedAddress);
            }
        }

        return addressesToReturn;
    }

    /**
     * Keeps an address only if its city is listed in stopWords. When
     * HeuristicAddressHelper.isCityInAddress reports a city in the query, that city must also
     * equal the address city ignoring case. Null input gives an empty list.
     */
    public static ArrayList filterByHeuristicCity(ArrayList addresses, HeuristicAddress point, String searchQuery) {
        ArrayList filtered = new ArrayList();
        if (addresses != null) {
            for (SuggestedAddress address : (ArrayList<SuggestedAddress>) addresses) {
                if (listContainsIgnoreCase(stopWords, address.getCity())) {
                    if (!HeuristicAddressHelper.isCityInAddress(point, searchQuery) || point.getCity().equalsIgnoreCase(address.getCity())) {
                        filtered.add(address);
                    }
                }
            }
        }
        return filtered;
    }

    /**
     * Returns the first case-insensitive match position, or null when there is none or the input
     * is null or empty; compareSuggestions treats null as no decision.
     */
    public static Integer indexOfWord(String[] arr, String query) {
        Integer pos = null;
        if (arr != null && query != null && !query.isEmpty()) {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] != null && arr[i].equalsIgnoreCase(query)) {
                    pos = i;
                    break;
                }
            }
        }
        return pos;
    }

    /**
     * Appends the selected city's name to the list returned by getPriorityCityList, unless it is
     * null, empty or already present ignoring case. The same list object is returned.
     */
    public static ArrayList loadCityNames() {
        ArrayList cityNames = GeocodingSettings.getPriorityCityList();
        CityInfo defaultCity = VtmCityManager.getInstance().getSelectedCity();
        String defaultCityName = defaultCity != null
                ? defaultCity.getName()
                : null;
        if (!listContainsIgnoreCase(cityNames, defaultCityName)) {
            if (defaultCityName != null && !defaultCityName.isEmpty()) {
                cityNames.add(defaultCityName);
            }
        }
        return cityNames;
    }

    /**
     * Drops nulls, items of length 0 or 1 and items that NumberUtils2.isInteger accepts, and trims
     * the kept items. The length is checked before trimming. Example: ["LENINA", "5", "D"] gives
     * ["LENINA"].
     */
    public static String[] removeShortWords(String[] origArr) {
        List<String> resArr = new ArrayList<>();
        for (String item : origArr) {
            if (item != null) {
                if (item.length() > 1 && !NumberUtils2.isInteger(item)) {
                    resArr.add(item.trim());
                }
            }
        }
        return resArr.toArray(new String[]{});
    }

    public static ArrayList collectCityCandidates(List addresses, HeuristicAddress point) {
        // Gathers uppercase city names into a set, so names that differ only in case appear once.
        // The sources are the city parsed from the query, the selected city, the priority list and
        // each address's city with ignored words removed. The set is then sorted with
        // compareCityPriority.
        Set<String> cityCandidates = new HashSet<>();

        //Находим город в поисковом запросе
        if (point != null && point.getCity() != null && !point.getCity().equals("")) {
            cityCandidates.add(point.getCity().toUpperCase());
        }

        //Добавляем предустановленный
        CityInfo defaultCity = VtmCityManager.getInstance().getSelectedCity();
        if (defaultCity != null && defaultCity.getName() != null) {
            cityCandidates.add(defaultCity.getName().toUpperCase());
        }

        //Добавляем приоритетные города из настроек
        ArrayList<String> priorityCityTmp = new ArrayList<>();
        ArrayList<String> priorityCityList = GeocodingSettings.getPriorityCityList();
        // priorityCityTmp stays empty when the settings list is null or empty, and
        // compareCityPriority then skips its list-order tier.
        if (priorityCityList != null && priorityCityList.size() > 0) {
            for (String item : priorityCityList) {
                priorityCityTmp.add(item.toUpperCase());
            }
            cityCandidates.addAll(priorityCityTmp);
        }

        //Добавляем уникальные города, присутствующие в ответе
        for (SuggestedAddress address : (List<SuggestedAddress>) addresses) {
            String city = address.getCity();
            if (!TextUtils.isEmpty(city)) {
                cityCandidates.add(AddressParser.removeIgnoredWords(city).toUpperCase());
            }
        }

        final HeuristicAddress searchAddress = point;
        final ArrayList<String> priorityCityList2 = priorityCityTmp;
        final CityInfo defaultCity2 = defaultCity;

        ArrayList<String> list = new ArrayList<>(cityCandidates);
        Collections.sort(list, (x, y) -> compareCityPriority(searchAddress, defaultCity2, priorityCityList2, x, y));
        return list;
    }

    public static Comparator createSuggestionComparator(ArrayList cityList, String searchQuery) {
        // cityList is the list of addresses being sorted; its cities, together with the query's
        // parsed city, form the priority list that compareByCityName uses.
        ArrayList predictionList = collectCityCandidates(cityList,
                AddressParser.parseHeuristicAddress(searchQuery, AddressParser.createPatternSet(), AddressParser.getCurrentCityName()));

        String searchQueryNorm = normalizeTitle(searchQuery).trim();

        String searchQueryToUpper = searchQueryNorm.toUpperCase();

        // Query words for the position tier come from the normalized uppercase query, without
        // single-character or integer tokens.
        String[] queryWords = removeShortWords(NON_WORD_PATTERN.split(searchQueryToUpper, 0));

        String queryToUpper = extractQueryCore(searchQuery).toUpperCase();

        // The location is captured once here, so the comparator does not see position updates made
        // while it is in use.
        Location location = LocationStore.getInstance().getLocation();
        return (a, b) -> compareSuggestions(queryToUpper, predictionList, searchQuery,
                searchQueryNorm, searchQueryToUpper, location, queryWords,
                (SuggestedAddress) a, (SuggestedAddress) b);
    }

    /**
     * A query with digits yields the text before the first digit run, after ignored words and stop
     * words are removed. Example: "Lenina 5" gives "Lenina" if neither step removes that word, and
     * the result may stay empty. A query without digits yields the query with ignored and stop
     * words removed, falling back to the raw, untrimmed query if that leaves nothing.
     */
    public static String extractQueryCore(String query) {
        String extractedCore = "";
        if (query != null && !query.isEmpty()) {
            if (containsDigit(query)) {
                String tmp = AddressParser.removeIgnoredWords(query.trim());
                if (tmp != null && !tmp.isEmpty()) {
                    Matcher matcher = HOUSE_NUMBER_PREFIX_PATTERN.matcher(tmp);
                    if (matcher.find() && matcher.groupCount() == 1) {
                        String subStr = matcher.group(1);
                        if (subStr != null && !subStr.isEmpty()) {
                            extractedCore = removeStopWords(subStr).trim();
                        }
                    }
                }
            } else {
                String tmp = AddressParser.removeIgnoredWords(query.trim());
                if (tmp != null && !tmp.isEmpty()) {
                    extractedCore = removeStopWords(tmp).trim();
                    if (extractedCore.isEmpty()) {
                        extractedCore = query;
                    }
                }
            }
        }
        return extractedCore;
    }

    /**
     * cityNames depends on the city selected at call time, and the flags on current settings;
     * every filter and comparator reads these values.
     */
    public static void loadSettings() {
        cityFilterEnabled = GeocodingSettings.isFilterAddressesBySelectedCity();
        streetFilterEnabled = GeocodingSettings.isStrictSearchInGoogle();
        preferLocalAddresses = OrderSettings.isAllowUnrecognizedRequiredAddresses();
        includeNonLocalAddresses = OrderSettings.isAllowUnrecognizedOptionalAddresses();
        includeUntitledAddresses = OrderSettings.isAllowEmptyRequiredAddresses();
        cityNames = loadCityNames();
        stopWords = AddressParser.getCityNames();
    }

    /**
     * Operator precedence makes this true for any non-null address with a non-empty title, for any
     * input when topProvider and includeUntitledAddresses are both set, and for any input,
     * including null, when topProvider is false.
     */
    public static boolean isTitleAcceptable(ITitled address, boolean topProvider) {
        return address != null && !TextUtils.isEmpty(address.getTitle()) ||
                topProvider && includeUntitledAddresses ||
                !topProvider;
    }
}
