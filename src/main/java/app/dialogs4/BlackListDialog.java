/*
 * Shows a centered notice dialog with a title, a message and up to three buttons, and forwards
 * each button's action to a Listener set before display. setupViews reads VtmCityManager and
 * AuthManager state to decide whether the negative button appears and with which label. The
 * positive and negative buttons both dismiss the dialog and remove the fragment by tag, while the
 * medium button only notifies the listener. onResume sizes the window to 90% of the screen width
 * on a transparent background.
 */
package app.dialogs4;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;

import config.AuthManager;

import app.vtm.selection.VtmCityManager;

import dialog.DialogFragmentBase;

public class BlackListDialog extends DialogFragmentBase {

    /**
     * May be null; each click handler checks it before calling.
     */
    public Listener listener;
    /**
     * Label for the negative button. setupViews overwrites it on every view creation, so any value
     * set before showing is replaced.
     */
    public String secondaryButtonText;

    public interface Listener {
        void onNegativeConfirmed();
        void onPositiveConfirmed();
        void onMediumConfirmed();
    }

    private void setupViews(View rootView) {
        TextView titleView = rootView.findViewById(R.id.order_aborted_title);
        titleView.setText(R.string.data_loss_dialog_title);

        TextView msgView = rootView.findViewById(R.id.order_aborted_msg);
        msgView.setText(R.string.blacklist_msg);

        TextView positiveBtn = rootView.findViewById(R.id.order_positive_btn);
        TextView negativeBtn = rootView.findViewById(R.id.order_negative_btn);
        TextView btnMedium = rootView.findViewById(R.id.order_medium_btn);
        positiveBtn.setText(R.string.app_error_dialog_btn);
        positiveBtn.setOnClickListener(this::onPositiveClicked);
        final boolean hasStoredKey = VtmCityManager.getInstance().hasStoredVtmKey();
        final boolean isEmailEnabled = VtmCityManager.getInstance().isVtmAuthorized()
                && AuthManager.getInstance().isEmailVerified();
        final boolean isNoVtmKeyFullBlock = VtmCityManager.getInstance().isVtmKeyEmptyWithServiceOn();

        // The branches are checked in priority order. An authorized service with a verified email
        // wins. Otherwise the full-block state hides the button even when a key is stored, and
        // otherwise a stored key gets the call label. For example, hasStoredKey true with
        // isNoVtmKeyFullBlock true and email disabled gives no button.
        if (isEmailEnabled) {
            setSecondaryButtonText(getString(R.string.black_list_email_button_text));
        } else if (isNoVtmKeyFullBlock) {
            setSecondaryButtonText(null);
        } else if (hasStoredKey) {
            setSecondaryButtonText(getString(R.string.call_and_exit_dialog_call_btn));
        } else {
            setSecondaryButtonText(null);
        }

        // Empty or null text hides the button with GONE so it takes no space. The flags passed to
        // the click handler are the values captured at setup time.
        if (!TextUtils.isEmpty(secondaryButtonText)) {
            negativeBtn.setText(secondaryButtonText);
            negativeBtn.setVisibility(View.VISIBLE);
            negativeBtn.setOnClickListener((v) -> onNegativeClicked(hasStoredKey, isEmailEnabled, v));
        } else {
            negativeBtn.setText(null);
            negativeBtn.setVisibility(View.GONE);
        }

        btnMedium.setText(R.string.error_dialog_service_temporarily_unavailable_msg);
        btnMedium.setOnClickListener(this::onMediumClicked);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_black_list, container, true);
        if (getDialog() != null) {
            // The title bar is turned off before the fragment's view is placed in the dialog,
            // because window features cannot be requested after content is set.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setupViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();

            // For example, a 1080-pixel-wide screen gives a 972-pixel-wide dialog, and the height
            // follows the content. The transparent background lets the layout's own shape show at
            // the corners.
            layoutParams.width = (int) (ScreenUtils.getScreenWidth() * 0.90);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(layoutParams);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void onPositiveClicked(View view) {
        if (listener != null) {
            listener.onPositiveConfirmed();
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        // Removing by tag as well as dismissing keeps the fragment from staying in the fragment
        // manager after the window closes.
        removeFragmentByTag("BLACK_LIST_DIALOG_TAG");
    }

    public final void onNegativeClicked(boolean hasStoredKey, boolean isEmailEnabled, View v) {
        // The listener is told only when the button was shown with an action, meaning a stored key
        // or enabled email; the dialog closes either way.
        if (listener != null && (hasStoredKey || isEmailEnabled)) {
            listener.onNegativeConfirmed();
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        removeFragmentByTag("BLACK_LIST_DIALOG_TAG");
    }

    /**
     * Leaves the dialog open, so closing is up to the listener.
     */
    public final void onMediumClicked(View v) {
        if (listener != null) {
            listener.onMediumConfirmed();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public final void setSecondaryButtonText(String secondaryButtonText) {
        this.secondaryButtonText = secondaryButtonText;
    }
}
