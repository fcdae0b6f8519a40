/*
 * Sends authentication and user-agreement calls through ObsavanApiClient and turns the integer
 * code in each JSON reply into a return value, stored auth state, or an exception from
 * AuthCooldownHelper. parseResultCode, handleAuthResponse and handleCredentialsResponse send most
 * error codes through throwForErrorCode, while checkResponseSuccess keeps its own code list. A
 * successful login or recovery writes the token, phone and user name to AuthStorage and then
 * signals AuthManager.
 */
package com.zenrenix.obsavan.provider.auth_provider.internal;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.auth_provider.internal.data_provider.AuthHelper;
import com.zenrenix.obsavan.provider.auth_provider.models.UserAgreement;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.TextHelper;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import api.client.ObsavanApiClient;
import app.auth2.AuthSettings;
import app.auth2.AuthStorage;
import config.AuthManager;
import logging.ErrorLogger;

import retrofit2.Response;

public class AuthRequestsHelper {

    /**
     * getUserAgreements treats this code like 100 and returns an empty list instead of an error.
     */
    public static int NO_DATA_CODE = 6;

    /**
     * The phone stored by AuthManager is passed as the first checkAuth argument, along with the
     * payment-gate owner id; the reply goes through parseResultCode.
     */
    public Integer sendTokenRequest(String value) {
        String authToken = AuthManager.getInstance().getStoredPhone();
        String ownerId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
        return parseResultCode(ObsavanApiClient.getInstance().checkAuth(authToken, ownerId, value));
    }

    /**
     * Returns -1 for a failed or missing response, a null body, or a logged parse error. A code of
     * 100 is returned with no further checks. Any other code passes through throwForErrorCode, so
     * 159 throws InvalidCodeException while 0 or 6 come back as they are. Exceptions outside the
     * two caught types, such as the mapped ones, reach the caller.
     */
    public final Integer parseResultCode(Response<JsonObject> response) {
        int result = -1;
        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();

            try {
                if (body == null)
                    return result;

                result = body.get("code").getAsInt();

                if (result == 100) {
                    return result;
                } else {
                    throwForErrorCode(result);

                    return result;
                }
            } catch (JsonParseException | IllegalStateException e) {
                result = -1;
                ErrorLogger.getInstance().logException(e);
            }
        }

        return result;
    }

    /**
     * Never returns false: only code 0 gives true. The listed codes throw their own exceptions,
     * and any other code, a null body, a failed response or a logged parse error ends in a plain
     * RuntimeException. Its code list differs from throwForErrorCode; for example, 184 maps to
     * ClientBlockedException only here.
     */
    public final Boolean checkResponseSuccess(Response<JsonObject> response) {

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();

            try {
                if (body == null)
                    throw new RuntimeException();

                int result = body.get("code").getAsInt();

                if (result == 0) {
                    return true;
                } else if (result == 186) {
                    throw new AuthCooldownHelper.CodeAttemptsExceededException();
                } else if (result == 109) {
                    throw new AuthCooldownHelper.PhoneBlockedException();
                } else if (result == 117) {
                    throw new AuthCooldownHelper.PasswordResetRequiredException();
                } else if (result == 121) {
                    throw new AuthCooldownHelper.PasswordChangeRequiredException();
                } else if (result == 182) {
                    throw new AuthCooldownHelper.CardBlockedException();
                } else if (result == 183) {
                    throw new AuthCooldownHelper.CardNotAllowedException();
                } else if (result == 184) {
                    throw new AuthCooldownHelper.ClientBlockedException();
                } else if (result == 185) {
                    throw new AuthCooldownHelper.ServiceUnavailableException();
                } else if (result == 5) {
                    throw new AuthCooldownHelper.AccessDeniedException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }
        throw new RuntimeException();
    }

    public boolean isTokenValid() {
        String phone = AuthManager.getInstance().getStoredPhone();
        Response<JsonObject> response = ObsavanApiClient.getInstance().deleteAccount(phone);
        // True only for code 0; -1 and 100 give false, and codes known to throwForErrorCode throw
        // instead.
        return parseResultCode(response) == 0;
    }

    public Integer confirmAuthCode(String phone, String userName, String code, String serial, Boolean captchaRequired, String captchaValue) {
        String ownerId = ApplicationProvider.getInstance().getPaymentGateOwnerId();
        // Sent as the text true or false; isWorkDone is not called when fast-auth verification is
        // disabled, because || stops at the first true.
        String login = String.valueOf(AuthSettings.isFastAuthVerifyDisabled() || AuthHelper.isWorkDone(userName));

        Response<JsonObject> response = ObsavanApiClient.getInstance().fastAuth(
                ownerId, phone, userName, login, code, serial, captchaRequired, captchaValue
        );
        // clearTokenOnError is true here, so a code 100 reply clears the stored token; the null
        // names make the input phone the one that is stored.
        return handleAuthResponse(response, phone, userName, null, null, true);
    }

    public Integer registerNewClient(String phone, String userName, String firstName, String lastName, String email,
                                     String secondName, Boolean captchaRequired, String captchaValue) {
        String ownerId = ApplicationProvider.getInstance().getPaymentGateOwnerId();

        Response<JsonObject> response = ObsavanApiClient.getInstance().finishAuth(
                ownerId, phone, email, firstName, lastName, userName, secondName, captchaRequired, captchaValue
        );
        // Keeps the token on code 100; with both names set and an empty phone, the phone from the
        // reply is stored instead.
        return handleAuthResponse(response, phone, userName, firstName, lastName, false);
    }

    public Pair<String, String> fetchCredentials(String phone, String userName, String serial) {
        Response<JsonObject> response = ObsavanApiClient.getInstance().finishPasswordRecovery(phone, serial);
        return handleCredentialsResponse(response, phone, userName);
    }

    /**
     * Null for null or empty input. Accepted ids 3 and 7 build 3;7; before
     * TextHelper.trimSeparators shapes the final text, and a list with no accepted items passes it
     * an empty string.
     */
    public String joinAcceptedAgreementIds(List<UserAgreement> userAgreements) {
        if (ArrayUtils.isNullOrEmpty(userAgreements)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        for (UserAgreement item : userAgreements) {
            if (item != null && item.isAccepted()) {
                sb.append(item.getId()).append(";");
            }
        }

        String result = sb.toString().trim();

        return TextHelper.trimSeparators(result);
    }

    public JsonObject buildAgreementsJson(List<UserAgreement> userAgreements) {
        JsonObject json = new JsonObject();
        JsonArray ids = new JsonArray();

        if (!ArrayUtils.isNullOrEmpty(userAgreements)) {
            for (UserAgreement item : userAgreements) {
                if (item != null && item.isAccepted()) {
                    ids.add(item.getId());
                }
            }
        }

        // The key is added only when at least one item is accepted, so the result may be an empty
        // object.
        if (!ids.isEmpty()){ json.add("user_agreements", ids); }
        return json;
    }

    /**
     * True only when the input phone is null or empty and both names are non-empty: an empty phone
     * with names A and B gives true, and any given phone gives false. handleAuthResponse passes
     * its last name as middleName.
     */
    public final boolean shouldUseResponsePhone(String inputPhone, String firstName, String middleName) {
        return inputPhone == null || inputPhone.isEmpty()
                ? firstName != null && !firstName.isEmpty()
                && middleName != null && !middleName.isEmpty()
                : false;
    }

    /**
     * Returns 100 for a failed or missing response, a null body or a logged parse error; in those
     * cases the token is not cleared, since the clearing branch needs a parsed code of 100.
     */
    public final Integer handleAuthResponse(Response<JsonObject> response, String inputPhone,
                                            String accountName, String firstName, String lastName,
                                            boolean clearTokenOnError) {
        int resultCode;

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();

            try {
                if (body == null) {
                    return 100;
                }

                resultCode = body.get("code").getAsInt();
                // Code 100 skips throwForErrorCode, which would throw a plain RuntimeException for
                // it, so the clearing branch below can run. Mapped codes throw, and unmapped codes
                // other than 0 are returned with nothing stored.
                if (resultCode != 100) {
                    throwForErrorCode(resultCode);
                }

                if (resultCode == 0) {
                    String token = body.get("data").getAsJsonObject().get("auth_token").getAsString();
                    String resolvedPhone = shouldUseResponsePhone(inputPhone, firstName, lastName)
                            ? body.get("data").getAsJsonObject().get("phone").getAsString()
                            : inputPhone;

                    // The token, phone and user name are written before completeSignal, so they
                    // are already stored when it runs.
                    AuthStorage.setAuthToken(token);
                    AuthStorage.setPhoneNumber(resolvedPhone);
                    AuthStorage.setUserName(accountName);
                    AuthManager.getInstance().completeSignal();
                } else if (resultCode == 100 && clearTokenOnError) {
                    AuthStorage.clearAuthToken();
                }
            } catch (JsonParseException | IllegalStateException e) {
                resultCode = 100;
                ErrorLogger.getInstance().logException(e);
            }
        } else {
            resultCode = 100;
        }

        return resultCode;
    }

    /**
     * Returns the login and password from the reply only for code 0, after storing the token,
     * input phone and account name and signalling AuthManager. Every code, 100 included, goes
     * through throwForErrorCode, and any path that leaves no result ends in a plain
     * RuntimeException.
     */
    public final Pair<String, String> handleCredentialsResponse(Response<JsonObject> response, String inputPhone, String accountName) {
        Pair<String, String> result = null;

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();

            try {
                if (body == null)
                    throw new RuntimeException();

                int resultCode = body.get("code").getAsInt();
                throwForErrorCode(resultCode);

                if (resultCode == 0) {
                    AuthStorage.setAuthToken(body.get("data").getAsJsonObject().get("auth_token").getAsString());
                    AuthStorage.setPhoneNumber(inputPhone);
                    AuthStorage.setUserName(accountName);

                    AuthManager.getInstance().completeSignal();

                    String phone = body.get("data").getAsJsonObject().get("login").getAsString();
                    String password = body.get("data").getAsJsonObject().get("password").getAsString();

                    result = new Pair<>(phone, password);
                } else if (resultCode == 187) {
                    throw new AuthCooldownHelper.AccountBlockedException();
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logException(e);
            }
        }

        if (result == null) {
            throw new RuntimeException();
        } else {
            return result;
        }
    }

    /**
     * A non-2xx reply has a null body in Retrofit, so it becomes an IOException here too. Code 0
     * parses data.user_agreements, 187 throws AccountBlockedException, 100 and NO_DATA_CODE give
     * an empty list, and any other code is an IOException.
     */
    public List<UserAgreement> getUserAgreements() throws IOException {
        String phone = AuthManager.getInstance().getStoredPhone();
        Response<JsonObject> response = ObsavanApiClient.getInstance().getUserAgreements(phone);
        if (response == null || response.body() == null) {
            throw new IOException("common request error");
        }

        JsonObject responseBody = response.body();
        int code = responseBody.get("code").getAsInt();

        if (code == 0) {
            JsonElement data = responseBody.get("data")
                    .getAsJsonObject()
                    .get("user_agreements");

            JsonArray jsonArray = data.getAsJsonArray();

            Type agreementType = new TypeToken<ArrayList<UserAgreement>>() {
            }.getType();
            // This Gson leaves out final, transient and static fields, so a final field in
            // UserAgreement is never filled from JSON.
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                    Modifier.FINAL, Modifier.TRANSIENT,
                    Modifier.STATIC).create();

            return gson.fromJson(jsonArray, agreementType);
        } else if (code == 187) {
            throw new AuthCooldownHelper.AccountBlockedException();
        } else if (code != 100 && code != NO_DATA_CODE) {
            throw new IOException("common request error");
        }
        return new ArrayList<>();
    }

    /**
     * Checks the arguments before any request: missing params or no stored phone throw
     * IllegalArgumentException. Only code 0 in the reply gives true, and no code is mapped to a
     * specific exception; a missing response or body is an IOException.
     */
    public boolean sendAndCheckSuccess(JsonObject requestParams) throws IOException {
        if (requestParams == null || requestParams.isJsonNull()) {
            throw new IllegalArgumentException("request param error");
        } else {
            String authToken = AuthManager.getInstance().getStoredPhone();
            if (authToken == null || authToken.isEmpty()) {
                throw new IllegalArgumentException("authToken error");
            } else {
                Response<JsonObject> response = ObsavanApiClient.getInstance().acceptUserAgreements(authToken, requestParams);
                if (response == null || response.body() == null) {
                    throw new IOException("common request error");
                } else {
                    JsonObject body = response.body();
                    int resultCode = body.get("code").getAsInt();
                    return resultCode == 0;
                }
            }
        }
    }

    public Integer sendRegistrationRequest(String clientId, String secondName, String firstName, String lastName, String email) {

        Response<JsonObject> response = ObsavanApiClient.getInstance().startAuth(
                secondName, clientId, firstName, lastName, email
        );

        // Decoded by parseResultCode, so 100 and unmapped codes are returned while mapped codes
        // throw.
        return parseResultCode(response);
    }

    public Boolean requestPasswordRecovery(String usernameOrPhone) {
        Response<JsonObject> response = ObsavanApiClient.getInstance().startPasswordRecovery(usernameOrPhone);
        // Returns true or throws; it never returns false.
        return checkResponseSuccess(response);
    }

    // Бросает исключение, соответствующее коду ошибки сервера
    public void throwForErrorCode(int code) {
        // Codes not listed, such as 0, 6 and 184, return normally.
        if (code == 187) {
            throw new AuthCooldownHelper.AccountBlockedException();
        } else if (code == 117) {
            // The stored token is cleared before the exception is thrown, so it is gone even if
            // the caller catches the exception.
            AuthStorage.clearAuthToken();
            throw new AuthCooldownHelper.PasswordResetRequiredException();
        } else if (code == 121) {
            throw new AuthCooldownHelper.PasswordChangeRequiredException();
        } else if (code == 109) {
            throw new AuthCooldownHelper.PhoneBlockedException();
        } else if (code == 159) {
            throw new AuthCooldownHelper.InvalidCodeException();
        } else if (code == 160) {
            throw new AuthCooldownHelper.SessionExpiredException();

        } else if (code == 100) {
            // This is a plain RuntimeException, so parseResultCode and handleAuthResponse check
            // for 100 before calling here.
            throw new RuntimeException();
        } else if (code == 186) {
            throw new AuthCooldownHelper.CodeAttemptsExceededException();
        } else if (code == 101) {
            throw new AuthCooldownHelper.CodeExpiredException();
        } else if (code == 102) {
            throw new AuthCooldownHelper.PhoneAlreadyUsedException();
        } else if (code == 103) {
            throw new AuthCooldownHelper.ProfileLockedException();
        } else if (code == 182) {
            throw new AuthCooldownHelper.CardBlockedException();
        } else if (code == 183) {
            throw new AuthCooldownHelper.CardNotAllowedException();
        } else if (code == 185) {
            throw new AuthCooldownHelper.ServiceUnavailableException();
        } else if (code == 5) {
            throw new AuthCooldownHelper.AccessDeniedException();
        }
    }
}
