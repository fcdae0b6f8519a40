/*
 * Declares what a screen implementation must provide so calling code can drive sign-in without
 * touching widgets. This covers agreement lists, code entry with resend timing, phone, mail and
 * login forms, country selection, profile fields and the top bar. Input comes back only through
 * the Kotlin function objects passed into the show methods, while a few getters hand out the
 * underlying Android views and buttons. The interface declares no state of its own.
 */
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

    void showList(
            List<UserAgreement> list,
            UserAgreementView.AgreementListener listener,
            String title
    );

    /**
     * Takes the same message, code length, code input and repeat handlers as showStyledMessage,
     * plus enterClickHandler; showStyledMessage is the variant without it.
     */
    void showTimerMessage(
            SpannableStringBuilder message,
            int codeLength,
            Function1<? super String, Unit> codeInputHandler,
            Function0<Unit> repeatCodeHandler,
            Function0<Unit> enterClickHandler,
            Function0<Unit> longClickHandler
    );

    void showRetry(Function0<Unit> actionHandler);

    /**
     * A Function1<? super String, Unit> parameter accepts a function of String or any supertype,
     * and a Java lambda passed for it must return Unit.INSTANCE because Unit is a Kotlin type.
     */
    void showMultiFieldDialog(
            String userName,
            Function1<? super String, Unit> userNameHandler,
            String phone,
            String prefix,
            Function1<? super String, Unit> phoneInputHandler,
            String mask,
            String mail,
            Function1<? super String, Unit> mailHandler,
            Function0<Unit> authActionInputHandler,
            String actionText,
            Function1<? super Boolean, Unit> checkActionInputHandler,
            String separatePrefix,
            Function0<Unit> prefixClickHandler
    );

    void setTopBarTitle(int titleId);

    void showStyledMessage(
            SpannableStringBuilder message,
            int codeLength,
            Function1<? super String, Unit> codeInputHandler,
            Function0<Unit> repeatCodeHandler,
            Function0<Unit> longClickHandler
    );

    /**
     * Overloaded with the Bitmap variant below, so a call with a bare null argument does not
     * compile without a cast to Drawable or Bitmap.
     */
    void setProfileImage(Drawable drawable);

    void showDialogWithActions(
            String phone,
            String prefix,
            Function1<? super String, Unit> phoneInputHandler,
            String mask,
            Function0<Unit> authActionInputHandler
    );

    void setBirthDay(String birthDay);

    /**
     * Returns the view itself rather than taking a callback, so the caller can change its state
     * directly; getCodeInputView and both button getters work the same way.
     */
    View getRepeatButton();

    void setProfileImage(Bitmap bitmap);

    void resetForm();

    void showInputDialog(
            String text,
            Function1<? super String, Unit> inputHandler
    );

    Button getAuthorizeActionButton();

    void setTimeToNextRequest(SpannableStringBuilder message);

    void setRepeatEnabled(boolean enabled);

    View getCodeInputView();

    void showSelectionDialog(
            List<CountrySelectViewModel> countries,
            Function1<? super Integer, Unit> countrySelectHandler
    );

    void showCancelable(
            String city,
            Function0<Unit> cityResetHandler
    );

    void setCodeInputState(boolean isEnabled);

    /**
     * selectedCountryCode is a boxed Integer, so callers can pass null.
     */
    void setSelectedItems(
            List<UserAgreement> list,
            Integer selectedCountryCode
    );

    Button getMailConfirmationActionButton();

    /**
     * Unlike showMultiFieldDialog, this form also takes a boolean checked, passed next to
     * checkActionInputHandler, which reports Boolean changes.
     */
    void showFormDialog(
            String login,
            Function1<? super String, Unit> loginInputHandler,
            String pass,
            Function1<? super String, Unit> passInputHandler,
            String mail,
            Function1<? super String, Unit> mailInputHandler,
            Function0<Unit> passwordResetHandler,
            Function0<Unit> authActionInputHandler,
            String actionText,
            Function1<? super Boolean, Unit> checkActionInputHandler,
            boolean checked
    );

    void setButtonsEnabled(boolean isEnabled);

    /**
     * The booleans phoneInputEnabled and nameInputEnabled come after many String and handler
     * arguments of the same types, so arguments swapped by position still compile.
     */
    void showBigDialog(
            Function0<Unit> imageClickHandler,
            String rating,
            boolean ratingInputEnabled,
            String name,
            Function1<? super String, Unit> nameHandler,
            String phone,
            String mask,
            String prefix,
            Function1<? super String, Unit> phoneInputHandler,
            String mail,
            Function1<? super String, Unit> mailHandler,
            String birthDay,
            Function0<Unit> birthDayHandler,
            Function0<Unit> birthDayClearClickHandler,
            Function0<Unit> saveHandler,
            boolean phoneInputEnabled,
            boolean nameInputEnabled
    );

    /**
     * Uses the app's Callback and TopBarView.ActionCallback types instead of the Kotlin function
     * objects used elsewhere in this interface.
     */
    void setTopBar(
            TopBarView topBarView,
            int titleId,
            boolean closeButtonVisibility,
            Callback homeButtonClickListener,
            TopBarView.ActionCallback actionClickListener
    );

    void showMessageWithAction(
            String mail,
            Function0<Unit> actionHandler
    );

    void showConfirmDialog(
            String login,
            String password,
            Function0<Unit> loginCopyHandler,
            Function0<Unit> passCopyHandler,
            Function0<Unit> nextClickHandler
    );

}
