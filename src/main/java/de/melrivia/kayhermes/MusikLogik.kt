package de.melrivia.kayhermes

/**
 * Erkennt Spotify-Sprachbefehle ("Spiel Musik", "Spiel die Playlist Jazz",
 * "Pause", "Was läuft da gerade") und wandelt sprachpassende Suchen wie
 * "passende musik" in etwas um, das Spotify finden kann.
 */
object MusikLogik {

    /** Gemeinsames Normalisieren mit der Gerätelogik. */
    private fun normalisiereSuche(s: String) = GeraeteLogik.normalisiere(s)

    enum class Art {
        /** Musik suchen + starten. [MusikBefehl.fokus] grenzt die Suche
         *  optional ein. */
        SPIELEN,
        /** Spotify öffnen. */
        OEFFNEN,
        PAUSE,
        WEITER,
        NAECHSTES,
        VORHERIGES,
        WAS_LAEUFT,
        /** Lautstärke-Schritt - lokal oder auf einem Connect-Gerät. */
        LAUTER,
        LEISER,
        /** Konkrete Lautstärke in [prozent]. */
        LAUTSTAERKE,
        /** Wiedergabe per Spotify-Connect auf ein anderes Gerät übergeben. */
        WECHSEL
    }

    /** Inwiefern die Suche auf einen Typ (Playlist, Album…) eingegrenzt werden
     *  soll. Null = kein Hinweis, Spotify entscheidet frei. */
    enum class Fokus { PLAYLIST, KUENSTLER, ALBUM, TITEL, GERAET }

    data class MusikBefehl(
        val art: Art,
        val suche: String = "",
        val fokus: Fokus? = null,
        val prozent: Int? = null,
        /** Eindeutig erkannte Titel/Künstler. */
        val titel: String? = null,
        val kuenstler: String? = null,
        /** Connect-Gerätename aus der Sprache ("... auf dem Tablet"). */
        val geraetName: String? = null,
        /** "gemischt/zufällig" im Befehl: Shuffle für diesen Start. */
        val gemischt: Boolean = false,
        /** "hier"/lokales Gerät: Wiedergabe lokal statt per Connect. */
        val lokal: Boolean = false
    )

    // Musik-Marker: mehrdeutige Befehle zählen nur mit ihnen als Musik.
    private val MUSIK_KONTEXT = Regex(
        "\\b(musik|lied|liedes|song|songs|titel|track|spotify|" +
        "wiedergabe|playlist|album|podcast|hoerbuch)\\b"
    )
    // Fragen nach dem gerade laufenden Titel.
    private val WAS_LAEUFT = Regex(
        "\\b(was laeuft|was spielt|welches lied|welcher song|welcher titel|" +
        "wie heisst (das|der|dieses) (lied|song|titel)|" +
        "was ist das fuer ein (lied|song)|was hoere ich|wer singt)\\b"
    )

    // "spiel X" / "spiel mal X" / "spiel X bitte" / "spiele uns mal X" ...
    private val SPIEL_ANFANG = Regex(
        "^(?:bitte\\s+)?(?:spiel|spiele|play|hör|höre|hoer|hoere)" +
        "(?:\\s+(?:mal|bitte|doch|uns|mir))*\\s+(.+)$", RegexOption.IGNORE_CASE
    )
    // "starte ..."/"start ..." - aber nur mit Musik-Marker.
    private val STARTE_ANFANG = Regex(
        "^(?:bitte\\s+)?(?:starte|start)\\s+(.+)$", RegexOption.IGNORE_CASE
    )
    private val AUF_GERAET = Regex(
        "", RegexOption.IGNORE_CASE
    )
    // Wörter hinter "auf …", die kein Spotify-Connect-Gerät meinen.
    private val KEIN_CONNECT_GERAET = setOf(
        "spotify", "handy", "tablet", "telefon", "smartphone", "station", "gemma", "solvaro"
    )

    // Übergabe verlangt ein "auf/im/in …", damit "wechsel das Lied" nicht
    // als Übergabe gilt.
    private val WECHSEL_AUF = Regex(
        "^(?:bitte\\s+)?(?:wechsel|wechsle|wechseln|leite|leitet|" +
        "\u00fcbergib|uebergib|schmei\u00df|schmeiss)" +
        "(?:\\s+(?:die\\s+)?(?:musik|wiedergabe|lied|song|playlist))?" +
        "(?:\\s+(?:mal|bitte|doch))*\\s+(?:auf|im|in)\\s+(?:(?:der|die|das|dem|den)\\s+)?" +
        "(.+?)\\s*$", RegexOption.IGNORE_CASE
    )

    // Leere/Wischiwaschi-Suchen -> dann lieber eine Playlist abspielen.
    private val LEER_SUCHE = setOf(
        "", "musik", "was", "etwas", "irgendwas", "irgendetwas",
        "etwas musik", "was schoenes", "spotify",
        "", "mal musik", "musik ab", "", "", "musik auf spotify"
    )

    // "gemischt/zufällig" im Satz -> Shuffle statt starr nach Order abspielen.
    private val GEMISCHT_WORT = Regex(
        "\\s+(?:gemischt|zuf\u00e4llig|zufaellig|gemixt|durchgemischt|durchmischt)" +
        "\\b", RegexOption.IGNORE_CASE
    )

    // "hier" als Satzende -> lokal statt Connect-Gerät.
    private val HIER_ENDE = Regex("\\s+hier\\s*$", RegexOption.IGNORE_CASE)

    // Ziel am Satzende mit Lokal-Wort: "auf dem Tablet"/"am Handy" heißt
    // genau DIESES Gerät.
    private val LOKAL_AUF = Regex(
        "\\s+(?:auf|an|im|in|zu|zur|beim|am)\\s+" +
        "(?:dem\\s+|der\\s+|das\\s+|den\\s+|mein(?:e|em|er)?\\s+)?" +
        "(tablet|handy|telefon|smartphone|station|hier)\\s*$",
        RegexOption.IGNORE_CASE
    )
    private val LOKALE_GERAETE = setOf(
        "tablet", "handy", "telefon", "smartphone", "station", "hier"
    )

    /** Parst [satz] in einen MusikBefehl. null = kein Spotify-Sprachbefehl. */
    fun parse(satz: String): MusikBefehl? {
        val orig = satz.trim().trimEnd(*charArrayOf()).trim()
        val s = normalisiereSuche(orig)
        if (s.isEmpty()) return null

        // ---- "Was läuft da gerade?" ------------------------------------
        // Ohne Musik-Marker nur bei genau passender Kurzfrage.
        val musikKontext = MUSIK_KONTEXT.containsMatchIn(s)
        if (WAS_LAEUFT.containsMatchIn(s) &&
            (musikKontext || s.matches(Regex(
                "^(was laeuft|was spielt|wer singt)( da| hier)?" +
                "( gerade| grad| jetzt| da)?$")))) return MusikBefehl(Art.WAS_LAEUFT)

        // ---- Geräte-Übergabe (vor den Rest-Dispatches: "leite die Musik
        //      auf den TV" enthält sonst Play-/Lautstärke-Wörter) --------
        WECHSEL_AUF.find(orig)?.let { m ->
            val ziel = entferneAnfuehrung(m.groupValues[1]).trim()
            if (ziel.isNotEmpty() && normalisiereSuche(ziel) !in KEIN_CONNECT_GERAET) {
                return MusikBefehl(Art.WECHSEL, geraetName = ziel)
            }
        }

        // ---- Lautstärke (vor Pause/Weiter) -----------------------------
        if (Regex("\\b(lautstaerke|volume)\\b").containsMatchIn(s)) {
            GeraeteLogik.prozent(orig)?.let { return lautBefehl(Art.LAUTSTAERKE, it, orig) }
            if (Regex("\\b(hoch|rauf|mehr|erhoehen|lauter)\\b").containsMatchIn(s)) {
                return lautBefehl(Art.LAUTER, null, orig)
            }
            if (Regex("\\b(runter|weniger|senken|verringern|leiser)\\b").containsMatchIn(s)) {
                return lautBefehl(Art.LEISER, null, orig)
            }
        }
        // Lichter sind kein Musikbefehl ("mach das licht lauter")
        val lichtOderLampe = Regex("\\b\\w*(licht|lampe)").containsMatchIn(s)
        if (!lichtOderLampe) {
            if (Regex("\\blauter\\b").containsMatchIn(s)) return lautBefehl(Art.LAUTER, null, orig)
            if (Regex("\\bleiser\\b").containsMatchIn(s)) return lautBefehl(Art.LEISER, null, orig)
        }

        // ---- Nächstes/Vorheriges: "überspringe"/"skip" reicht allein,
        //      sonst braucht es Musik-Kontext. ---------------------------
        if (Regex("\\b(naechste[snr]?|next|ueberspring\\w*|skip\\w*)\\b").containsMatchIn(s) &&
            (musikKontext || Regex("\\b(ueberspring\\w*|skip\\w*)\\b").containsMatchIn(s))) {
            return MusikBefehl(Art.NAECHSTES)
        }
        // "Spiel das letzte Album von …" is a play request, not the previous track.
        if (Regex("\\b(vorherige[snr]?|voriges|voriger|vorigen|letzte[snr]?|zurueck|previous)\\b")
                .containsMatchIn(s) && musikKontext &&
            !(SPIEL_ANFANG.containsMatchIn(orig) && Regex("\\bletzte[snr]?\\b").containsMatchIn(s))) return MusikBefehl(Art.VORHERIGES)

        // ---- "Spiel X" / "spiele X" / "höre X" -------------------------
        // Marker optional: "spiel acdc" ohne Musik-Wort ist trotzdem Musik.
        SPIEL_ANFANG.find(orig)?.let { return spielen(it.groupValues[1]) }
        if (musikKontext) {
            STARTE_ANFANG.find(orig)?.let { return spielen(it.groupValues[1]) }
        }
        Regex("^(.+?)\\s+abspielen$", RegexOption.IGNORE_CASE)
            .find(orig)?.let { return spielen(it.groupValues[1]) }
        if (musikKontext) {
            Regex("^(.+?)\\s+spielen$", RegexOption.IGNORE_CASE)
                .find(orig)?.let { return spielen(it.groupValues[1]) }
        }

        // ---- Pause/Weiter nur mit Musik-Kontext oder als Kurzbefehl ----
        if (Regex("\\b(pause|pausieren|pausiere|stopp|stop|stoppen|anhalten|halt an|aus|ausmachen|ausschalten)\\b")
                .containsMatchIn(s) && (musikKontext ||
                    s.matches(Regex("^(pause|pausieren|stopp|stop)( bitte)?$")))) return MusikBefehl(Art.PAUSE)
        if (Regex("\\b(weiter|weiterspielen|fortsetzen|fortfahren|play|an|resume)\\b")
                .containsMatchIn(s) && (musikKontext ||
                    s.matches(Regex("^(weiter|weiterspielen|play|fortsetzen)( bitte)?$")))) return MusikBefehl(Art.WEITER)

        // ---- "Spotify öffnen"/"Musik auf Spotify" (nicht "Lichter auf Spotify")
        if (Regex("\\b(musik|spotify)\\b").containsMatchIn(s) && !lichtOderLampe &&
            !GeraeteLogik.istFrage(orig)) return MusikBefehl(Art.OEFFNEN)

        return null
    }

    // "lauter"/"leiser" mit Ziel: "auf dem tv" -> Gerätename, sonst ohne Gerät.
    private fun lautBefehl(art: Art, prozent: Int?, roh: String): MusikBefehl {
        val s = roh.trim().trimEnd(*charArrayOf())
        val ohneZahl = s.replace(Regex("", RegexOption.IGNORE_CASE), "")
        val ohneWort = ohneZahl.replace(
            Regex("\\s+(?:hoch|rauf|runter|mehr|weniger|erhoehen|" +
                "senken|verringern|lauter|leiser|prozent)\\s*$",
                RegexOption.IGNORE_CASE), "")
        AUF_GERAET.find(ohneWort)?.let { m ->
            val ziel = entferneAnfuehrung(m.groupValues[1]).trim()
            if (ziel.isNotEmpty() && normalisiereSuche(ziel) !in KEIN_CONNECT_GERAET &&
                normalisiereSuche(ziel) !in
                setOf("lautstaerke", "volume", "musik", "spotify", "licht", "lampe")) {
                return MusikBefehl(art, prozent = prozent, geraetName = ziel)
            }
        }
        return MusikBefehl(art, prozent = prozent)
    }

    /** Den Rest nach "spiel/höre" tief aufdröseln: Play-Typ + Begriff + Gerät. */
    fun spielen(restRoh: String): MusikBefehl {
        var rest = restRoh.trim().trimEnd(*charArrayOf())

        val gemischt = GEMISCHT_WORT.containsMatchIn(rest)
        if (gemischt) {
            rest = GEMISCHT_WORT.replace(rest, "").replace(
                Regex(""), " ").trim().trimEnd(*charArrayOf())
        }
        var lokal = false
        var restOhneLokal = rest.replace(
            Regex("", RegexOption.IGNORE_CASE), "")
        LOKAL_AUF.find(restOhneLokal)?.let { m ->
            restOhneLokal = restOhneLokal.substring(0, m.range.first).trim()
            lokal = true
        } ?: HIER_ENDE.find(restOhneLokal)?.let { m ->
            restOhneLokal = restOhneLokal.substring(0, m.range.first).trim()
            lokal = true
        }

        // Lokale Ziele spielen hier, andere Gerätenamen per Connect.
        AUF_GERAET.find(restOhneLokal)?.let { m ->
            val geraet = entferneAnfuehrung(m.groupValues[1]).trim()
            if (geraet.isNotEmpty()) {
                val alsRest = restOhneLokal.substring(0, m.range.first).trim().trimEnd(*charArrayOf())
                val restLos = entferneAnfuehrung(alsRest)
                if (normalisiereSuche(geraet) in LOKALE_GERAETE) {
                    val b = if (restLos.isEmpty()) MusikBefehl(Art.SPIELEN, "musik")
                    else spielenOhneGeraet(restLos)
                    return b.copy(gemischt = gemischt, lokal = true)
                }
                if (normalisiereSuche(geraet) !in KEIN_CONNECT_GERAET) {
                    val b = if (restLos.isEmpty()) MusikBefehl(Art.SPIELEN, "musik")
                    else spielenOhneGeraet(restLos)
                    return when (b.art) {
                        Art.SPIELEN -> b.copy(
                            fokus = if (b.fokus == Fokus.PLAYLIST) Fokus.PLAYLIST else Fokus.GERAET,
                            geraetName = geraet,
                            gemischt = gemischt, lokal = lokal
                        )
                        Art.OEFFNEN -> MusikBefehl(Art.SPIELEN, "musik", Fokus.GERAET,
                            geraetName = geraet, gemischt = gemischt, lokal = lokal)
                        else -> b.copy(gemischt = gemischt, lokal = lokal)
                    }
                }
            }
        }
        return spielenOhneGeraet(restOhneLokal).copy(gemischt = gemischt, lokal = lokal)
    }

    private fun spielenOhneGeraet(restRoh: String): MusikBefehl {
        data class Muster(val re: Regex, val fokus: Fokus)

        var rest = restRoh.trim().trimEnd(*charArrayOf())

        rest = rest.replace(Regex("", RegexOption.IGNORE_CASE), "")
        // Füllwörter am Satzende: "ab", "bitte", "mal" ...
        rest = rest.replace(
            Regex("\\s+(?:ab|bitte|fuer mich|f\u00fcr mich|mal|jetzt|gerade)$", RegexOption.IGNORE_CASE), "")
        rest = rest.replace(Regex("", RegexOption.IGNORE_CASE), "")
        rest = rest.replace(Regex("\\s+(?:ab|bitte)$", RegexOption.IGNORE_CASE), "").trim()

        // Eingrenzende Muster: Playlist, Album, Künstler, Titel.
        val muster = listOf(
            // "spiel playlist X" fokussiert Spotifys PLAYLIST-Kategorie, damit
            // "playlist hip-hop" keine gleichnamige Band- oder Albumseite trifft.
            Muster(Regex("^(?:die|meine|eine|der)?\\s*playlist\\s+(.+)$", RegexOption.IGNORE_CASE), Fokus.PLAYLIST),
            Muster(Regex("^(.+?)\\s+playlist$", RegexOption.IGNORE_CASE), Fokus.PLAYLIST),
            Muster(Regex("", RegexOption.IGNORE_CASE), Fokus.ALBUM),
            Muster(Regex("^(?:etwas|was|musik|lieder|songs|sachen|zeug|mehr)\\s+von\\s+(.+)$", RegexOption.IGNORE_CASE), Fokus.KUENSTLER),
            Muster(Regex("^(?:den|die)?\\s*(?:k\u00fcnstler|kuenstler|kuenstlerin|k\u00fcnstlerin|band|" +
                "s\u00e4ngerin|saengerin|s\u00e4nger|saenger|interpreten)\\s+(.+)$",
                RegexOption.IGNORE_CASE), Fokus.KUENSTLER),
            Muster(Regex("^(?:das|den)?\\s*(?:lied|song|titel|track)\\s+(.+)$", RegexOption.IGNORE_CASE), Fokus.TITEL)
        )

        for (m in muster) {
            val treffer = m.re.find(rest) ?: continue
            val begriff = entferneAnfuehrung(treffer.groupValues[1])
            if (begriff.isBlank()) continue
            return MusikBefehl(Art.SPIELEN, begriff, m.fokus)
        }

        // ---- Nichts Bestimmtes: "weiter", "etwas", "irgendwas", "Musik",
        //      oder ein Bandname/Beschreibung.
        val begriff = entferneAnfuehrung(rest)
        // "spiel weiter" -> Wiedergabe fortsetzen
        if (normalisiereSuche(begriff).let { Regex("^(weiter|weiter ab|weiterspielen)$").matches(it) })
            return MusikBefehl(Art.WEITER)

        // Leer/Wischiwaschi -> lieber irgendeine Spotify-Playlist
        if (normalisiereSuche(begriff) in LEER_SUCHE) {
            return MusikBefehl(Art.SPIELEN, "musik", Fokus.PLAYLIST)
        }
        // Titel und Künstler getrennt erkannt -> gezielte Titelsuche.
        Regex("", RegexOption.IGNORE_CASE).find(begriff)?.let { m ->
            val titel = entferneAnfuehrung(m.groupValues[1])
            val kuenstler = entferneAnfuehrung(m.groupValues[2])
            if (titel.isNotBlank() && kuenstler.isNotBlank()) {
                return MusikBefehl(Art.SPIELEN, "$titel $kuenstler", Fokus.TITEL,
                    titel = titel, kuenstler = kuenstler)
            }
        }
        return MusikBefehl(Art.SPIELEN, begriff)
    }

    private fun entferneAnfuehrung(s: String) = s.trim().trim(*charArrayOf()).trim()

    /** Wahr, wenn der Suchbegriff gleich an mehreren Spotify-Titeln im Katalog
     *  passen kann - z.B. "Entspannungsmusik", "Klavierstück", "Workout-Hits",
     *  "Techno". Dann Spotify-Empfehlungen nutzen statt nur einen Titel zu
     *  spielen. false = konkreter Name (Band, Sendung, …), den die direkte
     *  Suche korrekt findet. Konzeptbegriffe statt konkreter Brands. */
    fun vageMusik(suche: String): Boolean {
        val s = normalisiereSuche(suche.trim().trimEnd(*charArrayOf()))
        if (s.isEmpty() || s in LEER_SUCHE) return true
        return VAGE.containsMatchIn(s)
    }

    private val VAGE = Regex(
        "^(musik|spotify|was schoenes|was neues|was zum|mal was|mal musik|" +
        "etwas musik|irgendwas|irgendetwas)\\b" +
        "|(beruhigend|entspann|ruhig|chill|lounge|schlaf|sleep|fokus|focus|konzentr|lern|" +
        "party|feier|stimmung|klavier|jazz|klassik|rock|pop|hip.?hop|techno|house|reggae|" +
        "country|folk|metal|soul|funk|ambien|lo.?fi|schlager|volksmusik|latin|sommer|regen)"
    )

    private val WEB_BEFEHL = Regex(
        "^(?:bitte\\s+)?(?:\u00f6ffne|oeffne|\u00f6ffnen|oeffnen|zeig|zeige|geh auf|gehe auf)\\s+" +
            "(?:mir\\s+)?(?:die\\s+|diese\\s+)?(?:webseite|website|seite|internetseite|url|link)?\\s*(\\S+)\\s*$",
        RegexOption.IGNORE_CASE
    )

    /** Nächste Stufe für lauter (richtung=+1) / leiser (richtung=-1):
     *  ein Achtel der Skala, mindestens eine Stufe. */
    fun lautstaerkeStufe(aktuell: Int, max: Int, richtung: Int): Int {
        val step = Math.max(1, Math.round(max / 8.0).toInt())
        return (aktuell + richtung * step).coerceIn(0, max)
    }

    /** "60 Prozent" -> Stufe (min. 0, max. max). */
    fun prozentZuStufe(prozent: Int, max: Int) =
        Math.round(prozent.coerceIn(0, 100) * max / 100.0)
            .toInt().coerceIn(0, max)

    /** Stufe -> Prozent (für Ansage/Abstimmung). */
    fun stufeZuProzent(stufe: Int, max: Int) =
        if (max <= 0) 0 else Math.round(stufe * 100.0 / max).toInt()

    /** Text für "Was läuft da gerade" aus dem Spotify-Zustand. */
    fun wasLaeuftText(titel: String?, kuenstler: String?, spielt: Boolean): String {
        val t = titel?.trim() ?: ""
        val k = kuenstler?.trim() ?: ""
        if (t.isEmpty()) return "Gerade l\u00e4uft nichts."
        val autor = if (k.isNotEmpty()) "" + k else ""
        return (if (spielt) "Gerade l\u00e4uft " else "Pausiert: ") + "$t$autor."
    }

    /** URL aus "Öffne/Zeig mir …" extrahieren; null = keine Webseiten-Anfrage
     *  bzw. keine plausible Domain (dann lieber gar keine Aktion als falsche). */
    fun webUrl(satz: String): String? {
        val m = WEB_BEFEHL.find(satz.trim()) ?: return null
        return pruefeUrl(m.groupValues[1].trimEnd(*charArrayOf()))
    }

    /** Schmale URL-Prüfung fürs Client-Öffnen: nur http/https, keine
     *  Leerzeichen. Ohne Schema wird https angenommen. null = im Zweifel
     *  blockieren. */
    fun pruefeUrl(roh: String): String? {
        val s0 = roh.trim()
        if (s0.isEmpty() || s0.any { it.isWhitespace() }) return null
        val schema = Regex("").find(s0)?.groupValues?.get(1)?.lowercase()
        val url = when (schema) {
            null -> if (Regex("", RegexOption.IGNORE_CASE).matches(s0)) "https://$s0" else return null
            "http", "https" -> s0
            else -> return null
        }
        val host = hostVon(url) ?: return null
        if (host.isEmpty()) return null
        val ok = Regex(
            "",
            RegexOption.IGNORE_CASE
        ).matches(host)
        return if (ok) url else null
    }

    /** Host aus einer http/https-URL (lowercase, ohne Userinfo/Port). */
    fun hostVon(url: String): String? {
        val m = Regex("^https?://([^/?#]+)", RegexOption.IGNORE_CASE).find(url) ?: return null
        var auth = m.groupValues[1]
        auth = auth.substringAfterLast('@') // Userinfo raus
        val host = if (auth.startsWith("[")) auth else auth.substringBefore(':') // IPv6 erkennen
        return host.lowercase()
    }
}
