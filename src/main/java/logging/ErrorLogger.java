package logging;

import android.util.Log;

import okhttp3.Request;
import retrofit2.Response;

/**
 * The app's one logger: errors, caught exceptions, server requests and responses and tagged
 * debug messages all go to the Android log under the caller's class name or tag.
 */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    private static volatile ErrorLogger instance;

    private boolean initialized;

    public static ErrorLogger getInstance() {
        if (instance == null) {
            synchronized (ErrorLogger.class) {
                if (instance == null) {
                    instance = new ErrorLogger();
                }
            }
        }
        return instance;
    }

    public static ErrorLogger instance() {
        return getInstance();
    }

    public static ErrorLogger getLogger() {
        return getInstance();
    }

    public static ErrorLogger getCallback() {
        return getInstance();
    }

    /** Called once from the Application's onCreate. */
    public void init() {
        if (!initialized) {
            initialized = true;
            Log.i(TAG, "logging started");
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void logError(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public void logError(Class<?> source, String message) {
        Log.e(tag(source), message);
    }

    public void logError(Class<?> source, String label, String message) {
        Log.e(tag(source), label + ": " + message);
    }

    public void error(Class<?> source, String label, String message) {
        logError(source, label, message);
    }

    public void logException(Throwable throwable) {
        logError(throwable);
    }

    public void exception(Throwable throwable) {
        logError(throwable);
    }

    public void logHandledException(Throwable throwable) {
        Log.w(TAG, String.valueOf(throwable), throwable);
    }

    public void log(Throwable throwable) {
        logError(throwable);
    }

    public void log(String tag, String message) {
        Log.d(tag, message);
    }

    public void log(Class<?> source, String message) {
        Log.d(tag(source), message);
    }

    public void log(Class<?> source, String label, String message) {
        Log.d(tag(source), label + ": " + message);
    }

    public void logMessage(Class<?> source, String message) {
        Log.i(tag(source), message);
    }

    public void warning(Class<?> source, String message) {
        Log.w(tag(source), message);
    }

    public void logInfo(Class<?> source, String message) {
        Log.i(tag(source), message);
    }

    public void logInfo(Class<?> source, String label, String message) {
        Log.i(tag(source), label + ": " + message);
    }

    public void info(Class<?> source, String label, String message) {
        logInfo(source, label, message);
    }

    public void logDebug(Class<?> source, String message) {
        Log.d(tag(source), message);
    }

    public void logDebug(Class<?> source, String label, String message) {
        log(source, label, message);
    }

    public void debug(Class<?> source, String message) {
        logDebug(source, message);
    }

    public void logEvent(Class<?> source, String label, String message) {
        log(source, label, message);
    }

    public void logTagged(Class<?> source, String label, String message) {
        log(source, label, message);
    }

    public void addInfo(Class<?> source, String label, String message) {
        log(source, label, message);
    }

    public void logRequest(Request request, String tag) {
        if (request != null) {
            Log.d(tag, request.method() + " " + request.url());
        }
    }

    /** A failed or empty response is logged as an error, a good one at debug level. */
    public void logResponse(Response<?> response, String tag) {
        if (response == null) {
            Log.e(tag, "no response");
        } else if (!response.isSuccessful() || response.body() == null) {
            Log.e(tag, response.code() + " " + response.raw().request().url() + " " + response.message());
        } else {
            Log.d(tag, response.code() + " " + response.raw().request().url());
        }
    }

    private static String tag(Class<?> source) {
        return source != null ? source.getSimpleName() : TAG;
    }
}
