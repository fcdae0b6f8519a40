/*
 * Checks a promo code entered by the user against the server and records the result locally.
 * requestCheck gathers the current client, stored phone and payment-gate owner, calls the API, and
 * hands the JSON body to parseCheckResponse. That method maps server error codes to exceptions,
 * deserialises "data" into a CodeResponse and, for not-yet-activated referral or promo codes,
 * writes the code into ReferralPrefs and into the PromoCodeController list via saveToPromoList.
 * checkCode and checkCodeSingle are thin wrappers, the latter deferring the whole chain until
 * subscription.
 */
package com.zenrenix.obsavan.provider.promotion_provider.internal;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.obsavan.provider.promotion_provider.models.PromoCode;

import app.promotion.PromoCodeController;
import api.client.ObsavanApiClient;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import io.reactivex.rxjava3.core.Single;
import referral.ReferralPrefs;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.List;

import retrofit2.Response;

public class PromotionCodeChecker {

    public final void saveToPromoList(CodeResponse codeResponse) {
        if (codeResponse == null) {
            return;
        }
        if (TextUtils.isEmpty(codeResponse.getKind())) {
            return;
        }

        PromoCodeController controller = PromoCodeController.getInstance();

        List<PromoCode> promoList = controller.getPromoCodes();
        // The new entry's id is the current list size, so with three stored codes it gets id 3; a
        // null or empty list gives 0.
        int id = promoList == null || promoList.isEmpty() ? 0 : promoList.size();
        PromoCode promoCode = new PromoCode(codeResponse, id);

        if (codeResponse.getKind().equals("referral")) {
            //если это реферальный код, то добавляем его величину
            promoCode.setValue(controller.getStoredStringO());
        }

        // A null list stops the save even though an id was computed; contains relies on
        // PromoCode.equals to skip duplicates.
        if (promoList == null || promoList.contains(promoCode)) {
            return;
        }
        controller.savePromoCode(promoCode);
    }

    public Single checkCodeSingle(String codeValue) {
        // fromCallable runs the network request only when subscribed, and an IOException from
        // checkCode reaches the subscriber as an error.
        return Single.fromCallable(() -> checkCode(codeValue));
    }

    public final CodeResponse checkCode(String codeValue) throws IOException {
        CodeResponse response;
        try {
            response = requestCheck(codeValue);
        } catch (IOException e) {
            throw e;
        }
        return response;
    }

    public final CodeResponse parseCheckResponse(JsonObject body, String requestedCode) throws IOException {
        try {
            if (body == null) {
                throw new IOException(String.valueOf(-1));
            }
            final int responseCode = body.get("code").getAsInt();
            // Code 187 means the account is blocked and is raised as its own exception, separate
            // from the generic IOException below.
            if (responseCode == 187) {
                throw new AuthCooldownHelper.AccountBlockedException();
            }
            if (responseCode != 0) {
                // Any other non-zero code becomes an IOException whose message is that code, e.g.
                // 110 gives "110"; -1 is used for local and parse failures.
                throw new IOException(String.valueOf(responseCode));
            }
            JsonElement dataElement = body.get("data");
            if (dataElement == null || !dataElement.isJsonObject()) {
                // A successful reply without an object under "data" is reported as the unknown
                // response rather than an error.
                return CodeResponse.getUnknown();
            }
            JsonObject data = dataElement
                    .getAsJsonObject();

            // Passing modifiers replaces Gson's default exclusions, so final fields are skipped as
            // well as transient and static ones.
            GsonBuilder gsonBuilder = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC);
            final Type type = new TypeToken<CodeResponse>() {
            }.getType();

            CodeResponse codeResponse = gsonBuilder.create().fromJson(data, type);
            // The entered code is stored on the response so later steps, including the promo list,
            // keep the exact string the user typed.
            codeResponse.setCode(requestedCode);

            if (!TextUtils.isEmpty(codeResponse.getKind())) {
                switch (codeResponse.getKind()) {
                    // Only an unactivated code is saved; the two prefs are kept mutually
                    // exclusive, so setting the invite code clears the promo code and vice versa.
                    // An activated code leaves both prefs unchanged but is still returned.
                    case "referral":
                        if (!codeResponse.isActivated()) {
                            ReferralPrefs.setInvitePromoCode(requestedCode);
                            ReferralPrefs.setPromoCode("");
                            saveToPromoList(codeResponse);
                        }
                        break;
                    case "promo":
                        if (!codeResponse.isActivated()) {
                            ReferralPrefs.setPromoCode(requestedCode);
                            ReferralPrefs.setInvitePromoCode("");
                            saveToPromoList(codeResponse);
                        }
                        break;
                    default:
                        // Any other kind clears both stored codes.
                        ReferralPrefs.setInvitePromoCode("");
                        ReferralPrefs.setPromoCode("");
                        break;
                }
                return codeResponse;
            }

            // An empty kind cannot be classified, so the unknown response is returned.
            return CodeResponse.getUnknown();
        } catch (IllegalStateException | JsonParseException exception) {
            // Gson and JsonElement accessor failures are folded into the same "-1" IOException, so
            // callers handle one failure type.
            throw new IOException(String.valueOf(-1));
        }
    }

    public final CodeResponse requestCheck(String code) throws IOException {
        ClientInfo client = ClientInfoManager.getInstance().getCurrentClient();

        // A client must be registered before a check, since the request needs its id.
        if (client == null) {
            throw new IOException("client not registerer");
        }

        String phone = AuthManager.getInstance().getStoredPhone();
        String paymentGatesOwnerId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
        int clientId = client.getId();

        Response<JsonObject> promoCodeResponse = ObsavanApiClient.getInstance().checkPromotionCode(phone, paymentGatesOwnerId, code, clientId);
        // A null response or non-2xx HTTP status is reported as "-1", the same as a parse failure;
        // a 2xx reply with a null body is handled in parseCheckResponse.
        if (promoCodeResponse == null || !promoCodeResponse.isSuccessful()) {
            throw new IOException(String.valueOf(-1));
        }

        return parseCheckResponse(promoCodeResponse.body(), code);
    }
}
