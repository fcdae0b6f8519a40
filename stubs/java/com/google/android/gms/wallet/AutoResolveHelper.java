// Stand-in for Google Pay's wallet library (play-services-wallet, not served by the registries):
// hands a task's outcome to the activity's onActivityResult under the given request code
// (RESULT_OK with the PaymentData in the intent, else RESULT_CANCELED).
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {
    private AutoResolveHelper() {
    }

    public static void resolveTask(Task<PaymentData> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, t -> {
            Intent data = new Intent();
            int result = Activity.RESULT_CANCELED;
            if (t.isSuccessful() && t.getResult() != null) {
                data.putExtra(PaymentData.EXTRA, t.getResult().toJson());
                result = Activity.RESULT_OK;
            }
            try {
                activity.createPendingResult(requestCode, data, PendingIntent.FLAG_IMMUTABLE).send(activity, result, data);
            } catch (PendingIntent.CanceledException ignored) {
                // The activity is gone: nobody waits for the result.
            }
        });
    }
}
