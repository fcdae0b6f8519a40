/*
 * Alert that an order's cost has changed: it shows the new cost formatted by PaymentManager and
 * asks the user to accept or reject. The cost and listener come from the two-argument constructor.
 * bindViews fills the texts and wires both buttons; each button notifies the listener, dismisses
 * the dialog and removes the fragment under its tag. updateTimeout can be called repeatedly from
 * outside to show a countdown on the cancel button.
 */
package app.dialogs4;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.utils.ScreenUtils;

import app.payment.PaymentManager;
import dialog.DialogFragmentBase;

public class OrderCostChangedDialog extends DialogFragmentBase {

    public double cost;
    public OrderCostChangedListener listener;
    public TextView cancelButton;

    /**
     * Android recreates fragments through this no-argument constructor, which leaves cost at 0 and
     * listener null.
     */
    public OrderCostChangedDialog() {
        cost = 0;
    }

    public OrderCostChangedDialog(double cost, OrderCostChangedListener listener) {
        this.cost = cost;
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, container, true);

        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        bindViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();

            // Ninety percent of the screen width: a 1080 px wide screen gives 972 px, and the
            // height follows the content.
            lp.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            getDialog().getWindow().setAttributes(lp);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void bindViews(View view) {
        // The application context is used for the colour lookup, so the lookup does not depend on
        // the fragment being attached.
        ObsavanApplication app = ObsavanApplication.getApplication();

        TextView title = view.findViewById(R.id.order_aborted_title);
        TextView msg = view.findViewById(R.id.order_aborted_msg);
        TextView okButton = view.findViewById(R.id.order_positive_btn);

        title.setText(R.string.dialog_alert_title);
        msg.setText(buildMessage());

        okButton.setText(R.string.activity_taxi_company_select_button);
        okButton.setOnClickListener(this::onAcceptClicked);

        // Kept as a field so that updateTimeout can rewrite its text and colour later.
        cancelButton = view.findViewById(R.id.order_negative_btn);
        cancelButton.setTextColor(ContextCompat.getColor(app, R.color.accent));
        cancelButton.setText(R.string.app_cancel);
        cancelButton.setOnClickListener(this::onRejectClicked);
    }

    /**
     * Formats in two stages: the cost first goes through PaymentManager's pattern, then the result
     * fills the placeholder of the message template. With a pattern of %.2f, a cost of 12.5
     * becomes "12.50" before insertion.
     */
    public final String buildMessage() {
        String template = getString(R.string.order_cost_changed_dialog_msg);
        String format = PaymentManager.getInstance().getFormatPattern();
        String formattedValue = String.format(format, cost);
        return String.format(template, formattedValue);
    }

    private void onAcceptClicked(View view) {
        if (listener != null) {
            listener.onAccepted();
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        removeFragmentByTag("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    private void onRejectClicked(View view) {
        if (listener != null) {
            listener.onRejected();
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        removeFragmentByTag("ORDER_COST_CHANGED_DIALOG_TAG");
    }

    /**
     * Does nothing before the view exists. Each call rebuilds the label as the cancel text
     * followed by the timeout and the seconds abbreviation in parentheses, so 15 gives "<cancel>
     * (15 <abbr>)". It also switches the button colour from the accent colour to the error colour.
     */
    public void updateTimeout(int timeout) {
        if (cancelButton != null) {
            Context app = ObsavanApplication.getApplication();
            String v = app.getText(R.string.app_cancel) + " (%s "
                    + app.getText(R.string.order_cost_timeout_dialog_second_abbr) + ")";
            cancelButton.setText(String.format(v, timeout));
            cancelButton.setTextColor(ContextCompat.getColor(app, R.color.error_mark_color));
        }
    }

    public interface OrderCostChangedListener {

        void onAccepted();

        void onRejected();
    }

}
