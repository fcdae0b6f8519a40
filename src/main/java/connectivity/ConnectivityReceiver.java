package connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

import interactor.Interactor;

/**
 * Hands the system's connectivity broadcasts to Interactor, whose stream ConnectivityActivity
 * observes: a connected network marks the app online, none marks it offline.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;

        if (network != null && network.isConnected()) {
            Interactor.getInstance().refresh();
        } else {
            Interactor.getInstance().onError(new IOException("No network connection"));
        }
    }
}
