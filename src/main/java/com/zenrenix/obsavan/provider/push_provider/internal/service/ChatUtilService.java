/*
 * A started service that dismisses one notification: onStartCommand() reads the id stored under
 * "NOTIFY ID" in the intent extras, cancels that notification and stops itself.
 */
package com.zenrenix.obsavan.provider.push_provider.internal.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.IBinder;

public class ChatUtilService extends Service {

    public int notifyId;

    public final void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyId);
        // stopSelf() is called only here, so a start without extras leaves the service running.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if(intent != null) {
            BaseBundle bundle = intent.getExtras();
            if(bundle != null) {
                // getInt returns 0 when the key is missing, so extras without an id cancel
                // notification 0.
                this.notifyId = bundle.getInt("NOTIFY ID");
                cancelNotification();
            }
        }
        return START_NOT_STICKY;
    }
}
