package de.melrivia.kayhermes

/**
 * Each invoke runs the activity's config pull once.
 */
class MainActivityNachConfigPull(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.nachConfigPull()
    }
}
