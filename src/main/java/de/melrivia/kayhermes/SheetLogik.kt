package de.melrivia.kayhermes

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reine Logik für die Blätter: Termine, Mails, Wetter, Server, Lichter und Spotify.
 */
object SheetLogik {

    private val zone: ZoneId = ZoneId.of("Europe/Berlin")

    /** Ein Kalendereintrag aus dem JSON-Array `termine`. */
    data class TerminEintrag(
        val id: Long,
        val titel: String,
        val ort: String,
        /** YYYY-MM-DD */
        val tag: String,
        /** HH:MM */
        val zeit: String,
        val ganztaegig: Boolean,
        val wiederholend: Boolean,
    )

    /** Tolerantes Parsen der Termine (Einträge ohne gültigen Tag übersprungen). */
    fun parseTermine(json: JSONObject): List<TerminEintrag> {
        val arr = json.optJSONArray("termine") ?: return emptyList()
        val tag = Regex("\\d{4}-\\d{2}-\\d{2}")
        val liste = mutableListOf<TerminEintrag>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val datum = o.optString("tag").trim()
            // Entries are kept only if tag has the YYYY-MM-DD form; the value itself is not
            // checked as a real date, so tagLabel may still get one it cannot parse.
            if (!tag.matches(datum)) continue
            liste.add(
                TerminEintrag(
                    id = o.optLong("id"),
                    titel = o.optString("titel").trim(),
                    ort = o.optString("ort").trim(),
                    tag = datum,
                    zeit = o.optString("zeit").trim(),
                    ganztaegig = o.optBoolean("ganztaegig"),
                    wiederholend = o.optBoolean("wiederholend"),
                ),
            )
        }
        return liste
    }

    /** Anzeigename eines Tages relativ zu [heute]: Heute / Morgen / Mo, 08.07. / Mo, 08.07.26. */
    fun tagLabel(tag: String, heute: LocalDate): String {
        // An unparsable date is returned unchanged, so the label never fails.
        val d = runCatching { LocalDate.parse(tag) }.getOrNull() ?: return tag
        // The distance is counted in epoch days, so a date in the past or more than one day ahead
        // falls back to the short form; the year is added only when it differs from heute.
        val tage = d.toEpochDay() - heute.toEpochDay()
        return when (tage) {
            0L -> "Heute"
            1L -> "Morgen"
            else -> kurz(d, d.year != heute.year)
        }
    }

    /** "Mo, 08.07." bzw. mit Jahr "Mo, 08.07.26" (deutsch). */
    private fun kurz(d: LocalDate, mitJahr: Boolean): String {
        // German short weekday names may end in a dot ("Mo."), which is removed so the result
        // reads "Mo, 08.07.".
        val wochentag = d.format(DateTimeFormatter.ofPattern("EE", Locale.GERMAN)).removeSuffix(".")
        val rest = d.format(DateTimeFormatter.ofPattern(if (mitJahr) "dd.MM.yy" else "dd.MM.", Locale.GERMAN))
        return "$wochentag, $rest"
    }

    /** Unterzeile einer Termin-Kachel: "Morgen · 08:30 Uhr · Postbaracke" (leere Teile weggelassen). */
    fun terminUnterzeile(t: TerminEintrag, heute: LocalDate): String {
        // An all-day event ignores zeit; an empty zeit leaves no part, and the filter below then
        // drops it together with an empty location.
        val zeitTeil = if (t.ganztaegig) "ganztägig" else if (t.zeit.isEmpty()) "" else "${t.zeit} Uhr"
        return listOf(tagLabel(t.tag, heute), zeitTeil, t.ort)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")
    }

    /** Startzeit für neue Termine: ganztägig nur das Datum, sonst Datum und Uhrzeit. */
    fun terminStart(tag: String, zeit: String, ganztaegig: Boolean): String =
        if (ganztaegig) tag else "${tag}T${zeit.trim()}"

    /** Validiert den "Neuer Termin"-Dialog; null = ok, sonst Fehlermeldung für den Dialog. */
    fun terminPruefen(titel: String, tag: String, zeit: String, ganztaegig: Boolean): String? = when {
        titel.isBlank() -> "Bitte einen Titel eingeben."
        !Regex("\\d{4}-\\d{2}-\\d{2}").matches(tag.trim()) -> "Bitte ein Datum wählen."
        // The time is only required for events that are not all-day, which matches terminStart
        // leaving it out for them.
        !ganztaegig && !Regex("\\d{2}:\\d{2}").matches(zeit.trim()) -> "Bitte eine Uhrzeit wählen."
        else -> null
    }

    // ---- Mail-Inbox (Postfach) ----

    /** Eine Mail aus dem JSON-Array `mails`, je: id, von, adresse, betreff, datum (ISO),
     *  ungelesen, text. */
    data class MailKurz(
        val id: String,
        val von: String,
        val adresse: String,
        val betreff: String,
        val datum: String,
        val ungelesen: Boolean,
        val text: String,
    )

    /** Mails eines Abrufs; [nurNeue], wenn [modus] "ungelesen" ist. */
    data class MailListe(val modus: String, val mails: List<MailKurz>) {
        val nurNeue: Boolean get() = modus == "ungelesen"
    }

    /** Tolerantes Parsen einer Inbox-Antwort; defekte Einträge (ohne id) übersprungen. */
    fun parseMails(json: JSONObject): MailListe {
        // Without a mails array the mode is empty as well, so nurNeue is false.
        val arr = json.optJSONArray("mails") ?: return MailListe("", emptyList())
        val liste = mutableListOf<MailKurz>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").trim()
            // Entries without an id are dropped, because later access to a mail depends on it.
            if (id.isEmpty()) continue
            liste.add(
                MailKurz(
                    id = id,
                    von = o.optString("von").trim().ifEmpty { "unbekannt" },
                    adresse = o.optString("adresse").trim(),
                    betreff = o.optString("betreff").trim(),
                    datum = o.optString("datum").trim(),
                    ungelesen = o.optBoolean("ungelesen"),
                    text = o.optString("text"),
                ),
            )
        }
        return MailListe(json.optString("modus"), liste)
    }

    /** Tolerantes Parsen einer einzelnen Mail; null, wenn sie keine id hat. */
    fun parseMail(json: JSONObject): MailKurz? {
        val id = json.optString("id").trim()
        if (id.isEmpty()) return null
        return MailKurz(
            id = id,
            von = json.optString("von").trim().ifEmpty { "unbekannt" },
            adresse = json.optString("adresse").trim(),
            betreff = json.optString("betreff").trim(),
            datum = json.optString("datum").trim(),
            ungelesen = json.optBoolean("ungelesen"),
            text = json.optString("text"),
        )
    }

    /** Betreff ohne Anführungszeichen, auf 60 Zeichen begrenzt. */
    internal fun mailKurzBetreff(betreff: String): String =
        betreff.replace("\"", "").trim().let {
            // Longer subjects become 57 characters plus "...", so the result is at most 60
            // characters. Quotes are removed first so the subject reads cleanly inside the spoken
            // command.
            if (it.length > 60) it.take(57) + "..." else it
        }

    /** Sprachbefehl, der um eine kurze Antwort auf die Mail [m] bittet. */
    fun gemmaAntwortText(m: MailKurz): String =
        "Lies die Mail von ${m.von} mit dem Betreff ${mailKurzBetreff(m.betreff)} und schreib mir eine kurze Antwort."

    /** Kurzes Datum einer Mail: heute "14:30", sonst "8.7." bzw. mit Jahr "8.7.25"; leer, wenn nicht lesbar. */
    fun mailZeit(iso: String, jetzt: ZonedDateTime): String {
        // Unparsable or empty input gives an empty string rather than an error.
        val zeit = runCatching { ZonedDateTime.parse(iso) }.getOrNull() ?: return ""
        // The parsed time is converted to Europe/Berlin before its date is compared with today;
        // jetzt is not converted, so its own zone defines "today".
        val lokal = zeit.withZoneSameInstant(zone)
        val heute = jetzt.toLocalDate()
        val tag = lokal.toLocalDate()
        return when {
            tag == heute -> lokal.format(DateTimeFormatter.ofPattern("HH:mm", Locale.GERMAN))
            tag.year == heute.year -> lokal.format(DateTimeFormatter.ofPattern("d.M.", Locale.GERMAN))
            else -> lokal.format(DateTimeFormatter.ofPattern("d.M.yy", Locale.GERMAN))
        }
    }

    /** Kopfzeile der Mail-Karte: "Keine neuen Mails", "3 neue Mails" oder "Letzte Mails". */
    fun mailKopf(liste: MailListe): String = when {
        liste.mails.isEmpty() -> "Keine neuen Mails"
        liste.nurNeue -> if (liste.mails.size == 1) "1 neue Mail" else "${liste.mails.size} neue Mails"
        else -> "Letzte Mails"
    }

    /** Daten der Postfach-Kachel: Anzahl NEUE Mails + die neueste (null, wenn keine). */
    data class MailStand(val anzahl: Int, val neueste: MailKurz?)

    /** Stand für die Postfach-Kachel: neue Mails zählen nur im Modus "ungelesen". */
    fun mailStand(json: JSONObject): MailStand {
        val liste = parseMails(json)
        /**
         * In any mode other than "ungelesen" the list holds recent mails rather than new ones, so
         * the count is 0 even when the list is not empty.
         */
        val anzahl = if (liste.nurNeue) liste.mails.size else 0
        return MailStand(anzahl, liste.mails.firstOrNull())
    }

    /** Kachelinhalt (Titel, Text): Anzahl neuer Mails und "Absender: Betreff" der neuesten. */
    fun mailKachel(s: MailStand): Pair<String, String> {
        // The tile only shows the newest mail when anzahl is positive, which mailStand allows only
        // in mode "ungelesen"; in any other mode it always shows "Alles gelesen".
        if (s.anzahl > 0) {
            val k = s.neueste
            val text = if (k == null) {
                "Postfach prüfen"
            } else {
                // Blank sender or subject parts are dropped so no stray ": " appears; the joined
                // text is cut to 57 characters plus "..." so it never exceeds 60.
                listOf(k.von, k.betreff).filter { it.isNotBlank() }.joinToString(": ")
                    .let { if (it.length > 60) it.take(57) + "..." else it }
            }
            // From 30 mails upward the title is capped at "30+", matching MAIL_KACHEL_LIMIT.
            val titel = if (s.anzahl >= MAIL_KACHEL_LIMIT) "30+ neue Mails"
            else if (s.anzahl == 1) "1 neue Mail" else "${s.anzahl} neue Mails"
            return Pair(titel, text)
        }
        return Pair("Alles gelesen", "Keine neuen Mails im Postfach")
    }

    const val MAIL_KACHEL_LIMIT = 30

    // ---- Wettervorschau ----

    /** Ein Tag der Wochenvorschau. JSON-Array `tage`: datum, max, min, text ("sonnig" …),
     *  regen (Regenwahrscheinlichkeit in %). */
    data class WetterTag(
        val datum: String,
        val max: String,
        val min: String,
        val text: String,
        val regen: Int,
    )

    /** Tolerantes Parsen der Wettervorschau (defekte Tage übersprungen). */
    fun parseWetterTage(json: JSONObject): List<WetterTag> {
        val arr = json.optJSONArray("tage") ?: return emptyList()
        val tag = Regex("\\d{4}-\\d{2}-\\d{2}")
        val liste = mutableListOf<WetterTag>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val datum = o.optString("datum").trim()
            if (!tag.matches(datum)) continue
            liste.add(
                WetterTag(
                    datum = datum,
                    max = o.optString("max"),
                    min = o.optString("min"),
                    text = o.optString("text"),
                    regen = o.optInt("regen"),
                ),
            )
        }
        return liste
    }

    /** Unterzeile der Wettervorschaukärtchen: "sonnig · 20 % Regen"; unter 20 % Regen nur der Text. */
    fun wetterTagText(t: WetterTag): String =
        if (t.regen >= 20) "${t.text} · ${t.regen} % Regen" else t.text

    // ---- Server-Detail ----

    data class ServerDetail(
        val platteProzent: Int,
        val platteFreiGb: Int,
        val platteGesamtGb: Int,
        val ramProzent: Int,
        val uptime: String,
        val dienste: List<ServerDienst>,
        val waechter: List<ServerWaechter>,
        val zertifikate: List<ServerZert>,
    )

    data class ServerDienst(val name: String, val ok: Boolean)

    data class ServerWaechter(val name: String, val status: String, val zeit: String) {
        /**
         * The status comparison ignores case; any status other than rot or gelb is shown as "ok".
         */
        val rot get() = status.equals("rot", true)
        val gelb get() = status.equals("gelb", true)
    }

    data class ServerZert(val name: String, val tage: Int)

    /** Tolerantes Parsen des Server-Details; fehlende Teile gelten als leer. */
    fun parseServer(json: JSONObject): ServerDetail {
        /**
         * Missing platte or ram objects are replaced by empty ones, so every number then reads as
         * 0.
         */
        val platte = json.optJSONObject("platte") ?: JSONObject()
        val ram = json.optJSONObject("ram") ?: JSONObject()
        return ServerDetail(
            platteProzent = platte.optInt("prozent"),
            platteFreiGb = platte.optInt("frei_gb"),
            platteGesamtGb = platte.optInt("gesamt_gb"),
            ramProzent = ram.optInt("prozent"),
            uptime = json.optString("uptime"),
            dienste = liste(json.optJSONArray("dienste")) {
                // Missing "name" becomes an empty string and missing "ok" becomes false.
                ServerDienst(it.optString("name"), it.optBoolean("ok"))
            },
            waechter = liste(json.optJSONArray("waechter")) {
                // Any missing field becomes an empty string rather than throwing, so the watcher
                // always builds.
                ServerWaechter(it.optString("name"), it.optString("status"), it.optString("zeit"))
            },
            zertifikate = liste(json.optJSONArray("zertifikate")) {
                // A missing or non-numeric "tage" yields 0.
                ServerZert(it.optString("name"), it.optInt("tage"))
            },
        )
    }

    /** Bildet jedes Objekt in [arr] mit [mach] ab; Nicht-Objekte werden übersprungen. */
    private fun <T> liste(arr: JSONArray?, mach: (JSONObject) -> T): List<T> {
        if (arr == null) return emptyList()
        val liste = mutableListOf<T>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            liste.add(mach(o))
        }
        return liste
    }

    /** Zeile eines Wächters: "ROT" / "gelb" / "ok" und die Zeit (leere Teile weggelassen). */
    fun waechterZeile(w: ServerWaechter): String =
        listOf(if (w.rot) "ROT" else if (w.gelb) "gelb" else "ok", w.zeit)
            .filter { it.isNotEmpty() }
            .joinToString(" · ")

    // ---- Hue-Gruppen ----

    /** Eine Hue-Gruppe mit Helligkeit in Prozent und Farbwerten. */
    data class HueGruppeVoll(
        val id: String,
        val name: String,
        val an: Boolean,
        val prozent: Int,
        val hue: Int?,
        val sat: Int?,
        val ct: Int?,
    )

    /** Ein schaltbares Licht aus Hue oder Govee; Schlüssel "hue:<id>" bzw. "gov:<device>". */
    data class LichtZiel(
        val schluessel: String,
        val name: String,
        val quelle: String,
        val an: Boolean,
        val prozent: Int,
        val rgb: Int?,
        val kannFarbe: Boolean,
        val kannHelligkeit: Boolean,
        val unbekannt: Boolean = false,
    )

    /** Hue-Gruppen aus dem Roh-JSON (ohne Entertainment-Bereiche), sortiert nach [reihenfolge], dann Name. */
    fun hueGruppen(json: String, reihenfolge: List<String> = emptyList()): List<HueGruppeVoll> {
        if (json.isBlank()) return emptyList()
        // Invalid JSON yields an empty list rather than an exception, the same as blank input.
        val obj = try {
            JSONObject(json)
        } catch (e: Exception) {
            return emptyList()
        }
        val liste = mutableListOf<HueGruppeVoll>()
        for (id in obj.keys()) {
            val g = obj.optJSONObject(id) ?: continue
            // Entertainment areas are skipped by type, case-insensitively; groups without an
            // action object are skipped as well because their on state is unknown.
            if (g.optString("type").equals("Entertainment", true)) continue
            val action = g.optJSONObject("action") ?: continue
            val an = action.optBoolean("on")
            // A missing bri counts as full brightness (254), so a group that is on but reports no
            // bri shows 100 %.
            val bri = action.optInt("bri", 254)
            liste.add(
                HueGruppeVoll(
                    id = id,
                    name = g.optString("name").ifBlank { "Raum $id" },
                    an = an,
                    prozent = if (an) briZuProzent(bri) else 0,
                    hue = if (action.has("hue")) action.optInt("hue") else null,
                    sat = if (action.has("sat")) action.optInt("sat") else null,
                    ct = if (action.has("ct")) action.optInt("ct") else null,
                ),
            )
        }
        // Räume aus der Reihenfolge zuerst, der Rest dahinter
        return liste.sortedWith(
            compareBy<HueGruppeVoll> { g ->
                reihenfolge.indexOfFirst { namenGleich(it, g.name) }.let { if (it < 0) Int.MAX_VALUE else it }
            }.thenBy { it.name },
        )
    }

    /** Raumnamen gleich, ohne Groß-/Kleinschreibung und Leerzeichen. */
    internal fun namenGleich(a: String, b: String): Boolean =
        a.trim().lowercase(Locale.GERMAN).replace(" ", "") == b.trim().lowercase(Locale.GERMAN).replace(" ", "")

    /** Raumnamen in der gespeicherten Reihenfolge (leere Namen übersprungen). */
    fun raeumeReihenfolge(json: String): List<String> {
        val arr = GeraeteLogik.listenArray(json) ?: return emptyList()
        val liste = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("name").trim()
            if (name.isNotEmpty()) liste.add(name)
        }
        return liste
    }

    /** Hue-Helligkeit (1–254) in Prozent, mindestens 5; 0 bei bri <= 0. */
    fun briZuProzent(bri: Int): Int =
        if (bri <= 0) 0 else (bri.coerceIn(1, 254) * 100 / 254).coerceAtLeast(5)

    /** ARGB-Farbe einer Hue-Gruppe: fast ungesättigt = warmweiß, ohne hue aus der Farbtemperatur, sonst HSV. */
    fun hueRgb(hue: Int?, sat: Int?, ct: Int?): Int {
        // A saturation of 8 or less out of 254 is treated as white, so the fixed warm-white value
        // is returned whatever hue or ct say.
        if (sat != null && sat <= 8) return 0xFFF3E7CE.toInt()
        if (hue == null) {
            // ct 153..500 von kalt (weiß) nach warm (orange)
            val t = ((ct ?: 300) - 153).coerceIn(0, 347) / 347f
            val blau = (255 - 150 * t).toInt()
            val gruen = (255 - 70 * t).toInt()
            // Red stays at 255 in this branch; only green and blue drop as the temperature warms,
            // so the result runs from white to orange.
            return 0xFFFF0000.toInt() or (gruen shl 8) or blau
        }
        // Hue runs 0..65535 and is scaled to degrees; the modulo keeps out-of-range values inside
        // the circle. Example: hue 21845 gives just under 120°, the end of sector 1 (green).
        val h = hue % 65536 / 65536f * 360f
        // A missing saturation counts as full (254); the clamp keeps values above 254 from pushing
        // the channels below zero.
        val s = ((sat ?: 254) / 254f).coerceIn(0f, 1f)
        val x = h / 60f
        val sektor = x.toInt()
        val f = x - sektor
        val p = ((1 - s) * 255).toInt()
        val q = ((1 - f * s) * 255).toInt()
        val t = (255 * (1 - (1 - f) * s)).toInt()
        // Standard HSV sector table with value fixed at 255; p, q and t are the falling and rising
        // channels within the sector. The "% 6" maps exactly 360° back to sector 0.
        val (r, g, b) = when (sektor % 6) {
            0 -> listOf(255, t, p)
            1 -> listOf(q, 255, p)
            2 -> listOf(p, 255, t)
            3 -> listOf(p, q, 255)
            4 -> listOf(t, p, 255)
            else -> listOf(255, p, q)
        }
        // The alpha byte is always forced to opaque, so callers get a complete ARGB int.
        return 0xFF000000.toInt() or (r shl 16) or (g shl 8) or b
    }

    // ---- Spotify ----

    data class SpotifyGeraetZeile(
        val id: String,
        val name: String,
        val typ: String,
        val aktiv: Boolean,
        val zuletzt: Boolean,
        val lautstaerke: Int,
    )

    /** Spotify-Geräte (ohne id übersprungen); aktiv und zuletzt genutzt auch über die ids im Kopf. */
    fun spotifyGeraete(json: JSONObject): List<SpotifyGeraetZeile> {
        val arr = json.optJSONArray("geraete") ?: return emptyList()
        val aktivId = json.optString("aktiv")
        val zuletztId = json.optString("zuletzt_id")
        val liste = mutableListOf<SpotifyGeraetZeile>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").trim()
            if (id.isEmpty()) continue
            liste.add(
                SpotifyGeraetZeile(
                    id = id,
                    name = o.optString("name").trim().ifEmpty { "Gerät" },
                    typ = o.optString("typ").trim(),
                    aktiv = o.optBoolean("aktiv") || (aktivId.isNotEmpty() && id == aktivId),
                    zuletzt = zuletztId.isNotEmpty() && id == zuletztId,
                    lautstaerke = o.optInt("lautstaerke"),
                ),
            )
        }
        return liste
    }

    /** Statuszeile der Spotify-Verbindung; Restlaufzeit des Tokens nur bei 1–1440 Minuten. */
    fun spotifyStatusZeile(verbunden: Boolean, ablaufMin: Int): String = when {
        !verbunden -> "Spotify: nicht verbunden"
        // The remaining token time is shown only from 1 to 1440 minutes (one day); 0, negative or
        // larger values give the plain connected line.
        ablaufMin in 1..1440 -> "Spotify: verbunden · Token frisch ($ablaufMin min)"
        else -> "Spotify: verbunden"
    }

    // ---- Lichter ----

    fun farbLeiste(): List<GeraeteLogik.Farbe> = listOf(
        GeraeteLogik.WARM,
        GeraeteLogik.KALT,
        GeraeteLogik.ROT,
        GeraeteLogik.ORANGE,
        GeraeteLogik.GELB,
        GeraeteLogik.GRUEN,
        GeraeteLogik.TUERKIS,
        GeraeteLogik.BLAU,
        GeraeteLogik.LILA,
        GeraeteLogik.PINK,
    )

    /** Hue-Gruppen als schaltbare Lichter (immer mit Farbe und Helligkeit). */
    fun hueZiele(gruppen: List<HueGruppeVoll>): List<LichtZiel> = gruppen.map {
        LichtZiel(
            schluessel = "hue:${it.id}",
            name = it.name,
            quelle = "hue",
            an = it.an,
            prozent = it.prozent,
            rgb = hueRgb(it.hue, it.sat, it.ct),
            kannFarbe = true,
            kannHelligkeit = true,
        )
    }

    /** Govee-Geräte als schaltbare Lichter; ohne bekannten Zustand gelten sie als aus und unbekannt. */
    fun goveeZiele(
        geraete: List<GeraeteLogik.GoveeGeraet>,
        zustaende: Map<String, GeraeteLogik.GoveeZustand>,
    ): List<LichtZiel> = geraete.map { g ->
        val z = zustaende[g.device]
        // No known state counts as off; prozent is then 0 and unbekannt is true.
        val an = z?.an == true
        LichtZiel(
            schluessel = "gov:${g.device}",
            name = g.name,
            quelle = "govee",
            an = an,
            prozent = if (an) z?.prozent ?: 100 else 0,
            rgb = z?.rgb?.let { (it and 0xFFFFFF) or 0xFF000000.toInt() },
            kannFarbe = g.kannFarbe && !g.nurTemperatur,
            kannHelligkeit = g.kannHelligkeit,
            unbekannt = z?.bekannt != true,
        )
    }

    /** (an, gesamt) über Hue und Govee; Govee-Geräte ohne bekannten Zustand zählen nicht mit. */
    fun lichtZaehlung(hue: List<LichtZiel>, govee: List<LichtZiel>): Pair<Int, Int> {
        // Govee devices with an unknown state are left out of both the on count and the total, so
        // the total can be smaller than the number of tiles shown.
        val alle = hue + govee.filter { !it.unbekannt }
        return alle.count { it.an } to alle.size
    }
}
