package cynonix;

import com.zenrenix.obsavan.ui.guides.GuidesActivity;
import com.zenrenix.obsavan.ui.guides.GuidesContract;
import com.zenrenix.obsavan.ui.guides.GuidesView;

/**
 * injectGuidePresenter fills the activity's presenter field and injectGuideView fills its view
 * field.
 */
public abstract class GuidesActivityBinder {

    public static void injectGuidePresenter(GuidesActivity activity, GuidesContract presenter) {
        activity.presenter = presenter;
    }

    public static void injectGuideView(GuidesActivity activity, GuidesView view) {
        activity.view = view;
    }
}
