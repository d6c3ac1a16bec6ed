package de.melrivia.kayhermes

/** Wandelt das Ergebnis eines Geräte-Werkzeugs in Text für das Live-Gespräch um; bei einem
 *  Fehler wird stattdessen die Fehlermeldung als Werkzeug-Text weitergegeben. */
internal class GeraetTextAntwort(
    private val antworte: (String) -> Unit,
) : (String?) -> Unit {
    override fun invoke(erg: String?) {
        // If building the text fails, the exception message (or the exception's class name when
        // there is no message) is passed to werkzeugText as an error, so the answer callback
        // always runs exactly once.
        val ant = try {
            LiveLogik.werkzeugText(erg)
        } catch (e: Exception) {
            LiveLogik.werkzeugText(null, e.message ?: e.javaClass.simpleName)
        }
        antworte(ant)
    }
}
