/*
 * Contract for the about screen's view, through which a presenter pushes menu rows, the top bar,
 * name and version texts, the icon, dialogs, the limited-mode text and an update handler.
 */
package app.about.bindings;

import android.graphics.Bitmap;

import app.ui.base2.Callback;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface AboutView {
    /**
     * Five rows are passed as handler and enabled pairs in fixed positional order, the fifth being
     * bonus history, followed by the release version text.
     */
    void setMenuItems(
            Function0<Unit> firstItemHandler,
            boolean firstItemEnabled,
            Function0<Unit> secondItemHandler,
            boolean secondItemEnabled,
            Function0<Unit> thirdItemHandler,
            boolean thirdItemEnabled,
            Function0<Unit> fourthItemHandler,
            boolean fourthItemEnabled,
            Function0<Unit> bonusHistory,
            boolean bonusHistoryEnabled,
            String releaseVersion
    );

    void setTopBar(TopBarView topBarView, Callback callback);

    void setAppName(String name);
    void setObsavanVersion(String name);

    void setIcon(Bitmap icon);

    void showDialog(String title, String message, Function0<Unit> action);

    void setLimitedMode(String text);

    void setUpdateHandler(Function0<Unit> handler);
}
