package app.session2

import app.repository.SessionRepository

object SessionHolder {
    lateinit var sharedSessionRepository: SessionRepository

    @JvmStatic
    fun syncSession() {
        // Any exception, including one from create(), is swallowed, so callers never see a failed
        // sync.
        try {
            if (!SessionHolder::sharedSessionRepository.isInitialized) {
                SessionHolder.sharedSessionRepository = SessionRepository.create()
            }
            if (SessionHolder.sharedSessionRepository.isSessionActive()) {
                sharedSessionRepository.sync()
            }
        } catch (ignore: Exception) {
        }
    }
}
