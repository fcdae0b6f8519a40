/*
 * Shows a yes/no confirmation for deleting an item and reports the item id to a listener when the
 * user confirms. The caller sets itemId and the listener before showing the dialog. onCreateView
 * inflates the layout and wires the two buttons, and onResume sizes the window. Either button
 * dismisses the dialog and removes the fragment registered under the card-delete tag.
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

import androidx.annotation.Nullable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.ScreenUtils;

import dialog.DialogFragmentBase;

public class CardDeleteDialog extends DialogFragmentBase {

    /**
     * Optional; when it is null, confirming still closes the dialog but nothing is notified.
     */
    public CardDeleteListener listener;
    /**
     * Passed back unchanged in onCardDeleteConfirmed; it stays 0 if setItemId is never called.
     */
    public int itemId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_order_cost, container, true);

        if (getDialog() != null) {
            // Requested while the view is being created, before the dialog's content is set, which
            // is when the platform still accepts window features.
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

            // Ninety percent of the screen width, truncated to int: a 1080 px wide screen gives
            // 972 px.
            lp.width = (int) (ScreenUtils.getScreenWidth() * 0.9);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            getDialog().getWindow().setAttributes(lp);
            // A transparent background lets the layout's own shape show at the edges instead of
            // the default dialog frame.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void bindViews(View view) {
        TextView title = view.findViewById(R.id.order_aborted_title);
        TextView msg = view.findViewById(R.id.order_aborted_msg);
        TextView okButton = view.findViewById(R.id.order_negative_btn);
        TextView rejectButton = view.findViewById(R.id.order_positive_btn);

        title.setText(R.string.dialog_confirmation_title);
        msg.setText(R.string.dialog_arrival_address_delete_msg);

        okButton.setText(R.string.app_yes);
        okButton.setOnClickListener(this::onConfirmClicked);

        rejectButton.setText(R.string.app_no);
        rejectButton.setOnClickListener(this::onCancelClicked);
    }

    /**
     * Notifies first and dismisses afterwards, so the listener runs while the fragment is still
     * attached.
     */
    public final void onConfirmClicked(View view) {
        if (listener != null) {
            listener.onCardDeleteConfirmed(itemId);
        }
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        removeFragmentByTag("CARD_DELETE_DIALOG_TAG");
    }

    /**
     * Closes without calling the listener.
     */
    public final void onCancelClicked(View view) {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        removeFragmentByTag("CARD_DELETE_DIALOG_TAG");
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setListener(CardDeleteListener listener) {
        this.listener = listener;
    }

    public interface CardDeleteListener {
        void onCardDeleteConfirmed(int itemId);
    }
}
