package de.melrivia.kayhermes

import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * Starts MainActivity for a test and destroys every one it started when the test ends, so that
 * the workers of a finished test (dashboard tick, downloads) post nothing into the next one.
 */
object Schirme {
    private val offen = mutableListOf<ActivityController<MainActivity>>()

    fun starte(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { offen += it }.get()

    fun schliesse() {
        // Activities a test already destroyed itself are skipped; the rest go through pause and
        // stop before destroy, in lifecycle order.
        offen.forEach { c -> if (!c.get().isDestroyed) c.pause().stop().destroy() }
        offen.clear()
    }
}
