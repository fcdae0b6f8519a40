package security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.api.zenrenix.ObsavanApiService;
import com.zenrenix.obsavan.api.zenrenix.helpers.ObsavanApiParamsKeeper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import server.ServerStandIn;

/**
 * Sign-in by SMS code against the server stand-in: the address comes from the app's settings, the
 * request paths from ObsavanApiParamsKeeper, and TLS is trusted only through the app's bundled
 * root certificate (CertificateTrustManager).
 */
@RunWith(RobolectricTestRunner.class)
public class SmsSignInOverTrustedTlsTest {
    private final ServerStandIn server = new ServerStandIn();
    private ObsavanApiService api;

    @Before
    public void setUp() throws Exception {
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        CertificateTrustManager trust = new CertificateTrustManager(context, new int[]{R.raw.tm_ca_root_cert});
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{trust}, null);
        String base = String.format("https://%1$s:%2$s/taxi_caller_api/%3$s/", context.getString(R.string.service_address),
                context.getString(R.string.service_port), context.getString(R.string.api_version));
        api = new Retrofit.Builder().baseUrl(base)
                .client(new OkHttpClient.Builder().sslSocketFactory(ssl.getSocketFactory(), trust).build())
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(ObsavanApiService.class);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void aWrongCodeIsRefusedAndTheSentCodeSignsIn() throws Exception {
        String phone = "79991234567";
        JsonObject started = api.startAuth(ObsavanApiParamsKeeper.getStartAuthRequest(), "Ann", phone, null, null, null).execute().body();
        assertEquals(0, started.get("code").getAsInt());

        String finish = ObsavanApiParamsKeeper.getFinishAuthRequest();
        JsonObject wrong = api.finishAuth(finish, null, phone, "0000x", null, null, null, null, null, null).execute().body();
        assertEquals(159, wrong.get("code").getAsInt());

        JsonObject signedIn = api.finishAuth(finish, null, phone, server.sentCode(phone), null, null, "Ann", null, null, null).execute().body();
        assertEquals(0, signedIn.get("code").getAsInt());
        assertNotNull(signedIn.getAsJsonObject("data").get("auth_token"));
    }
}
