/*
 * Opens the system chooser for an image picker and hands the picked result to the subclass as Uri
 * objects. openChooser stores an optional FinishListener and starts the chooser with request code
 * 945. onActivityResult matches that code, parses the returned uri strings, passes them to
 * onFilesSelected and then calls the listener. The listener is state shared between these two
 * calls and is dropped after any result.
 */
package com.zenrenix.obsavan.view.activities.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity;
import com.zenrenix.obsavan.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import app.ui.base2.BackPressActivity;

public abstract class ImagePickerBaseActivity2 extends BackPressActivity {
    public OrdersHistoryActivity.FinishListener resultListener;

    //region lifecycle

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the request code used in openChooser is handled; cancels
        // and other codes skip to the reset below.
        if (resultCode == RESULT_OK &&
                requestCode == 945) {
            // The picked uris come back as their texts.
            List<String> picked = SystemUtils.getIntentUris(data);
            // Stays null when no uris could be read, so onFilesSelected must accept a null list as
            // well as a list of parsed Uris.
            List<Uri> uris = null;
            if (picked != null) {
                uris = new ArrayList<>();
                for (String uri : picked) uris.add(Uri.parse(uri));
            }
            onFilesSelected(uris);
            if (resultListener != null) {
                resultListener.onComplete();
            }
        }
        // Cleared on every result, handled or not, so a listener is not kept past the result it
        // was set for and each chooser launch needs its own.
        resultListener = null;
    }

    //endregion

    //region custom implementation

    public static String getChooserTitle(boolean isMultiSelection) {
        Context application = ObsavanApplication.instance();

        return isMultiSelection ?
                application.getString(R.string.image_picker_single_selection_title) :
                application.getString(R.string.image_picker_multi_selection_title);
    }

    public void openChooser(boolean isMultiSelection, OrdersHistoryActivity.FinishListener resultListener) {
        this.resultListener = resultListener;

        final var intent = Intent.createChooser(
                SystemUtils.createImagePickerIntent(isMultiSelection),
                getChooserTitle(isMultiSelection)
        );

        // 945 must match the check in onActivityResult, otherwise the picked files are never
        // delivered to onFilesSelected.
        startActivityForResult(intent, 945);
    }

    /**
     * It is called after the image picker app was closed
     *
     * @param files are selected files
     */
    public abstract void onFilesSelected(List<Uri> files);

    //endregion
}
