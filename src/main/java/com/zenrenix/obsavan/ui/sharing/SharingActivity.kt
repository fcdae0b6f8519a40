/*
 * Hosts the referral sharing screen. start stores the source and the close callback in companion
 * fields, then launches the activity. onCreate injects the two sharing views, puts the wiring view
 * into the content container and wires the adapter to this activity as its listener. onDestroy
 * hands control back by running the stored callback once the activity is really finishing. The
 * companion fields are shared by every instance, so the next start call overwrites them.
 */
package com.zenrenix.obsavan.ui.sharing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.di.SharingModule
import app.di3.SharingComponent
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.view.activities.base.BaseActivity

/**
 * The referral screen: shows the client's promo code with its bonuses and shares it. Opened from
 * the menu, the profile, a push or the end of an order; the caller's callback runs when it closes.
 */
class SharingActivity : BackPressActivity(), Callback, SharingView.SharingListener {

    /** Where the screen was opened from; the presenter logs it. */
    enum class SharingSource { UNKNOWN, MENU, PUSH, ORDER_FINISH }

    @JvmField
    var adapter: SharingView? = null

    @JvmField
    var view: app.sharing.wiring.SharingView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sharing)
        SharingComponent.builder().setModule(SharingModule(this)).build().inject(this)
        val container = findViewById<ViewGroup>(R.id.content_container)
        setViewById(container.id, view as View)
        view?.loadImage(findViewById<ImageView>(R.id.sharing_close_image), this)
        adapter?.apply {
            setSharingHandler(source)
            setListener(this@SharingActivity)
            onEvent(view)
            onStart()
            showShareDialog()
        }
        applySystemBarsAppearance()
        applyPaddings(this, container)
    }

    override fun onSharingText(message: String) {
        showSnackbar(findViewById(R.id.content_container), message, true)
    }

    override fun call() {
        finish()
    }

    override fun onDestroy() {
        // Only a real finish, not a configuration change, hides the dialog and runs the callback.
        // Clearing the field afterwards keeps a later instance from running the same callback
        // again and drops the reference to the caller.
        if (isFinishing) {
            adapter?.hideShareDialog()
            finishCallback?.onComplete()
            finishCallback = null
        }
        // The adapter is stopped on every destroy, whether finishing or not.
        adapter?.onStop()
        super.onDestroy()
    }

    companion object {
        /**
         * Companion state shared by all instances; it keeps the last source given until the next
         * start overwrites it.
         */
        private var source = SharingSource.UNKNOWN
        private var finishCallback: BaseActivity.FinishCallback? = null

        @JvmStatic
        fun start(context: Context?, source: SharingSource, callback: BaseActivity.FinishCallback?) {
            this.source = source
            finishCallback = callback
            context?.startActivity(Intent(context, SharingActivity::class.java))
        }

        /**
         * Passes straight through to start with the same arguments.
         */
        @JvmStatic
        fun launch(context: Context?, source: SharingSource, callback: BaseActivity.FinishCallback?) {
            start(context, source, callback)
        }
    }
}
