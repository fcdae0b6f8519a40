/*
 * Contract the add-card screen implements so a caller can drive it. The caller can toggle
 * progress, form, input and action-button state, show dialogs, messages, web-view options and
 * card-type input, and close the screen. The dialog and message methods take a Kotlin Function0
 * returning Unit as their callback.
 */
package app.addcard;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import app.addcard2.AddCardWebView;
import app.addcard2.CardInputView;
import app.ui.base2.Callback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface AddCardView {

    void setProgressVisible(boolean state);

    void setFormEnabled(boolean isEnabled);

    void showConfirmDialog(
            String title, String html, Function0<Unit> callback);

    void refresh();

    void showMessage(String title, boolean finish, Function0<Unit> callback);

    void showOptions(String htmlContent, AddCardWebView.Listener listener);

    void finishScreen();

    void showCardType(CardInputView.CardListener listener);

    void setActionButtonState(boolean isEnabled);

    void setInputEnabled(boolean isEnabled);

    void initTopBar(
            TopBarView topBarView,
            Callback callback,
            String title
    );

}
