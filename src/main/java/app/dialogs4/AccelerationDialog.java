/*
 * Shows an alert about acceleration whose message and button labels depend on the state given at
 * construction, and reports the tapped button to an AccelerationListener. onCreateView inflates
 * the layout, drops the window title, binds the title, message and two button views, and labels
 * them. onResume then fixes the window at 90% of screen width, with wrapped height and a
 * transparent background. A listener must be set through setListener before a tap, because while
 * it is null a tap neither reports nor dismisses.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;

import dialog.DialogFragmentBase;

public class AccelerationDialog extends DialogFragmentBase {
    public enum AccelerationState {
        ACCELERATION_USED, ACCELERATION_NOT_USED, ACCELERATION_UNKNOWN
    }

    public interface AccelerationListener {
        void onAccelerationUsed();
        void onAccelerationNotUsed();
    }

    /**
     * The no-argument constructor leaves this null. setupButtons and buildMessage then match no
     * branch, so the message is the empty string and both buttons keep the labels from the layout,
     * the same as with ACCELERATION_UNKNOWN.
     */
    public AccelerationState state;

    public AccelerationListener listener;

    public TextView titleView;
    public TextView messageView;
    public TextView negativeButton;
    public TextView positiveButton;

    public AccelerationDialog() {
    }

    public AccelerationDialog(AccelerationState state) {
        this.state = state;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_acceleration, container, true);

        // The title is removed here, before the fragment's view becomes the dialog's content,
        // because a window feature can only be requested before content is set.
        if (getDialog() != null)
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // bindViews has to run first, since setupButtons dereferences the four view fields it
        // fills.
        bindViews(view);
        setupButtons();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null || getDialog().getWindow() == null) return;

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // The cast truncates toward zero: on a 1080 px wide screen the dialog is 972 px, and at
        // 1081 px the product 972.9 also becomes 972.
        params.width = (int) (0.9 * ScreenUtils.getScreenWidth());
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void bindViews(View v) {
        titleView = v.findViewById(R.id.order_aborted_title);
        messageView = v.findViewById(R.id.order_aborted_msg);
        negativeButton = v.findViewById(R.id.order_negative_btn);
        positiveButton = v.findViewById(R.id.order_positive_btn);
    }

    private void setupButtons() {
        titleView.setText(R.string.dialog_alert_title);
        messageView.setText(buildMessage());

        if (state == AccelerationState.ACCELERATION_USED) {
            negativeButton.setText(R.string.acceleration_dialog_used_positive);
            positiveButton.setText(R.string.acceleration_dialog_used_negative);
        } else if (state == AccelerationState.ACCELERATION_NOT_USED) {
            negativeButton.setText(R.string.acceleration_dialog_used_positive);
            positiveButton.setText(R.string.acceleration_dialog_not_used_positive);
        }

        negativeButton.setOnClickListener(this::onNegativeClicked);
        positiveButton.setOnClickListener(this::onPositiveClicked);
    }

    public final String buildMessage() {
        if (state == AccelerationState.ACCELERATION_USED)
            return getString(R.string.acceleration_dialog_used_msg);
        else if (state == AccelerationState.ACCELERATION_NOT_USED)
            return getString(R.string.acceleration_dialog_not_used_msg);
        else
            return "";
    }

    /**
     * The negative button reports onAccelerationUsed and the positive one onAccelerationNotUsed
     * whatever the state; dismissal happens only inside the null check.
     */
    public final void onNegativeClicked(View view) {
        if (listener != null) {
            listener.onAccelerationUsed();
            dismiss();
        }
    }

    public final void onPositiveClicked(View view) {
        if (listener != null) {
            listener.onAccelerationNotUsed();
            dismiss();
        }
    }

    public void setListener(AccelerationListener listener) {
        this.listener = listener;
    }
}
