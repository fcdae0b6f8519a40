/*
 * Declares what a screen's view exposes to its caller: enabling or disabling inputs and buttons,
 * showing progress and refresh state, holding the selected payment item, and opening the payment
 * selector or payment dialog.
 */
package app.ixsabex;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.base2.Callback;

import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.CardForStorage;
import com.zenrenix.obsavan.view.view.main_menu.TopBarView;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface IxsaBexView2 {
    void animateProgress(View view, ProgressBar progressBar, TextView textView);

    void clearInput();

    void dismissDialog();

    EditText getCurrentValueEditText();

    /**
     * ItemId is the same type that setSelectedPaymentItem takes and that the dialog's selection
     * callback receives.
     */
    ItemId getSelectedPaymentItem();

    void hideKeyboard();

    void setActionButtonEnabled(boolean enabled);

    void setActionButtonText(String text);

    void setAmount(String amount);

    void setCardInputVisible(boolean visible);

    void setClientInfo(ClientInfo clientInfo);

    void setEditTextEnabled(boolean enabled);

    void setInputEnabled(boolean enabled);

    void setListElementClickable(boolean clickable);

    /**
     * The listener is a Kotlin Function1 returning Unit, so a Java lambda passed here must return
     * Unit.INSTANCE.
     */
    void setOnCloseListener(Function1<View, Unit> listener);

    void setPaymentEnabled(boolean enabled);

    void setProgressVisible(boolean visible);

    void setRefreshing(boolean refreshing);

    void setSelectedPaymentItem(ItemId item);

    void setSubmitEnabled(boolean enabled);

    void setupTopBar(TopBarView topBarView, Callback callback);

    void showErrorMessage();

    /**
     * Both callbacks are Kotlin function types returning Unit: onItemSelected takes the chosen
     * ItemId and onDismiss takes no argument. The card list holds CardForStorage objects, and
     * selectedItemId is a String rather than an ItemId.
     */
    void showPaymentDialog(Function1<ItemId, Unit> onItemSelected, boolean cardAvailable, boolean googlePayAvailable, String title,
            boolean cashAvailable, boolean bonusesAvailable, boolean corporateAvailable, boolean sbpAvailable,
            List<CardForStorage> items, String selectedItemId, Function0<Unit> onDismiss, boolean cancelable);

    void showPaymentSelector();
}
