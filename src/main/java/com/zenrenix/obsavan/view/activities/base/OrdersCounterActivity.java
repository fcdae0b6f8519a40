package com.zenrenix.obsavan.view.activities.base;

import android.util.TypedValue;
import android.widget.TextView;

import java.io.IOException;

import com.zenrenix.obsavan.view.activities.AppFinishActivity;

import jaldato.JaldaToRepository;

public class OrdersCounterActivity extends AppFinishActivity {
    public void updateCounterView(final int ordersInQueue, final TextView view) {
        String counter = String.valueOf(ordersInQueue);
        // With an empty queue and special transport open to the crew, a plus sign in the
        // family-invite text size replaces the digit 0.
        if (ordersInQueue == 0 && JaldaToRepository.getInstance().isAvailableForCrew()) {
            view.setText("＋");
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.zenrenix.obsavan.R.dimen.family_invite_comment_size));
        } else {
            view.setText(counter);

            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.zenrenix.obsavan.R.dimen.small_text_size));
        }
    }

    /**
     * The retry filter of the screens' server polls: a network failure is tried again after the
     * delay, any other error ends the retries.
     */
    public final boolean isRetryableError(Throwable error) {
        return error instanceof IOException;
    }
}
