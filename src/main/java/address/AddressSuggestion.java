/*
 * Builds one address-history entry from a JSON object, including its nested SuggestItem, and ranks
 * entries by a score that rises with count and falls as time since lastDate passes. Sorting a list
 * of these through compareTo puts the highest score first. The text, coordinate and source getters
 * read through to the SuggestItem and fall back to fixed values when it is null.
 */
package address;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import history.AddressHistoryStore;

public class AddressSuggestion implements Comparable {

    public String value;
    public int count;
    public String entrance;
    public String apartment;
    public Date lastDate;
    public String comment;
    public SuggestItem suggestItem;

    public AddressSuggestion(JsonObject jsonObject) {
        value = AddressHistoryStore.getString("value", jsonObject);
        // count is required: if the key is absent, Gson's get returns null and getAsInt throws
        // NullPointerException.
        count = jsonObject.get("count").getAsInt();
        entrance = AddressHistoryStore.getString("entrance", jsonObject);
        apartment = AddressHistoryStore.getString("apartment", jsonObject);
        comment = AddressHistoryStore.getString("comment", jsonObject);

        JsonObject suggestItemJson = jsonObject.getAsJsonObject("suggest_item");
        suggestItem = new SuggestItem(suggestItemJson);

        // last_date is read as day.month.four-digit-year; if parsing fails, lastDate becomes the
        // construction time, so the entry scores as if it had just been used.
        String date = jsonObject.get("last_date").getAsString();
        try {
            SimpleDateFormat parser = new SimpleDateFormat("dd.MM.yyyy");
            lastDate = parser.parse(date);
        } catch (ParseException e) {
            lastDate = new Date();
            e.printStackTrace();
        }
    }

    public int compareByScore(AddressSuggestion addressSuggestion) {
        Double score = getScore();
        // The result is negated so that larger scores sort first; for example, 0.02 against 0.01
        // compares as 1 and is returned as -1.
        return -score.compareTo(addressSuggestion.getScore());
    }

    public int getCount() {
        return count;
    }


    public String getText() {
        String text = "";
        if (suggestItem != null) {
            text = suggestItem.getDisplayText();
        }
        return text;
    }

    public String getEntrance() {
        return entrance;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public double getLatitude() {
        double latitude = 0.0;
        if (suggestItem != null) {
            latitude = suggestItem.getGeoPoint().getLatitude();
        }

        return latitude;
    }

    public double getLongitude() {
        double latitude = 0.0;
        if (suggestItem != null) {
            latitude = suggestItem.getGeoPoint().getLongitude();
        }
        return latitude;
    }

    public String getSource() {
        String type = "search";
        if (suggestItem != null) {
            type = suggestItem.isFromMap() ? "map" : "search";
        }
        return type;
    }

    // Usage count per millisecond since the last use.
    public final double getScore() {
        if (lastDate == null) return 0;

        Date today = new Date();

        long mSecDiff = today.getTime() - lastDate.getTime();

        // Example: count 10, last used 2000 ms ago, gives 0.005. Because this is floating-point
        // division, a zero difference yields Infinity (or NaN when count is 0) rather than
        // throwing, and a lastDate in the future gives a negative score.
        return (double) count / (double) mSecDiff;
    }

    @Override
    public int compareTo(Object o) {
        return compareByScore((AddressSuggestion) o);
    }

    public String getValue() {
        return value;
    }


}
