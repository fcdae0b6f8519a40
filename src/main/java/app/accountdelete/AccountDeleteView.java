package app.accountdelete;

import android.view.View;

/**
 * Screen operations for account deletion. Click and dialog callbacks are passed as Kotlin function
 * objects.
 */
public interface AccountDeleteView {

    void setTopBar(com.zenrenix.obsavan.view.view.main_menu.TopBarView topView, app.ui.base2.Callback callback);
    View getEditView();
    void setHelperText(String str);
    void setPhoneHint(String str);
    void setDeleteButtonState(boolean z);
    void setButtonClickHandler(kotlin.jvm.functions.Function0 function0);
    void showConfirmDialog(String str, String str2, String str3, kotlin.jvm.functions.Function1 function1, kotlin.jvm.functions.Function0 function0);
}
