package de.melrivia.kayhermes

/**
 * Erzeugt die natuerlichsprachigen Befehlstexte, die das Mira-Blatt an Mira
 * weitergibt.
 */
object MiraBlattBefehle {

    /** Kurz-Timer aus Minuten, ganzzahlig oder als Dezimalzahl; ungueltig -> null. */
    fun timerBefehl(minuten: String): String? {
        // A decimal comma is accepted, e.g. "1,5" becomes 1.5.
        val m = minuten.trim().replace(",", ".").toDoubleOrNull() ?: return null
        // Zero, negative and more than 1440 minutes (24 h) are rejected.
        if (m <= 0 || m > 1440) return null    // bis 24 h
        // Whole numbers drop ".0": 5.0 gives "timer 5 minuten", 1.5 gives "timer 1.5 minuten".
        val anzahl = if (m % 1.0 == 0.0) "${m.toInt()}" else "$m"
        return "timer $anzahl minuten"
    }

    /** Wecker "HH:MM" (auch "HH.MM") -> "weck mich um HH:MM uhr"; sonst null. */
    fun weckerBefehl(zeit: String): String? {
        // Hours take one or two digits and minutes exactly two, e.g. "7.05" matches but "7:5" does
        // not.
        val treffer = Regex("^(\\d{1,2})[:.](\\d{2})$").find(zeit.trim()) ?: return null
        val stunde = treffer.groupValues[1].toInt()
        val minute = treffer.groupValues[2].toInt()
        if (stunde !in 0..23 || minute !in 0..59) return null
        // The minute is padded back to two digits and the hour is not, e.g. "07:05" gives "7:05".
        return "weck mich um $stunde:${minute.toString().padStart(2, '0')} uhr"
    }

    /** Radiosuchwort ("Soul", "Jazz"); leer -> null. */
    fun radioBefehl(station: String): String? {
        val s = station.trim()
        return if (s.isBlank()) null else "spiel radio ${s.lowercase()}"
    }

    /** Lautstaerke-Halter: true = "lauter", false = "leiser". */
    fun lautBefehl(lauter: Boolean) = if (lauter) "lauter" else "leiser"
}
