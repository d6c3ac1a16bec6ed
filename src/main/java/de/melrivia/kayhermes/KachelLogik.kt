package de.melrivia.kayhermes

import org.json.JSONObject

/**
 * Reine Logik der Home-Kacheln: wandelt die Texte der Kachel-Tools und die
 * Hue-Antworten in die Inhalte der einzelnen Kacheln um.
 */
object KachelLogik {

    const val KEINE_DATEN = "keine Daten"

    private fun zeilen(s: String): List<String> =
        s.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

    data class Wetter(val hatDaten: Boolean, val temp: String, val zustand: String, val detail: String)

    /**
     * Tages-Tool-Ausgabe: die erste Zeile, die nicht mit "max" beginnt, ist der
     * Zustand; die Temperatur kommt aus big oder notfalls aus dem Text ("12°").
     */
    fun wetterKachel(lines: String, big: String): Wetter {
        val zeil = zeilen(lines)
        var temp = big.trim()
        /**
         * This accepts "12°" or "12 °" in the text and normalises it to "12°". Without a match,
         * temp stays empty.
         */
        if (temp.isEmpty()) temp = Regex("""\d+\s?°""").find(lines)?.value?.replace(" ", "") ?: ""
        var sub = zeil.firstOrNull { !it.startsWith("max", ignoreCase = true) } ?: ""
        /**
         * The state line and the temperature line are dropped from detail by exact text match.
         * Other "max ..." lines stay in detail.
         */
        val detail = zeil.filter { it != sub && it != temp }.joinToString(" · ")
        val hatDaten = temp.isNotEmpty() || sub.isNotEmpty()
        if (!hatDaten) temp = KEINE_DATEN
        /**
         * Titlecasing happens only after detail has been built. The detail filter above compares
         * against the raw sub, so changing this order would let the state line reappear in detail.
         */
        if (sub.isNotEmpty()) sub = sub[0].titlecase(java.util.Locale.GERMAN) + sub.substring(1)
        return Wetter(hatDaten, temp, sub, detail)
    }

    data class Termin(val hatTermin: Boolean, val label: String, val main: String, val detail: String)

    /** Heute-Tool-Ausgabe: Zeilen "Label: Text"; Einträge mit "nichts ..." zählen nicht als Termin. */
    fun termineKachel(lines: String): Termin {
        val zeil = zeilen(lines)
        val eintraege = zeil.mapNotNull { l ->
            val i = l.indexOf(':'); if (i > 0) l.substring(0, i).trim() to l.substring(i + 1).trim() else null
        }.filter { it.second.isNotEmpty() }
        /**
         * Labels whose text starts with "nichts" are skipped. If only such lines exist, the tile
         * reports "Nichts angesetzt" instead of a meeting.
         */
        val t = eintraege.firstOrNull { !it.second.startsWith("nichts", ignoreCase = true) }
        return t?.let { (lab, txt) ->
            Termin(true, "Nächster Termin", "$lab · $txt", eintraege.filter { it != t }.joinToString(" · ") { "${it.first}: ${it.second}" })
        } ?: Termin(false, "Termine", if (zeil.isEmpty()) KEINE_DATEN else "Nichts angesetzt", if (zeil.isEmpty()) "" else "Heute ist frei")
    }

    data class System(val ok: Boolean, val main: String, val zeile1: String, val zeile2: String)

    /**
     * Zeile 1 = bis zu drei Server-Zeilen (ohne "Alle Dienste ..."),
     * Zeile 2 = Wächter- und Zertifikats-Kurzform.
     * Störung, wenn der Server-Status "rot" ist oder ein Wächter ROT meldet.
     */
    fun systemKachel(
        serverLines: String,
        serverStatus: String,
        watchdogLines: String,
        certLines: String,
    ): System {
        val server = zeilen(serverLines)
        /**
         * Any watchdog line containing "ROT" marks a fault here, even one that also contains
         * "GRUEN". waechterKurz counts such a line as not red.
         */
        val waechterRot = zeilen(watchdogLines).any { it.contains("ROT", ignoreCase = true) }
        val kritisch = serverStatus.equals("rot", ignoreCase = true) || waechterRot
        /**
         * The "Alle Dienste" summary lines are removed before the three-line limit is applied, so
         * they never take up one of the three slots.
         */
        val zeile1 = server.filter { !it.startsWith("Alle Dienste", ignoreCase = true) }.take(3).joinToString(" · ")
        val zeile2 = listOfNotNull(waechterKurz(watchdogLines), zertKurz(certLines))
            .filter { it.isNotEmpty() }.joinToString(" · ")
        return System(
            ok = !kritisch,
            main = if (kritisch) "Störung" else "OK",
            zeile1 = zeile1.ifEmpty { KEINE_DATEN },
            zeile2 = zeile2,
        )
    }

    // ---------- Kachel-Zeilen-Parser ----------

    /** Watchdog → "N Wächter rot", sonst "N Wächter ok". */
    fun waechterKurz(lines: String): String {
        val zeil = zeilen(lines)
        if (zeil.isEmpty()) return ""
        // A line counts as red only if it has "ROT" and no "GRUEN". With no red lines, the total
        // line count is reported as ok.
        val rot = zeil.count { it.contains("ROT", ignoreCase = true) && !it.contains("GRUEN", ignoreCase = true) }
        return if (rot > 0) "$rot Wächter rot" else "${zeil.size} Wächter ok"
    }

    /** Zertifikat → "Zertifikat N Tage". */
    fun zertKurz(lines: String): String =
        Regex("""(\d+)\s*Tage""").find(lines)?.let { "Zertifikat ${it.groupValues[1]} Tage" } ?: ""

    // ---------- Licht-Zahlen (Live-Hue-API) ----------

    /** Lampen an/aus aus der lights-Antwort der Bridge. */
    fun hueLampen(json: String): Pair<Int, Int> {
        if (json.isBlank()) return 0 to 0
        // Invalid JSON throws here. lichtStand catches it and reports the bridge as unreachable.
        val lampen = JSONObject(json)
        var an = 0; var aus = 0
        for (id in lampen.keys()) {
            val st = lampen.optJSONObject(id)?.optJSONObject("state") ?: continue
            if (st.optBoolean("on")) an++ else aus++
        }
        return an to aus
    }

    /** Räume/Zonen: Anzahl und Namen der eingeschalteten (ohne Entertainment-Bereiche). */
    fun hueRaeume(json: String): Pair<Int, List<String>> {
        if (json.isBlank()) return 0 to emptyList()
        val grp = JSONObject(json)
        var raeume = 0
        val an = mutableListOf<String>()
        for (id in grp.keys()) {
            val g = grp.optJSONObject(id) ?: continue
            if (g.optString("type").equals("Entertainment", true)) continue
            // Rooms are counted even when they have no action object. Only the on-list needs
            // action.on.
            raeume++
            val act = g.optJSONObject("action") ?: continue
            if (act.optBoolean("on"))
                an.add(g.optString("name").ifBlank { "Raum $id" })
        }
        return raeume to an
    }

    // ── Raum-Chips ───────────────────────────────────────────────────────────
    // Je Raum ein Chip mit Helligkeit aus action.on + action.bri der groups-Antwort.

    data class LichtChip(val name: String, val prozent: Int, val an: Boolean)

    fun hueChips(json: String): List<LichtChip> {
        if (json.isBlank()) return emptyList()
        /**
         * Unlike hueLampen and hueRaeume, unparsable input yields no chips instead of throwing.
         */
        val grp = try { JSONObject(json) } catch (e: Exception) { return emptyList() }
        val chips = ArrayList<LichtChip>()
        for (id in grp.keys()) {
            val g = grp.optJSONObject(id) ?: continue
            if (g.optString("type").equals("Entertainment", true)) continue
            val act = g.optJSONObject("action")
            val an = act?.optBoolean("on") == true
            val pct = if (an) {
                // A missing bri counts as full brightness (254). The result is clamped to 1..254
                // so the percentage stays within 0..100. For example, bri 127 gives 127*100/254 =
                // 50, and bri 1 gives 0, which is raised to 5 so a lit room never shows 0 %.
                val bri = (act?.optInt("bri", 254) ?: 254).coerceIn(1, 254)
                (bri * 100 / 254).coerceAtLeast(5)     // mindestens 5 %, solange an
            } else 0
            chips.add(LichtChip(g.optString("name").ifBlank { "Raum $id" }, pct, an))
        }
        return chipsSortiert(chips)
    }

    /** AN oben (hellste zuerst), sonst alphabetisch (de). */
    fun chipsSortiert(chips: List<LichtChip>): List<LichtChip> =
        chips.sortedWith(
            compareByDescending<LichtChip> { it.an }
                .thenByDescending { if (it.an) it.prozent else 0 }
                .thenBy { it.name.lowercase(java.util.Locale.GERMAN) }
        )

    /** Die ersten max Chips und die Anzahl der nicht angezeigten. */
    fun chipsAnzeigen(chips: List<LichtChip>, max: Int = 6): Pair<List<LichtChip>, Int> {
        if (max <= 0) return emptyList<LichtChip>() to chips.size
        // With 8 chips and max 6, this returns the first 6 and 2 hidden. With 4 chips, the hidden
        // count is 0.
        return chips.take(max) to (chips.size - max).coerceAtLeast(0)
    }

    /** Liest den Stand live von der Bridge; ist sie nicht erreichbar, steht das in fehler. */
    fun lichtStand(ip: String, user: String): Licht {
        // Missing credentials mean not connected and no error, which lichtKachel shows as "Nicht
        // verbunden" with setup text.
        if (ip.isBlank() || user.isBlank()) return Licht(false, 0, 0, emptyList(), 0, null)
        return try {
            val lamps = hueLampen(Hue.lights(ip, user))
            val groups = Hue.groups(ip, user)
            val (raeume, namen) = hueRaeume(groups)
            Licht(true, lamps.first, lamps.second, namen, raeume, null, hueChips(groups))
        } catch (_: Exception) {
            Licht(true, 0, 0, emptyList(), 0, "Hue-Bridge nicht erreichbar")
        }
    }

    /** Hauptzeile und Detailzeile der Licht-Kachel, Govee-Lampen mitgezählt. */
    fun lichtKachel(l: Licht, goveeAn: Int = 0, goveeGesamt: Int = 0): Pair<String, String> {
        // If Govee lamps exist, the tile still shows counts even when Hue is disconnected or
        // offline.
        if (!l.verbunden && goveeGesamt == 0) return "Nicht verbunden" to "Hue in den Einstellungen verbinden"
        if (l.fehler != null && goveeGesamt == 0) return "Offline" to l.fehler
        val gesamt = l.an + l.aus + goveeGesamt
        if (gesamt == 0) return KEINE_DATEN to "Keine Lampen gefunden"
        val an = l.an + goveeAn
        val main = when (an) {
            0 -> "Alle aus"
            gesamt -> "Alle an"
            else -> "$an von $gesamt an"
        }
        val detail = if (goveeGesamt > 0) {
            (if (l.raeumeAn.isNotEmpty()) raeumeKurz(l.raeumeAn) else "") + "Govee $goveeAn/$goveeGesamt"
        } else if (l.raeumeAn.isEmpty()) {
            "$gesamt Lampen · ${l.raeume} Räume"
        } else {
            // For example, 3 of 5 lamps on in rooms A, B and C gives "A, B +1 · 2 aus".
            raeumeKurz(l.raeumeAn) + "${gesamt - an} aus"
        }
        return main to detail
    }

    /** Bis zu zwei Raumnamen, Rest als "+N", mit Trenner am Ende. */
    private fun raeumeKurz(raeume: List<String>): String {
        val s = raeume.take(2).joinToString(", ")
        val rest = raeume.size - 2
        // The separator is always appended so callers can concatenate the next part directly.
        return (if (rest > 0) "$s +$rest" else s) + " · "
    }

    data class Licht(
        val verbunden: Boolean, val an: Int, val aus: Int,
        val raeumeAn: List<String>, val raeume: Int, val fehler: String?,
        val chips: List<LichtChip> = emptyList(),
    )

    data class Musik(val laeuft: Boolean, val main: String, val detail: String)

    /** Musik-Kachel aus Titel/Künstler/Paket; ort wird, falls gesetzt, ans Detail gehängt. */
    fun musikKachel(
        titel: String,
        kuenstler: String?,
        paket: String?,
        spielt: Boolean,
        musicActive: Boolean,
        spotifyOk: Boolean? = null,
        ort: String? = null,
    ): Musik {
        val spotEhrlich = when (spotifyOk) { null -> ""; true -> "Spotify verbunden"; false -> "Spotify NICHT verbunden" }
        var m = if (titel.isNotBlank()) {
            var detail = listOfNotNull(kuenstler?.takeIf { it.isNotBlank() }, paket?.takeIf { it.isNotBlank() }?.let { appName(it) })
                .joinToString(" · ")
            ort?.takeIf { it.isNotBlank() }?.let {
                detail = listOf(detail, it).filter(String::isNotEmpty).joinToString(" · ")
            }
            if (!spielt) detail = if (detail.isEmpty()) "pausiert" else "$detail · pausiert"
            Musik(spielt, titel, detail.ifEmpty { "Musik läuft" })
        } else if (musicActive) {
            // Activity without a title counts as playing, showing the app name when a package is
            // known.
            Musik(true, "Musik läuft", paket?.let { appName(it) } ?: "Kein Titel verfügbar")
        } else {
            Musik(false, "Keine Musik", "Sag: spiele Musik")
        }
        // Spotify-Status anhängen; bei verbundenem Spotify nur, solange nichts läuft
        if (spotifyOk == true && m.laeuft) return m
        if (spotifyOk != null && spotEhrlich.isNotEmpty()) {
            // The status is appended with a separator only when detail already has text.
            m = m.copy(detail = if (m.detail.isEmpty()) spotEhrlich else "${m.detail} · $spotEhrlich")
        }
        return m
    }

    fun appName(paket: String): String = when (paket) {
        "com.spotify.music" -> "Spotify"
        "com.google.android.youtube" -> "YouTube"
        "com.google.android.apps.youtube.music" -> "YT Music"
        "com.amazon.music" -> "Amazon Music"
        else -> paket.substringAfterLast('.').replaceFirstChar { it.titlecase(java.util.Locale.GERMAN) }
    }
}
