/*
 * Defines a LifecycleListener contract for an address screen. It takes a NewAddressesListener and
 * a TopBarView with a back Callback, reports whether it has addresses, exposes an
 * AnalyticsManager, and has its own onDestroy. The listener handles item clicks by int position,
 * search text, save, back and location consumers, and supplies an RxJava Observable of Permission
 * results.
 */
package com.zenrenix.obsavan.ui.new_addresses;

import com.zenrenix.obsavan.view.activities.base.LocationActivity;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import com.tbruyelle.rxpermissions2.Permission;

import io.reactivex.rxjava3.core.Observable;

import app.analytics.AnalyticsManager;
import app.ui.base2.Callback;
import app.ui.base2.LifecycleListener;

public interface NewAddressesView extends LifecycleListener {

    void setListener ( NewAddressesListener bundlesListener );

    void setupTopBar ( TopBarView view, Callback onBack );

    boolean hasAddresses ();

    AnalyticsManager getPresenter();

    void onDestroy();

    interface NewAddressesListener {


        /**
         * Loading state is set on the listener, not on the view, so the caller reports progress to
         * whoever implements the listener.
         */
        void setLoading ( boolean loading );

        void onItemClick ( int position );

        void onBack ();

        void onSave ();

        /**
         * The query arrives as a plain String, and the contract sets no rule for empty text.
         */
        void onSearch ( String query );

        void onLocationSelected ( LocationActivity.LocationConsumer consumer );

        /**
         * The location permission requests; each result is one Permission.
         */
        Observable<Permission> getAddressPicker();
    }

}
