package startup

import android.app.Application

/** Holds the running Application from the first line of its onCreate. */
object AppStarter {
    @JvmStatic
    var application: Application? = null
        private set

    @JvmStatic
    fun attach(application: Application) {
        this.application = application
    }
}
