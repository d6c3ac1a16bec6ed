/*
 * Detects a restart command regardless of case and outer whitespace, and turns seconds since the
 * last response into a status line.
 */
package de.melrivia.kayhermes

object NeustartPlan {
    fun benoetigt(command: String): Boolean = command.trim().equals("restart", ignoreCase = true)

    fun statuszeile(sekSeitLetzterRueckmeldung: Int): String = when {
        sekSeitLetzterRueckmeldung <= 0 -> "Gemma online"
        // Exactly 300 seconds still counts as online, while 301 gives the unreachable line.
        sekSeitLetzterRueckmeldung <= 300 -> "Gemma online - letzte Rueckmeldung vor $sekSeitLetzterRueckmeldung Sek."
        else -> "Tablet nicht erreichbar - am Ger\u00e4t neu starten."
    }
}
