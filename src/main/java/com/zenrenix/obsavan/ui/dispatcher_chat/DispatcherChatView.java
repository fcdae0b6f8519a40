/*
 * Defines the contract of a dispatcher chat screen that is also a LifecycleListener. The caller
 * gives it a DispatcherChatListener, client and dispatcher ids, and toolbar widgets: title
 * TextViews, an ImageView, and a ChatTopBarView with a back Callback. The nested listener works
 * the other way. It supplies the client id and answers permission checks. It receives location
 * handlers, dialog button callbacks, and a PhoneCallBackWaitDialog type with its listener.
 */
package com.zenrenix.obsavan.ui.dispatcher_chat;

import dialog.ObsavanBaseDialog;

import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.AnalyticsManager;
import app.ui.base2.Callback;
import app.ui.base2.LifecycleListener;

import com.zenrenix.obsavan.view.activities.base.LocationActivity;
import com.zenrenix.obsavan.view.dialogs.PhoneCallBackWaitDialog;
import com.zenrenix.obsavan.view.view.main_menu.ChatTopBarView;

public interface DispatcherChatView extends LifecycleListener {

    void setListener ( DispatcherChatListener listener );

    boolean isChatOpened();

    void clear();

    /**
     * Both id setters take a boxed Long rather than a long, so null is a legal argument at the
     * type level.
     */
    void setClientId(Long clientId);

    void setDispatcherId(Long dispatcherId);

    void resetChat();

    void openChat();

    AnalyticsManager getPresenter ();

    void setToolbarTitle ( TextView title );

    void setToolbarSecondTitle ( TextView secondTitle );

    void setToolbarIcon(ImageView icon);

    /**
     * The back action arrives as a Callback alongside the ChatTopBarView, so the top bar and its
     * back handling are set up in one call.
     */
    void setupTopBar(ChatTopBarView view, Callback onBack);

    void setDispatcherViewPadding(int padding);

    interface DispatcherChatListener {

        Long getClientId ();

        boolean hasPermission ();

        void onLocationSelected ( LocationActivity.LocationConsumer handler );

        void onPhoneClick ();

        void onTryAgain ();

        /**
         * Of the listener's calls, only this one, getClientId and hasPermission return a value;
         * the boolean goes back to whoever reports the Throwable.
         */
        boolean handleError ( Throwable throwable );

        void onHide ();

        void onBack ();

        void setProgressVisible ( boolean show );

        void setSendEnabled ( boolean enabled );

        void onDialogResult ( ObsavanBaseDialog.ButtonCallback positiveCallback, ObsavanBaseDialog.ButtonCallback negativeCallback );

        void showPhoneCallWait ( PhoneCallBackWaitDialog.Type type, PhoneCallBackWaitDialog.Listener pendingResult );
    }
}
