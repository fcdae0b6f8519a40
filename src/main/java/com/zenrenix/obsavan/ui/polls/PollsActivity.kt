package com.zenrenix.obsavan.ui.polls

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import app.di.PollsModule
import app.di3.PollsComponent
import app.polls2.PollScreen
import app.polls2.PollView
import app.polls2.PollsContract
import app.ui.base2.BackPressActivity
import app.ui.base2.Callback
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.view.activities.base.BaseActivity
import com.zenrenix.obsavan.view.view.main_menu.TopBarView

/**
 * The client poll screen, opened on start or from a push when a poll waits for the client. Back
 * leaves only when the poll may be skipped; the caller's callback runs when the screen closes.
 */
class PollsActivity : BackPressActivity(), Callback, PollScreen {

    @JvmField
    var presenter: PollsContract? = null

    @JvmField
    var view: PollView? = null

    private var whiteFlap: View? = null
    private var loadProgress: ProgressBar? = null
    private var skipped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_code)
        val topBar = findViewById<TopBarView>(R.id.standard_top_bar)
        val container = findViewById<ViewGroup>(R.id.content_container)
        contentLayout = findViewById(R.id.screen_root)
        whiteFlap = findViewById(R.id.white_flap)
        loadProgress = findViewById(R.id.load_progress)
        PollsComponent.builder().setModule(PollsModule(this)).build().injectMembers(this)
        setViewById(container.id, view as View)
        presenter?.apply {
            attachView(view!!)
            setScreen(this@PollsActivity)
            setupTopBar(topBar, this@PollsActivity)
            subscribe()
            loadPolls()
        }
        addBackPressCallback {
            if (presenter?.canSkip() != false) call()
            true
        }
        applySystemBarsAppearance()
        applyPaddings(this, container, topBar)
    }

    override fun onResume() {
        super.onResume()
        presenter?.logScreenOpened()
    }

    /** Back on the top bar or the device: leaves the poll unanswered. */
    override fun call() {
        if (presenter?.canSkip() == false) return
        skipped = true
        finish()
    }

    override fun showLoading(show: Boolean) {
        whiteFlap?.visibility = if (show) View.VISIBLE else View.GONE
        loadProgress?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showError(messageRes: Int) {
        showViewMessageRes(contentLayout, messageRes, false)
    }

    override fun resetUi() {
        showLoading(false)
    }

    override fun onDestroy() {
        presenter?.dismissDialogs()
        presenter?.dispose()
        presenter?.setScreen(null)
        if (isFinishing) {
            val callback = if (skipped) skipCallback ?: finishCallback else finishCallback
            finishCallback = null
            skipCallback = null
            callback?.onComplete()
        }
        super.onDestroy()
    }

    /** The screen a poll is opened from (DialogsActivity.getPollsSource). */
    enum class PollsSource { UNKNOWN, MAIN_ACTIVITY, STATE_ACTIVITY, BUNDLE_STATE_ACTIVITY }

    companion object {
        private var finishCallback: BaseActivity.FinishCallback? = null
        private var skipCallback: BaseActivity.FinishCallback? = null

        /**
         * onFinish runs when the screen closes; onSkip, when given, instead of it when the user
         * left the poll unanswered.
         */
        @JvmStatic
        fun start(context: Context?, onFinish: BaseActivity.FinishCallback?, onSkip: BaseActivity.FinishCallback?) {
            finishCallback = onFinish
            skipCallback = onSkip
            context?.startActivity(Intent(context, PollsActivity::class.java))
        }

        /** Opens the poll from a base activity; onFinish clears the pending-poll flag. */
        @JvmStatic
        fun launch(context: Context?, onFinish: BaseActivity.FinishCallback?, source: PollsSource) =
            start(context, onFinish, null)
    }
}
