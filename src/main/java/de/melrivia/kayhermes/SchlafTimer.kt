package de.melrivia.kayhermes

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Schlaf-Timer: stoppt die Musik nach der gestellten Zeit. Das Radio stoppt er selbst;
 * Spotify braucht einen Context und haengt deshalb an [beiAblauf] (wie TimerStore.onExpire
 * vom Dienst gesetzt, z. B. `{ Music.pause(ctx) }`).
 */
object SchlafTimer {

    private val uhr = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "schlaf-timer").apply { isDaemon = true }
    }
    private var ende = 0L
    private var lauf: ScheduledFuture<*>? = null

    @Volatile var beiAblauf: (() -> Unit)? = null

    /** Stellt den Timer auf [jetzt] + [ms]; ein laufender wird ersetzt. */
    @Synchronized
    fun stelle(ms: Long, jetzt: Long) {
        lauf?.cancel(false)
        ende = jetzt + ms
        lauf = uhr.schedule({ ablauf() }, ende - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
    }

    private fun ablauf() {
        synchronized(this) { ende = 0L; lauf = null }
        StationService.erkLogZeile("schlaf-timer: abgelaufen, Musik stoppt")
        Radio.stoppen()
        try { beiAblauf?.invoke() } catch (e: Exception) {
            StationService.erkLogZeile("schlaf-timer: ${e.javaClass.simpleName}")
        }
    }

    /** Restzeit als Text ("30 Minuten", "1 Stunde 5 Minuten", "45 Sekunden"), aufgerundet; null = kein Timer. */
    @Synchronized
    fun restText(jetzt: Long = System.currentTimeMillis()): String? {
        val rest = ende - jetzt
        if (ende == 0L || rest <= 0L) return null
        if (rest < 60_000L) return einheit((rest + 999) / 1000, "Sekunde", "Sekunden")
        val min = (rest + 59_999) / 60_000
        val h = min / 60
        val m = min % 60
        return listOfNotNull(
            if (h > 0) einheit(h, "Stunde", "Stunden") else null,
            if (m > 0) einheit(m, "Minute", "Minuten") else null,
        ).joinToString(" ")
    }

    private fun einheit(n: Long, eins: String, mehr: String) = "$n ${if (n == 1L) eins else mehr}"

    /** true, wenn ein Timer lief und jetzt abgebrochen ist. */
    @Synchronized
    fun stoppen(): Boolean {
        val lief = lauf?.cancel(false) == true
        lauf = null
        ende = 0L
        return lief
    }
}
