package geocode;

import android.content.Context;

import app.connection.ConnectionConfig;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

import java.util.concurrent.TimeUnit;

import wp.z_2;

public class YandexHttpConfig extends ConnectionConfig {
    @Override
    public int getConnectionTimeout() {
        Context context = ObsavanApplication.instance();
        return context.getResources().getInteger(R.integer.yandex_connection_timeout);
    }

    public z_2.a_2 createClientBuilder() {
        z_2.a_2 clientBuilder = new z_2.a_2()
                .c(getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .J(true);
        return clientBuilder;
    }
}
