/*
 * Implements AgreementView as a custom view that inflates the agreement layout into itself and
 * binds its image, progress bar, button and root. The presenter then calls it to toggle progress,
 * show the zoomable agreement bitmap, wire the download button and post snackbar messages. The top
 * bar is configured separately through setupTopBar with an optional close callback.
 */
package agreement

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.base.BaseCustomView
import app.ui.base2.Callback
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.view.view.TouchImageView
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.map.descriptor.ButtonStyle

class AgreementView2(context: Context) : BaseCustomView(context), AgreementView {

    lateinit var rootLayout: ConstraintLayout
    lateinit var imageView: TouchImageView
    lateinit var waitProgressBar: ProgressBar
    lateinit var shareButton: Button
    /**
     * Stays null until the first showMessage call.
     */
    private var snackbar: Snackbar? = null

    /**
     * Reapplied to the image view every time a new bitmap is shown.
     */
    private val maxZoom = 5f

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        // Inflating with attachToRoot false and then calling addView adds the inflated root once
        // as a child of this view.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_agreement_view, this, false)
        addView(view)
        // Binding must follow addView, because findViewById searches this view's children.
        bindViews()
    }

    private fun bindViews() {
        rootLayout = findViewById(R.id.agreement_root)
        imageView = findViewById(R.id.agreement_image)
        waitProgressBar = findViewById(R.id.agreement_progress)
        shareButton = findViewById(R.id.agreement_share)
    }

    override fun showAgreementDialog(action: () -> Unit) {
        shareButton.text = context.getText(R.string.download_agreement_title)
        shareButton.setOnClickListener { action() }
    }

    override fun showSignature(bitmap: Bitmap) {
        // Resetting before the new bitmap keeps a previous zoom level from carrying over.
        imageView.resetZoom()
        imageView.setImageBitmap(bitmap)
        imageView.visibility = View.VISIBLE
        imageView.setMaxZoom(maxZoom)
    }

    override fun setupTopBar(topBar: TopBarView, closeAction: Callback?) {
        topBar.apply {
            setShouldShowTitle(true)
            setBackButtonFlags(true, false)
            configureTitleView()
            backgroundType = ButtonStyle.WHITE
            backBackgroundType = ButtonStyle.WHITE
            // With a null closeAction, tapping back does nothing.
            setClickListener { closeAction?.call() }
            title = context.getString(R.string.offer_site_title)
            topBar.showAlert()
        }
    }

    /**
     * One snackbar is created on first use and reused while hidden; a visible one is dismissed and
     * replaced by a new one. Each call replaces its text and action, and the SHORT duration is fixed
     * at creation.
     */
    override fun showMessage(message: String, actionName: String?, action: (() -> Unit)?) {
        snackbar?.let {
            if (it.isShown) {
                it.dismiss()
                snackbar = null
            }
        }

        if (snackbar == null) {
            snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_SHORT)
        }

        snackbar?.apply {
            setText(message)
            // A null actionName falls back to a string resource label, so every message has an
            // action button; tapping it dismisses the snackbar before running the optional action.
            setAction(actionName ?: this@AgreementView2.context.getString(R.string.app_error_dialog_btn)) {
                snackbar?.dismiss()
                action?.invoke()
            }
            show()
        }
    }

    override fun showAlert() {
    }

    override fun setProgressVisible(isProgress: Boolean) {
        // GONE rather than INVISIBLE, so the hidden progress bar takes no layout space.
        waitProgressBar.visibility = if (isProgress) View.VISIBLE else View.GONE
    }
}
