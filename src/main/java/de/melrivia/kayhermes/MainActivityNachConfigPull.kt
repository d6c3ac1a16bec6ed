package de.melrivia.kayhermes

/**
 * Runs after a config pull: the activity fetches the dashboard again.
 */
class MainActivityNachConfigPull(private val activity: MainActivity) : () -> Unit {
    /**
     * This only delegates, and the work happens in nachConfigPull.
     */
    override fun invoke() {
        activity.nachConfigPull()
    }
}
