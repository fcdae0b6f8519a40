/*
 * Builds a dialog from a spinner and a message in one centred row, with the views made in code and
 * not inflated. The message is read only when the dialog is created.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import dialog.DialogFragmentBase;

/**
 * A blocking dialog with a spinner and a message, shown while a request runs; its host dismisses
 * it by tag.
 */
public class ProgressDialog extends DialogFragmentBase {
    /**
     * Must be set before the dialog is shown; a later change does not reach a dialog already
     * built.
     */
    public String message;

    public void setMessage(String message) {
        this.message = message;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 24 dp turned into pixels: with a density of 2 this gives 48 px.
        int padding = (int) (24 * requireContext().getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(requireContext());
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.addView(new ProgressBar(requireContext()));

        TextView messageView = new TextView(requireContext());
        // Left padding only, which puts a gap between the spinner and the text.
        messageView.setPadding(padding, 0, 0, 0);
        messageView.setText(message);
        content.addView(messageView);

        return new AlertDialog.Builder(requireContext()).setView(content).create();
    }
}
