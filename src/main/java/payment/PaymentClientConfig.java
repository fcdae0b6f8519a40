package payment;

import app.connection.ConnectionConfig;
import app.httplog.LoggingInterceptor;
import app.net.AuthInterceptor;
import app.network.ApiHeaderInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class PaymentClientConfig extends ConnectionConfig  {

    public OkHttpClient.Builder createHttpClient() {
        // One timeout from ConnectionConfig, read as milliseconds, goes to all three builder calls
        // that take a duration, so they always share it.
        long timeout = getConnectionTimeout();
        return new OkHttpClient
                    .a_2()
                    .c(timeout, TimeUnit.MILLISECONDS)
                    .L(timeout, TimeUnit.MILLISECONDS)
                    .I(timeout, TimeUnit.MILLISECONDS)
                    .J(true)
                    .a(new ApiHeaderInterceptor())
                    .a(new AuthInterceptor())
                    .a(new LoggingInterceptor("PAYMENT_API"));

    }
}
