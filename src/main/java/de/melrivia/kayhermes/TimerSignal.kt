/*
 * Keeps a fixed catalogue of selectable timer signals, each with a key, a file name, a display
 * label and spoken keywords, and tracks which one is active. lade restores the active key from
 * Store, waehle checks and saves a new choice, and aktive turns the key back into a Sig. ausWort
 * and zielAusBefehl map a spoken word or a whole command to a signal, and listeText builds the
 * spoken list of labels.
 */
package de.melrivia.kayhermes

import android.content.Context

/**
 * Wählbarer Timer-Signalton mit Datei-Namen und Sprach-Schlüsselwörtern;
 * die Wahl wird im Store gesichert.
 */
object TimerSignal {
    class Sig(
        val key: String,
        val datei: String,
        val label: String,
        val keywords: List<String>
    )

    const val STORE_KEY = "timer_signal"

    val ALLE = listOf(
        Sig("klassisch", "timer_klassisch", "Klassisch",
            listOf("klassisch", "standard", "normal", "ping")),
        Sig("glocke", "timer_glocke", "Glocke",
            listOf("glocke", "glocken", "glock", "kirche", "glockenspiel")),
        Sig("digital", "timer_digital", "Digital",
            listOf("digital", "piep", "pieps", "piepen", "beep", "elektronisch")),
        Sig("sanft", "timer_sanft", "Sanft",
            listOf("sanft", "marimba", "ruhig", "weich", "entspannt")),
        Sig("vogel", "timer_vogel", "Vogel",
            listOf("vogel", "vögel", "voegel", "zwitscher", "vogelzwitscher", "natur"))
    )

    private val NACH_KEY: Map<String, Sig> = ALLE.associateBy { it.key }

    @Volatile
    var aktivKey: String = "klassisch"

    fun lade(ctx: Context) {
        val k = Store.get(ctx, STORE_KEY, "klassisch")
        // A stored key that is not in the catalogue falls back to "klassisch" instead of being
        // kept.
        aktivKey = if (NACH_KEY.containsKey(k)) k else "klassisch"
    }

    fun waehle(ctx: Context?, key: String) {
        if (!NACH_KEY.containsKey(key)) return
        aktivKey = key
        // With a null context the choice holds only in memory until the next lade.
        ctx?.let { Store.set(it, STORE_KEY, key) }
    }

    fun aktive(): Sig = NACH_KEY[aktivKey] ?: ALLE[0]

    /** Findet ein Signal über ein Schlüsselwort (exakt/enthalten), sonst null. */
    fun ausWort(wort: String): Sig? {
        val v = wort.lowercase()
        if (v.isBlank()) return null
        for (s in ALLE) {
            // Matching runs both ways and the first signal in catalogue order wins, so a fragment
            // such as "vog" finds Vogel, and "piepen" finds Digital through "piep".
            if (s.keywords.any { v.contains(it) || it.contains(v) }) return s
        }
        return null
    }

    /**
     * Sucht ein gesprochenes Signal-Ziel im Befehl: erst hinter auf/zu, sonst im
     * ganzen Text nach einem Signal-Schlüsselwort an Wortgrenze.
     */
    fun zielAusBefehl(t: String): Sig? {
        // Only lowercase letters are captured, so the command is expected in lowercase, e.g.
        // "stell das signal auf glocke" yields "glocke".
        Regex("\\b(?:auf|zu)\\s+([a-zäöüß]+)\\b").find(t)?.let {
            ausWort(it.groupValues[1])?.let { s -> return s }
        }
        // "vogel signal", "glocke-signal" (Trenner zwischen Wort und Signal)
        Regex("([a-zäöüß]+)[\\s-]+signale?\\b").find(t)?.let {
            ausWort(it.groupValues[1])?.let { s -> return s }
        }
        // Only a leading word boundary is required, so a keyword also matches as a word prefix:
        // "glockenklang" hits "glocke".
        for (s in ALLE) for (k in s.keywords) {
            if (Regex("\\b$k").containsMatchIn(t)) return s
        }
        return null
    }

    fun listeText(): String {
        val labels = ALLE.map { it.label }
        // Gives "Klassisch, Glocke, Digital, Sanft und Vogel".
        return labels.dropLast(1).joinToString(", ") + " und " + labels.last()
    }
}
