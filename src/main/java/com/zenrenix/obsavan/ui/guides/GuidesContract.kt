package com.zenrenix.obsavan.ui.guides

import androidx.fragment.app.FragmentManager

/** The guides screen's presenter as its activity drives it. */
interface GuidesContract {
    var mode: Mode

    fun bindView(view: Any)

    fun refreshView()

    fun onViewReady()

    fun loadGuides()

    fun logOpen()

    fun trackScreen(activity: activity.BaseActivity2, clazz: Class<*>)

    fun setActive(a: Boolean)

    fun setListener(v: Listener?)

    /** AUTO: opened by the app on first run; MANUAL: opened by the user. */
    enum class Mode { UNKNOWN, AUTO, MANUAL }

    interface Listener {
        fun onGuidesCompleted()

        fun provideFragmentManager(): FragmentManager
    }
}
