package de.melrivia.kayhermes

/** Ergebnis von Play/Pause: Antwort anzeigen, Knopf umbeschriften. */
private class PlayPauseErgebnis(
    private val sheets: KachelSheets,
    private val antwort: String,
    private val spielt: Boolean,
) : () -> Unit {
    override fun invoke() {
            if (!sheets.offen) return
            sheets.status?.text = antwort
            // spielt is the state before the toggle, as in KachelSheets.schaltePlayPause: the label
            // names the next action, so after pausing what played it reads "Play".
            sheets.playKnopf?.text = if (spielt) "Play" else "Pause"
    }
}
