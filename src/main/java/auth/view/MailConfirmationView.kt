/*
 * A confirmation screen with a header, a status image and one action button. Its texts are set
 * from resources when it is constructed. Callers attach the button's action, and
 * playAnimationDelayed starts the image's animation a short time later.
 */
package auth.view

import android.content.Context
import android.graphics.drawable.Animatable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.ui.base.BaseCustomView
import com.zenrenix.obsavan.R

class MailConfirmationView(context: Context) : BaseCustomView(context) {
    private var header: TextView? = null
    private var statusImage: ImageView? = null
    private var actionButton: Button? = null

    val mailConfirmationActionButton: Button?
        get() = actionButton

    init {
        setupLayout()
    }

    override fun showAlert() {
    }

    private fun setupLayout() {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_auth_success_mail_input_view, this, false)
            .also { addView(it) }
        bindViews()
        setTexts()
    }

    private fun bindViews() {
        header = findViewById(R.id.auth_view_mail_confirmed_header)
        statusImage = findViewById(R.id.auth_view_mail_confirmed_img)
        actionButton = findViewById(R.id.auth_view_mail_confirmed_button)
    }

    private fun setTexts() {
        header?.setText(R.string.auth_view_mail_confirmed_msg)
        actionButton?.setText(R.string.activity_taxi_company_select_button)
    }

    fun setActionButtonHandler(actionHandler: () -> Unit) {
        actionButton?.setOnClickListener {
            actionHandler.invoke()
        }
    }

    /**
     * Posting to the main looper makes the animation start on the UI thread 750 ms after this
     * call. Nothing here removes the callback, so it runs even if the view has been taken off
     * screen in the meantime.
     */
    fun playAnimationDelayed() {
        Handler(Looper.getMainLooper()).postDelayed({
            startStatusAnimation(this)
        }, 750)
    }

    companion object {
        /**
         * Does nothing unless the image's drawable implements Animatable, and a missing image view
         * counts as not Animatable.
         */
        private fun startStatusAnimation(mailConfirmationView: MailConfirmationView) {
            if (mailConfirmationView.statusImage?.drawable is Animatable) {
                (mailConfirmationView.statusImage?.drawable as Animatable).start()
            }
        }
    }
}
