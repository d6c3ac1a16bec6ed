package de.melrivia.kayhermes

/** Die gesprochenen Quittungen (res/raw ack_*), die AckPlayer vor einer Server-Antwort spielt. */
object FloskelPool {
    class Floskel(val datei: String, val text: String)

    val ALLE: List<Floskel> = listOf(
        Floskel("ack_anschauen", "Ich schau mir das an."),
        Floskel("ack_gleich", "Gleich."),
        Floskel("ack_hallo", "Hallo."),
        Floskel("ack_moin", "Moin."),
        Floskel("ack_moment", "Moment."),
        Floskel("ack_okay", "Okay."),
        Floskel("ack_pruefe", "Ich prüfe das."),
        Floskel("ack_schaue", "Ich schaue."),
        Floskel("ack_schaue_nach", "Ich schaue nach."),
    )

    /** Zufällig aus [ALLE], ohne die zuletzt gespielte, solange es mehr als eine gibt; [zufall] gibt 0 until n. */
    fun naechsteOhneWiederholung(letzteDatei: String?, zufall: (Int) -> Int): Floskel? {
        val auswahl = ALLE.filter { it.datei != letzteDatei }.ifEmpty { ALLE }
        if (auswahl.isEmpty()) return null
        return auswahl[zufall(auswahl.size)]
    }
}
