/*
 * Holds an address the user picked before an order is placed: title, subtitle, coordinates,
 * entrance, apartment and comment, favorite data, POI name and city. The constructors convert
 * search suggestions, history records, map items, created-order addresses and entrance points, and
 * each one fills a different subset of fields. A single free-text entrance string is split by the
 * static parsers parseEntrance, parseApartment and parseComment. These parsers use abbreviations
 * read from app string resources, and getAdditionalInfo joins the parts back together under the
 * same OrderFacade flags that gate the parsers. Order-side address strings may mark a POI name, a
 * street between '*' characters and a city between '/' characters, and private helpers extract
 * these parts.
 */
package com.zenrenix.obsavan.provider.order_provider.models.address_models;

import app.order.OrderFacade;

import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.geocoding_provider.internal.AddressParser;
import com.zenrenix.obsavan.provider.geocoding_provider.models.EntrancePoint;
import com.zenrenix.obsavan.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.obsavan.provider.new_addresses.models.NewAddress;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.utils.NumberUtils2;
import com.zenrenix.obsavan.utils.TextHelper;

import app.map.descriptor.DisplayingAddress;
import app.map.descriptor.BaseTitledItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.ErrorLogger;

/**
 * Нужно для сохранения адреса перед заказом
 */
@Keep
public class AddressBeforeCreating extends Address {
    public static final float DIFFERENT_ADDRESS_MIN_DISTANCE = 20.f;

    /**
     * Values for obtainedFrom. The map constructor sets OBTAINED_FROM_MAP, the created-order
     * constructor sets OBTAINED_FROM_SEARCH, and getObtainedFrom falls back to
     * OBTAINED_FROM_SEARCH when the field is null.
     */
    public static final String OBTAINED_FROM_MAP = "map";
    public static final String OBTAINED_FROM_SEARCH = "search";

    /**
     * Serialized under the key "address" rather than "title"; this is the only field whose JSON
     * key differs from its field name.
     */
    @SerializedName("address")
    @Expose
    private String title;

    @SerializedName("lat")
    @Expose
    private double lat;

    @SerializedName("lon")
    @Expose
    private double lon;

    @SerializedName("subtitle")
    @Expose
    private String subtitle;

    /**
     * Entrance, apartment and comment are normally filled by splitting one source entrance string
     * with parseEntrance, parseApartment and parseComment.
     */
    @SerializedName("entranceNumber")
    @Expose
    private String entranceNumber;

    @SerializedName("apartmentNumber")
    @Expose
    private String apartmentNumber;

    @SerializedName("comment")
    @Expose
    private String comment;

    @SerializedName("obtainedFrom")
    @Expose
    private String obtainedFrom;

    @SerializedName("databaseId")
    @Expose
    private Integer databaseId;

    @SerializedName("favorite")
    @Expose
    private boolean favorite;

    @SerializedName("name")
    @Expose
    private String name;

    // Время начала геокодирования адреса
    @SerializedName("geocodeStartTime")
    @Expose
    private long geocodeStartTime;

    /**
     * Raw order-side address string; getTNName prefers it over the title when looking for POI,
     * street and city markers.
     */
    @SerializedName("tmAddress")
    @Expose
    private String tmAddress;

    @SerializedName("city")
    @Expose
    private String city;

    // объект является POI
    private String poi;

    /**
     * Like poi, these two carry no Gson annotations. cleanCity is the value isCityExists checks,
     * and cleanPoi records that the source marked the address as a POI.
     */
    private String cleanCity;
    private boolean cleanPoi;

    /**
     * A POI here means a non-null, non-empty poi name. The private overload below instead tests a
     * raw string for '*' markers.
     */
    public boolean isPoi(){
        return poi != null && !poi.isEmpty();
    }
    public AddressBeforeCreating() {
        super();
    }

    public AddressBeforeCreating(String title) {
        this.title = title;
    }
    /**
     * True when the string has at least two '*' characters, because indexOf and lastIndexOf then
     * differ; null, no star or one star gives false.
     */
    private boolean isPoi(String TNName){
        return TNName != null && TNName.indexOf("*") != TNName.lastIndexOf("*");
    }

    /**
     * Only the coordinates are taken; title, subtitle and every other field keep their defaults.
     */
    public AddressBeforeCreating(NewAddress newAddress) {
        lat = newAddress.getLatitude();
        lon = newAddress.getLongitude();
    }

    /**
     * Here favorite also requires a database id, so a suggestion flagged favorite but never stored
     * is not a favorite. obtainedFrom stays null and reads as search.
     */
    public AddressBeforeCreating(SuggestedAddress searchAddress) {
        title = searchAddress.getTitle();
        lat = searchAddress.getLatitude();
        lon = searchAddress.getLongitude();
        this.subtitle = searchAddress.getSubtitle();
        this.city = searchAddress.getCity();
        this.poi = searchAddress.getPoi();
        this.cleanCity = searchAddress.getCleanCity();
        this.favorite = searchAddress.isFavorite() && searchAddress.getDatabaseId() != null;
    }

    /**
     * Copies the base title, subtitle and coordinates. The name is copied only from another
     * AddressBeforeCreating, and copyFrom relies on this before copying the remaining fields.
     */
    public AddressBeforeCreating(Address suggestedAddress) {
        title = suggestedAddress.getTitle();
        lat = suggestedAddress.getLatitude();
        lon = suggestedAddress.getLongitude();
        this.subtitle = suggestedAddress.getSubtitle();

        if (suggestedAddress instanceof  AddressBeforeCreating) {
            AddressBeforeCreating beforeCreating = (AddressBeforeCreating) suggestedAddress;
            this.name = beforeCreating.name;
        }
    }

    public AddressBeforeCreating(BaseTitledItem item) {
        throw null;
    }

    public AddressBeforeCreating(SuggestedAddress suggestedAddress, String obtainedFrom) {
        title = suggestedAddress.getTitle();
        subtitle = suggestedAddress.getSubtitle();
        // A trailing comma is removed after trimming: " Town, " becomes "Town".
        if(subtitle!=null&&subtitle.trim().endsWith(",")){
            subtitle = subtitle.trim();
            subtitle = subtitle.substring(0, subtitle.length()-1);
        }
        lat = suggestedAddress.getLatitude();
        lon = suggestedAddress.getLongitude();
        this.obtainedFrom = obtainedFrom;
        databaseId = suggestedAddress.getDatabaseId();
        favorite = suggestedAddress.isFavorite();
        name = suggestedAddress.getName();
        // The same source entrance string feeds all three parsers, so one text is split into
        // entrance, apartment and comment.
        entranceNumber = parseEntrance(suggestedAddress.getEntranceNumber());
        apartmentNumber = parseApartment(suggestedAddress.getEntranceNumber());
        comment = parseComment(suggestedAddress.getEntranceNumber());
        poi = suggestedAddress.getPoi();
        // A clean POI with no poi name falls back to the title as its name.
        if(suggestedAddress.isCleanPoi()){
            if(poi == null || poi.isEmpty()){
                poi = suggestedAddress.getTitle();
            }
        }

        // city and cleanCity each fall back to the other, so one source value fills both when the
        // other is null or empty.
        city = ((suggestedAddress.getCity() != null && !suggestedAddress.getCity().isEmpty())
                ? suggestedAddress.getCity()
                : suggestedAddress.getCleanCity());
        cleanCity = (suggestedAddress.getCleanCity() != null && !suggestedAddress.getCleanCity().isEmpty())
                ? suggestedAddress.getCleanCity()
                : suggestedAddress.getCity();
        // Both end up null only when the source's city and clean city are both null. The city is
        // then searched for in the untrimmed source subtitle and used for both fields.
        if(city == null && cleanCity == null){
            city = AddressParser.findCityInAddress(suggestedAddress.getSubtitle());
            cleanCity = city;
        }
        cleanPoi = suggestedAddress.isCleanPoi();
    }

    public AddressBeforeCreating(HistoryAddress historyAddress) {
        title = historyAddress.getTitle();
        subtitle = historyAddress.getSubtitle();
        lat = historyAddress.getLatitude();
        lon = historyAddress.getLongitude();
        obtainedFrom = historyAddress.getObtainedFrom();
        databaseId = historyAddress.getId();
        // History marks favorites by a non-empty name, and databaseId takes the history record id.
        favorite = !TextUtils.isEmpty(historyAddress.getName());
        name = historyAddress.getName();
        entranceNumber = parseEntrance(historyAddress.getEntranceNumber());
        comment = parseComment(historyAddress.getEntranceNumber());
        apartmentNumber = parseApartment(historyAddress.getEntranceNumber());
        poi = historyAddress.getIsPoiObject() ? historyAddress.getTitle() : null; // перенос признака poi из истории.
        cleanCity = historyAddress.getCleanCity();
        // The history flag is an int; only 1 counts as a clean POI.
        cleanPoi = historyAddress.getIsCleanPoi() == 1;
    }

    /**
     * A null source leaves every field at its default.
     */
    public AddressBeforeCreating(AddressAfterCreating creatingAddress) {
        if (creatingAddress != null) {
            // An empty raw address gives an empty title. Otherwise the arrival-point title joined
            // with a space is used, and one trailing comma is dropped.
            title = TextUtils.isEmpty(creatingAddress.getAddress())
                    ? ""
                    : creatingAddress
                        .getAddressTitle(AddressAfterCreating.TripPointType.ARRIVAL, " ");
            if(title!=null&&title.endsWith(",")){
                title = title.substring(0, title.length()-1);
            }
            subtitle = creatingAddress.getAddressSubtitle();
            // The POI branch runs only when the tm address, or the title when the tm address is
            // empty, holds two '*' markers. Example: "Cafe *Main St 5* /Town/" gives poi and title
            // "Cafe", street "Main St 5", city "Town" and subtitle "Main St 5, Town".
            String tnName = getTNName(creatingAddress);
            if(isPoi(tnName)){
                String objectName = getPoiName(tnName);
                String city = getCityName(tnName);
                String street = getTitleName(tnName);
                // Drops one leftover star, which can remain when the string holds more than two
                // stars, as in "A *St** /T/".
                if(street != null && street.endsWith("*")){
                    street = street.substring(0, street.length()-1);
                }
                title = ((objectName==null || objectName.isEmpty()) ? title:objectName);
                // A null city leaves the subtitle ending in ", ", which the trailing-comma step
                // below reduces to the street alone.
                subtitle = street+", "+((city==null)?"":city);
                this.city = ((city==null || city.isEmpty()) ? this.city:city);
                this.cleanCity =  ((city==null || city.isEmpty()) ? this.cleanCity:city);
                cleanPoi = true;
                poi = ((objectName==null || objectName.isEmpty()) ? poi:objectName);
            }

            if(subtitle.trim().endsWith(",")){
                subtitle = subtitle.trim();
                subtitle = subtitle.substring(0, subtitle.length()-1);
            }

            // Entrance abbreviation text is stripped before parsing; see getCleanEntranceNumber.
            String entrance = getCleanEntranceNumber(creatingAddress.getEntrance());

            entranceNumber = parseEntrance(entrance);
            apartmentNumber = parseApartment(entrance);
            comment = parseComment(entrance);

            lat = creatingAddress.getLatitude();
            lon = creatingAddress.getLongitude();
            tmAddress = creatingAddress.getTmAddress();
            obtainedFrom = OBTAINED_FROM_SEARCH;
            name = creatingAddress.getName();
            // This final assignment sets city from the source even after the POI branch has run,
            // while cleanCity keeps the POI value.
            this.city = creatingAddress.getCity();
        }
    }

    /**
     * Map-picked address: obtainedFrom is map, favorite follows a non-empty name, and databaseId,
     * entrance fields and city stay unset.
     */
    public AddressBeforeCreating(DisplayingAddress displayingAddress) {
        this.title = displayingAddress.getTitle();
        this.subtitle = displayingAddress.getSubtitle();
        this.lat = displayingAddress.getLatitude();
        this.lon = displayingAddress.getLongitude();
        this.obtainedFrom = OBTAINED_FROM_MAP;
        favorite = !TextUtils.isEmpty(displayingAddress.getName());
        name = displayingAddress.getName();
        cleanCity = displayingAddress.getCleanCity();
        cleanPoi = displayingAddress.isCleanPoi();
    }

    /**
     * Builds an address at an entrance point while keeping the order details of an existing
     * address. The entrance number is not copied, favorite is reset and databaseId stays null.
     */
    public AddressBeforeCreating(@NonNull EntrancePoint entrance, @NonNull AddressBeforeCreating address) {
        tmAddress = address.tmAddress;

        // The entrance's address becomes the title only when it contains the existing city;
        // otherwise the title stays null. When that address is empty, the old title is kept.
        boolean hasTitleCity = address.city != null && entrance.getAddress() != null && entrance.getAddress().contains(address.city);

        if (hasTitleCity) {
            title = entrance.getAddress() == null || entrance.getAddress().isEmpty() ? address.title : entrance.getAddress();
        }

        // The old subtitle is kept unless it is null or empty.
        this.subtitle = address.subtitle == null || address.subtitle.isEmpty() ? entrance.getAddress() : address.subtitle;

        // Removes each slash-delimited segment and then tightens a comma with whitespace around
        // it: "Main St 5 /Town/ , Town" ends as "Main St 5, Town".
        if (title != null) {
            title = title.replaceAll("/[^/]*/", "");
        }
        if (title != null) {
            title = title.replaceAll("\\s+,\\s", ", ");
        }

        lat = entrance.getLatitude();
        lon = entrance.getLongitude();
        obtainedFrom = address.obtainedFrom;
        favorite = false;
        name = entrance.getName();
        comment = address.comment;
        apartmentNumber = address.apartmentNumber;
        geocodeStartTime = address.geocodeStartTime;

        poi = address.poi;
        cleanCity = address.cleanCity;
        cleanPoi = address.cleanPoi;
    }

    /**
     * Starts from the Address copy constructor, which gives title, subtitle, coordinates and name.
     * It then copies every remaining field as is, without re-parsing or trimming.
     */
    public static AddressBeforeCreating copyFrom(AddressBeforeCreating address) {
        AddressBeforeCreating copy = new AddressBeforeCreating(address);
        copy.entranceNumber = address.entranceNumber;
        copy.apartmentNumber = address.apartmentNumber;
        copy.comment = address.comment;
        copy.obtainedFrom = address.obtainedFrom;
        copy.databaseId = address.databaseId;
        copy.favorite = address.favorite;
        copy.name = address.name;
        copy.geocodeStartTime = address.geocodeStartTime;
        copy.tmAddress = address.tmAddress;
        copy.poi = address.poi;
        copy.city = address.city;
        copy.cleanPoi = address.cleanPoi;
        copy.cleanCity = address.cleanCity;
        return copy;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Apartment number and comment do not count, and coordinates of exactly (0, 0) count as none.
     */
    public boolean isEmptyAddress() {
        return TextUtils.isEmpty(title)
                && TextUtils.isEmpty(subtitle)
                && TextUtils.isEmpty(entranceNumber)
                && !withCoordinates();
    }

    public boolean isEmptyTitle(){
        return TextUtils.isEmpty(title);
    }

    @Override
    public boolean withCoordinates() {
        // Either coordinate being non-zero means coordinates are set, so a point at (0, 0) reads
        // as having none.
        return lat != 0 || lon != 0;
    }

    public String getObtainedFrom() {
        return obtainedFrom != null ? obtainedFrom : OBTAINED_FROM_SEARCH;
    }
    public String getPoi() {
        return poi;
    }
    @NonNull
    public String getSafetyPoi() {
        return (poi != null)? poi: "";
    }
    // конкатенация полей объекта для формирования строки для сохранения в избранное
    public String getSubtitleForFavorite() {
        // A null subtitle becomes empty so that it formats as nothing instead of the text null.
        String subtitle = this.subtitle;
        if (subtitle == null) {
            subtitle = "";
        }

        String title = this.title;
        // The only-coordinates marker is removed from the title only when a subtitle exists, and
        // the marker text is used as a regular expression.
        if (!subtitle.isEmpty()) {
            // удаляем признак что нет адреса, имеются только координаты
            String onlyCoordinates = ObsavanApplication.instance().getString(R.string.address_view_only_coordinates);
            if (title != null && title.contains(onlyCoordinates)) {
                title = title.replaceAll(onlyCoordinates, "");
            }

        }

        String poi = getSafetyPoi();
        // A POI equal to the title, ignoring case, is blanked so the name is not written twice.
        poi = (title != null && title.equalsIgnoreCase(poi)) ? "" : poi;
        // Parts are joined as subtitle, title with its commas removed, and poi. For subtitle
        // "Town", title "Main St, 5" and no POI, the trimmed text is "Town, Main St 5,", which is
        // then passed twice through TextHelper.trimSeparators.
        String string = TextHelper.trimSeparators(TextHelper.trimSeparators(
                String.format("%1$s, %2$s, %3$s",
                        subtitle,
                        (title != null) ? title.replaceAll(",", "") : "",
                        poi).trim()).trim());


        return string;
    }
    public boolean isCleanPoi() {
        return cleanPoi;
    }

    /**
     * Prefers a non-empty tm address over the title; a null source gives null.
     */
    private String getTNName(AddressAfterCreating address){
        return (address != null)?(address.getTmAddress() != null && !address.getTmAddress().isEmpty()) ? address.getTmAddress(): address.getTitle():null;
    }

    /**
     * Returns the text before the first '*' or the first '/', whichever comes earlier, but only
     * when both characters occur; otherwise it returns null.
     */
    private String getPoiName(String TNName){
        String poi = null;
        if(TNName != null){
            int indexOfStar = TNName.indexOf("*");
            int indexTitle = TNName.indexOf("/");
            if(indexOfStar > -1 && indexTitle > -1){
                poi = TNName.substring(0, Math.min(indexOfStar,indexTitle)).trim();
            }
        }
        return poi;
    }

    /**
     * Returns the trimmed text between the first and last '/'; a single slash or none gives null.
     */
    private String getCityName(String TNName){
        String city = null;
        if(TNName != null){
            int indexTitle = TNName.indexOf("/");
            int numberOfClosedSlash = TNName.lastIndexOf("/");
            if(indexTitle != numberOfClosedSlash){
                city = TNName.substring(indexTitle+1, numberOfClosedSlash).trim();
            }
        }
        return city;
    }

    /**
     * Returns the trimmed text between the first and last '*'; fewer than two stars gives null.
     */
    private String getTitleName(String TNName){
        String title = null;
        if(TNName != null){
            int indexOfStar = TNName.indexOf("*");
            int numberOfClosedStar = TNName.lastIndexOf("*");
            if(indexOfStar != numberOfClosedStar){
                title = TNName.substring(indexOfStar+1, numberOfClosedStar).trim();
            }
        }
        return title;
    }
    @Override
    public void setLatitude(double lat) {
        this.lat = lat;
    }

    @Override
    public void setLongitude(double lon) {
        this.lon = lon;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setObtainedFrom(String obtainedFrom) {
        this.obtainedFrom = obtainedFrom;
    }

    public void setDatabaseId(Integer databaseId) {
        this.databaseId = databaseId;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getGeocodeStartTime() {
        return geocodeStartTime;
    }

    public void setGeocodeStartTime(long geocodeStartTime) {
        this.geocodeStartTime = geocodeStartTime;
    }

    public String getTmAddress() {
        return tmAddress;
    }

    public void setTmAddress(String tmAddress) {
        this.tmAddress = tmAddress;
    }

    public String getCity() {
        return city;
    }
    public void setCity(String city) {
        this.city = city;
    }
    public String getCleanCity() {
        return cleanCity;
    }
    /**
     * Checks cleanCity, not city, so an address with only city set reports no city.
     */
    public boolean isCityExists() {
        return cleanCity != null  && !cleanCity.isEmpty();
    }

    public void setPoi(String poi) {
        this.poi = poi;
    }

    @Override
    @NonNull
    public String toString() {
        // poi, cleanCity and cleanPoi are not included in this text.
        return "AddressBeforeCreating{" +
                ", name='" + name + "'" +
                "title='" + title + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                ", subtitle='" + subtitle + '\'' +
                ", entranceNumber='" + entranceNumber + '\'' +
                ", apartmentNumber='" + apartmentNumber + '\'' +
                ", comment='" + comment + '\'' +
                ", obtainedFrom='" + obtainedFrom + '\'' +
                ", databaseId=" + databaseId +
                ", favorite=" + favorite +
                ", geocodeStartTime=" + geocodeStartTime +
                ", tmAddress='" + tmAddress + '\'' +
                ", city='" + city + '\'' +
                '}';
    }

    /**
     * Only title, subtitle and the exact coordinate values take part. Entrance, apartment,
     * comment, name and favorite do not, so two addresses that differ only in apartment are equal.
     */
    @Override
    public boolean equals(Object obj){
        if(this == obj){
            return true;
        }

        if(obj == null){
            return false;
        }

        if(obj instanceof AddressBeforeCreating){
            AddressBeforeCreating address = (AddressBeforeCreating) obj;

            boolean isTitleEqual = (address.getTitle() == null && title == null) ||
                    (address.getTitle() != null && address.getTitle().equals(title));

            boolean isSubtitleEqual = (address.getSubtitle() == null && subtitle == null) ||
                    (address.getSubtitle() != null && address.getSubtitle().equals(subtitle));

            // Exact == comparison: coordinates that differ by any amount are unequal, while 0.0
            // and -0.0 compare equal.
            boolean isLatEqual = address.getLatitude() == lat;
            boolean isLonEqual = address.getLongitude() == lon;

            return isTitleEqual && isSubtitleEqual && isLatEqual && isLonEqual;
        }

        return false;
    }
    public Integer getDatabaseId() {
        return databaseId;
    }
    public String getEntranceNumber(){
        return entranceNumber;
    }

    public String getComment() {
        return comment;
    }
    /**
     * Парсит подъезд из строки подъезда
     */
    @Nullable
    public static String parseEntrance(String entrance) {
        // Null or empty input gives null, and so does OrderFacade.isPriorOrderAllowed returning
        // false.
        if (entrance != null && !entrance.isEmpty()) {

            if(!OrderFacade.getInstance().isPriorOrderAllowed()){
                return null;
            }

            // Each abbreviation is its internal format string with the %s placeholder removed and
            // trimmed. The apartment abbreviation marks where the entrance number ends.
            String entranceFormat = ObsavanApplication.instance().getResources()
                    .getString(R.string.entrance_internal_format);
            String entranceAbbr = entranceFormat.replaceAll("%s", "").trim();
            String apartmentFormat = ObsavanApplication.instance().getResources()
                    .getString(R.string.apartment_internal_format);
            String apartmentAbbr = apartmentFormat.replaceAll("%s", "").trim();

            int entranceAbbrIndex = entrance.indexOf(entranceAbbr);
            int apartmentAbbrIndex = entrance.indexOf(apartmentAbbr);

            // A missing entrance abbreviation gives null.
            if (entranceAbbrIndex != -1 && entranceAbbrIndex < entrance.length()) {

                // With the apartment abbreviation after the entrance one, the entrance number is the
                // text between them.
                // For "<E> 3 <A> 12" that is "3". Anything that isn't an integer gives null.
                if (apartmentAbbrIndex >= entranceAbbrIndex + entranceAbbr.length()) {
                    String substr = entrance.substring(entranceAbbrIndex + entranceAbbr.length(), apartmentAbbrIndex).trim();
                    if (NumberUtils2.isInteger(substr)) {
                        return substr;
                    }
                } else {
                    // Without an apartment part after it, keep the first word after the abbreviation and
                    // strip trailing non-digits. "3a, note" gives "3a," and then "3".
                    String substr = entrance.substring(entranceAbbrIndex + entranceAbbr.length()).trim();
                    int probEndIndex = substr.indexOf(" ");
                    if (probEndIndex > -1) {
                        substr = substr.substring(0, probEndIndex);
                    }

                    substr = substr.replaceAll("\\D+$", "");
                    substr = substr.trim();
                    if (NumberUtils2.isInteger(substr)) {
                        return substr;
                    }
                }
            }
        }

        return null;
    }
    /**
     * Парсит номер квартиры из строки подъезда
     */
    @Nullable
    public static String parseApartment(String entrance) {
        // Gated on OrderFacade.isBonusEnabled, the same flag getAdditionalInfo uses for
        // apartments.
        if (entrance != null && !entrance.isEmpty()) {
            if(!OrderFacade.getInstance().isBonusEnabled()){
                return null;
            }

            String apartmentFormat = ObsavanApplication.instance().getResources()
                    .getString(R.string.apartment_internal_format);
            String apartmentAbbr = apartmentFormat.replaceAll("%s", "").trim();

            // Example: for "<E> 3 <A> 12 note" the text after the abbreviation is "12 note". It is
            // cut at the space to "12", and trailing non-digits are stripped, so "12b" would also
            // give "12".
            int apartmentAbbrIndex = entrance.indexOf(apartmentAbbr);

            if (apartmentAbbrIndex != -1) {
                try {
                    String substr = entrance.substring(apartmentAbbrIndex + apartmentAbbr.length()).trim();
                    int probEndIndex = substr.indexOf(" ");
                    if (probEndIndex > -1) {
                        substr = substr.substring(0, probEndIndex);
                    }
                    substr = substr.replaceAll("\\D+$", "");
                    substr = substr.trim();

                    // Math.min is needed because stripping may have made the text shorter than the
                    // cut position.
                    if (probEndIndex != -1) {
                        substr = substr.substring(0, Math.min(probEndIndex, substr.length())).trim();
                    }

                    if (NumberUtils2.isInteger(substr)) {
                        return substr;
                    }
                } catch (Exception e) {
                    ErrorLogger.getInstance().logException(e);
                }
            }

        }

        return null;
    }

    /**
     * Парсит комментарий из строки подъезда
     */
    @Nullable
    public static String parseComment(String entrance) {
        if (entrance != null && !entrance.isEmpty()) {
            
            // Removes everything from the first '~' to the last '~' first, so marked text never
            // reaches the comment.
            entrance = entrance.replaceAll("~.*~", "");

            Resources resources = ObsavanApplication.instance().getResources();
            String entranceFormat = resources.getString(R.string.entrance_internal_format);
            String entranceAbbr = entranceFormat.replaceAll("%s", "").trim();
            String apartmentFormat = resources.getString(R.string.apartment_internal_format);
            String apartmentAbbr = apartmentFormat.replaceAll("%s", "").trim();

            int entranceAbbrIndex = entrance.indexOf(entranceAbbr);
            int apartmentAbbrIndex = entrance.indexOf(apartmentAbbr);

            // With neither abbreviation present, the whole remaining string is the comment.
            if (apartmentAbbrIndex == -1 && entranceAbbrIndex == -1) {
                return entrance;
            }

            // Takes the text after the apartment abbreviation, ignoring case, and removes the
            // number together with at most one space on each side. "<E> 3 <A> 12 call me" gives
            // "call me".
            String pattern = "(?<=" + apartmentAbbr+ ")(.*)$"; // Поиск всего, что после квартиры
            Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher m = r.matcher(entrance);
            if (m.find()) {
                String afterAbbr = m.group(1);
                if (afterAbbr != null && !afterAbbr.isEmpty()) {
                    return afterAbbr.replaceAll("^\\s?\\d+\\s?", "").trim();
                }
            }

            // Reached when no apartment abbreviation matches or nothing follows it; "<E> 3 ring"
            // gives "ring". Returns null when neither step yields text.
            pattern = "(?<=" + entranceAbbr+ ")(.*)$"; // Поиск всего, что после подъезда
            r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            m = r.matcher(entrance);

            if (m.find()) {
                String afterAbbr = m.group(1);
                if (afterAbbr != null && !afterAbbr.isEmpty()) {
                    return afterAbbr.replaceAll("^\\s?\\d+\\s?", "").trim();
                }
            }

        }

        return null;
    }

    public void setEntranceNumber(String entranceNumber) {
        this.entranceNumber = entranceNumber;
    }

    public void setApartmentNumber(String apartmentNumber) {
        this.apartmentNumber = apartmentNumber;
    }
    public String getApartmentNumber(){
        return apartmentNumber;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String unParsedEntrance(String entrance) {
        // Получить все что после символа * (признак POI)
        if (entrance != null && !entrance.isEmpty()) {
            // Drops ~...~ spans first, then returns the text after the last '*' untrimmed. "Cafe
            // *Main* 3" gives " 3", and a string with no star gives null.
            entrance = entrance.replaceAll("~.*~", "");
            int firstStar = entrance.indexOf("*");
            int lastStar = entrance.lastIndexOf("*");
            if (firstStar > -1 && lastStar > -1 && firstStar != lastStar) {
                return entrance.substring(lastStar + 1);
            }
            if (lastStar > -1 && entrance.length() >= lastStar + 1) {
                return entrance.substring(lastStar + 1);
            }
        }
        return null;
    }

    public boolean isByLocationAddress() {
        String pointToSetByCoords = ObsavanApplication.instance().getResources().
                getString(R.string.address_view_only_coordinates);

        // True only when the title is the fixed literal, or equals the only-coordinates resource
        // ignoring case, with no subtitle and non-zero coordinates.
        return title != null && (title.equals("По координатам") || title.equalsIgnoreCase(pointToSetByCoords))
                && TextUtils.isEmpty(subtitle) && withCoordinates();
    }

    public String getAdditionalInfo() {
        // The same flags gate parseEntrance and parseApartment. The comment is appended whenever
        // at least one flag is on; with both off, the result is empty.
        boolean entranceEnabled = OrderFacade.getInstance().isPriorOrderAllowed();
        boolean apartmentEnabled = OrderFacade.getInstance().isBonusEnabled();
        StringBuilder additionalInfoBuilder = new StringBuilder();

        if (apartmentEnabled && entranceEnabled) {

            if (!TextUtils.isEmpty(entranceNumber)) {
                additionalInfoBuilder.append(entranceNumber);
            }

            if (!TextUtils.isEmpty(apartmentNumber)) {
                additionalInfoBuilder.append(",").append(apartmentNumber);
            }

            if (!TextUtils.isEmpty(comment)) {
                additionalInfoBuilder.append(",").append(comment);
            }

        } else if (entranceEnabled) {
            if (!TextUtils.isEmpty(entranceNumber)) {
                additionalInfoBuilder.append(entranceNumber);
            }

            if (!TextUtils.isEmpty(comment)) {
                additionalInfoBuilder.append(",").append(comment);
            }
        } else if (apartmentEnabled) {
            if (!TextUtils.isEmpty(apartmentNumber)) {
                additionalInfoBuilder.append(apartmentNumber);
            }

            if (!TextUtils.isEmpty(comment)) {
                additionalInfoBuilder.append(",").append(comment);
            }
        }

        String additionalInfo = additionalInfoBuilder.toString();

        // Only one leading and one trailing comma are removed. With no entrance, apartment "12"
        // and comment "call", ",12,call" becomes "12,call".
        if (additionalInfo.startsWith(",")) {
            try {
                additionalInfo = additionalInfo.substring(1);
            }
            catch (IndexOutOfBoundsException e){
                ErrorLogger.getInstance().logException(e);
            }
        }

        if (additionalInfo.endsWith(",")) {
            try {
                additionalInfo = additionalInfo.substring(0, additionalInfo.length()-1);
            }
            catch (IndexOutOfBoundsException e){
                ErrorLogger.getInstance().logException(e);
            }
        }

        return additionalInfo.trim();
    }

    @NonNull
    private String getCleanEntranceNumber(String entrance) {
        // Empty input gives an empty string. Otherwise the entrance_abbreviation resource, with ",
        // " and %s removed, is deleted from the text; it is treated as a regular expression.
        if (TextUtils.isEmpty(entrance)) {
            return "";
        }

        String entranceAbbrFormat = ObsavanApplication.instance().getString(R.string.entrance_abbreviation);
        String entranceAbbr = entranceAbbrFormat.replaceAll(", ", "");
        String beforeEntranceNumberPart = entranceAbbr.replaceAll("%s", "");

        return entrance.replaceAll(beforeEntranceNumberPart, "");
    }
}
