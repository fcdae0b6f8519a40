/*
 * Shows an alert about the cost of an order. The message depends on editMode, negativeBalance and
 * canRefill, and an add-funds button appears only when canRefill is true. The host sets those
 * flags, the amount and the listener before the view is created, because bindViews reads them
 * once. Either button notifies the listener, dismisses the dialog and removes the fragment
 * registered under a fixed tag.
 */
package app.dialogs4;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.ScreenUtils;

import dialog.DialogFragmentBase;
import androidx.core.content.ContextCompat;

public class OrderCostDialog2 extends DialogFragmentBase {
    public boolean canRefill;
    /**
     * Substituted into the format strings that take it. The negative-balance messages and the
     * edit-mode refill message do not use it.
     */
    public String amount;
    public boolean editMode;
    public boolean negativeBalance;
    public OrderCostListener listener;

    /**
     * The accent colour is resolved against the application object. Without canRefill, the
     * positive button is GONE and its text cleared, so only the dismiss button remains.
     */
    private void bindViews(View view) {
        ObsavanApplication application = ObsavanApplication.getApplication();

        TextView title = view.findViewById(R.id.order_aborted_title);
        title.setText(R.string.dialog_alert_title);

        TextView message = view.findViewById(R.id.order_aborted_msg);
        message.setText(editMode ? buildEditMessage() : buildMessage());

        TextView negativeButton = view.findViewById(R.id.order_negative_btn);
        negativeButton.setTextColor(ContextCompat.getColor(application, R.color.accent));
        negativeButton.setText(R.string.app_error_dialog_btn);
        negativeButton.setOnClickListener(this::onCancelClick);

        TextView positiveButton = view.findViewById(R.id.order_positive_btn);
        if (canRefill) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(R.string.add_funds_bnt_title);
            positiveButton.setOnClickListener(this::onAddFundsClick);
        } else {
            positiveButton.setVisibility(View.GONE);
            positiveButton.setText(null);
        }
    }

    /**
     * Edit mode ignores negativeBalance. Only the message shown when refill is not possible
     * includes the amount.
     */
    public final String buildEditMessage() {
        return canRefill ?
                getString(R.string.insufficient_funds_dialog_refil_for_edit) :
                String.format(getString(R.string.insufficient_funds_dialog_no_refil_for_edit), amount);
    }

    /**
     * Covers four cases. With a negative balance, canRefill picks one of two fixed texts;
     * otherwise one of the two insufficient-funds texts is chosen and receives the amount.
     */
    private String buildMessage() {
        if (negativeBalance) {
            return canRefill ?
                    getString(R.string.negative_balance_dialog_refil) :
                    getString(R.string.negative_balance_dialog_no_refil);
        } else {
            return canRefill ?
                    String.format(getString(R.string.insufficient_funds_dialog_refil), amount) :
                    String.format(getString(R.string.insufficient_funds_dialog_no_refil), amount);
        }
    }

    /**
     * Notifies the listener, then dismisses, then removes the fragment by its tag. onAddFundsClick
     * follows the same order.
     */
    private void onCancelClick(@Nullable View view) {

        if (listener != null) {
            listener.onCancel();
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }

        removeFragmentByTag("INSUFFICIENT_FUNDS_DIALOG_TAG");
    }

    private void onAddFundsClick(@Nullable View view) {

        if (listener != null) {
            listener.onAddFunds();
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }

        removeFragmentByTag("INSUFFICIENT_FUNDS_DIALOG_TAG");
    }

    public void setListener(OrderCostListener listener) {
        this.listener = listener;
    }

    public void setCanRefill(boolean canRefill) {
        this.canRefill = canRefill;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setNegativeBalance(boolean negativeBalance) {
        this.negativeBalance = negativeBalance;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }


    /**
     * Host callbacks, one for each button.
     */
    public interface OrderCostListener{
        void onCancel();
        void onAddFunds();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.dialog_order_cost, container, true);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        bindViews(view);

        return view;
    }


    /**
     * Sizes the window to 90% of the screen width, for example 972 px on a 1080 px screen, with
     * wrapped height and a transparent background.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
