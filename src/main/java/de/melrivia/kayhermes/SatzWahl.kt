package de.melrivia.kayhermes

/**
 * Reine Entscheidungslogik der Satz-Wiedergabe-Strecke (JVM-testbar, keine
 * MediaPlayer-/HTTP-Referenzen).
 *
 * Recovery-Regel: ein Download-Neuversuch, DANN erst Streaming
 * ([Aktion.STREAMING_FALLBACK]), und niemals still schlucken.
 */
object SatzWahl {
    enum class Aktion { SPIELEN, NOCH_EIN_DOWNLOAD, STREAMING_FALLBACK, WEITER_ZUM_NAECHSTEN }

    /** Unter dieser Groesse gilt ein TTS-Download als Fehlstueck. */
    const val MIN_BYTES = 2000L

    /** Download-Versuche insgesamt, bevor Streaming greift. */
    const val MAX_DOWNLOAD_VERSUCHE = 2

    /** Hangwaechter: so lange darf ein Player ohne Fertig-Signal haengen. */
    const val HANG_WAECHTER_MS = 3000L

    /** Atempause zwischen Download-Versuchen. */
    const val BACKOFF_MS = 300L

    /** Entscheidung nach einem Download-Versuch. */
    fun nachDownload(versuch: Int, dateiBytes: Long): Aktion = when {
        // A large enough file is played whatever the attempt number.
        dateiBytes >= MIN_BYTES -> Aktion.SPIELEN
        // With 2 attempts, a short file on attempt 0 gets one more download, and a short file on
        // attempt 1 switches to streaming.
        versuch < MAX_DOWNLOAD_VERSUCHE - 1 -> Aktion.NOCH_EIN_DOWNLOAD
        else -> Aktion.STREAMING_FALLBACK
    }

    /** Nach dem Streaming-Versuch: spielen oder zum naechsten Satz. */
    fun nachStreaming(spielt: Boolean): Aktion =
        if (spielt) Aktion.SPIELEN else Aktion.WEITER_ZUM_NAECHSTEN

    /** Ist [meineNummer] ein veralteter Abspiel-Anlauf? */
    fun veraltet(meineNummer: Int, aktuelleNummer: Int): Boolean = meineNummer != aktuelleNummer

    /** Bricht der Hang-Wächter ab? Nur solange NICHTS mehr spielt. */
    fun waechterAbbrechen(playerLaeuft: Boolean): Boolean = !playerLaeuft
}
