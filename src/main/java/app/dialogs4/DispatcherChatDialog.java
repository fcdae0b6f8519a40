/*
 * Bottom sheet offering two chats, dispatcher and driver, each row with a tinted icon, a title and
 * an unread counter. The caller sets the two unread counts and the listener before showing the
 * sheet. onCreateView binds the views, fills them through refresh and then attaches the click
 * handlers. A click reports the chosen chat and dismisses the sheet; the listener is also told on
 * resume and on dismiss.
 */
package app.dialogs4;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.utils.BitmapUtils;

public class DispatcherChatDialog extends BaseBottomSheetDialog {

    /**
     * Read only in refresh, so a change made after the view exists appears only after refresh is
     * called again.
     */
    public int dispatcherUnread;
    public int driverUnread;
    public ChatActionListener listener;
    public View dispatcherClickable;
    public TextView dispatcherChatView;
    public TextView dispatcherCounterView;
    public ImageView dispatcherIcon;
    public View driverClickable;
    public TextView driverChatView;
    public TextView driverCounterView;
    public ImageView driverIcon;

    public void setDispatcherUnread(int messagesCount) {
        this.dispatcherUnread = messagesCount;
    }

    public void setDriverUnread(int messagesCount) {
        this.driverUnread = messagesCount;
    }

    public void setListener(ChatActionListener listener) {
        this.listener = listener;
    }

    ////////////////////////////////////
    //                                //
    //             LIFE CYCLE         //
    //                                //
    ////////////////////////////////////

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        // Builds the dialog as a BottomSheetDialog with the app's bottom sheet theme instead of
        // the default dialog.
        return new BottomSheetDialog(context, R.style.AppBottomSheetDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog adds the returned view itself.
        View dialogsView = inflater.inflate(R.layout.chat_select_dialog_layout, container, false);

        bindViews(dialogsView);
        // refresh runs after bindViews because each row setter skips views that are still null.
        refresh();
        bindClicks();

        return dialogsView;
    }

    private void bindViews(View dialogsView) {
        dispatcherIcon = dialogsView.findViewById(R.id.dispatcher_chat_icon);
        dispatcherChatView = dialogsView.findViewById(R.id.dispatcher_chat);
        dispatcherCounterView = dialogsView.findViewById(R.id.dispatcher_chat_counter);
        dispatcherClickable = dialogsView.findViewById(R.id.dispatcher_clickable);
        driverIcon = dialogsView.findViewById(R.id.driver_chat_icon);
        driverChatView = dialogsView.findViewById(R.id.driver_chat);
        driverCounterView = dialogsView.findViewById(R.id.driver_chat_counter);
        driverClickable = dialogsView.findViewById(R.id.driver_clickable);
    }

    private void bindClicks() {
        if (dispatcherClickable != null) {
            // Each clickable row is optional in the layout; a missing one simply gets no handler.
            dispatcherClickable.setOnClickListener(this::onDispatcherClicked);
        }
        if (driverClickable != null) {
            driverClickable.setOnClickListener(this::onDriverClicked);
        }
    }

    private void onDispatcherClicked(View view) {
        if (listener != null) {
            listener.onDispatcherChatSelected();
        }
        // Both handlers dismiss after the callback, and the dismissal in turn triggers onDismiss
        // and onHidden.
        dismiss();
    }

    private void onDriverClicked(View view) {
        if (listener != null) {
            listener.onDriverChatSelected();
        }
        dismiss();
    }

    /**
     * Can be called again after the unread counts change to redraw both rows.
     */
    public final void refresh() {
        updateDispatcherRow();
        updateDriverRow();
    }

    public final void updateDispatcherRow() {
        setIconAndColor(dispatcherIcon, R.drawable.ic_dispatcher_chat_large, R.color.chat_select_text_images_color);
        setTextRes(dispatcherChatView, (R.string.dispatcher_chat_menu_title));
        setCounter(dispatcherCounterView, dispatcherUnread);
    }

    public final void updateDriverRow() {
        setIconAndColor(driverIcon, R.drawable.ic_driver_chat_large, R.color.chat_select_text_images_color);
        setTextRes(driverChatView, R.string.push_provider_channel_name_chat);
        setCounter(driverCounterView, driverUnread);
    }

    public final void setIconAndColor(ImageView icon, @DrawableRes int iconRes, @ColorRes int colorRes) {
        // Returns early before the view exists or once the fragment is detached, since tinting
        // needs a context.
        if (icon == null || getContext() == null) {
            return;
        }

        Drawable iconDrawable = BitmapUtils.getTintedDrawable(getContext(), iconRes, colorRes);

        // If tinting yields no drawable, the icon keeps whatever image it already had.
        if (iconDrawable != null) {
            icon.setImageDrawable(iconDrawable);
        }
    }

    public final void setTextRes(TextView textView, @StringRes int textRes) {
        if (textView == null) {
            return;
        }
        textView.setText(textRes);
    }

    public final void setCounter(TextView textView, int unread) {
        if (textView == null) {
            return;
        }
        // Zero or negative counts hide the badge: 5 shows "5", while 0 clears the text and sets
        // GONE so the badge takes no space.
        if (unread > 0) {
            // Formats with the default locale, so the digits follow the device's locale.
            textView.setText(String.format("%d", unread));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setText(null);
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        if (listener != null) {
            listener.onHidden();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        // onShown fires on every resume, including a return from the background, not only on first
        // display.
        super.onResume();
        if (listener != null) {
            listener.onShown();
        }
    }

    public interface ChatActionListener extends BaseBottomSheetDialog.Callback {

        void onDispatcherChatSelected();

        void onDriverChatSelected();
    }

}
