package app.analytics3;

import java.util.LinkedHashMap;
import java.util.Map;

import logging.ErrorLogger;

/**
 * Yandex Metrica set-up. The Metrica SDK is not served here, so once init() has run each event
 * and parameter is recorded in the app's own log instead of being sent.
 */
public abstract class MetricaSetup {

    private static final String TAG = "metrica_event";
    private static final Map<String, String> params = new LinkedHashMap<>();
    private static boolean active;

    public static void init() {
        active = true;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setParam(String name, String value) {
        synchronized (params) {
            params.put(name, value);
        }
        if (active) {
            ErrorLogger.getInstance().log(TAG, name + " = " + value);
        }
    }

    /** Events sent before init() are dropped. */
    static void report(String event, Map<String, Object> attributes) {
        if (!active) return;
        StringBuilder line = new StringBuilder(event);
        if (attributes != null && !attributes.isEmpty()) {
            line.append(' ').append(attributes);
        }
        synchronized (params) {
            if (!params.isEmpty()) {
                line.append(' ').append(params);
            }
        }
        ErrorLogger.getInstance().log(TAG, line.toString());
    }
}
