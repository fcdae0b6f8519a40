/*
 * Defines a LifecycleListener contract for a feedback screen. It takes a FeedbacksListener,
 * handles onSend and exposes an AnalyticsManager, while the listener handles back and receives a
 * PhoneCallBackWaitDialog.Listener.
 */
package com.zenrenix.obsavan.ui.feedbacks;

import com.zenrenix.obsavan.view.dialogs.PhoneCallBackWaitDialog;

import app.analytics.AnalyticsManager;
import app.ui.base2.LifecycleListener;

public interface FeedbacksView extends LifecycleListener {

    void setListener ( FeedbacksListener listener );

    void onSend ();

    AnalyticsManager getPresenter();


    interface FeedbacksListener {

        void onBack ();

        void showPhoneWait ( PhoneCallBackWaitDialog.Listener listener );
    }
}
