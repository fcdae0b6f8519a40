/*
 * Fetches the agreement text for the current payment-gate owner and selected VTM key through
 * PaymentApi and returns the string at meta.text of the response body. A null or unsuccessful
 * response, a null body, or a parse or type error ends in a bare IOException.
 */
package com.zenrenix.obsavan.provider.payment_provider.internal.card;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;

import java.io.IOException;

import app.vtm.selection.VtmCityManager;

import id.PaymentApi;

import logging.ErrorLogger;

import retrofit2.Response;

public abstract class AgreementTextLoader {
	public static String loadAgreementText() throws IOException {
		String appId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
        String vtm = VtmCityManager.getInstance().getSelectedVtmKey();
		Response<JsonObject> response = PaymentApi.getInstance().getAgreement(appId, vtm);
		if (response != null && response.isSuccessful()) {
			JsonObject body = response.body();
			try {
				if (body == null) {
					throw new IOException();
				}
				JsonObject meta = body.get("meta").getAsJsonObject();
				return meta.get("text").getAsString();
			} catch (JsonParseException | IllegalStateException e) {
				ErrorLogger.getInstance().logError(e);
			}
		}
		throw new IOException();
	}
}
