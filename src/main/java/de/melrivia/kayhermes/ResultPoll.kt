package de.melrivia.kayhermes

/**
 * Reine Logik des `result`-Nachholens (JVM-testbar, kein Android).
 */
object ResultPoll {

    /** Abstand zwischen zwei Polls. */
    const val INTERVAL_MS = 4000L

    /** Hoechstzahl der Poll-Versuche. */
    const val MAX_VERSUCHE = 45

    const val NICHT_GEKLAPPT = "Das hat nicht geklappt, probier es gleich nochmal."

    /** Beim Aufgeben wird nichts gesagt. */
    const val QUITTING_STUMM = true

    /** Was der naechste Nachhol-Lauf tun soll. */
    enum class Entscheidung { WEITER, ERGEBNIS, AUFGEBEN }

    /** Darf Versuch [versuch] (0-basiert) noch stattfinden? */
    fun weiter(versuch: Int): Boolean = versuch in 0 until MAX_VERSUCHE

    /** Ergebnis, sobald fertig und Text vorhanden; sonst weiter, bis die Versuche erschoepft sind. */
    fun entscheide(versuch: Int, fertig: Boolean, speech: String): Entscheidung = when {
        // A finished result with blank speech is not accepted; polling goes on until the attempts
        // run out.
        fertig && speech.isNotBlank() -> Entscheidung.ERGEBNIS
        weiter(versuch) -> Entscheidung.WEITER
        else -> Entscheidung.AUFGEBEN
    }

    /** Gibt `(done, text, audioUrl)` fuer die Wiedergabe eines Ergebnisses. */
    fun ergebnisPlayback(text: String, audioUrl: String?): Triple<Boolean, String, String?> =
        Triple(true, text, audioUrl)

    /** Gesamtes Nachhol-Fenster: [MAX_VERSUCHE] x [INTERVAL_MS]. */
    fun gesamtDauerMs(): Long = INTERVAL_MS * MAX_VERSUCHE
}
