/*
 * Builds an X509TrustManager that asks the platform trust store first and, when that rejects a
 * chain, asks a store built from certificates bundled as raw resources. The constructor looks up
 * the platform manager, loads each resource id into an in-memory KeyStore and keeps the first
 * X509TrustManager its factory yields. Client and server checks go to the logging wrapper, which
 * logs and delegates to the platform manager. The bundled manager is consulted only if that
 * throws, and if both fail the platform's exception is thrown.
 */
package security;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import logging.ErrorLogger;

/**
 * Checks certificates against the platform trust store first and falls back to the bundled certificates.
 */
public class CertificateTrustManager implements X509TrustManager {

    /**
     * Set to loggingTrustManager in the constructor; both checks call it first.
     */
    public X509TrustManager defaultTrustManager;
    public X509TrustManager customTrustManager;
    /**
     * First X509TrustManager from the platform factory; it stays null when the factory gives none,
     * and the logging wrapper then rejects every chain.
     */
    private X509TrustManager systemTrustManager;

    public CertificateTrustManager(Context context, int[] certificates) throws Exception {
        // Field initializers run before the constructor body, so loggingTrustManager is already
        // set here.
        defaultTrustManager = loggingTrustManager;

        // Platform trust store used by the default trust manager
        TrustManagerFactory systemFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        systemFactory.init((KeyStore) null);
        for (TrustManager manager : systemFactory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                systemTrustManager = (X509TrustManager) manager;
                break;
            }
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store for the bundled certificates.
        keyStore.load(null, null);

        CertificateFactory certificateFactory = null;
        int i = 0;

        for (int certificate : certificates) {
            certificateFactory = CertificateFactory.getInstance("X.509");

            // Each entry is a raw resource id. The stream is closed in finally even when parsing
            // fails, and a parse error aborts construction.
            InputStream caInput = context.getResources().openRawResource(certificate);
            Certificate ca;
            try {
                ca = certificateFactory.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            // Aliases ca0, ca1 and so on follow the array order, which keeps entries distinct.
            String alias = "ca" + Integer.toString(i);
            keyStore.setCertificateEntry(alias, ca);

            i++;
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        for (TrustManager manager : trustManagers) {
            if (manager instanceof X509TrustManager) {
                customTrustManager = (X509TrustManager) manager;
                return;
            }
        }

        // Reached only when the bundled factory yields no X509TrustManager.
        throw new Exception("Couldn't initialize");
    }

    public X509TrustManager loggingTrustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            ErrorLogger.getInstance().log(CertificateTrustManager.class, "CheckClientTrusted defaultTrustManager");
            if (systemTrustManager == null) {
                throw new CertificateException("System trust manager unavailable");
            }
            systemTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            ErrorLogger.getInstance().log(CertificateTrustManager.class, "CheckServerTrusted defaultTrustManager");
            if (systemTrustManager == null) {
                throw new CertificateException("System trust manager unavailable");
            }
            systemTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // This wrapper reports no issuers; the outer getAcceptedIssuers asks the bundled
            // manager instead.
            return new X509Certificate[0];
        }
    };

    public X509TrustManager getLoggingTrustManager() {
        return loggingTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            defaultTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException ce) {
            try {
                ErrorLogger.getInstance().log(CertificateTrustManager.class, "CheckClientTrusted myTrustManager");
                customTrustManager.checkClientTrusted(chain, authType);
            } catch (CertificateException cce) {
                throw ce;
            }
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException ce) {
            try {
                ErrorLogger.getInstance().log(CertificateTrustManager.class, "CheckServerTrusted myTrustManager");
                customTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException cce) {
                throw ce;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Only the bundled certificates are reported, not the platform's.
        return customTrustManager.getAcceptedIssuers();
    }

}
