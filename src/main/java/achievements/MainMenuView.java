/*
 * Contract for the main menu view: it supplies an AnalyticsManager, switches the current tab,
 * reports tab events through a MenuCallback and configures the top bar.
 */
package achievements;

import app.analytics.AnalyticsManager;
import app.ui.base2.Callback;
import app.ui.base2.LifecycleListener;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

public interface MainMenuView extends LifecycleListener {
    AnalyticsManager getPresenter();

    void setCurrentTab(int position);

    void setTabListener(MenuCallback menuCallback);

    void setupTopBar(TopBarView topBarView, Callback callback);
}
