/*
 * Operations for the agreement screen: a top bar with a back callback, a progress toggle, a
 * signature bitmap display, and agreement and message dialogs that report dismissal through a
 * callback.
 */
package agreement;

import android.graphics.Bitmap;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import kotlin.jvm.functions.Function0;

import app.ui.base2.Callback;

public interface AgreementView {

    void setupTopBar(TopBarView topBarView, Callback onBackClick);

    void setProgressVisible(boolean visible);

    void showSignature(Bitmap bitmap);

    void showAgreementDialog(Function0<kotlin.Unit> onDismiss);

    void showMessage(String title, String message, Function0<kotlin.Unit> onDismiss);
}
