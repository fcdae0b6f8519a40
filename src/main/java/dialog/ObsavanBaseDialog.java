/*
 * A generic dialog fragment with a title, a link-clickable message and up to four text buttons,
 * configured through DialogBuilder. The builder collects texts (literal or from string resources),
 * colour resource ids and optional callbacks, trims the texts and passes them to the constructor.
 * build also commits the fragment to the host's manager, while buildWithoutShowing only creates
 * it. When the view is created, bindViews shows each non-empty button and wires its click to run
 * the callback, dismiss the dialog and remove the fragment by tag. It then colours the buttons,
 * caps the message height, and lays the buttons out in a row or a column based on their measured
 * widths. onResume sizes the window to 90% of the screen width.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;

import java.util.UUID;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class ObsavanBaseDialog extends DialogFragmentBase {

    /**
     * A mutable builder bound to one host activity, which resolves string resources and supplies
     * the fragment manager that build commits to. Fields left unset stay null or 0, and cancelable
     * starts as true.
     */
    public static class DialogBuilder {
        public final AppCompatActivity host;

        public boolean cancelable = true;

        /**
         * These hold colour resource ids, not colour values; 0 means the button keeps the layout's
         * colour.
         */
        public int button0Color;
        public int button3Color;
        public int button1Color;
        public int button2Color;

        public String title;
        public String message;
        public String button0Text;
        public String button3Text;
        public String button1Text;
        public String button2Text;

        /**
         * Each callback is optional. A button with text but no callback still closes the dialog
         * when clicked.
         */
        public ButtonCallback button0Callback;
        public ButtonCallback button3Callback;
        public ButtonCallback button1Callback;
        public ButtonCallback button2Callback;
        public ButtonCallback dismissCallback;

        public DialogBuilder(AppCompatActivity host) {
            this.host = host;
        }

        /**
         * Gives a distinct fragment tag to each dialog built without one, so separate dialogs do
         * not collide in findFragmentByTag.
         */
        public static String randomTag() {
            return UUID.randomUUID().toString().toUpperCase();
        }

        public DialogBuilder setTitleRes(final int titleRes) {
            title = host.getString(titleRes);
            return this;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setMessageRes(int titleRes) {
            message = host.getString(titleRes);
            return this;
        }

        public DialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * The Res setters resolve the text through the host right away, so later changes to the
         * resources do not reach this builder.
         */
        public DialogBuilder setButton0Res(int textRes, ButtonCallback callback) {
            this.button0Text = host.getString(textRes);
            this.button0Callback = callback;
            return this;
        }


        public DialogBuilder setButton0(String text, ButtonCallback callback) {
            this.button0Text = text;
            this.button0Callback = callback;
            return this;
        }

        /**
         * Expects a colour resource id. applyTextColors resolves it with ContextCompat.getColor
         * and ignores 0 or negative values.
         */
        public DialogBuilder setButton0Color(int colorResId) {
            this.button0Color = colorResId;
            return this;
        }

        public DialogBuilder setButton1Res(int textRes, ButtonCallback callback) {
            this.button1Text = host.getString(textRes);
            this.button1Callback = callback;
            return this;
        }

        public DialogBuilder setButton2Res(int textRes, ButtonCallback callback) {
            this.button2Text = host.getString(textRes);
            this.button2Callback = callback;
            return this;
        }

        public DialogBuilder setButton1Color(int colorResId) {
            button1Color = colorResId;
            return this;
        }

        public DialogBuilder setButton3Res(int textRes, ButtonCallback callback) {
            this.button3Text = host.getString(textRes);
            this.button3Callback = callback;
            return this;
        }

        /**
         * Applied to the Dialog in bindViews. With false, neither Back nor a touch outside the
         * dialog cancels it.
         */
        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setDismissListener(ButtonCallback callback) {
            this.dismissCallback = callback;
            return this;
        }

        /**
         * Both title and message must be set before this call, since each is trimmed and trim on
         * null throws NullPointerException. Button texts are trimmed only when present, so a label
         * of only spaces becomes empty and its button is hidden.
         */
        public ObsavanBaseDialog build(String tag) {
            if (tag == null) {
                tag = randomTag();
            }

            // The argument order must match the constructor: texts run 0, 1, 2, 3 but colours run
            // 0, 3, 1, 2. Swapping any two of them would silently recolour or relabel a different
            // button.
            ObsavanBaseDialog dialog = new ObsavanBaseDialog(
                    title.trim(),
                    message.trim(),
                    button0Text != null ? button0Text.trim() : null,
                    button1Text != null ? button1Text.trim() : null,
                    button2Text != null ? button2Text.trim() : null,
                    button3Text != null ? button3Text.trim() : null,
                    tag,
                    cancelable,
                    button0Color,
                    button3Color,
                    button1Color,
                    button2Color,
                    createCallbacks());
            // Adds the dialog to the host's support fragment manager with a back stack entry. When
            // that manager is destroyed, has saved its state, or the tag is empty, nothing is
            // added, yet the dialog is still returned.
            dialog.commitFragment(host.getSupportFragmentManager(), tag);
            return dialog;
        }

        // No callbacks object at all when none of the buttons and no dismiss listener has a callback
        public final DialogCallbacks createCallbacks() {
            // Returning null lets the click handlers and onDismiss skip the callbacks step
            // entirely.
            if (button0Callback == null && button3Callback == null && button1Callback == null && button2Callback == null && dismissCallback == null)
                return null;

            // Each method re-checks its own callback, because only one callback has to be
            // non-null to reach this point.
            return new DialogCallbacks() {
                @Override
                public void onButton0Click() {
                    // The anonymous class reads the builder's field when clicked, not at build
                    // time, so a callback set on the builder after build still takes effect.
                    if (button0Callback != null) {
                        button0Callback.onClick();
                    }
                }

                @Override
                public void onButton3Click() {
                    if (button3Callback != null) {
                        button3Callback.onClick();
                    }
                }

                @Override
                public void onButton1Click() {
                    if (button1Callback != null) {
                        button1Callback.onClick();
                    }
                }

                @Override
                public void onButton2Click() {
                    if (button2Callback != null) {
                        button2Callback.onClick();
                    }
                }

                @Override
                public void onDismiss2() {
                    // onDismiss also runs after every button click, because the click handlers
                    // dismiss the dialog, so this callback can follow a button's callback.
                    if (dismissCallback != null) {
                        dismissCallback.onClick();
                    }
                }
            };
        }

        /**
         * Builds the dialog exactly as build does but never commits it, so the caller must show
         * it, for example with showOrQueue or commitFragment. Title and message are required here
         * as well.
         */
        public ObsavanBaseDialog buildWithoutShowing(String tag) {
            if (tag == null) {
                tag = randomTag();
            }

            DialogFragmentBase dialog = new ObsavanBaseDialog(
                    title.trim(),
                    message.trim(),
                    button0Text != null ? button0Text.trim() : null,
                    button1Text != null ? button1Text.trim() : null,
                    button2Text != null ? button2Text.trim() : null,
                    button3Text != null ? button3Text.trim() : null,
                    tag,
                    cancelable,
                    button0Color,
                    button3Color,
                    button1Color,
                    button2Color,
                    createCallbacks());
            return (ObsavanBaseDialog) dialog;
        }
    }

    public interface ButtonCallback {
        void onClick();
    }

    /**
     * The builder's implementation forwards each of these to the matching ButtonCallback when one
     * is set.
     */
    public interface DialogCallbacks {
        void onButton0Click();

        void onButton3Click();

        void onButton1Click();

        void onButton2Click();

        void onDismiss2();
    }

    /**
     * The share of screen width the dialog window takes in onResume; updateButtonOrientation uses
     * the same share to compute the room available for buttons.
     */
    public final float widthFactor = 0.9f;

    public final String title;
    public final String message;
    public final String button0Text;
    public final String button3Text;
    public final String button1Text;
    public final String button2Text;

    public final int button0Color;
    public final int button3Color;
    public final int button1Color;
    public final int button2Color;

    /**
     * The fragment is removed under this tag after a button click; build sets it to the same tag
     * the fragment is committed under.
     */
    public final String tag;
    public final DialogCallbacks callbacks;
    public final boolean cancelable;

    /**
     * These view references are filled by bindViews and stay null until onCreateView has run.
     */
    public TextView titleView;
    public TextView messageView;
    public TextView button0View;
    public TextView button3View;
    public TextView button1View;
    public TextView button2View;
    public LinearLayout buttonsLayout;

    /**
     * The system recreates fragments through this no-argument constructor. Every field then is
     * null or 0, so a recreated dialog shows no title, message or buttons and has no callbacks,
     * while staying cancelable.
     */
    public ObsavanBaseDialog() {
        title = message = button0Text = button3Text = button1Text = button2Text = tag = null;
        callbacks = null;
        button0Color = button3Color = button1Color = button2Color = 0;
        cancelable = true;
    }

    public ObsavanBaseDialog(String title,
                               String message,
                               String button0Text,
                               String button1Text,
                               String button2Text,
                               String button3Text,
                               String tag,
                               boolean cancelable,
                               int button0Color,
                               int button3Color,
                               int button1Color,
                               int button2Color,
                               DialogCallbacks callbacks) {
        // Only stores the values; no view is touched until onCreateView calls bindViews.
        super();
        this.title = title;
        this.message = message;
        this.button0Text = button0Text;
        this.button3Text = button3Text;
        this.button1Text = button1Text;
        this.button2Text = button2Text;
        this.tag = tag;
        this.callbacks = callbacks;
        this.cancelable = cancelable;

        this.button0Color = button0Color;
        this.button3Color = button3Color;
        this.button1Color = button1Color;
        this.button2Color = button2Color;
    }

    private void applyMaxHeight() {
        // The message view is capped at 65% of the screen height, so a 2000 px tall screen allows
        // 1300 px of message.
        int maxHeight = (int) (ScreenUtils.getScreenHeight() * 0.65f);
        messageView.setMaxHeight(maxHeight);
    }

    /**
     * Needs a view inflated from dialog_obsavan_base, with all seven ids present, because each
     * result is used directly.
     */
    public void bindViews(View view) {
        titleView = view.findViewById(R.id.app_dialog_title);
        messageView = view.findViewById(R.id.app_dialog_msg);
        buttonsLayout = view.findViewById(R.id.app_btn_layout);
        button0View = view.findViewById(R.id.app_dialog_0);
        button1View = view.findViewById(R.id.app_dialog_1);
        button2View = view.findViewById(R.id.app_dialog_2);
        button3View = view.findViewById(R.id.app_dialog_3);

        titleView.setText(title);
        messageView.setText(message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        // TextUtils.isEmpty is true for both null and an empty string, so a missing label, or one
        // that is blank after trimming, hides its button.
        boolean button0 = !TextUtils.isEmpty(button0Text);
        boolean button3 = !TextUtils.isEmpty(button3Text);
        boolean button1 = !TextUtils.isEmpty(button1Text);
        boolean button2 = !TextUtils.isEmpty(button2Text);

        // getDialog returns null when the fragment is shown embedded rather than as a dialog.
        // Cancelable is then not applied, and the click handlers receive a null dialog.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }

        setupButton0(button0, dialog);
        setupButton3(button3, dialog);
        setupButton1(button1, dialog);
        setupButton2(button2, dialog);

        applyTextColors();

        applyMaxHeight();
        // Runs last because it measures the texts set by the setupButton calls; hidden buttons are
        // skipped by their flags.
        updateButtonOrientation(button0, button3, button1, button2);
    }

    public final int measureTextWidth(String text) {
        // The paint uses the extra_text_size dimension to approximate the button label size.
        Paint textPaint = new Paint();
        textPaint.setTextSize(getResources().getDimension(R.dimen.extra_text_size));
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // Returns at least the extra_extra_extra_extra_large_margin dimension, so even a short
        // label such as "OK" counts as a minimum button width.
        return Math.max(bounds.width(), (int) getResources().getDimension(R.dimen.extra_extra_extra_extra_large_margin));
    }

    public final void setupButton0(boolean button0, Dialog dialog) {
        if (button0) {
            button0View.setText(button0Text);
            button0View.setVisibility(View.VISIBLE);
            // The lambda captures the dialog passed in by bindViews. The same pattern repeats for
            // buttons 3, 1 and 2, each routed to its own click handler.
            button0View.setOnClickListener((v) -> onButton0Click(dialog, v));
        } else {
            button0View.setText(null);
            button0View.setOnClickListener(null);
            button0View.setVisibility(View.GONE);
        }
    }

    public final void setupButton3(boolean button3, Dialog dialog) {
        if (button3) {
            button3View.setText(button3Text);
            button3View.setVisibility(View.VISIBLE);
            button3View.setOnClickListener((v) -> onButton3Click(dialog, v));
        } else {
            button3View.setText(null);
            button3View.setOnClickListener(null);
            button3View.setVisibility(View.GONE);
        }
    }

    public final void setupButton1(boolean button1, Dialog dialog) {
        if (button1) {
            button1View.setText(button1Text);
            button1View.setVisibility(View.VISIBLE);
            button1View.setOnClickListener((v) -> onButton1Click(dialog, v));
        } else {
            button1View.setText(null);
            button1View.setOnClickListener(null);
            button1View.setVisibility(View.GONE);
        }
    }

    public final void setupButton2(boolean button2, Dialog dialog) {
        if (button2) {
            button2View.setText(button2Text);
            button2View.setVisibility(View.VISIBLE);
            button2View.setOnClickListener((v) -> onButton2Click(dialog, v));
        } else {
            button2View.setText(null);
            button2View.setOnClickListener(null);
            button2View.setVisibility(View.GONE);
        }
    }

    public final void applyTextColors() {
        Context context = getContext();
        if (context != null) {
            // A value of 0 is the builder's default, so the layout's text colour stays. A null
            // context skips all colouring.
            if (button0Color > 0) {
                button0View.setTextColor(ContextCompat.getColor(context, button0Color));
            }
            if (button3Color > 0) {
                button3View.setTextColor(ContextCompat.getColor(context, button3Color));
            }
            if (button1Color > 0) {
                button1View.setTextColor(ContextCompat.getColor(context, button1Color));
            }
            if (button2Color > 0) {
                button2View.setTextColor(ContextCompat.getColor(context, button2Color));
            }
        }
    }

    // Stacks the buttons vertically once their summed width no longer fits into the dialog
    public final void updateButtonOrientation(boolean button0, boolean button3, boolean button1, boolean button2) {
        // 0.9f widened to double is slightly under 0.9, so a 1080 px screen gives 971, not 972.
        // With octa_2_margin at 32 px, the buttons have 971 - 64 = 907 px.
        int maxButtonWidth = ((int) (ScreenUtils.getScreenWidth() * (double) widthFactor)) - ((int) (getResources().getDimension(R.dimen.octa_2_margin) * 2));
        int totalButtonWidth = 0;

        // Buttons are summed in the order 0, 3, 1, 2, and the method stops at the first overflow.
        // For example, with small_margin at 8 px and labels measuring 300, 300 and 320 px, the
        // totals are 316, 632 and then 968, which is at least 907, so the layout stacks.
        if (button0) {
            int text0Width = measureTextWidth(button0View.getText().toString());
            totalButtonWidth += text0Width + (int) (getResources().getDimension(R.dimen.small_margin) * 2);
            // The comparison is >=, so a row that fits exactly still switches to vertical.
            if (totalButtonWidth >= maxButtonWidth) {
                buttonsLayout.setOrientation(LinearLayout.VERTICAL);
                return;
            }
        }

        if (button3) {
            int text3Width = measureTextWidth(button3View.getText().toString());
            totalButtonWidth += text3Width + (int) (getResources().getDimension(R.dimen.small_margin) * 2);
            if (totalButtonWidth >= maxButtonWidth) {
                buttonsLayout.setOrientation(LinearLayout.VERTICAL);
                return;
            }
        }

        if (button1) {
            int text1Width = measureTextWidth(button1View.getText().toString());
            totalButtonWidth += text1Width + (int) (getResources().getDimension(R.dimen.small_margin) * 2);
            if (totalButtonWidth >= maxButtonWidth) {
                buttonsLayout.setOrientation(LinearLayout.VERTICAL);
                return;
            }
        }

        if (button2) {
            int text2Width = measureTextWidth(button2View.getText().toString());
            totalButtonWidth += text2Width + (int) (getResources().getDimension(R.dimen.small_margin) * 2);
            if (totalButtonWidth >= maxButtonWidth) {
                buttonsLayout.setOrientation(LinearLayout.VERTICAL);
                return;
            }
        }

        // Reached only when every shown button fits, which includes the case where no button is
        // shown.
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false, the inflated layout itself is returned, and the fragment manager
        // attaches it to container.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_obsavan_base, container, false);
        // Must run before the dialog's content view is set, which DialogFragment does with the
        // returned view after this method; a window feature requested later throws.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        bindViews(view);
        return view;
    }

    /**
     * The button's callback runs first, while the dialog is still showing. Dismissing the dialog
     * then triggers onDismiss and the dismiss callback. Last, the fragment is removed by its tag
     * from the activity's manager. Buttons 3, 1 and 2 follow the same order.
     */
    public final void onButton0Click(final Dialog dialog, final View view) {
        if (callbacks != null) {
            callbacks.onButton0Click();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        removeFragmentByTag(tag);
    }

    public final void onButton3Click(final Dialog dialog, final View view) {
        if (callbacks != null) {
            callbacks.onButton3Click();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        removeFragmentByTag(tag);
    }

    public final void onButton1Click(final Dialog dialog, final View view) {
        if (callbacks != null) {
            callbacks.onButton1Click();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        removeFragmentByTag(tag);
    }

    public final void onButton2Click(final Dialog dialog, final View view) {
        if (callbacks != null) {
            callbacks.onButton2Click();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        removeFragmentByTag(tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal, whether from a button, from Back or from an outside touch when
        // cancelable. super must still run so that DialogFragment finishes its own dismissal
        // handling.
        if (callbacks != null) {
            callbacks.onDismiss2();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Window attributes are applied here because the window exists by this point. The width is
        // 90% of the screen (1080 px gives 971 px), the height wraps the content, and colour 0
        // makes the window background transparent so only the layout's own background shows.
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            int screenWidth = ScreenUtils.getScreenWidth();
            layoutParams.width = (int) (screenWidth * (double) widthFactor);
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(layoutParams);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    /**
     * Returns the tag given to build or the generated UUID; it is null for an instance made by the
     * no-argument constructor.
     */
    public String getDialogTag() {
        return tag;
    }
}
