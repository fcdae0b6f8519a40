/*
 * Converts a list of promo discounts to and from JSON shaped as {"data": [...]}. fromJson parses
 * the wrapper, takes the "data" array and lets Gson map each element through the @SerializedName
 * keys. toJson builds the same shape by hand and skips null and empty entries. Null or empty input
 * gives null in both directions, not an empty list or an empty string.
 */
package com.zenrenix.obsavan.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@Keep
public class Discount {
    private static final String DATA_FIELD = "data";
    private static final String PROMO_FIELD = "promo";
    private static final String PROMO_TYPE_FIELD = "promotype";
    private static final String TAG_FIELD = "tag";
    private static final String DISCOUNT_FIELD = "discount";


    @SerializedName(PROMO_FIELD)
    private String promo;
    @SerializedName(PROMO_TYPE_FIELD)
    private String promoType;
    @SerializedName(TAG_FIELD)
    private String tag;
    @SerializedName(DISCOUNT_FIELD)
    private double discount;

    public static List<Discount> fromJson(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }

        // Malformed JSON makes Gson throw here instead of returning null.
        JsonElement element = JsonParser.parseString(json);
        // Gson's getAsJsonObject throws when the top-level value is not an object, for example a
        // bare array.
        JsonObject jsonObject = element.getAsJsonObject();
        if (jsonObject == null) {
            return null;
        }

        // A missing "data" key gives null and hence a null result; a "data" value that is not an
        // array fails the cast inside Gson.
        JsonArray jsonArray = jsonObject.getAsJsonArray(DATA_FIELD);
        if (jsonArray == null) {
            return null;
        }

        // The anonymous TypeToken subclass captures the generic type ArrayList<Discount>, which a
        // plain class literal cannot express.
        Type listType = new TypeToken<ArrayList<Discount>>() {
        }.getType();
        // Static, final and transient fields are excluded, so the key constants above are never
        // treated as data fields.
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        return gson.fromJson(jsonArray, listType);
    }

    public static String toJson(List<Discount> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        JsonArray promosArrays = new JsonArray();
        for (Discount discount : list) {
            // An entry whose discount is 0 and whose strings are all null or empty is dropped; a
            // list holding only such entries yields {"data":[]}, not null.
            if (discount != null && !discount.isEmpty()) {
                JsonObject promoObject = new JsonObject();
                promoObject.addProperty(PROMO_FIELD, discount.promo);
                promoObject.addProperty(PROMO_TYPE_FIELD, discount.promoType);
                promoObject.addProperty(TAG_FIELD, discount.tag);
                promoObject.addProperty(DISCOUNT_FIELD, discount.discount);

                promosArrays.add(promoObject);
            }
        }

        JsonObject promosObject = new JsonObject();
        promosObject.add(DATA_FIELD, promosArrays);

        return promosObject.toString();
    }

    /**
     * Empty only when all four values are unset; the discount is compared exactly with 0, so
     * 0.0001 counts as content.
     */
    public boolean isEmpty() {
        return discount == 0 && (promo == null || promo.isEmpty()) && (promoType == null || promoType.isEmpty())
                && (tag == null || tag.isEmpty());
    }
}
