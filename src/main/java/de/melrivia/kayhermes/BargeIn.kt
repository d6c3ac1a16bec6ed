package de.melrivia.kayhermes

/**
 * Barge-In: ob ein Live-Text „Stopp" meint, wird am reinen Text entschieden;
 * ob sonst unterbrochen werden darf, anhand der Weckwort-Regel.
 */
object BargeIn {

    /** Harte Stopp-Wörter – stoppen immer. */
    val STOP_WOERTER = listOf("stopp", "stop", "halt", "schweig")

    /** Weiche Stopp-Wörter – zählen nur unter den ersten beiden Worten
     *  oder in kurzen Äußerungen (bis WEICH_MAX_WOERTER Worte). */
    val STOP_WOERTER_WEICH = listOf("pause", "aus")

    const val WEICH_MAX_WOERTER = 3

    /** Mindest-Ähnlichkeit (0..1), ab der ein Transkript als Echo des
     *  Gesprochenen gilt statt als neue Eingabe. */
    const val ECHO_SCHWELLE = 0.75

    // \w kennt keine Umlaute, daher ergänzt.
    private const val UMLAUTE = "äöüß"
    private val WECKWORT = Regex(
        "^((hey|hallo|he|ey)\\s+)?(gemma|gema|gamma|geme|gerna|jemma|germa)\\b",
    )

    /** Kleingeschriebene Worte (2+ Zeichen) eines Textes. */
    fun normWorte(t: String): List<String> =
        t.lowercase().split("[^\\w$UMLAUTE]+".toRegex()).filter { it.length >= 2 }

    /** Meint diese Wort-Liste ein Stoppen? */
    fun istStopp(worte: List<String>): Boolean {
        if (worte.any { it in STOP_WOERTER }) return true
        // Weiches Stopp-Wort unter den ersten beiden Worten (z. B. direkt nach dem Weckwort).
        if (worte.take(2).any { it in STOP_WOERTER_WEICH }) return true
        // A soft word in a short utterance counts anywhere, e.g. "mach aus" (two words).
        if (worte.size <= WEICH_MAX_WOERTER && worte.any { it in STOP_WOERTER_WEICH }) return true
        return false
    }

    /**
     * Beginnt die Äußerung mit dem Weckwort ("Gemma" und verwechselbare Lesarten),
     * optional mit einer Anrede davor?
     */
    fun hatWeckwort(text: String): Boolean = WECKWORT.containsMatchIn(text.trim().lowercase())

    /**
     * true, wenn der Text ein Echo des zuletzt Gesprochenen ist: seine Worte kommen
     * als zusammenhängende Folge im Gesprochenen vor, oder beide Texte sind ähnlich
     * (fuzzySimilar ≥ ECHO_SCHWELLE).
     */
    fun istEchoVon(text: String, gesprochenerText: String): Boolean {
        // Without spoken text nothing can be an echo.
        if (gesprochenerText.isEmpty()) return false
        val w = normWorte(text)
        val wg = normWorte(gesprochenerText)
        // Text of only one-letter words yields an empty list and is never an echo.
        if (w.isEmpty() || wg.isEmpty()) return false
        if (w.size <= wg.size) {
            // Sliding window: true if the transcript's words appear contiguously in the spoken
            // text, e.g. "guten morgen" inside "guten morgen allerseits".
            for (i in 0..(wg.size - w.size)) {
                if (wg.subList(i, i + w.size) == w) return true
            }
        }
        // Word matching failed; fall back to overall similarity against the threshold.
        return Store.fuzzySimilar(text, gesprochenerText, ECHO_SCHWELLE)
    }

    /** Was ein live erlauschter Text bewirken darf. */
    enum class Aktion { STOPP, VERWERFEN_ECHO, IGNORIEREN, BARGE_IN }

    /**
     * Die eine Entscheidung für einen Live-Text. Reihenfolge: Stopp geht immer vor;
     * ohne laufende Wiedergabe unterbricht jeder Text; ein Echo wird verworfen;
     * sonst unterbricht nur ein Text mit Weckwort, und nur wenn Barge-In erlaubt ist.
     */
    fun entscheide(
        text: String,
        wiedergabeLaeuft: Boolean,
        gesprochenerText: String,
        bargeInErlaubt: Boolean = true,
    ): Aktion {
        // Surrounding spaces and punctuation are removed so "Stopp!" or "." are judged on their
        // words alone.
        val s = text.trim().trim(' ', '.', ',', '!', '?')
        if (s.isEmpty()) return Aktion.IGNORIEREN
        // Weckwort und verwechselbare Lesarten abstreifen, dann Stopp-Test auf beiden Lesarten.
        val ohneWeckwort = s.lowercase().replace(Regex("^gemma\\s*"), "").trim()
        // Second pass strips a mis-heard wake word too, so "gamma stop" and "gemma pause" reach
        // the stop test.
        val ohneLesart = ohneWeckwort.replace(Regex("^(gema|gamma|geme|gerna)\\s*"), "").trim()
        return when {
            // Stop is checked before playback state and echo rules, so it always wins, even when
            // barge-in is disallowed.
            istStopp(normWorte(ohneLesart)) || istStopp(normWorte(s)) -> Aktion.STOPP
            !wiedergabeLaeuft -> Aktion.BARGE_IN
            istEchoVon(s, gesprochenerText) -> Aktion.VERWERFEN_ECHO
            !bargeInErlaubt -> Aktion.IGNORIEREN
            // While playback runs, non-echo text interrupts only if it starts with the wake word.
            !hatWeckwort(s) -> Aktion.IGNORIEREN
            else -> Aktion.BARGE_IN
        }
    }
}
