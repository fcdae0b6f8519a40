/*
 * Declares the screen operations for privacy policy content: showing styled text or agreement
 * documents, setting up the top bar and toggling the accept button, with variants that also take
 * an action.
 */
package privacy;

import android.text.Spanned;

import app.agreement.UserAgreementView;
import app.ui.base2.Callback;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import java.util.List;

import com.zenrenix.obsavan.provider.auth_provider.models.UserAgreement;
import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public interface PrivacyPolicyView {
    void showText(Spanned text);

    void showDocuments(List<UserAgreement> documentList,
                       UserAgreementView.AgreementListener listener,
                       String activityTitle);

    void setupTopBar(TopBarView view, Callback onCloseListener, String activityTitle,
                     boolean showAcceptanceAlert);

    void setAcceptButtonState(boolean enabled);

    /**
     * Function0<Unit> is a Kotlin no-argument action returning Unit, passed as onAction with the
     * same inputs as showDocuments.
     */
    void showDocumentsWithCallback(List<UserAgreement> documentList,
                                 UserAgreementView.AgreementListener listener,
                                 String activityTitle,
                                 Function0<Unit> onAction);

    void showTextWithCallback(Spanned text, Function0<Unit> onAction);
}
