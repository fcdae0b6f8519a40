/*
 * Acts as an OkHttp interceptor that passes each request on and reports it to ErrorLogger before
 * it is sent. When the logging resource flag is on and both storage permissions are granted, it
 * also writes one text file per exchange. Each file holds the method, URL, headers, POST body,
 * status, duration and response body. Failed calls with an I/O error produce a similar file
 * carrying the error message, and the exception still propagates. Request and response bodies that
 * parse as JSON objects are pretty-printed, and any error while writing the file is logged and
 * swallowed, so logging never changes the outcome of the call.
 */
package app.httplog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okio.Buffer;
import okio.BufferedSource;

import kotlin.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import logging.ErrorLogger;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Interceptor;
import androidx.core.content.ContextCompat;

public class LoggingInterceptor implements Interceptor {
    /**
     * Passed with each request to ErrorLogger.logRequest to label it.
     */
    public final String tag;

    public LoggingInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request httpRequest = chain.request();
        try {
            // Reported before proceed, so requests that later fail are still recorded.
            ErrorLogger.getInstance().logRequest(chain.request(), tag);
            Response httpResponse = chain.proceed(httpRequest);
            // Both checks run on every response, so changing the flag or the permissions takes
            // effect on the next call.
            if (isLoggingEnabled() && hasStoragePermissions()) {
                writeLog(httpRequest, httpResponse, null);
            }
            return httpResponse;
        } catch (Exception e) {
            // Only I/O failures are written to the log; everything is rethrown unchanged
            if (e instanceof IOException) {
                logFailure(httpRequest, e);
            }
            throw e;
        }
    }

    public final String errorMessage(Throwable th) {
        // A null throwable gives an empty string.
        return th != null ? th.getMessage() : "";
    }

    public final String fileName() {
        // The name has millisecond precision. Two logs for the same endpoint in the same
        // millisecond get the same name, and writeFile then replaces the first with the second.
        return String.format("%s.txt", new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US).format(new Date()));
    }

    public final String formatHeaders(Request httpRequest) {
        Iterator<Pair<String, String>> it = httpRequest.headers().iterator();

        StringBuilder sb = new StringBuilder();

        String lineSeparator = System.getProperty("line.separator");

        // Each header becomes one "name: value" line ending in the platform line separator.
        while (it.hasNext()) {
            Pair<String, String> next = it.next();
            if (next != null) {
                String name = next.getFirst();
                String value = next.getSecond();
                sb.append(name);
                sb.append(": ");
                sb.append(value);
                sb.append(lineSeparator);
            }
        }
        return sb.toString();
    }

    public final String readRequestBody(Request httpRequest) {
        try {
            Request httpRequestClone = httpRequest.newBuilder().build();

            // The body is written into an in-memory Buffer and then read back as UTF-8 text.
            Buffer buffer = new Buffer();

            if (httpRequestClone.body() != null) {
                httpRequestClone.body().writeTo(buffer);

                String readString = buffer.readUtf8();

                if (!readString.isEmpty()) {
                    try {
                        // A JSON object body is re-indented by two spaces. A JSON array, form data
                        // or plain text fails to parse as an object and is returned unchanged.
                        return new JSONObject(readString).toString(2);
                    } catch (JSONException e) {
                        return readString;
                    }
                }
            }
        } catch (Throwable th) {
            // Any failure, including an IOException from writeTo, is logged and yields an empty
            // string.
            ErrorLogger.getInstance().logException(th);
        }
        return "";
    }

    public final String lastPathSegment(Request httpRequest) {
        List<String> list = httpRequest.url().pathSegments();
        // A URL with path /a/b/orders gives "orders", which becomes the name of the log folder. An
        // empty segment list gives null, and writeLog then writes nothing.
        if (list.size() > 0) {
            return list.get(list.size() - 1);
        }
        return null;
    }

    public final String readResponseBody(Response httpResponse) {
        try {
            ResponseBody httpResponseBody = httpResponse.body();

            BufferedSource httpResponseBodyBufferedSource = httpResponseBody != null ? httpResponseBody.source() : null;

            if (httpResponseBodyBufferedSource != null) {
                // Requesting Long.MAX_VALUE makes the source buffer the whole body. The body is
                // read from a clone of that buffer, so the response stream stays unconsumed for
                // the caller.
                httpResponseBodyBufferedSource.request(Long.MAX_VALUE);

                String readedString = httpResponseBodyBufferedSource.getBuffer().clone().readString(StandardCharsets.UTF_8);

                if (!readedString.isEmpty()) {
                    try {
                        return new JSONObject(readedString).toString(2);
                    } catch (JSONException e) {
                        return readedString;
                    }
                }
            }
        } catch (Throwable th) {
            ErrorLogger.getInstance().logException(th);
        }
        return "";
    }

    public final String statusLine(Response httpResponse)
    {
        if (httpResponse != null) {
            // A 404 reply, for example, yields "404 Not Found", built from the numeric code and
            // the reason message.
            return httpResponse.code() + " " + httpResponse.message();
        }
        return "";
    }

    public final boolean hasStoragePermissions() {
        Context context = ObsavanApplication.instance();

        boolean writtable = ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        boolean readable = ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;

        // Files are written only when both the write and the read permission are granted.
        return writtable && readable;
    }

    public final boolean isPostWithBody(String httpMethod, String requestBody) {
        // The request body section is added only to POST requests whose printed body is non-empty.
        // GET bodies and empty POST bodies are left out.
        return httpMethod != null
                && httpMethod.equalsIgnoreCase("POST")
                && requestBody != null
                && !requestBody.isEmpty();
    }

    public final void logFailure(Request httpRequest, Throwable th) {
        if (isLoggingEnabled() && hasStoragePermissions()) {
            writeLog(httpRequest, null, th);
        }
    }

    // Writes one file per call into Downloads/Obsavan/<last path segment>/
    public final void writeLog(Request httpRequest, Response httpResponse, Throwable throwable) {
        // The duration stays 0 for failed calls, which have no response to time.
        if (httpRequest != null) {
            long durationMillis = 0L;

            File publicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File obsavanFolder = new File(publicDirectory, "Obsavan");
            // If the folder cannot be found or created, nothing is written. mkdir creates a single
            // level only, so the Downloads directory must already exist.
            if ((obsavanFolder.exists() || obsavanFolder.mkdir()) && lastPathSegment(httpRequest) != null) {
                File requestNameDirectory = new File(obsavanFolder, lastPathSegment(httpRequest));
                if (requestNameDirectory.exists() || requestNameDirectory.mkdir()) {
                    try {
                        String lineSeparator = System.getProperty("line.separator");
                        String doubleLineSeparator = lineSeparator + lineSeparator;
                        String requestMethod = httpRequest.method();
                        String requestFullUrl = httpRequest.url().toString();
                        String requestPrintedHeaders = formatHeaders(httpRequest);
                        String requestPrintedBody = readRequestBody(httpRequest);

                        String responseStatus = statusLine(httpResponse);

                        if (httpResponse != null) {
                             // The duration is the difference between OkHttp's send and receive
                             // timestamps for this exchange.
                             durationMillis = httpResponse.receivedResponseAtMillis() - httpResponse.sentRequestAtMillis();
                        }

                        // The response section holds the response body, or else the error message,
                        // or else the literal "no response".
                        String responseString;
                        if (httpResponse != null) {
                            responseString = readResponseBody(httpResponse);
                        } else if (throwable != null) {
                            responseString = errorMessage(throwable);
                        } else {
                            responseString = "no response";
                        }

                        // The file lists the request line, the headers, the optional POST body,
                        // the status, the duration and then the response section, with sections
                        // separated by blank lines. The "response body" heading is omitted when
                        // there is no text for that section.
                        String logString = requestMethod + " " + requestFullUrl +
                                doubleLineSeparator +
                                requestPrintedHeaders +
                                (isPostWithBody(requestMethod, requestPrintedBody)
                                        ? doubleLineSeparator + "request body" + doubleLineSeparator + requestPrintedBody
                                        : "") +
                                doubleLineSeparator +
                                responseStatus + doubleLineSeparator +
                                String.format(Locale.US, "request duration %dms", durationMillis) +
                                doubleLineSeparator +
                                (!responseString.isEmpty() ? "response body" + doubleLineSeparator + responseString : "");

                        writeFile(new File(requestNameDirectory, fileName()), logString);

                    } catch (Throwable logErrorThrowable) {
                        // A failure while building or writing the file is logged and not rethrown,
                        // so the HTTP call itself is unaffected.
                        ErrorLogger.getInstance().logException(logErrorThrowable);
                    }
                }
            }
        }
    }

    public final boolean isLoggingEnabled() {
        // Reads the boolean resource R.bool.logging from the application's resources on every
        // call.
        return ObsavanApplication.instance().getResources().getBoolean(R.bool.logging);
    }

    public final void writeFile(File file, String content) throws IOException {
        // An existing file is deleted and recreated. If either step fails, the method returns
        // quietly without writing.
        if (!file.exists() || file.delete()) {
            if (file.createNewFile()) {
                try (FileWriter fileWriter = new FileWriter(file, false)) {
                    fileWriter.append(content);
                    fileWriter.flush();
                }
            }
        }
    }
}
