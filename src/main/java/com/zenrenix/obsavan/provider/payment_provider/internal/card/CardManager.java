/*
 * Static helpers around the payment gateway's card endpoints in PaymentApi: listing, binding,
 * confirming, updating and deleting cards, and fetching card discounts. Request bodies are built
 * as {data: {type, attributes}} objects. Card responses are parsed by Gson instances that register
 * CardForStorageDeserializer and skip final, transient and static fields. Binding yields either an
 * authorization stored on the CardForGate, later completed by confirmCardAuthorization with a
 * code, or the stored card itself. Card-list calls record the outcome in PaymentManager's
 * cards-loaded flag, and isSilent chooses between throwing and returning an empty list.
 */
package com.zenrenix.obsavan.provider.payment_provider.internal.card;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForGate;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.provider.payment_provider.models.CommonCard;
import com.zenrenix.obsavan.provider.payment_provider.models.Discount;

import androidx.core.util.Pair;

import app.payment.PaymentManager;

import id.PaymentApi;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import language.LanguageManager;

import config.AuthManager;

import app.vtm.selection.VtmCityManager;

import logging.ErrorLogger;

import retrofit2.Response;

public abstract class CardManager {
	/**
	 * Reports failure as false instead of throwing, and any successful status counts as deleted.
	 */
	public static boolean deleteCard(String cardId) {
		String appId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
		Response<Void> response = PaymentApi.getInstance().deleteCard(appId, cardId);
		return response != null && response.isSuccessful();
	}

	/**
	 * With isSilent set, both argument checks are skipped and every failure path returns an empty
	 * list instead of throwing.
	 */
	public static List<Discount> getCardDiscounts(String cardId, boolean isSilent) throws IOException {
		final String appId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
		if (!isSilent && (appId == null || appId.isEmpty())) {
			throw new IllegalArgumentException("app id is empty");
		}
		if (!isSilent & (cardId == null ||cardId.isEmpty())) {
			throw new IllegalArgumentException("card id is empty");
		}
		Response<JsonObject> response = PaymentApi.getInstance().getCardDiscounts(cardId, appId);
		if (response != null && response.isSuccessful()) {
			try {
				JsonObject body = response.body();
				if (body != null && body.has("data") && body.get("data").isJsonArray()) {
					JsonArray data = body.get("data").getAsJsonArray();
					// The TypeToken keeps the generic element type, so Gson builds Discount
					// objects rather than maps.
					Type collectionType = new TypeToken<ArrayList<Discount>>() {}.getType();
					GsonBuilder gsonBuilder = new GsonBuilder();
					Gson gson = gsonBuilder
							.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
							.create();
					return gson.fromJson(data, collectionType);
				}
			} catch (JsonParseException e) {
				ErrorLogger.getInstance().logError(e);
				// Only JsonParseException is caught here. In silent mode it is logged and control
				// falls through to the empty-list return.
				if (!isSilent) {
					throw new IOException("response parse error");
				}
			}
		}
		// Also reached with a successful response whose body is null or lacks a data array.
		if (!isSilent) {
			throw new IOException("common request error");
		}
		return new ArrayList<>();
	}

	/**
	 * Sends the confirm code for cardForGate's authorization id and parses the returned data
	 * object into a stored card. Every failure ends in a bare IOException.
	 */
	public static CardForStorage confirmCardAuthorization(CardForGate cardForGate, String token) throws IOException {
		Response<JsonObject> response = PaymentApi.getInstance().confirmAuthorization(cardForGate.getAuthorizationId(), buildConfirmBody(cardForGate, token));
		if (response != null && response.isSuccessful()) {
			JsonObject body = response.body();
			try {
				// This IOException is not matched by the multi-catch below, so it leaves the
				// method directly.
				if (body == null) throw new IOException();
				JsonObject data = body.get("data").getAsJsonObject();
				return parseCardForStorage(data);
			} catch (JsonParseException | IllegalStateException e) {
				ErrorLogger.getInstance().logError(e);
			}
		}
		throw new IOException();
	}

    /**
     * Keeps the text before the first hyphen: "en-US" gives "en" and "zh-Hant-TW" gives "zh".
     * Null, empty or hyphen-free input is returned unchanged.
     */
    public static String extractLanguageCode(String input) {
		if (input == null || input.isEmpty()) {
			return input;
		}
        int separatorIndex = input.indexOf("-");
        return separatorIndex != -1 ? input.substring(0, separatorIndex) : input;
    }

	/**
	 * The stored login serves as the user's phone. Without one, cards are marked not loaded before
	 * any request is made.
	 */
	public static List<CardForStorage> getCards(boolean isSilent, boolean onlyAllowedVtm, Boolean onlyReadyForPayment) throws IOException {
		final String appId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
		String vtm = VtmCityManager.getInstance().getSelectedVtmKey();
		String userPhone = AuthManager.getInstance().getStoredLogin();
		if (userPhone == null) {
			PaymentManager.getInstance().setCardsLoaded(false);
			if (!isSilent) {
				throw new IOException("card load error");
			}
			return new ArrayList<>();
		}
		// Only digits are sent, so "+7 (900) 123-45-67" becomes "79001234567".
		String phoneDigits = userPhone.replaceAll("[^0-9]", "");
		boolean withSbp = PaymentManager.getInstance().isPaymentSystemAvailable();
		Response<JsonObject> response;
		response = PaymentApi.getInstance().getCards(appId, vtm, phoneDigits, null, withSbp, onlyAllowedVtm, onlyReadyForPayment);
		if (response != null && response.isSuccessful()) {
			JsonObject body = response.body();
			try {
				// A null body counts as an empty but loaded list in silent mode. Otherwise cards
				// are marked not loaded and the IOException escapes the catch below.
				if (body == null) {
					if (!isSilent) {
						PaymentManager.getInstance().setCardsLoaded(false);
						throw new IOException("card load error");
					}
					PaymentManager.getInstance().setCardsLoaded(true);
					return new ArrayList<>();
				}
				// A data member that is not an array throws IllegalStateException, which is logged
				// and leads to the not-loaded path at the end.
				JsonArray data = body.get("data").getAsJsonArray();
				if (data.isEmpty()) {
					PaymentManager.getInstance().setCardsLoaded(true);
					return new ArrayList<>();
				}
				Type collectionType = new TypeToken<ArrayList<CardForStorage>>() {}.getType();
				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.registerTypeAdapter(CardForStorage.class, new CardForStorageDeserializer())
						.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
						.create();
				List<CardForStorage> result = gson.fromJson(data, collectionType);
				PaymentManager.getInstance().setCardsLoaded(true);
				// Each card receives the raw stored login, not the digits-only form sent to the
				// server.
				return assignUserPhone(result, userPhone);
			} catch (JsonParseException | IllegalStateException e) {
				ErrorLogger.getInstance().logError(e);
			}
		}
		// Reached for null or unsuccessful responses and for logged parse errors.
		PaymentManager.getInstance().setCardsLoaded(false);
		if (!isSilent) {
			throw new IOException("card load error");
		}
		return new ArrayList<>();
	}

	// Reloads the cards every 10 seconds until more than currentCardCount are found or the timeout is used up.
	public static Pair<List<CardForStorage>, Boolean> pollCards(int currentCardCount, long timeoutMs, Boolean onlyReadyForPayment) throws IOException {
		// Fetching is non-silent, so a load error propagates as IOException and ends the polling.
		List<CardForStorage> cards = CardManager.getCards(false, false, onlyReadyForPayment);
		// Each round takes 10000 off timeoutMs; once it reaches zero or below the last fetched
		// list is returned flagged false.
		if (timeoutMs > 0) {
			if (cards.size() > currentCardCount) {
				return Pair.create(cards, true);
			}
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				// Interruption yields a null list, so callers must null-check the first element of
				// the pair.
				return Pair.create(null, false);
			}
			// Recursion depth grows by one per 10 s of timeout.
			return CardManager.pollCards(currentCardCount, timeoutMs - 10000, onlyReadyForPayment);
		}
		return Pair.create(cards, false);
	}

	/**
	 * Unlike getCards, the owner id is passed in, and empty inputs always throw
	 * IllegalArgumentException whatever isSilent says. The phone is sent through
	 * AuthManager.formatPhone, and SberPay cards are dropped.
	 */
	public static List<CardForStorage> getCardsForUser(boolean isSilent, String appId, boolean onlyAllowedVtm, Boolean onlyReadyForPayment) throws IOException {
		if (appId == null || appId.isEmpty()) throw new IllegalArgumentException("owner id cannot be empty");
		String vtm = VtmCityManager.getInstance().getSelectedVtmKey();
		if (vtm == null || vtm.isEmpty()) throw new IllegalArgumentException("vtm key cannot be empty");
		String userPhone = AuthManager.getInstance().getStoredLogin();
		if (userPhone == null || userPhone.isEmpty()) throw new IllegalArgumentException("user phone cannot be empty");
		boolean withSbp = PaymentManager.getInstance().isPaymentSystemAvailable();
		String formattedPhone = AuthManager.getInstance().formatPhone(userPhone.trim());
		Response<JsonObject> response = PaymentApi.getInstance().getCards(appId, vtm, formattedPhone, false, withSbp, onlyAllowedVtm, onlyReadyForPayment);
		if (response != null && response.isSuccessful()) {
			JsonObject body = response.body();
			try {
				if (body == null) {
					if (!isSilent) {
						PaymentManager.getInstance().setCardsLoaded(false);
						throw new IOException("card load error");
					}
					PaymentManager.getInstance().setCardsLoaded(true);
					return new ArrayList<>();
				}
				JsonArray data = body.get("data").getAsJsonArray();
				if (data.isEmpty()) {
					PaymentManager.getInstance().setCardsLoaded(true);
					return new ArrayList<>();
				}
				Type collectionType = new TypeToken<ArrayList<CardForStorage>>() {}.getType();
				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.registerTypeAdapter(CardForStorage.class, new CardForStorageDeserializer())
						.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
						.create();
				List<CardForStorage> result = gson.fromJson(data, collectionType);
				PaymentManager.getInstance().setCardsLoaded(true);
				List<CardForStorage> cardsList = new ArrayList<>();
				// Non-SberPay cards are copied out and result is refilled, so the Gson-created
				// list object itself is filtered and returned.
				for (CardForStorage card : result) {
					if (!card.isSberPayCard()) {
						cardsList.add(card);
					}
				}
				result.clear();
				result.addAll(cardsList);
				return assignUserPhone(result, userPhone);
			} catch (JsonParseException | IllegalStateException e) {
				ErrorLogger.getInstance().logError(e);
			}
		}
		PaymentManager.getInstance().setCardsLoaded(false);
		if (!isSilent) {
			throw new IOException("card load error");
		}
		return new ArrayList<>();
	}

	/**
	 * Produces
	 * {"data":{"type":"authorizations","id":authorizationId,"attributes":{"confirm_code":token}}}.
	 */
	public static JsonObject buildConfirmBody(CardForGate cardForGate, String token) {
		JsonObject body = new JsonObject();
		JsonObject data = new JsonObject();
		JsonObject attrs = new JsonObject();
		attrs.addProperty("confirm_code", token);
		data.addProperty("type", "authorizations");
		data.addProperty("id", cardForGate.getAuthorizationId());
		data.add("attributes", attrs);
		body.add("data", data);
		return body;
	}

	public static JsonObject buildBindCardBody(CardForGate cardForGate, boolean isSberPay, boolean withSbp, String transId, String language) throws IOException {
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder
				.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
				.create();
		JsonElement element;
		try {
			// Serializing to a string and parsing it back gives a mutable JsonElement tree that
			// the extra properties below can be added to.
			element = JsonParser.parseString(gson.toJson(cardForGate));
			if (isSberPay) {
				// getAsJsonObject throws IllegalStateException when the serialized card is not an
				// object, and that exception is not caught here.
				JsonObject elementObject = element.getAsJsonObject();
				if (elementObject != null) {
					elementObject.addProperty("app2app", true);
					elementObject.addProperty("app_os_type", "android");
					elementObject.addProperty("app_deeplink", transId);
				}
			}
			if (withSbp) {
				JsonObject elementObject = element.getAsJsonObject();
				elementObject.addProperty("payment_way", "sbp");
			}
			if (language != null && !language.isEmpty()) {
				// Only the primary language subtag is sent, e.g. "ru-RU" becomes "ru".
				String targetLanguageCode = extractLanguageCode(language).trim();
				JsonObject elementObject = element.getAsJsonObject();
				elementObject.addProperty("language", targetLanguageCode);
			}
		} catch (JsonParseException e) {
			ErrorLogger.getInstance().logError(e);
			throw new IOException();
		}
		JsonObject body = new JsonObject();
		JsonObject data = new JsonObject();
		data.addProperty("type", "cards");
		// The serialized card with its extras becomes the attributes of a "cards" resource.
		data.add("attributes", element);
		body.add("data", data);
		return body;
	}

	/**
	 * Produces {"data":{"type":"card_update","attributes":{"family_available":familyAvailable}}}.
	 */
	public static JsonObject buildCardUpdateBody(boolean familyAvailable) {
		JsonObject body = new JsonObject();
		body.addProperty("family_available", familyAvailable);
		JsonObject data = new JsonObject();
		data.addProperty("type", "card_update");
		data.add("attributes", body);
		JsonObject result = new JsonObject();
		result.add("data", data);
		return result;
	}

	/**
	 * Each call builds a fresh Gson, and exceptions from the card deserializer propagate to the
	 * caller.
	 */
	public static CardForStorage parseCardForStorage(JsonObject json) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.registerTypeAdapter(CardForStorage.class, new CardForStorageDeserializer())
				.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
				.create();
		return gson.fromJson(json, CardForStorage.class);
	}

	/**
	 * Mutates and returns the same CardForGate. authorization_path is stored only for web_form or
	 * app2app confirmations and only when present and non-null. Other cases leave any earlier path
	 * untouched.
	 */
	public static CardForGate applyAuthorization(JsonObject authData, CardForGate card) {
		String authId = authData.get("id").getAsString();
		card.setAuthorizationId(authId);
		JsonObject authAttrs = authData.get("attributes").getAsJsonObject();
		String confirmationType = authAttrs.get("confirmation").getAsString();
		card.setAuthorizationType(confirmationType);
		if (confirmationType.equals("web_form") || confirmationType.equals("app2app")) {
			if (authAttrs.get("authorization_path") != null && !authAttrs.get("authorization_path").isJsonNull()) {
				String authPath = authAttrs.get("authorization_path").getAsString();
				card.setAuthorizationPath(authPath);
			}
		}
		return card;
	}

	/**
	 * Sets the phone in place and returns the same list instance.
	 */
	public static List<CardForStorage> assignUserPhone(List<CardForStorage> cards, String phoneNumber) {
		for (CardForStorage card : cards) {
			card.setUserPhone(phoneNumber);
		}
		return cards;
	}

	/**
	 * SberPay binding needs a non-empty deeplink id. The system locale's language tag is reduced
	 * to its primary subtag while the body is built.
	 */
	public static CommonCard bindCard(CardForGate cardForGate, boolean isSberPay, boolean withSbp, String transId) throws IOException {
		if (isSberPay && (transId == null || transId.isEmpty())) {
			throw new IllegalArgumentException("sber deeplink id cannot be empty");
		}
		Locale systemLocale = LanguageManager.getInstance().getSystemLocale();
		String languageTag = systemLocale != null ? systemLocale.toLanguageTag() : null;
		Response<JsonObject> response = PaymentApi.getInstance().addCard(buildBindCardBody(cardForGate, isSberPay, withSbp, transId, languageTag));
		if (response != null && response.isSuccessful()) {
			JsonObject body = response.body();
			try {
				if (body == null) throw new IOException();
				JsonObject data = body.get("data").getAsJsonObject();
				String type = data.get("type").getAsString();
				// An "authorizations" type means the card still needs confirmation. Any other type
				// is parsed as a stored card, and both kinds are returned as CommonCard.
				if (type.equals("authorizations")) {
					return applyAuthorization(data, cardForGate);
				} else {
					return parseCardForStorage(data);
				}
			} catch (JsonParseException | IllegalStateException e) {
				ErrorLogger.getInstance().logError(e);
			}
		}
		throw new IOException();
	}

	public static boolean updateCard(String cardId, boolean familyAvailable) throws IOException {
		String appId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
		JsonObject body = buildCardUpdateBody(familyAvailable);
		Response<Void> response = PaymentApi.getInstance().updateCard(cardId, appId, body);
		if (response != null && response.isSuccessful()) {
			// Only 204 counts as updated. A 200 success still reaches the IOException below.
			if (response.code() == 204) {
				return true;
			}
		}
		throw new IOException("card update error");
	}
}
