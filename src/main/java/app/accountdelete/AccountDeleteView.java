/*
 * Operations a screen exposes to its controller: top bar setup, an editable phone field with hint
 * and helper text, enabling a button, a click handler and a confirmation dialog driven by Kotlin
 * callbacks.
 */
package app.accountdelete;

import android.view.View;

public interface AccountDeleteView {

    void setTopBar(com.zenrenix.obsavan.view.view.main_menu.TopBarView topView, app.ui.base2.Callback callback);
    View getEditView();
    void setHelperText(String text);
    void setPhoneHint(String hint);
    void setDeleteButtonState(boolean enabled);
    void setButtonClickHandler(kotlin.jvm.functions.Function0 clickHandler);
    void showConfirmDialog(String phoneHint, String phoneText, String errorText, kotlin.jvm.functions.Function1 textChangedHandler, kotlin.jvm.functions.Function0 doneHandler);
}
