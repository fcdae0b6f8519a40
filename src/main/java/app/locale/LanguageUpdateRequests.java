/*
 * Builds the request body that reports a chosen language to the server and sends it through the
 * API client's setOptions. sendLanguageUpdate wraps the body in a deferred Completable that runs
 * sendLanguage and then postLanguage when it is subscribed.
 */
package app.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import api.client.ObsavanApiClient;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.locale_provider.models.Language;

import io.reactivex.rxjava3.core.Completable;

import logging.ErrorLogger;

public abstract class LanguageUpdateRequests {

    /**
     * Nests the locale code under options, so code de gives {"options":{"language":"de"}}.
     */
    public static JsonObject buildLanguageBody(Language language) {
        JsonObject languageObject = new JsonObject();
        languageObject.add("language", new JsonPrimitive(language.getLocaleCode()));
        JsonObject languageRequestBody = new JsonObject();
        languageRequestBody.add("options", languageObject);
        return languageRequestBody;
    }

    public static void sendLanguage(String appId, JsonObject jsonObject) {
        postLanguage(appId, jsonObject);
    }

    public static Completable sendLanguageUpdate(Language language) {
        String deviceId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
        JsonObject jsonObject = LanguageUpdateRequests.buildLanguageBody(language);
        // The owner id and the body are computed now, when the Completable is created, but the
        // network call runs only when it is subscribed.
        return Completable.fromAction(() -> sendLanguage(deviceId, jsonObject));
    }

    public static void postLanguage(String appId, JsonObject jsonObject) {
        // Any Throwable from setOptions is logged here and not rethrown, so it never reaches the
        // caller.
        try {
            ObsavanApiClient.getInstance().setOptions(appId, jsonObject);
        } catch (Throwable throwable) {
            ErrorLogger.getInstance().logError(throwable);
        }
    }

}
