/*
 * Receives Firebase Cloud Messaging callbacks: each incoming message is logged key by key and then
 * handed to PushMessageHandler. Each new registration token is saved to PushPrefs. When the token
 * differs from the value PushMessageHandler returns, the saved token is also flagged as not yet
 * processed, and clearSession() asks PushMessageHandler to subscribe to updates again.
 */
package com.zenrenix.obsavan.provider.push_provider.internal.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.push2.PushMessageHandler;

import logging.ErrorLogger;

import prefs.store.PushPrefs;

public class FcmMsgListenerService extends FirebaseMessagingService {

    public final boolean hasTokenChanged(String newToken) {
        String token = PushMessageHandler.getInstance().getSoundName();
        // True only when both the stored value and the new token are non-empty and differ from
        // each other; a first token, with nothing stored, counts as unchanged.
        return token != null && !token.isEmpty() && !newToken.isEmpty() && !token.equals(newToken);
    }

    public final void logPushData(Map<String, String> data) {
        if (data != null && !data.isEmpty()) {
            // Builds "key->value, " pairs, so the map {a=1} is logged as "a->1, ". An empty or
            // null map logs nothing.
            StringBuilder builder = new StringBuilder();
            for (String key : data.keySet()) {
                String value = data.get(key);
                builder.append(key);
                builder.append("->");
                builder.append(value);
                builder.append(", ");
            }
            ErrorLogger.getInstance().log("PUSH_API", builder.toString());
        }
    }

    public final void clearSession() {
        PushMessageHandler.getInstance().subscribeToUpdates();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        logPushData(message.getData());
        dispatchMessage(message);
    }

    @Override
    public void onNewToken(String newToken) {
        // On a change, the processed flag is reset and the token is stored before the
        // re-subscription; otherwise only the token is stored.
        if (hasTokenChanged(newToken)) {
            PushPrefs.setPushTokenProcessed(false);
            PushPrefs.setPushToken(newToken);
            clearSession();
        } else {
            PushPrefs.setPushToken(newToken);
        }
    }

    public void dispatchMessage(RemoteMessage remoteMessage) {
        PushMessageHandler.getInstance().dispatchMessage(remoteMessage);
    }
}
