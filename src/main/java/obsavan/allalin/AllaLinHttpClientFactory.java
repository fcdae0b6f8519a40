/*
 * Supplies OkHttp client builders with a connect timeout taken from a resource, retry on
 * connection failure and an AuthInterceptor.
 */
package obsavan.allalin;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

import app.connection.ConnectionConfig;
import app.net.AuthInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class AllaLinHttpClientFactory extends ConnectionConfig {

    @Override
    public int getConnectionTimeout() {
        return ObsavanApplication.instance().getResources().getInteger(R.integer.double_gis_connection_timeout);
    }

    public OkHttpClient.Builder createClientBuilder() {
        // The integer resource is read as milliseconds, so 15000 means 15 seconds. Each call
        // returns a new builder.
        return new OkHttpClient.Builder()
                .connectTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new AuthInterceptor());
    }

}
