/*
 * Turns a card payment response into a CardPayment. The id comes from data.id, the payment fields
 * come from data.attributes, and two confirmation fields come from the top-level meta object, but
 * only when the status is "waiting_confirm". A field that is JSON null becomes a Java null, and
 * every other value is read through getAsString, so numeric values arrive in their string form.
 */
package com.zenrenix.obsavan.provider.payment_provider.internal.payment;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.payment_provider.models.CardPayment;

import java.lang.reflect.Type;

public class CardPaymentDeserializer implements JsonDeserializer<CardPayment> {

    @Override
    public CardPayment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        // The result is filled one setter at a time. Fields not set here, such as the confirmation
        // pair for most statuses, keep whatever CardPayment starts with.
        CardPayment cardPayment = new CardPayment();

        final JsonObject object = json.getAsJsonObject();

        final JsonObject data = object.getAsJsonObject("data");

        JsonElement id = data.get("id");
        cardPayment.setPaymentId(id.isJsonNull() ? null : id.getAsString());

        JsonObject attributes = data.getAsJsonObject("attributes");

        JsonElement amount = attributes.get("amount");
        cardPayment.setAmount(amount.isJsonNull() ? null : amount.getAsString());

        JsonElement cardId = attributes.get("card_id");
        cardPayment.setCardId(cardId.isJsonNull() ? null : cardId.getAsString());

        // The JSON key is read with the spelling "comission" and stored through setCommission, so
        // the response must use this exact key.
        JsonElement commission = attributes.get("comission");
        cardPayment.setCommission(commission.isJsonNull() ? null : commission.getAsString());

        JsonElement currency = attributes.get("currency");
        cardPayment.setCurrency(currency.isJsonNull() ? null : currency.getAsString());

        JsonElement description = attributes.get("description");
        cardPayment.setDescription(description.isJsonNull() ? null : description.getAsString());

        JsonElement orderId = attributes.get("order_id");
        cardPayment.setOrderId(orderId.isJsonNull() ? null : orderId.getAsString());

        JsonElement status = attributes.get("status");
        // The status is kept in a local because the meta branch below tests it after the remaining
        // attributes are read.
        String pStatus = status.isJsonNull() ? null : status.getAsString();
        cardPayment.setStatus(pStatus);

        JsonElement failedReason = attributes.get("failed_reason");
        cardPayment.setFailedReason(failedReason.isJsonNull() ? null : failedReason.getAsString());

        JsonElement created = attributes.get("created");
        cardPayment.setCreated(created.isJsonNull() ? null : created.getAsString());

        JsonElement finished = attributes.get("finished");
        cardPayment.setFinished(finished.isJsonNull() ? null : finished.getAsString());

        // The null test runs before equals so that a JSON-null status skips the branch instead of
        // failing. Any status other than waiting_confirm leaves meta unread, so such responses
        // need not carry a meta object.
        if (pStatus != null && pStatus.equals("waiting_confirm")) {

            JsonObject meta = object.getAsJsonObject("meta");

            JsonElement confirmation = meta.get("confirmation");
            cardPayment.setConfirmation(confirmation.isJsonNull() ? null : confirmation.getAsString());

            JsonElement confirmationPath = meta.get("confirmation_path");
            cardPayment.setConfirmationPath(confirmationPath.isJsonNull() ? null : confirmationPath.getAsString());
        }

        JsonElement failedCode = attributes.get("failed_code");
        cardPayment.setFailedCode(failedCode.isJsonNull() ? null : failedCode.getAsString());

        return cardPayment;
    }
}
