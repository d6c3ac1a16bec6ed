package de.melrivia.kayhermes

import java.util.Locale

/**
 * Reine Logik des Now-Playing-Dashboards (JVM-testbar, kein Android).
 *
 * * [positionJetzt] rechnet eine zu einem Zeitpunkt festgehaltene Position mit der
 *   Playback-Geschwindigkeit auf die gerade gueltige Position hoch.
 * * [anteil] / [zeitText] speisen Fortschrittsbalken bzw. Zeitanzeige.
 * * [istBildUri] / [coverSchluessel] erkennen ein echtes Album-Cover (http[s])
 *   und bilden einen Schluessel pro Track.
 *
 * Die aktuelle Zeit kommt als Parameter statt die Uhr selbst zu lesen - so sind
 * die Randfaelle deterministisch testbar.
 */
object NowPlayingLogik {

    const val COVER_MAX_KANTE = 512

    fun positionJetzt(positionMs: Long, positionSeitMs: Long, speed: Float, jetztMs: Long): Long {
        // Without a timestamp the position was never anchored, so it is used as is.
        if (positionSeitMs <= 0L) return positionMs.coerceAtLeast(0L)
        // Example: 10000 ms stored, 3000 ms elapsed at speed 1.5 gives 14500. A clock that goes
        // backwards or a speed of 0 adds nothing.
        val vergangen = ((jetztMs - positionSeitMs) * speed).toLong()
        return (positionMs + (if (vergangen <= 0L) 0L else vergangen)).coerceAtLeast(0L)
    }

    fun anteil(positionMs: Long, dauerMs: Long): Float {
        // A zero or unknown duration gives an empty bar instead of a division by zero.
        if (dauerMs <= 0L) return 0f
        return (positionMs.toFloat() / dauerMs).coerceIn(0f, 1f)
    }

    fun zeitText(ms: Long): String {
        // Example: 125999 ms shows "2:05"; negative values show "0:00".
        val sek = (ms / 1000L).coerceAtLeast(0L)
        return String.format(Locale.GERMAN, "%d:%02d", sek / 60, sek % 60)
    }

    fun istBildUri(uri: String?): Boolean =
        !uri.isNullOrBlank() && (uri.startsWith("http://") || uri.startsWith("https://"))

    fun coverSchluessel(uri: String?, titel: String): String = when {
        // A uri takes precedence over the title even if it is not http. No uri and a blank title
        // give an empty key.
        !uri.isNullOrBlank() -> "uri:$uri"
        titel.isNotBlank() -> "titel:$titel"
        else -> ""
    }

    /** Kleinere Kante des Ziels, gedeckelt auf [maxKante]; ohne gueltige Groesse [maxKante]. */
    fun zielKante(breite: Int, hoehe: Int, maxKante: Int = COVER_MAX_KANTE): Int {
        val min = minOf(breite, hoehe)
        if (min <= 0) return maxKante
        return min.coerceAtMost(maxKante)
    }
}
