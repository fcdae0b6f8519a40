package app.session2

import config.AuthManager

object SessionHolder {
    lateinit var sharedSessionRepository: AuthManager

    @JvmStatic
    fun syncSession() {
        // Any exception, including one from getInstance(), is swallowed, so callers never see a failed
        // sync.
        try {
            if (!SessionHolder::sharedSessionRepository.isInitialized) {
                SessionHolder.sharedSessionRepository = AuthManager.getInstance()
            }
            if (SessionHolder.sharedSessionRepository.isSessionActive()) {
                sharedSessionRepository.refreshSession()
            }
        } catch (ignore: Exception) {
        }
    }
}
