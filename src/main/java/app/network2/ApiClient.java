/*
 * Builds one lazily created Retrofit RouterService on an OkHttp client whose TLS trust comes from
 * a bundled root certificate, with hostname checks, timeouts and a chain of interceptors.
 * ServerSwitchInterceptor supplies the base URL and holds the demo-server flag toggled by
 * setAlternateUrl. pingRoute sends a synchronous request to check whether the current server
 * answers.
 */
package app.network2;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.api.router.RouterService;
import com.zenrenix.obsavan.api.zenrenix.helpers.ObsavanApiParamsKeeper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import app.net.ServerSwitchInterceptor;
import app.net.HeaderInterceptor;
import app.net.AuthInterceptor;
import app.httplog.LoggingInterceptor;
import api.client.ObsavanApiClient;
import security.CertificateTrustManager;
import logging.ErrorLogger;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

public class ApiClient {
    public ServerSwitchInterceptor urlProvider;
    public RouterService routerService;
    /**
     * Double-checked locking: because the field is volatile and initApi runs before the
     * assignment, no thread sees an instance whose setup has not finished.
     */
    public static volatile ApiClient instance;

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    ApiClient client = new ApiClient();
                    client.initApi();
                    instance = client;
                }
            }
        }
        return instance;
    }

    public static boolean verifyHostname(String hostname, SSLSession session) {
        // Host name is checked against the certificate; trust is limited by the pinned root certificate
        return OkHostnameVerifier.INSTANCE.verify(hostname, session);
    }

    /**
     * execute() blocks the calling thread, so on Android this must run off the main thread.
     * Retrofit returns a Response for any HTTP status, so null means only that the call threw an
     * exception; the base URL is logged in both cases.
     */
    public Response pingRoute(){
        Call<JsonObject> callGroupRequest = routerService.getRoute(ObsavanApiParamsKeeper.getGroupRequest());
        try {
            Response<JsonObject> pricing = callGroupRequest.execute();
            ErrorLogger.getInstance().logMessage(ApiClient.class, String.format("working url %s", urlProvider.buildBaseUrl()));
            return pricing;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logMessage(ApiClient.class, String.format("%s not available", urlProvider.buildBaseUrl()));
            return null;
        }
    }

    /**
     * Null key managers mean no client certificate is offered, so server trust is decided only by
     * the supplied trust managers.
     */
    public final SSLSocketFactory createSslSocketFactory(TrustManager[] trustAllCerts) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustAllCerts, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * Used as both the read and the write timeout in milliseconds; the connect timeout is fixed
     * separately at 5000 ms.
     */
    public final int getConnectTimeout() {
        return ObsavanApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
    }

    /**
     * If any step throws, the exception is logged and routerService, and possibly urlProvider,
     * stay null, while getInstance still stores the instance.
     */
    public final void initApi() {
        try {
            CertificateTrustManager trustManager = new CertificateTrustManager(ObsavanApplication.instance(), new int[]{R.raw.tm_ca_root_cert});
            TrustManager[] trustAllCerts = new TrustManager[]{trustManager};

            HostnameVerifier verifier = (hostname, session) -> verifyHostname(hostname, session);

            urlProvider = new ServerSwitchInterceptor();

            // OkHttp runs application interceptors in the order they were added, so each one sees
            // the request as already changed by those before it, starting with urlProvider.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .sslSocketFactory(createSslSocketFactory(trustAllCerts), trustManager.getLoggingTrustManager())
                    .hostnameVerifier(verifier)
                    .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                    .readTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                    .writeTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(urlProvider)
                    .addInterceptor(new HeaderInterceptor())
                    .addInterceptor(new LoggingInterceptor("obsavan_api"))
                    .addInterceptor(new AuthInterceptor());

            OkHttpClient okHttpClient = builder.build();

            // The base URL is read once here. setAlternateUrl changes only the interceptor's flag
            // and does not rebuild Retrofit.
            Retrofit retrofit = new Retrofit.Builder()
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(urlProvider.buildBaseUrl())
                    .build();

            routerService = retrofit.create(RouterService.class);
        } catch (NoSuchAlgorithmException | KeyManagementException | CertificateException | KeyStoreException | IOException e) {
            ErrorLogger.getInstance().logMessage(ObsavanApiClient.class, "Init failed");
            ErrorLogger.getInstance().logException(e);
        } catch (Exception ex) {
            ErrorLogger.getInstance().logException(ex);
        }
    }

    public boolean isAlternateUrl() { return urlProvider.getUseDemoServer();
    }

    public void setAlternateUrl(boolean alternateServerUrl) { urlProvider.setUseDemoServer(alternateServerUrl); }

}
