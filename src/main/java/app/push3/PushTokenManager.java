/*
 * Gets this device's Firebase Cloud Messaging token and registers it with a push registry backend.
 * fetchToken and subscribeTopics start Firebase tasks whose completion callbacks push results into
 * two BehaviorSubjects, so observers receive the latest token or deletion outcome; a fetched token
 * is also handed to PushMessageHandler.saveToken. registerPushToken reads the stored token, phone
 * and device model from PushPrefs, AuthManager and ApplicationProvider, posts them through
 * buildRegisterBody and records the outcome in PushPrefs. isNotDeleted and unregisterToken query
 * and remove the device record by token.
 */
package app.push3;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import app.push2.PushMessageHandler;

import config.AuthManager;

import logging.ErrorLogger;

import prefs.store.PushPrefs;

import push.PushRegistry;

import retrofit2.Response;

public class PushTokenManager {

    /**
     * Both subjects are raw: tokenSubject carries String tokens and subscribeSubject carries
     * Boolean true. A BehaviorSubject replays its last item to late subscribers, and once onError
     * is called it is terminated, so a later successful task emits nothing.
     */
    public BehaviorSubject tokenSubject = BehaviorSubject.create();
    public BehaviorSubject subscribeSubject = BehaviorSubject.create();

    /**
     * Returns false in only two cases: the body has a non-null "deleted_at" value, or there is no
     * body and the status is 404. A body of {"deleted_at": null}, a body without that key, a null
     * response, any other status, an empty token or a parse failure all return true.
     */
    public boolean isNotDeleted(String checkToken) {
        if (checkToken == null || checkToken.isEmpty()) {
            return true;
        }
        final Response<JsonObject> response = PushRegistry.getInstance().checkDevice(checkToken);
        if (response != null && response.body() != null) {
            try {
                final JsonElement resp = response.body().get("deleted_at");
                // JsonObject.get returns null for an absent key, so a missing "deleted_at" falls
                // through to the final true.
                if (resp != null) {
                    return resp.isJsonNull();
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorLogger.getInstance().logError(e);
            }
        } else if (response != null && response.code() == 404) {
            return false;
        }
        return true;
    }

    public final String getSenderId() {
        return ObsavanApplication.instance().getResources().getString(R.string.gcm_defaultSenderId);
    }

    public BehaviorSubject getSubscribeSubject() {
        return subscribeSubject;
    }

    public BehaviorSubject getTokenSubject() {
        return tokenSubject;
    }

    /**
     * A failed task without an exception emits nothing; a success emits true whatever the task's
     * result is.
     */
    public final void onSubscribeComplete(Task task) {
        if (task.isSuccessful()) {
            subscribeSubject.onNext(true);
        } else if (task.getException() != null) {
            ErrorLogger.getInstance().logError(task.getException());
            subscribeSubject.onError(task.getException());
        }
    }

    public final void onTokenComplete(Task task) {
        if (task.isSuccessful()) {
            // The raw Task result is cast to String; a null or empty token is dropped with no
            // emission and no error.
            String token = (String) task.getResult();
            if (token != null && !token.isEmpty()) {
                tokenSubject.onNext(token);
                PushMessageHandler.getInstance().saveToken(token);
            }
        } else if (task.getException() != null) {
            ErrorLogger.getInstance().logError(task.getException());
            tokenSubject.onError(task.getException());
        }
    }

    /**
     * The sender ID goes under "app_key" and uniqueId under "device_id"; Gson stores a null
     * argument as a JSON null rather than leaving the key out.
     */
    public final JsonObject buildRegisterBody(String senderID, String token, String uniqueId, String versionName) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("platform", "android");
        jsonObject.addProperty("push_token", token);
        jsonObject.addProperty("device_id", uniqueId);
        jsonObject.addProperty("release", versionName);
        jsonObject.addProperty("app_key", senderID);
        return jsonObject;
    }

    // When called from the service, missing data and failed registration are not reported as errors.
    public boolean registerPushToken(boolean fromService) {
        // Inputs are checked in order (push token, stored phone, device model), and the first
        // empty one ends the call before any network request.
        String token = PushPrefs.getPushToken();
        if (TextUtils.isEmpty(token)) {
            if (!fromService) {
                throw new IllegalStateException("empty push token error");
            }
            return true;
        }
        String uniqueId = AuthManager.getInstance().getStoredPhone();
        if (TextUtils.isEmpty(uniqueId)) {
            if (!fromService) {
                throw new IllegalStateException("empty auth token error");
            }
            return true;
        }
        String versionName = ApplicationProvider.getInstance().getDeviceModel();
        if (TextUtils.isEmpty(versionName)) {
            if (!fromService) {
                throw new IllegalStateException("empty version name error");
            }
            return true;
        }
        JsonObject body = buildRegisterBody(getSenderId(), token, uniqueId, versionName);
        Response<JsonObject> registerResp = PushRegistry.getInstance().registerDevice(body);
        // Only status 200 counts; another 2xx such as 201 passes isSuccessful but still gives
        // false.
        boolean result = registerResp != null && registerResp.isSuccessful() && registerResp.code() == 200;

        // The outcome is saved to PushPrefs on both paths, but the service caller always gets
        // true.
        if (fromService) {
            PushPrefs.setPushTokenProcessed(result);
            return true;
        }

        PushPrefs.setPushTokenProcessed(result);
        return result;
    }

    public void subscribeTopics() {
        // Deletes the current Firebase token; subscribeSubject receives true once the deletion
        // succeeds.
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(this::onSubscribeComplete);
    }

    public void fetchToken() {
        // The token arrives later in onTokenComplete, so subscribers read it from tokenSubject,
        // not from this call.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onTokenComplete);
    }

    public boolean unregisterToken(String token, boolean isOnBackPressed) {
        // An empty token throws; otherwise true is returned whenever unregisterDevice returns
        // without throwing, whatever it returns.
        if (TextUtils.isEmpty(token)) {
            throw new IllegalStateException("empty auth token error");
        }
        PushRegistry.getInstance().unregisterDevice(token);
        return true;
    }
}
