package obsavan.allalin;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

import app.connection.ConnectionConfig;
import app.net.AuthInterceptor;

import java.util.concurrent.TimeUnit;

import wp.z_2;

public class AllaLinHttpClientFactory extends ConnectionConfig {

    @Override
    public int getConnectionTimeout() {
        // Read from resources on every call; the value is in milliseconds because
        // createClientBuilder passes TimeUnit.MILLISECONDS.
        return ObsavanApplication.instance().getResources().getInteger(R.integer.double_gis_connection_timeout);
    }

    public z_2.a_2 createClientBuilder() {
        return new z_2.a_2()
                .c(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .J(true)
                .a(new AuthInterceptor());
    }

}
