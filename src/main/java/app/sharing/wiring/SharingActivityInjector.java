/*
 * Two static setters assign a SharingActivity's adapter and view fields. The adapter setter takes
 * the ui package's SharingView, and the view setter takes the SharingView of this package.
 */
package app.sharing.wiring;

import com.zenrenix.obsavan.ui.sharing.SharingActivity;

public abstract class SharingActivityInjector {
    public static void setSharingActivityAdapter(SharingActivity sharingActivity, com.zenrenix.obsavan.ui.sharing.SharingView sharingView) {
        sharingActivity.adapter = sharingView;
    }

    public static void setSharingActivityView(SharingActivity sharingActivity, SharingView sharingView) {
        sharingActivity.view = sharingView;
    }
}
