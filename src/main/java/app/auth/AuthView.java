package app.auth;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;

import app.agreement.UserAgreementView;
import app.country.CountrySelectViewModel;
import app.ui.base2.Callback;

import com.zenrenix.obsavan.provider.auth_provider.models.UserAgreement;

import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Контракт представления (View) экрана авторизации.
 *
 * Function0/Function1 — колбэки, которые вызываются при действиях пользователя.
 */
public interface AuthView {

    /**
     * Java implementations of the Function0/Function1 callbacks in this interface must return
     * Unit.INSTANCE.
     */
    void showList(
            List<UserAgreement> list,
            UserAgreementView.AgreementListener agreementListener,
            String str
    );

    void showTimerMessage(
            SpannableStringBuilder spannableStringBuilder,
            int i2,
            Function1<? super String, Unit> function1,
            Function0<Unit> function0,
            Function0<Unit> function02,
            Function0<Unit> function03
    );

    void showRetry(Function0<Unit> function0);

    /**
     * Many String and Function1 parameters share types, so swapped arguments still compile;
     * callers must keep this exact positional order.
     */
    void showMultiFieldDialog(
            String str,
            Function1<? super String, Unit> function1,
            String str2,
            String str3,
            Function1<? super String, Unit> function12,
            String str4,
            String str5,
            Function1<? super String, Unit> function13,
            Function0<Unit> function0,
            String str6,
            Function1<? super Boolean, Unit> function14,
            String str7,
            Function0<Unit> function02
    );

    void setTopBarTitle(int i);

    void showStyledMessage(
            SpannableStringBuilder spannableStringBuilder,
            int i,
            Function1<? super String, Unit> function1,
            Function0<Unit> function0,
            Function0<Unit> function02
    );

    /**
     * Overloaded with Bitmap; a bare null argument is ambiguous and needs a cast to pick one.
     */
    void setProfileImage(Drawable drawable);

    void showDialogWithActions(
            String str,
            String str2,
            Function1<? super String, Unit> function1,
            String str3,
            Function0<Unit> function0
    );

    void setBirthDay(String str);

    View getRepeatButton();

    void setProfileImage(Bitmap bitmap);

    void resetForm();

    void showInputDialog(
            String str,
            Function1<? super String, Unit> function1
    );

    Button getAuthorizeActionButton();

    void setTimeToNextRequest(SpannableStringBuilder spannableStringBuilder);

    void setRepeatEnabled(boolean z);

    View getCodeInputView();

    /**
     * The callback gets a boxed Integer, not an int.
     */
    void showSelectionDialog(
            List<CountrySelectViewModel> list,
            Function1<? super Integer, Unit> function1
    );

    void showCancelable(
            String str,
            Function0<Unit> function0
    );

    void setCodeInputState(boolean z);

    /**
     * num is a boxed Integer, so callers can pass null.
     */
    void setSelectedItems(
            List<UserAgreement> list,
            Integer num
    );

    Button getMailConfirmationActionButton();

    void showFormDialog(
            String str,
            Function1<? super String, Unit> function1,
            String str2,
            Function1<? super String, Unit> function12,
            String str3,
            Function1<? super String, Unit> function13,
            Function0<Unit> function0,
            Function0<Unit> function02,
            String str4,
            Function1<? super Boolean, Unit> function14,
            boolean z
    );

    void setButtonsEnabled(boolean z);

    /**
     * Three booleans and several Strings are positional only; the compiler does not catch a swap
     * between them.
     */
    void showBigDialog(
            Function0<Unit> function0,
            String str,
            boolean z,
            String str2,
            Function1<? super String, Unit> function1,
            String str3,
            String str4,
            String str5,
            Function1<? super String, Unit> function12,
            String str6,
            Function1<? super String, Unit> function13,
            String str7,
            Function0<Unit> function02,
            Function0<Unit> function03,
            Function0<Unit> function04,
            boolean z2,
            boolean z3
    );

    void setTopBar(
            TopBarView topBarView,
            int i,
            boolean z,
            Callback callback,
            TopBarView.ActionCallback actionCallback
    );

    void showMessageWithAction(
            String str,
            Function0<Unit> function0
    );

    void showConfirmDialog(
            String str,
            String str2,
            Function0<Unit> function0,
            Function0<Unit> function02,
            Function0<Unit> function03
    );

}
