/*
 * Maps a weg string to a window length in milliseconds, with any unknown value getting
 * FENSTER_KURZ.
 */
package de.melrivia.kayhermes

object GespraechModus {

    const val FENSTER_KURZ = 8_000L
    const val FENSTER_STARTER = 60_000L
    const val FENSTER_GESPRAECH = 25_000L

    fun fenster(weg: String): Long = when (weg) {
        "gespraech" -> FENSTER_STARTER
        "stream" -> FENSTER_GESPRAECH
        else -> FENSTER_KURZ
    }

    // Anteil der Antworten (0..1), die mit "?" enden.
    fun rueckfrageAnteil(antworten: List<String>): Double {
        if (antworten.isEmpty()) return 0.0
        // Trailing whitespace is ignored; one question out of four answers gives 0.25.
        val mit = antworten.count { it.trimEnd().endsWith("?") }
        return mit.toDouble() / antworten.size
    }
}
