/*
 * Supplies the OkHttp client builder for payment API calls, taking its timeout from
 * ConnectionConfig.
 */
package payment;

import app.connection.ConnectionConfig;
import app.httplog.LoggingInterceptor;
import app.net.AuthInterceptor;
import app.network.ApiHeaderInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class PaymentClientConfig extends ConnectionConfig  {

    public OkHttpClient.Builder createHttpClient() {
        long timeout = getConnectionTimeout();
        // One timeout in milliseconds covers connect, write and read. Interceptors run in the
        // order added, so logging sees the request after the header and auth interceptors. The
        // builder is returned unbuilt.
        return new OkHttpClient
                    .Builder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(new ApiHeaderInterceptor())
                    .addInterceptor(new AuthInterceptor())
                    .addInterceptor(new LoggingInterceptor("PAYMENT_API"));

    }
}
