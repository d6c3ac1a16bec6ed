package de.melrivia.kayhermes

/**
 * Each invoke runs the activity's config pull once.
 */
class MainActivityDashboardTickRun(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.nachConfigPull()
    }
}
