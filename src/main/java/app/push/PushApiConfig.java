/*
 * Supplies the OkHttp client setup for the push API and extends ConnectionConfig to get the
 * connect timeout. Header names and values are read once into static constants when the class
 * loads. createClientBuilder assembles the builder that PushApiProvider receives through its
 * injection component.
 */
package app.push;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.api.zenrenix.helpers.ObsavanApiParamsKeeper;

import java.util.concurrent.TimeUnit;

import app.connection.ConnectionConfig;
import app.httplog.LoggingInterceptor;
import app.net.AuthInterceptor;
import app.net.HeadersInterceptor;

import okhttp3.OkHttpClient;

public class PushApiConfig extends ConnectionConfig {

    /**
     * These are set once in the static block from the params keeper and stay fixed for the life of
     * the loaded class.
     */
    public static final String keyHeader;
    public static final String requestAlgHeader;
    public static final String requestAlgHeaderValue;
    public static final String groupKeyHeader;
    public static final String virtualServicesListKey;

    static {
        keyHeader = ObsavanApiParamsKeeper.keyHeader();
        requestAlgHeader = ObsavanApiParamsKeeper.requestAlgHeader();
        requestAlgHeaderValue = ObsavanApiParamsKeeper.requestAlgHeaderValue();
        groupKeyHeader = ObsavanApiParamsKeeper.groupKeyHeader();

        // Needs ObsavanApplication.instance() to be available, so this class must not be loaded
        // before the application object exists.
        virtualServicesListKey = ObsavanApplication.instance()
                .getString(R.string.virtual_services_list_key);
    }

    public OkHttpClient.Builder createClientBuilder() {
        // OkHttp runs application interceptors in the order they were added, so the headers and
        // auth interceptors change the request before the logging interceptor records it;
        // connections that fail are retried.
        return new OkHttpClient.Builder()
                .connectTimeout(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new HeadersInterceptor())
                .addInterceptor(new AuthInterceptor())
                .addInterceptor(new LoggingInterceptor("PUSH_API"));
    }

}
