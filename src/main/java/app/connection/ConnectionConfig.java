/*
 * Supplies the connection-check timeout, reading the integer resource again on every call.
 */
package app.connection;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;

public abstract class ConnectionConfig {

    public int getConnectionTimeout() {
        return ObsavanApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
    }
}
