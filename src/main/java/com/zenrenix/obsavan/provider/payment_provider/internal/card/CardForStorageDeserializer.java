/*
 * Gson deserializer that turns a card resource object (an id plus an attributes object) into a
 * CardForStorage. CardManager registers it whenever it parses card lists or single cards.
 */
package com.zenrenix.obsavan.provider.payment_provider.internal.card;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;

import java.lang.reflect.Type;

public class CardForStorageDeserializer implements JsonDeserializer<CardForStorage> {
	@Override
	public CardForStorage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)  {
		JsonObject object = json.getAsJsonObject();
		CardForStorage card = new CardForStorage();
		// Required fields are read unconditionally. If one is absent, get returns null and the
		// chained call throws NullPointerException.
		card.setCardId(object.get("id").getAsString());
		JsonObject attributes = object.get("attributes").getAsJsonObject();
		// Masked digits are shown with asterisks, e.g. "4276XXXXXXXX1234" becomes
		// "4276********1234".
		card.setNumber(attributes.get("number").getAsString().replace('X', '*'));
		card.setBrand(attributes.get("brand").getAsString());
		card.setAuthorized(attributes.get("authorized").getAsBoolean());
		card.setPaymentSystem(attributes.get("payment_system").getAsString());
		card.setFamilyAvailable(attributes.get("family_available").getAsBoolean());
		// Optional fields are set only when present and not JSON null. Otherwise they keep
		// whatever value a new CardForStorage starts with.
		if (attributes.get("aggregator_type") != null && !attributes.get("aggregator_type").isJsonNull()) {
			card.setAggregatorType(attributes.get("aggregator_type").getAsString());
		}
		if (attributes.get("is_sbp") != null && !attributes.get("is_sbp").isJsonNull()) {
			card.setSbp(attributes.get("is_sbp").getAsBoolean());
		}
		if (attributes.get("brand_subtype") != null && !attributes.get("brand_subtype").isJsonNull()) {
			card.setBrandSubtype(attributes.get("brand_subtype").getAsString());
		}
		if (attributes.get("issuebank") != null && !attributes.get("issuebank").isJsonNull()) {
			card.setIssueBank(attributes.get("issuebank").getAsString());
		}
		return card;
	}
}
