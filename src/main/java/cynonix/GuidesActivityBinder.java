package cynonix;

import com.zenrenix.obsavan.ui.guides.GuidesActivity;
import com.zenrenix.obsavan.ui.guides.GuidesContract;
import com.zenrenix.obsavan.ui.guides.GuidesView;

/**
 * injectGuideFirst fills the activity's presenter field and injectGuideSecond fills its view
 * field.
 */
public abstract class GuidesActivityBinder {

    public static void injectGuideFirst(GuidesActivity activity, GuidesContract presenter) {
        activity.presenter = presenter;
    }

    public static void injectGuideSecond(GuidesActivity activity, GuidesView view) {
        activity.view = view;
    }
}
