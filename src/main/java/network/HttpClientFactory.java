/*
 * Assembles the OkHttp builder used for API calls: TLS with a trust manager built from a bundled
 * root certificate resource, host name checking through OkHostnameVerifier, equal connect and read
 * timeouts, and a fixed interceptor chain. Any failure while building is logged and yields null
 * instead of an exception, so callers must handle a null builder.
 */
package network;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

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

import api.client.ObsavanApiClient;
import app.connection.ConnectionConfig;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;
import app.httplog.LoggingInterceptor;
import app.net.AuthInterceptor;
import app.net.HeaderInterceptor;
import logging.ErrorLogger;
import security.CertificateTrustManager;

public class HttpClientFactory extends ConnectionConfig {

    public HttpClientFactory() {
        super();
    }

    public OkHttpClient.Builder createBuilder() {
        OkHttpClient.Builder clientBuilder = null;

        try {
            // getConnectionTimeout is used as milliseconds for both the connect timeout and the
            // read timeout.
            long connectTimeout = getConnectionTimeout();

            CertificateTrustManager trustManager = new CertificateTrustManager(ObsavanApplication.instance(), new int[]{R.raw.tm_ca_root_cert});
            TrustManager[] trustManagers = new TrustManager[]{trustManager};
            HostnameVerifier hostnameVerifier = (s, sslSession) -> verify(s, sslSession);

            clientBuilder = new OkHttpClient.Builder()
                    .sslSocketFactory(createSocketFactory(trustManagers), trustManager.getLoggingTrustManager())
                    .hostnameVerifier(hostnameVerifier)
                    .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(ServiceConfigHolder.getInstance().getConfig())
                    .addInterceptor(new HeaderInterceptor())
                    .addInterceptor(new AuthInterceptor())
                    .addInterceptor(new LoggingInterceptor("OBSAVAN_API"));
        } catch (NoSuchAlgorithmException | KeyManagementException | CertificateException | KeyStoreException | IOException e) {
            // Setup errors are logged under the API client class with a fixed message, and other
            // exceptions are logged whole; in both cases clientBuilder stays null.
            ErrorLogger.getInstance().logError(ObsavanApiClient.class, "Init failed");
            e.printStackTrace();
        } catch (Exception e) {
            ErrorLogger.getInstance().logException(e);
        }

        return clientBuilder;
    }

    public final SSLSocketFactory createSocketFactory(TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("SSL");
        // Null key managers mean no client certificate is offered; server certificates are judged
        // only by the given trust managers.
        sslContext.init(null, trustManagers, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    // The host name must match the certificate, which must chain to the pinned root.
    public static boolean verify(String hostname, SSLSession session) {
        return OkHostnameVerifier.INSTANCE.verify(hostname, session);
    }
}
