/*
 * Lets a menu activity pick one or more images through a system chooser and hand the resulting
 * URIs to the subclass. launchImagePicker stores the completion listener and starts the chooser
 * for a result. onActivityResult passes the parsed URIs to onImagesPicked and then notifies the
 * listener, which is cleared after every result.
 */
package app.ui.base2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity
import com.zenrenix.obsavan.utils.SystemUtils

abstract class ImagePickerActivity : BaseMenuActivity() {
    @JvmField
    var pendingImageCallback: OrdersHistoryActivity.FinishListener? = null

    abstract fun onImagesPicked(uris: List<Uri?>)

    fun launchImagePicker(isMultiSelection: Boolean, callback: OrdersHistoryActivity.FinishListener?) {
        pendingImageCallback = callback
        val pickerIntent: Intent = SystemUtils.createImagePickerIntent(isMultiSelection)
        // 945 is the request code of the image chooser
        startActivityForResult(Intent.createChooser(pickerIntent, isMultiSelection.getPickerTitle()), 945)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 945) {
            // Each entry is cast to String and parsed; a null list becomes an empty one, so
            // onImagesPicked still runs and the listener still fires.
            val uris: List<Uri?> = SystemUtils.getIntentUris(data)?.map { Uri.parse(it as String) }.orEmpty()
            onImagesPicked(uris)
            pendingImageCallback?.onComplete()
        }
        // The listener is cleared for every result, including cancellations and other request
        // codes, so a stale listener cannot fire later.
        pendingImageCallback = null
    }

    private fun Boolean.getPickerTitle(): String {
        val context = ObsavanApplication.context
        return if (this) {
            context.getString(R.string.image_picker_single_selection_title)
        } else {
            context.getString(R.string.image_picker_multi_selection_title)
        }
    }
}
