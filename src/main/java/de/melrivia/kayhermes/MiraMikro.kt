package de.melrivia.kayhermes

/**
 * Erklaert, warum das Mikrofon nicht laeuft: reine Logik ohne Android-Objekte.
 *
 * Ausgewertet wird, was Android ueber die Aufnahme verraet: die Erlaubnis
 * selbst, die Puffergroesse und pro Quelle den Zustand samt Fehler.
 */
internal object MiraMikro {

    /** Zustand eines gelungenen Versuchs. */
    const val ZUSTAND_OK = 1

    /** Pause zwischen zwei Runden in ms. */
    const val PAUSE_MS = 400L

    /** Hoechstzahl der Runden. */
    const val MAX_RUNDEN = 3

    /** Ein Quelle-Versuch: welche Quelle, mit welchem Zustand und Fehler. */
    data class Versuch(val quelle: String, val zustand: Int, val fehler: String? = null)

    /** Noch eine Runde drehen? */
    fun nochEinVersuch(runde: Int): Boolean = runde < MAX_RUNDEN - 1

    /**
     * Erklaert in einem Satz, warum das Mikrofon nicht startet.
     */
    fun diagnose(
        erlaubnis: Boolean,
        minBuffer: Int,
        versuche: List<Versuch>
    ): String {
        // Checks run in a fixed order: missing permission, then a non-positive buffer, then
        // per-source attempts, so the first failing cause is the one reported.
        if (!erlaubnis) return "Mikrofon-Freigabe fehlt. Tippe auf den Orb und erlaube " +
            "das Mikro (Systemeinstellungen > Apps > MIRA > Berechtigungen > Mikrofon)."
        if (minBuffer <= 0) return "Audio-System meldet keinen Aufnahme-Puffer (Code " +
            "$minBuffer). Meist hilft ein Geraete-Neustart."
        // An attempt only counts as successful when its state is ZUSTAND_OK and it carries no
        // error; state 1 with an error still counts as failed.
        val gescheitert = versuche.filter { !(it.zustand == ZUSTAND_OK && it.fehler == null) }
        // Checked after the filter, so an empty list yields this message rather than the "another
        // app" hint, which needs at least one failed attempt.
        if (versuche.isEmpty()) return "Mikrofon konnte nicht geoeffnet werden " +
            "(kein Quelle-Versuch moeglich)."
        // Nur einzelne Quellen gescheitert: kein Hinweis auf eine andere App.
        if (gescheitert.size != versuche.size) {
            // Example: 1 of 3 sources failed gives "(1/3 Quellen blockiert)"; zero failures also
            // land here as "0/n".
            return "Mikrofon unzuverlaessig (${gescheitert.size}/${versuche.size} " +
                "Quellen blockiert) - erneut versuchen."
        }
        // Each failed attempt shows its error text if present, otherwise its numeric state, joined
        // with "; ".
        val detail = gescheitert.joinToString("; ") { v ->
            if (v.fehler != null) "${v.quelle}: ${v.fehler}" else "${v.quelle}: Zustand ${v.zustand}"
        }
        return "Mikrofon startet nicht ($detail). Laeuft gerade eine andere App " +
            "mit Mikrofon (Telefonie, another Recorder)? Dann schliessen und " +
            "erneut versuchen."
    }

    /**
     * Bekannte Startfehler bekommen eine verstaendliche Erklaerung, sonst null.
     */
    fun menschFuerException(klass: String?): String? {
        // A null class name becomes empty and therefore falls through to null.
        val k = klass.orEmpty()
        return when {
            // Matching is by substring, so the first matching branch wins when a name contains
            // both.
            k.contains("ForegroundService") ->
                "Der Mikrofon-Dienst startet nicht (Android-Regel). Update macht das weg."
            k.contains("SecurityException") ->
                "Android hat das Mikro gesperrt: Bitte in den App-Infos unter Berechtigungen freigeben."
            else -> null
        }
    }
}
