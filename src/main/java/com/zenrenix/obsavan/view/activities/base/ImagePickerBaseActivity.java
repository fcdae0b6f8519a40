/*
 * Opens a system chooser for picking one or several images and turns the returned strings into Uri
 * objects for the subclass. openImagePicker stores the callback in pickerCallback.
 * onActivityResult hands the parsed list to onImagesPicked and only then runs the callback, so the
 * subclass has the images before the callback fires.
 */
package com.zenrenix.obsavan.view.activities.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity.FinishListener;
import com.zenrenix.obsavan.utils.SystemUtils;
import com.zenrenix.obsavan.view.activities.GooglePayBaseActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class ImagePickerBaseActivity extends GooglePayBaseActivity {

	private static final int PICK_IMAGES_CODE = 945;

	public FinishListener pickerCallback;

	private static String getPickerTitle(final boolean singleSelection) {
		final Context context = ObsavanApplication.instance();
		return singleSelection ?
				context.getString(R.string.image_picker_single_selection_title) :
				context.getString(R.string.image_picker_multi_selection_title);
	}

	public void openImagePicker(final boolean singleSelection, final FinishListener callback) {
		pickerCallback = callback;
		startActivityForResult(Intent.createChooser(SystemUtils.createImagePickerIntent(singleSelection), getPickerTitle(singleSelection)), PICK_IMAGES_CODE);
	}

	public abstract void onImagesPicked(final List<Uri> uri);

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result for another request code, skips both onImagesPicked and
		// the callback.
		if (resultCode == Activity.RESULT_OK && requestCode == PICK_IMAGES_CODE) {
			final List<String> picked = SystemUtils.getIntentUris(data);
			// Stays null when SystemUtils.getIntentUris returns null, so onImagesPicked must
			// accept null as well as a list.
			List<Uri> uris = null;
			if (picked != null) {
				uris = new ArrayList<>();
				for (final String uri : picked) {
					uris.add(Uri.parse(uri));
				}
			}
			onImagesPicked(uris);
			if (pickerCallback != null) {
				pickerCallback.onComplete();
			}
		}
		// Cleared on every result, including cancels and other request codes, so any result drops
		// a pending picker callback.
		pickerCallback = null;
	}
}
