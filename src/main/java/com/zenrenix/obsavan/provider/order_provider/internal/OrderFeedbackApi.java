/*
 * Sends trip feedback (ratings, optional attribute values and photos) to the server and loads a
 * trip photo back, always for the phone number stored in AuthManager. The build methods assemble
 * the JSON bodies, and each network method passes one of them to ObsavanApiClient and reads the
 * integer code field of the reply. Code 0 means success, 187 raises
 * AuthCooldownHelper.AccountBlockedException, and other codes raise an IOException whose message
 * is the code. sendRatingWithAttributes also handles 104 and 155. An unsuccessful HTTP response, a
 * null body or a caught and logged JSON error ends in a final IOException, so the send methods
 * either return true or throw.
 */
package com.zenrenix.obsavan.provider.order_provider.internal;

import app.order.OrderFacade;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.crews_provider.models.CrewInfo;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.requirements_provider.models.Requirement;
import com.zenrenix.obsavan.provider.vehicle_sharing_provider.internal.DralaRixLoader;

import java.io.IOException;
import java.util.List;

import config.AuthManager;

import logging.ErrorLogger;

import api.client.ObsavanApiClient;

import retrofit2.Response;

public abstract class OrderFeedbackApi {

    /**
     * Thrown by sendRatingWithAttributes for server code 155; the catch there does not list it, so
     * it reaches the caller through the IOException throws clause.
     */
    public static class RatingRejectedException extends IOException{

    }

    @Nullable
    public static JsonArray buildAttributeValues(List<Requirement> requirements) {
        // Null or empty input returns null, and so does a list in which no entry qualifies, so an
        // empty array is never returned.
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }

        JsonArray values = new JsonArray();
        for (Requirement requirement : requirements) {

            // An entry counts only when it is non-null, has a logical value and isSelectedFeedback
            // is true, so bool_value is written as true; for example, three requirements of which
            // two are logical and one of those selected give a one-element array.
            if (requirement != null) {

                Requirement.Value value = requirement.getValue();
                if (value != null) {

                    if (value.isLogicalValue()) {

                        if (requirement.isSelectedFeedback()) {
                            JsonObject jsonObject = new JsonObject();

                            jsonObject.addProperty("id", requirement.getRequirementId());
                            jsonObject.addProperty("bool_value", requirement.isSelectedFeedback());

                            values.add(jsonObject);
                        }
                    }
                }
            }
        }

        if (values.isEmpty()) {
            return null;
        }

        return values;
    }

    /**
     * Загрузка фотографии поездки с web-сервера
     * @param orderID идентификатор поездки
     * @param number номер фотографии
     * @return строка с фотографией
     * @throws IOException при сетевой ошибке или неправильном ответе
     */
    @Nullable
    public static String loadPhoto(long orderID, int number) throws IOException {

        String phone = AuthManager.getInstance().getStoredPhone();
        Response<JsonObject> response = ObsavanApiClient.getInstance().loadFeedbackPhoto(phone,orderID, number);
        if(response != null && response.isSuccessful()) {
            try {
                // A null body skips the code check and falls through to the bare IOException at
                // the end.
                JsonObject json = response.body();
                if( json != null ) {

                    int code = json.get("code").getAsInt();
                    if( code == 187) {
                        throw new AuthCooldownHelper.AccountBlockedException();
                    } else if(code == 0) {

                        String picture;

                        // A JSON null in data is a JsonNull object, not Java null, so
                        // getAsJsonObject throws IllegalStateException; the catch logs it and the
                        // method ends in the final IOException.
                        JsonElement data = json.get("data");
                        if( data != null) {
                            JsonObject feedbackData = data.getAsJsonObject();
                            if (feedbackData != null) {
                                JsonElement photoJson = feedbackData.get("photo");
                                // A missing or JSON-null photo field gives a null return instead
                                // of an exception.
                                if (photoJson != null && !photoJson.isJsonNull()) {
                                    picture = photoJson.getAsString();
                                } else {
                                    picture = null;
                                }
                            } else {
                                picture = null;
                            }
                        } else {
                            picture = null;
                        }

                        return picture;
                    } else {
                        //Ошибка сервера
                        throw new IOException(String.valueOf(code));
                    }
                }
            } catch (JsonParseException | IllegalStateException e) {

                // Parse errors are only logged here; control then leaves the if and reaches the
                // bare IOException.
                ErrorLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    public static JsonObject buildRatingJson(int rating, String comment, boolean isFavouriteTypeHidden) {
        JsonObject json = new JsonObject();
        json.addProperty("rating", rating);

        CreatedOrder order = OrderFacade.getInstance().getCreatedOrder();

        // With no created order in OrderFacade, the rating is sent with order_id 0.
        long orderID = (order != null) ? order.getOrderId() : 0;
        json.addProperty("order_id", orderID);
        json.addProperty("text", comment);

        // When the favourite type is hidden, favourite_kind is left out of the body entirely.
        if (!isFavouriteTypeHidden) {
            // With no order, a fresh CrewInfo supplies favourite_kind; the fallback "usual" is
            // used only when an order exists but has no assigned crew.
            CrewInfo info = (order != null) ? order.getAssignedCrew() : new CrewInfo();

            String favoriteKind = (info != null) ? info.getFavoriteKind() : "usual";
            json.addProperty("favourite_kind", favoriteKind);
        }

        return json;
    }

    public static JsonObject buildRatingWithAttributesJson(List<Requirement> attributesValues, int rating, String comment, long orderID, String favoriteKind, boolean isFavouriteTypeHidden) {
        JsonObject json = new JsonObject();
        json.addProperty("rating", rating);
        json.addProperty("order_id", orderID);
        json.addProperty("text", comment);

        // When isFavouriteTypeHidden is true, neither favourite_kind nor attribute_values is
        // added, whatever list is passed.
        if (!isFavouriteTypeHidden) {
            json.addProperty("favourite_kind", favoriteKind);
            if (attributesValues != null) {
                // buildAttributeValues can return null, and Gson's JsonObject.add stores that as
                // JSON null, so attribute_values is then sent as null and not omitted.
                json.add("attribute_values", buildAttributeValues(attributesValues));
            }
        }

        return json;
    }

    public static JsonObject buildPhotoJson(int photoIndex, String photo, long orderID) {
        JsonObject json = new JsonObject();
        json.addProperty("number", photoIndex);
        json.addProperty("order_id", orderID);
        // Gson's addProperty turns a null photo string into JSON null.
        json.addProperty("photo", photo);

        return json;
    }

    /**
     * Отправка отзыва без дополнительных оценок по поездке
     * @param rating оценка
     * @param ratingText строка с отзывом
     * @param isFavouriteTypeHidden не добавлять в отзыв любимую группу автомобилей водителя
     * @return true в случае успеха
     * @throws IOException при сетевой ошибке или неправильном ответе
     */
    public static boolean sendRating(int rating, String ratingText, boolean isFavouriteTypeHidden) throws IOException {

        String phone = AuthManager.getInstance().getStoredPhone();
        // The order id and crew come from OrderFacade's created order at the moment of the call,
        // not from the arguments.
        JsonObject json = buildRatingJson(rating, ratingText, isFavouriteTypeHidden);

        Response<JsonObject> response = ObsavanApiClient.getInstance().sendFeedback(phone, json);
        if (response != null && response.isSuccessful()) {

            try {

                JsonObject data = response.body();
                if (data != null) {

                    int code = data.get("code").getAsInt();
                    if (code == 187) {
                        throw new AuthCooldownHelper.AccountBlockedException();
                    } else if (code == 0) {

                        return true;
                    } else {
                        // Возникла ошибка на сервере
                        throw new IOException(String.valueOf(code));
                    }
                }

            } catch (JsonParseException | IllegalStateException e) {

                ErrorLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    /**
     * Отправка отзыва с дополнительными оценками по поездке
     * @param attributesValues дополнительные оценки
     * @param rating оценка
     * @param ratingText строка с отзывом
     * @param orderID идентификатор поездки
     * @param favoriteKind значение favourite_kind для отзыва
     * @param isFavouriteTypeHidden не добавлять в отзыв любимую группу автомобилей водителя и дополнительные оценки
     * @return true в случае успеха
     * @throws IOException при сетевой ошибке или неправильном ответе
     */
    public static boolean sendRatingWithAttributes(List<Requirement> attributesValues, int rating, String ratingText, long orderID, String favoriteKind, boolean isFavouriteTypeHidden) throws IOException {

        String phone = AuthManager.getInstance().getStoredPhone();
        // Unlike sendRating, the order id and favourite kind are taken from the caller, not from
        // OrderFacade.
        JsonObject json = buildRatingWithAttributesJson(attributesValues, rating, ratingText, orderID, favoriteKind, isFavouriteTypeHidden);

        Response<JsonObject> response = ObsavanApiClient.getInstance().sendFeedback(phone, json);
        if (response != null && response.isSuccessful()) {

            try {

                JsonObject data = response.body();
                if (data != null) {

                    int code = data.get("code").getAsInt();
                    if (code == 187) {
                        throw new AuthCooldownHelper.AccountBlockedException();
                    } else if (code == 104) {
                        // Code 104 throws ParkingNotFoundException, but the catch below lists that
                        // type, so it is logged and the call ends in the plain IOException at the
                        // bottom; code 155 is not caught and reaches the caller as
                        // RatingRejectedException.
                        throw new DralaRixLoader.ParkingNotFoundException();
                    } else if (code == 155) {
                        throw new RatingRejectedException();
                    } else if (code == 0) {
                        //Отзыв успешно принят
                        return true;
                    } else {
                        //Возникла ошибка на сервере
                        throw new IOException(String.valueOf(code));
                    }
                }
            } catch (JsonParseException | IllegalStateException | DralaRixLoader.ParkingNotFoundException e) {

                ErrorLogger.getInstance().logException(e);
            }
        }

        throw new IOException();
    }

    public static boolean sendPhoto(int photoIndex, String photo, long orderID) throws IOException {

        String phone = AuthManager.getInstance().getStoredPhone();
        JsonObject json = buildPhotoJson(photoIndex, photo, orderID);
        Response<JsonObject> response = ObsavanApiClient.getInstance().sendFeedbackPhoto(phone, json);
        if (response != null && response.isSuccessful()) {
            try {

                JsonObject data = response.body();
                if (data != null) {

                    int code = data.get("code").getAsInt();
                    if (code == 187) {
                        throw new AuthCooldownHelper.AccountBlockedException();
                    } else if (code == 0) {

                        return true;
                    } else {

                        throw new IOException(String.valueOf(code));
                    }
                }

            } catch (JsonParseException | IllegalStateException e) {

                ErrorLogger.getInstance().logException(e);
            }
        }

        // Every failure that is not a server code ends with a message naming the index, for
        // example "photo index 2".
        throw new IOException(String.format("photo index %d", photoIndex));
    }
}
