/*
 * Shows a single-button error dialog with a fixed title and message; pressing the button calls the
 * Listener, if one is set, and dismisses. onCreateView inflates the layout without a title bar,
 * and onResume sizes the window to 90% of the screen width on a transparent background.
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

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;

import dialog.DialogFragmentBase;

public class OrderAbortedDialog2 extends DialogFragmentBase {

    /**
     * The upper-cased fully qualified class name, usable as the fragment tag.
     */
    public static final String TAG = OrderAbortedDialog2.class.getName().toUpperCase();

    public Listener listener;

    /**
     * The listener lives only in this field. A fragment re-created by the system goes through the
     * no-argument constructor, so its listener is null.
     */
    public OrderAbortedDialog2(Listener listener) {
        this.listener = listener;
    }

    /**
     * The framework needs this constructor to re-create the fragment.
     */
    public OrderAbortedDialog2() {
    }

    public interface Listener {

        void onConfirmed();
    }

    private void setupViews(View rootView) {
        TextView titleView = rootView.findViewById(R.id.order_aborted_title);
        titleView.setText(R.string.tm_key_error_dialog_title);

        TextView msgView = rootView.findViewById(R.id.order_aborted_msg);
        msgView.setText(R.string.tm_key_error_dialog_msg);

        TextView positiveBtn = rootView.findViewById(R.id.order_aborted_btn);
        // The label is upper-cased using the default locale's rules.
        String okText = getText(R.string.app_error_dialog_btn).toString().toUpperCase();
        positiveBtn.setText(okText);
        positiveBtn.setOnClickListener(this::onOkClicked);
    }

    private void onOkClicked(View view) {
        if (listener!= null) {
            listener.onConfirmed();
        }
        // dismiss() removes the fragment along with its dialog.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_order_aborted, container, true);
        if (getDialog() != null) {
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

            // A 1080-pixel-wide screen gives a 972-pixel dialog, with the height following the
            // content.
            layoutParams.width = (int) (ScreenUtils.getScreenWidth() * 0.90);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(layoutParams);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
