package de.melrivia.kayhermes

/** Ergebnis von Play/Pause: Antwort anzeigen, Knopf umbeschriften. */
private class SchaltePlayPause(
    private val sheets: KachelSheets,
    private val antwort: String,
    private val spielt: Boolean,
) : () -> Unit {
    override fun invoke() {
            if (!sheets.offen) return
            sheets.status?.text = antwort
            // The label names the next action: while playing it reads "Play".
            sheets.playKnopf?.text = if (spielt) "Play" else "Pause"
    }
}
