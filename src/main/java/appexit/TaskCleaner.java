package appexit;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Closes every task of the app, so that nothing of it stays in the recent list when the process
 * exits.
 */
public abstract class TaskCleaner {

    public static void clearAll(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            task.finishAndRemoveTask();
        }
    }
}
