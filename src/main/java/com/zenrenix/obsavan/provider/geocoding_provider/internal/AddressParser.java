/*
 * Splits a free-text address into city, street, house and a house-part suffix. It does this with
 * regular expressions and the city names known to VtmCityManager and GeocodingSettings.
 * parseHeuristicAddress first pulls the trailing house part out with extractHousePart. It then
 * normalises the rest through replaceNonLetterOrDigit, insertSpaceBeforeDigits,
 * insertSpaceAfterLeadingDigits and removeIgnoredWords, splits it with splitAddressTokens and
 * classifies each token. The shared static cityNamesPattern is an upper-case alternation of city
 * names, built when the class loads and rebuilt by compileCityPattern.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.internal;

import android.text.TextUtils;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import logging.ErrorLogger;
import com.zenrenix.obsavan.provider.geocoding_provider.models.HeuristicAddress;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import app.vtm.selection.VtmCityManager;
import com.zenrenix.obsavan.utils.TextHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class AddressParser
{
    /**
     * Matches a token glued by splitAddressTokens, such as "1*Мая". createPatternSet passes it as
     * the street pattern, and a matching token becomes the whole street with the star turned back
     * into a space.
     */
    public static final Pattern starStreetPattern = Pattern.compile("[0-9]+\\*[A-Za-zа-яА-Я]*");
    /**
     * Group 1 holds only the digits, so a one-letter suffix is dropped from the house number:
     * "15а" yields "15".
     */
    public static final Pattern houseNumberPattern = Pattern.compile("(\\d+)[A-Za-zа-яА-Я]?");
    public static final Pattern nonLetterDigitPattern = Pattern.compile("[^A-Za-zа-яА-Я0-9]");
    public static final Pattern parenthesesPattern = Pattern.compile("\\(\\)");
    public static final Pattern houseStreetSplitPattern = Pattern.compile("^(\\d+\\s)(\\d+.*)");
    public static final Pattern streetWordPattern = Pattern.compile("[0-9]+ [A-Za-zа-яА-Я]+");
    public static final Pattern leadingDigitsPattern = Pattern.compile("^\\d+.*");
    public static final Pattern containsDigitPattern = Pattern.compile(".*\\d+.*$");
    public static final Pattern trailingWordPattern = Pattern.compile(".*(?<=\\d|\\s)(\\p{L}+)$");
    public static final Pattern slashWordPattern = Pattern.compile(".*(?<=\\d)([\\\\/]\\p{L}+)$");
    public static final Pattern digitsWordPattern = Pattern.compile(".*(?<=\\d)(\\D+\\d+)$");
    /**
     * Group 1 is everything before a final run of digits that follows a non-digit, so "Ленина 15"
     * gives "Ленина ", which parseHeuristicAddress trims.
     */
    public static final Pattern trailingNumberPattern = Pattern.compile("(.*\\D)\\d+$");
    public static final Pattern partWithNumbersPattern = Pattern.compile(".*?(?<=\\d|\\s)(\\d+\\s+\\d+)$");

    /**
     * Upper-case alternation of names from getCityNames. extractHousePart and splitAddressTokens
     * split its source on '|' to recover the names, so it must stay a plain alternation.
     */
    public static Pattern cityNamesPattern;

    static
    {
        // Runs once on class load. Later changes to the city lists are seen only after
        // compileCityPattern is called again.
        compileCityPattern();
    }

    /**
     * Takes the text after the first comma and normalises it the same way parseHeuristicAddress
     * does. It then returns the first space-separated word, trimmed. Null input or a missing comma
     * gives null.
     */
    public static String extractCityAfterComma(String address)
    {
        if (address == null) return null;
        int comma = address.indexOf(",");
        if (comma == -1) return null;
        String subString = address.substring(comma + 1);
        subString = replaceNonLetterOrDigit(subString);
        subString = insertSpaceBeforeDigits(subString);
        subString = removeIgnoredWords(subString);
        String[] split = AddressSortHelper.SPACE_PATTERN.split(subString, 0);
        return split[0].trim();
    }

    public static String findCityInAddress(String address)
    {
        List<CityInfo> cities = VtmCityManager.getInstance().getCities(true);
        // Longest names are tried first, so a long name that contains a shorter one is reported as
        // itself and not as the shorter name.
        Collections.sort(cities, cityInfoLengthComparator());
        for (CityInfo city : cities)
        {
            if (!TextUtils.isEmpty(city.getName()) && AddressAfterCreating.addressContainsCity(address, city.getName()))
                return city.getName();
        }
        // Reached only when no VtmCityManager city matched. Priority cities are tried the same
        // way, longest first, and null means neither list matched.
        ArrayList<String> cityList = GeocodingSettings.getPriorityCityList();
        Collections.sort(cityList, stringLengthComparator());
        for (String city : cityList)
        {
            if (!TextUtils.isEmpty(city) && AddressAfterCreating.addressContainsCity(address, city))
                return city;
        }
        return null;
    }

    /**
     * Worked example, assuming no ignored words and no city names among the tokens. For "Ленина
     * 15а", extractHousePart gives part "а", leaving "Ленина 15". The tokens "Ленина" and "15"
     * become street and house. The city falls back to defaultCity because a house was found, and
     * the part stays "а".
     */
    public static HeuristicAddress parseHeuristicAddress(String address, PatternSet patterns, String defaultCity)
    {
        HeuristicAddress heuristicAddress = new HeuristicAddress();
        // Null input returns an empty result rather than null.
        if (address == null || patterns == null) return heuristicAddress;

        // The part is taken from the raw text before normalising, so a suffix like "/а" is found
        // and removed before its slash turns into a space.
        heuristicAddress.setPart(extractHousePart(address, patterns.cityNamePattern));
        if (!TextUtils.isEmpty(heuristicAddress.getPart()))
            address = removeLastHousePart(address, heuristicAddress.getPart());

        // Order matters. Punctuation becomes spaces first, so "ул.Ленина15" turns into "ул
        // Ленина15" and then "ул Ленина 15" before ignored words are matched on word boundaries.
        address = replaceNonLetterOrDigit(address);
        address = insertSpaceBeforeDigits(address);
        address = insertSpaceAfterLeadingDigits(address);
        address = removeIgnoredWords(address);
        String[] parts = splitAddressTokens(address, patterns.cityNamePattern);
        for (String part : parts)
        {
            // Splitting on single spaces leaves empty tokens where spaces were doubled.
            if (part.isEmpty()) continue;
            /* Пытаемся получить номер дома, но только если строка состоит больше, чем из 1 слова, а то не понятно
             * будет, наш ли это номер или он относится к улице, в которой есть число */
            if (parts.length > 1)
            {
                Matcher matcher = patterns.houseNumberPattern.matcher(part);
                // Only the first number-like token becomes the house; later ones fall through and
                // are treated as street text.
                if (matcher.matches() && TextUtils.isEmpty(heuristicAddress.getHouse()))
                {
                    String group = matcher.group(1);
                    if (group != null)
                        heuristicAddress.setHouse(nonLetterDigitPattern.matcher(group).replaceAll(""));
                    continue;
                }
                // The city pattern holds upper-case names, so the token is upper-cased before the
                // whole-token match. Only the first matching token is kept as the city.
                if (patterns.cityNamePattern.matcher(part.toUpperCase()).matches() && TextUtils.isEmpty(heuristicAddress.getCity()))
                {
                    heuristicAddress.setCity(nonLetterDigitPattern.matcher(part).replaceAll(""));
                    continue;
                }
            }

            // A starred token replaces any street gathered so far. Other tokens are appended with
            // a space, so unknown words build up a multi-word street.
            if (patterns.streetNamePattern.matcher(part).matches())
                heuristicAddress.setStreet(part.replace("*", " "));
            else if (!TextUtils.isEmpty(heuristicAddress.getStreet()))
                heuristicAddress.setStreet(heuristicAddress.getStreet() + " " + part);
            else
                heuristicAddress.setStreet(part);
        }
        // Fallbacks run in this order. A lone number becomes the street, a found house without a
        // city takes defaultCity, and a city with no street is reused as the street.
        if (!TextUtils.isEmpty(heuristicAddress.getHouse()) && TextUtils.isEmpty(heuristicAddress.getStreet()))
        {
            heuristicAddress.setStreet(heuristicAddress.getHouse());
            heuristicAddress.setHouse(null);
        }
        if (TextUtils.isEmpty(heuristicAddress.getCity()) && !TextUtils.isEmpty(heuristicAddress.getHouse()))
            heuristicAddress.setCity(defaultCity);

        if (!TextUtils.isEmpty(heuristicAddress.getCity()) && TextUtils.isEmpty(heuristicAddress.getStreet()))
            heuristicAddress.setStreet(heuristicAddress.getCity());

        String message = String.format("Строка разобрана по токенам, результат: город %1$s, улица %2$s, дом %3$s %4$s", heuristicAddress.getCity(), heuristicAddress.getStreet(), heuristicAddress.getHouse(), heuristicAddress.getPart());
        ErrorLogger.getInstance().log(AddressParser.class, "SMATR_SEARCH", message);

        // A number left at the end of the street is cut off, so "Ленина 15" becomes "Ленина". A
        // street of digits only does not match, since a non-digit must precede them.
        if (heuristicAddress.getStreet() != null)
        {
            Matcher numberMatcher = trailingNumberPattern.matcher(heuristicAddress.getStreet());
            if (numberMatcher.matches() && numberMatcher.group(1) != null)
            {
                heuristicAddress.setStreet(numberMatcher.group(1).trim());
            }
        }

        // With no house number, the house part takes its place. So "Ленина 15 2" ends as street
        // "Ленина", house "15 2" and no part.
        if ((heuristicAddress.getPart() != null) && (!heuristicAddress.getPart().isEmpty()))
        {
            if ((heuristicAddress.getHouse() == null) || (heuristicAddress.getHouse().isEmpty()))
            {
                heuristicAddress.setHouse(heuristicAddress.getPart());
                heuristicAddress.setPart(null);
            }
        }
        return heuristicAddress;
    }

    /**
     * Removes the last occurrence of part that follows a digit or space and ends a token, so the
     * same letters inside a city name are kept.
     */
    private static String removeLastHousePart(String address, String part)
    {
        Matcher m = Pattern.compile("(?<=\\d|\\s)" + Pattern.quote(part) + "(?=\\s|$)").matcher(address);
        int start = -1;
        int end = -1;
        // Keeps only the last bounded match, so an earlier identical token stays.
        while (m.find())
        {
            start = m.start();
            end = m.end();
        }
        // With no bounded match, falls back to TextHelper.replaceLast on the plain text.
        if (start == -1)
            return TextHelper.replaceLast(address, part, "");
        return address.substring(0, start) + address.substring(end);
    }

    /**
     * Builds the list in this order: VtmCityManager names as given, then the selected city, then
     * the priority cities. Each of the latter is added only if no name equal to it, ignoring case,
     * is already present.
     */
    public static ArrayList getCityNames()
    {
        ArrayList<String> cities = new ArrayList<String>();
        List<CityInfo> tmCities = VtmCityManager.getInstance().getCities(true);
        for (CityInfo city : tmCities)
            cities.add(city.getName());
        CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();
        String selectedCityName = selectedCity != null ? selectedCity.getName() : null;
        if (selectedCityName != null && !AddressSortHelper.listContainsIgnoreCase(cities, selectedCityName))
            cities.add(selectedCityName);
        ArrayList<String> priorityCityList = GeocodingSettings.getPriorityCityList();
        for (String priorityCity : priorityCityList)
        {
            if (!AddressSortHelper.listContainsIgnoreCase(cities, priorityCity) && priorityCity != null)
                cities.add(priorityCity);
        }
        return cities;
    }

    public static Comparator<String> stringLengthComparator()
    {
        return (o1, o2) -> compareStringLengthDesc(o1, o2);
    }

    /**
     * Sorts longer strings first. Lengths are never negative, so the subtraction cannot overflow.
     */
    public static int compareStringLengthDesc(String o1, String o2)
    {
        return o2.length() - o1.length();
    }

    public static Comparator<CityInfo> cityInfoLengthComparator()
    {
        return (o1, o2) -> compareCityNameLengthDesc(o1, o2);
    }

    /**
     * Same descending order by name length for CityInfo; names must be non-null while sorting.
     */
    public static int compareCityNameLengthDesc(CityInfo o1, CityInfo o2)
    {
        return o2.getName().length() - o1.getName().length();
    }

    /**
     * Falls back from the selected city to the first VtmCityManager city, and to an empty string
     * when neither exists.
     */
    public static String getCurrentCityName()
    {
        CityInfo selectedCity = VtmCityManager.getInstance().getSelectedCity();
        if (selectedCity != null)
            return selectedCity.getName();

        List<CityInfo> vtmCities = VtmCityManager.getInstance().getCities(true);
        if (vtmCities.size() > 0)
        {
            CityInfo city = vtmCities.get(0);
            if (city != null)
                return city.getName();
        }
        return "";
    }

    public static PatternSet createPatternSet()
    {
        // cityNamesPattern is read now, so a set built earlier keeps the pattern it was given.
        return new PatternSet(houseNumberPattern, cityNamesPattern, starStreetPattern);
    }

    /**
     * Returns the trailing house part, such as a letter, a second number or a slash suffix. It
     * returns an empty string when the text without city names has no digit or no pattern fits.
     */
    public static String extractHousePart(String text, Pattern cityNamePattern)
    {
        if (TextUtils.isEmpty(text) || cityNamePattern == null) return "";

        // Recovers the upper-case city names from the pattern source. Tokens equal to any of them,
        // ignoring case, are dropped first.
        List<String> cityNamePatternList = Arrays.asList(cityNamePattern.toString().split("\\|"));
        String newText = "";
        StringTokenizer st = new StringTokenizer(text);
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreElements())
        {
            String item = st.nextToken();
            if (!AddressSortHelper.listContainsIgnoreCase(cityNamePatternList, item))
            {
                sb.append(item);
                sb.append(" ");
            }
        }
        newText = sb.toString().trim();
        String newQueryNotHouse = null;
        // A leading house number is stripped, so for "15 Ленина 2" the text checked is "Ленина 2",
        // which yields no part. Left in place, the 15 would let digitsWordPattern return " Ленина
        // 2".
        if (leadingDigitsPattern.matcher(newText).matches())
        {
            StringBuilder stringBuilder = new StringBuilder();
            int length = newText.length();
            boolean startFound = false;
            for (int i = 0; i < length; ++i)
            {
                // Copies nothing until the first non-digit, then everything after it, later digits
                // included.
                if (startFound || !Character.isDigit(newText.charAt(i)))
                {
                    stringBuilder.append(newText.charAt(i));
                    startFound = true;
                }
            }
            newQueryNotHouse = stringBuilder.toString().trim();
        }
        Matcher matcher = containsDigitPattern.matcher(newQueryNotHouse != null ? newQueryNotHouse : newText);
        // Without a digit there is no part, so "15а Ленина" gives "": stripping leaves "а Ленина".
        if (!matcher.matches())
            return "";

        // The first pattern to hit wins. This one takes a word after a digit or space, so "Ленина
        // 15 корп" gives "корп".
        matcher = trailingWordPattern.matcher(newQueryNotHouse != null ? newQueryNotHouse : newText);
        if (matcher.find())
        {
            String element = matcher.group(1);
            if (element != null)
                return element.replaceAll(" ", "");
        }

        // Two trailing numbers. The lazy prefix stops at the earliest start, so "Ленина 15 2"
        // gives "15 2" rather than "5 2".
        matcher = partWithNumbersPattern.matcher(newQueryNotHouse != null ? newQueryNotHouse : newText);
        if (matcher.find())
        {
            String element = matcher.group(1);
            if (element != null)
                return element.trim();
        }

        // A digit followed by non-digits and a final number: "15к2" gives "к2", and "15/2" gives
        // "/2".
        matcher = digitsWordPattern.matcher(newQueryNotHouse != null ? newQueryNotHouse : newText);
        if (matcher.find())
        {
            String element = matcher.group(1);
            if (element != null)
                return element.trim();
        }

        // Last comes a slash or backslash with letters right after a digit: "15/а" gives "/а".
        matcher = slashWordPattern.matcher(newQueryNotHouse != null ? newQueryNotHouse : newText);
        if (matcher.find())
        {
            String element = matcher.group(1);
            if (element != null)
                return element.replaceAll(" ", "");
        }
        return "";
    }

    /**
     * Removes every match of cityName, read as a regular expression, then any empty "()" pair left
     * behind. So "Мира 5 (Город)" becomes "Мира 5 ".
     */
    public static String stripCityName(String text, String cityName)
    {
        if (TextUtils.isEmpty(cityName))
            return text;

        text = text.replaceAll(cityName, "");
        Matcher m = parenthesesPattern.matcher(text);
        text = m.replaceAll("");
        return text;
    }

    /**
     * Resource words starting with '-' are removed anywhere, ignoring case and with an optional
     * trailing dot. Other words are removed only as whole words between spaces or the string ends;
     * each is replaced by one space and the result trimmed. Null or empty input comes back
     * unchanged.
     */
    public static String removeIgnoredWords(String streetName)
    {
        try
        {
            String[] ignoredWords = ObsavanApplication.instance().getResources().getStringArray(R.array.ignoredWords);
            if (ignoredWords.length > 0 && streetName != null && !streetName.equals(""))
                for (String word : ignoredWords)
                {
                    if (word.startsWith("-"))
                    {
                        String regex = "(?i)" + word + "\\.?";
                        streetName = streetName.replaceAll(regex, "");
                        continue;
                    }
                    String regex = "( |^)(?i)" + word + "\\.?( |$)";
                    streetName = streetName.replaceAll(regex, " ");
                    streetName = streetName.trim();
                }
        }
        catch (PatternSyntaxException ex)
        {
            // A malformed resource word ends the loop, but removals already made stay in the
            // returned string.
            ErrorLogger.getInstance().logException(ex);
        }
        return streetName;
    }

    public static void compileCityPattern()
    {
        // Rebuilds the shared pattern from getCityNames; call it after the city lists change.
        cityNamesPattern = Pattern.compile(TextUtils.join("|", getCityNames()).toUpperCase());
    }

    /**
     * Keeps length and positions: each character that is not a letter or digit becomes a space, so
     * "ул.Ленина,15" becomes "ул Ленина 15". The input must not be null.
     */
    public static String replaceNonLetterOrDigit(String string)
    {
        StringBuilder stringBuilder = new StringBuilder(string);
        for (int i = 0; i < stringBuilder.length(); i++)
        {
            if (!Character.isLetterOrDigit(stringBuilder.charAt(i)))
                stringBuilder.replace(i, i + 1, " ");
        }
        string = stringBuilder.toString();
        return string;
    }

    /**
     * Splits on single spaces, gluing a number to the word after it with '*' so the pair stays one
     * street token.
     */
    public static String[] splitAddressTokens(String address, Pattern cityNamePattern)
    {
        Matcher houseStreetMatcher = houseStreetSplitPattern.matcher(address);
        // Text opening with two numbers, like "15 1 Мая", gives "15*" followed by the remaining
        // words "1" and "Мая".
        if (houseStreetMatcher.matches())
        {
            String number = houseStreetMatcher.group(1);
            String streetString = houseStreetMatcher.group(2);
            String[] streetTokens = streetString != null ? streetString.split(" ") : new String[0];
            String[] parts = new String[streetTokens.length + 1];
            parts[0] = number != null ? number.replaceAll(" ", "*") : "";
            System.arraycopy(streetTokens, 0, parts, 1, streetTokens.length);
            return parts;
        }
        String[] parts = address.split(" ");
        List<String> cityNamePatternList = Arrays.asList(cityNamePattern.toString().split("\\|"));
        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i];
            // Finds the first adjacent pair, neither token a city name, shaped as a number then
            // letters, such as "1 Мая". Every occurrence of that pair becomes "1*Мая", and the
            // text is split again.
            if (part != null && i < parts.length - 1 && !AddressSortHelper.listContainsIgnoreCase(cityNamePatternList, part) && !AddressSortHelper.listContainsIgnoreCase(cityNamePatternList, parts[i + 1]))
            {
                String house = parts[i] + " " + parts[i + 1];
                if (streetWordPattern.matcher(house).matches())
                {
                    String houseStar = house.replace(" ", "*");
                    parts = address.replace(house, houseStar).split(" ");
                    break;
                }
            }
        }
        return parts;
    }

    /**
     * Separates a leading number from what follows: "15а" becomes "15 а". All-digit or
     * non-digit-first strings are returned as is, and null or empty gives "".
     */
    public static String insertSpaceAfterLeadingDigits(String s)
    {
        if (s == null || s.isEmpty()) return "";

        StringBuilder sb = new StringBuilder(s);
        boolean onlyDigitsToEnd = true;
        int i = 0;
        // i stops at the first non-digit character
        while (onlyDigitsToEnd && i < sb.length())
        {
            if (!Character.isDigit(sb.charAt(i)))
            {
                onlyDigitsToEnd = false;
                continue;
            }
            i++;
        }
        // Here i points at the first non-digit, which exists because the scan stopped early, so
        // charAt(i) is in range.
        if (i > 0 && !onlyDigitsToEnd)
        {
            if (sb.charAt(i) != ' ')
            {
                sb.insert(i, ' ');
            }
        }
        return sb.toString();
    }

    /**
     * Puts a space before each digit that directly follows a character other than a digit or
     * space: "Ленина15" becomes "Ленина 15". Null or empty gives "".
     */
    public static String insertSpaceBeforeDigits(String s)
    {
        if (s == null || s.isEmpty()) return "";

        StringBuilder sb = new StringBuilder(s);
        for (int i = 1; i < sb.length(); i++)
        {
            // After an insert, i moves on to the digit, whose left neighbour is now the space, so
            // no second space is added.
            if (Character.isDigit(sb.charAt(i)) && sb.charAt(i - 1) != ' ' && !Character.isDigit(sb.charAt(i - 1)))
                sb.insert(i, ' ');
        }
        return sb.toString();
    }

    /**
     * Groups the three patterns parseHeuristicAddress uses. houseNumberPattern must capture the
     * number in group 1, and cityNamePattern must be an alternation of upper-case names.
     */
    public static class PatternSet
    {
        public Pattern houseNumberPattern;
        public Pattern cityNamePattern;
        public Pattern streetNamePattern;

        public PatternSet(Pattern houseNumberPattern, Pattern cityNamePattern, Pattern streetNamePattern)
        {
            this.houseNumberPattern = houseNumberPattern;
            this.cityNamePattern = cityNamePattern;
            this.streetNamePattern = streetNamePattern;
        }

    }
}
