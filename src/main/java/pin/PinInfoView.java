/*
 * Shows one of three informational screens (intro, fingerprint enrollment, face) as an image, a
 * title, a message, a positive button and a negative text label, and passes taps on the two
 * actions to a listener. The constructor inflates the layout into this view and wires both click
 * handlers. setMode only records the mode; the texts and image change when showAlert is called, so
 * setMode must come first. With no listener set, taps do nothing.
 */
package pin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;

import app.ui.base.BaseCustomView;

public class PinInfoView extends BaseCustomView {
    public ImageView image;
    public TextView title;
    public TextView message;
    public TextView negativeText;
    public Button positiveButton;

    public PinInfoListener listener;
    /**
     * Starts as INTRO, so showAlert shows the intro screen if setMode was never called.
     */
    public PinInfoMode mode = PinInfoMode.INTRO;

    public PinInfoView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true, inflate returns this view as the root, so the findViewById calls
        // below search the children just added to it.
        ViewGroup inflatedView = (ViewGroup) inflater.inflate(R.layout.layout_pin_info, this, true);

        this.image = inflatedView.findViewById(R.id.pin_info_image);
        this.title = inflatedView.findViewById(R.id.pin_info_title);
        this.message = inflatedView.findViewById(R.id.pin_info_msg);
        this.positiveButton = inflatedView.findViewById(R.id.pin_btn_positive);
        this.negativeText = inflatedView.findViewById(R.id.pin_btn_negative);

        positiveButton.setOnClickListener(this::onPositiveClick);
        negativeText.setOnClickListener(this::onNegativeClick);
    }

    @Override
    public void showAlert() {
        // A null mode makes this switch throw NullPointerException, as a switch on a null enum
        // does in Java.
        switch (mode) {
            case INTRO: showIntroInfo(); break;
            case ENROLL: showFingerprintInfo(); break;
            case FACE: showFaceInfo(); break;
            default: break;
        }
    }

    private void onPositiveClick(View view) {
        if (listener != null) {
            listener.onPositiveClicked();
        }
    }

    public final void onNegativeClick(View view) {
        if (listener != null) {
            listener.onNegativeClicked();
        }
    }

    public void setListener(PinInfoListener listener) {
        this.listener = listener;
    }

    public void setMode(PinInfoMode mode) {
        this.mode = mode;
    }

    public PinInfoMode getMode() {
        return mode;
    }

    public boolean isEnrollMode() {
        return mode == PinInfoMode.ENROLL;
    }

    /**
     * Each show method sets the image, title, message and both action labels, so a later mode and
     * showAlert call leave nothing from the previous screen; the negative label uses the same
     * string in all three modes.
     */
    public final void showIntroInfo() {
        image.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.x_pin_large_icon));
        title.setText(R.string.pin_info_intro_title);
        message.setText(R.string.pin_info_intro_msg);
        negativeText.setText(R.string.email_informing_available_dialog_negative);
        positiveButton.setText(R.string.pin_info_intro_positive);
    }

    public final void showFingerprintInfo() {
        image.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.x_pin_finger_icon));
        title.setText(R.string.pin_info_finger_title);
        message.setText(R.string.pin_info_finger_msg);
        negativeText.setText(R.string.email_informing_available_dialog_negative);
        positiveButton.setText(R.string.pin_info_finger_positive);
    }

    public final void showFaceInfo() {
        image.setImageDrawable(BitmapUtils.getDrawable(getContext(), R.drawable.x_pin_face_icon));
        title.setText(R.string.pin_info_face_title);
        message.setText(R.string.pin_info_face_msg);
        negativeText.setText(R.string.email_informing_available_dialog_negative);
        positiveButton.setText(R.string.pin_info_face_positive);
    }

    public interface PinInfoListener {
        void onPositiveClicked();
        void onNegativeClicked();
    }

    public enum PinInfoMode {
        INTRO,
        ENROLL,
        FACE;

        /**
         * Builds a new array on each call, so a caller may change it without affecting other
         * callers.
         */
        public static PinInfoMode[] allModes() { return new PinInfoMode[] {INTRO, ENROLL, FACE}; }
    }
}
