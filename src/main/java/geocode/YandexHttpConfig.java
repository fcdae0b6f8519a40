/*
 * Connection settings for the Yandex geocoding client: the connect timeout comes from an integer
 * resource and is applied in milliseconds.
 */
package geocode;

import android.content.Context;

import app.connection.ConnectionConfig;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class YandexHttpConfig extends ConnectionConfig {
    @Override
    public int getConnectionTimeout() {
        Context context = ObsavanApplication.instance();
        return context.getResources().getInteger(R.integer.yandex_connection_timeout);
    }

    /**
     * Returns a new builder on each call with the resource read at that moment; a value of 15000
     * gives a 15-second connect timeout.
     */
    public OkHttpClient.Builder createClientBuilder() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true);
        return clientBuilder;
    }
}
