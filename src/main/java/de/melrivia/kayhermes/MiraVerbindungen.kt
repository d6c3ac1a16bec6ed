/*
 * Wraps the MIRA server API in blocking HttpURLConnection calls, JSON body builders and pure parse
 * functions that turn replies into small data classes or Pair results. Each network function opens
 * one connection, reads the body only for the status codes it accepts, disconnects in finally and
 * hands the text to a parse function, so parsing can be tested without a network. Failures of any
 * kind (exceptions, unexpected codes, bad JSON) come back as an empty list, null or a false result
 * with a German sentence for the user, never as a thrown exception. The form keys from felderFuer
 * are what bodyVerbinden sends under "felder". The list from holeStatus feeds statusPunkt,
 * hinweisFuer and kachelStatus. All fetch functions block the calling thread until the timeouts
 * run out.
 */
package de.melrivia.kayhermes

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Verbindungen von MIRAs Bausteinen über den Server: Formular-Felder je Baustein, Status der
 *  Verbindungen, Heizung, Chat und die Daten für die Kacheln (Mail, Kalender, Wetter). */
object MiraVerbindungen {
    // Standard-Basis der Server-API.
    const val BASIS = "https://hermes.example/mira/api/v1"

    /** Formular-Bausteine: die Zugangsdaten gibt der Nutzer selbst ein und sie gehen an den Server. */
    data class Feld(val schluessel: String, val label: String, val geheim: Boolean = false)
    /**
     * The keys double as the JSON keys inside "felder" in bodyVerbinden, so renaming one changes
     * what the server receives. An unknown baustein yields an empty list, which makes hatFormular
     * false.
     */
    fun felderFuer(baustein: String): List<Feld> = when (baustein) {
        "govee" -> listOf(Feld("api_key", "Govee API-Key", geheim = true))
        // Heizung = tado-Login (Mail+Passwort) als Server-Formular.
        "heizung" -> listOf(Feld("email", "tado E-Mail"), Feld("pass", "tado Passwort", geheim = true))
        "mail" -> listOf(Feld("imap_host", "IMAP-Server (Vorlage unten)"), Feld("adresse", "Deine E-Mail-Adresse"),
            Feld("app_passwort", "App-Passwort", geheim = true))
        "kalender" -> listOf(Feld("caldav_url", "CalDAV-URL"), Feld("user", "Benutzer"),
            Feld("app_passwort", "App-Passwort", geheim = true))
        else -> emptyList()   // Bausteine ohne Formular
    }
    /**
     * True only for the four bausteine with fields; "hue" or "spotify", for example, give false.
     */
    fun hatFormular(baustein: String): Boolean = felderFuer(baustein).isNotEmpty()
    // Spotify/Musik gelten immer als bereit.
    fun immerBereit(baustein: String): Boolean = baustein == "spotify" || baustein == "musik"
    /**
     * Returns null when the server sent no entry for the baustein, so a tile can tell "unknown"
     * apart from "not connected" (false); spotify and musik skip the lookup entirely.
     */
    fun kachelStatus(baustein: String, zustaende: List<Zustand>): Boolean? =
        if (immerBereit(baustein)) true else statusPunkt(zustaende, baustein)
    /**
     * Host suggestions for the imap_host field, whose label points the user to a template.
     */
    val MAIL_VORLAGEN = listOf("imap.gmail.com", "outlook.office365.com", "imap.mail.yahoo.com",
        "imap.web.de", "imap.gmx.net", "imap.ionos.de", "imap.posteo.de")

    /**
     * One entry of the server status list; parseStatus fills missing fields with "" or false.
     */
    data class Zustand(val baustein: String, val verbunden: Boolean, val hinweis: String, val satz: String = "")
    /**
     * baustein links a tile to Zustand.baustein and to felderFuer; symbol is shown exactly as
     * stored.
     */
    data class Kachel(val baustein: String, val titel: String, val symbol: String)

    /** Status-Kacheln auf dem Handy-Screen. */
    val LOKAL_KACHELN: List<Kachel> = listOf(
        Kachel("heizung", "Heizung", "\ud83c\udf21\ufe0f"),
        Kachel("mail", "E-Mail", "\u2709\ufe0f"),
        Kachel("govee", "Licht (Govee)", "\ud83d\udca1"),
        Kachel("kalender", "Kalender", "\ud83d\udcc5"),
        Kachel("hue", "Licht (Hue)", "\ud83c\udfa8"),
        Kachel("spotify", "Musik", "\ud83c\udfb5"),
    )

    // Liest {"verbindungen": [...]} oder ein nacktes Array.
    fun parseStatus(json: String): List<Zustand> {
        // A JSONObject without "verbindungen" ends at once with an empty list and does not try the
        // array form. Only when the object constructor throws (text starting with "[", or the ""
        // that holeStatus passes on a non-200) is a bare JSONArray tried; if that fails too, the
        // result is empty.
        val arr = try {
            JSONObject(json).optJSONArray("verbindungen") ?: return emptyList()
        } catch (_: Exception) {
            try {
                JSONArray(json)
            } catch (_: Exception) {
                return emptyList()
            }
        }
        val liste = mutableListOf<Zustand>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, so the result can be shorter than the
            // array.
            val o = arr.optJSONObject(i) ?: continue
            liste.add(
                Zustand(
                    o.optString("baustein", ""),
                    o.optBoolean("verbunden", false),
                    o.optString("hinweis", ""),
                    o.optString("satz", ""),
                )
            )
        }
        return liste
    }

    /**
     * With duplicate entries the first one wins; null means the baustein was not reported.
     */
    fun statusPunkt(zustaende: List<Zustand>, baustein: String): Boolean? =
        zustaende.firstOrNull { it.baustein == baustein }?.verbunden

    /**
     * Gives "" both for a missing entry and for an entry without a hint.
     */
    fun hinweisFuer(zustaende: List<Zustand>, baustein: String): String =
        zustaende.firstOrNull { it.baustein == baustein }?.hinweis ?: ""

    /** Hue-Suche beim Start nur, wenn Hue noch nicht verbunden ist und in diesem Start noch nicht
     *  versucht wurde. */
    fun hueAutoStart(hueVerbunden: Boolean, schonVersuchtDiesenStart: Boolean): Boolean =
        !hueVerbunden && !schonVersuchtDiesenStart

    /**
     * Accepts either server dialect: "verbunden" takes precedence over "ok" (default false), and
     * "text" over "hinweis". Example: {"ok":true} becomes (true, "Gespeichert."), because the
     * blank text is replaced.
     */
    fun parseAntwort(json: String): Pair<Boolean, String> {
        return try {
            val o = JSONObject(json)
            val ok = o.optBoolean("verbunden", o.optBoolean("ok", false))
            val text = o.optString("text", o.optString("hinweis", "")).ifBlank { "Gespeichert." }
            Pair(ok, text)
        } catch (_: Exception) {
            Pair(false, "Antwort nicht verstanden - nochmal versuchen.")
        }
    }

    /** Chat-Antwort: {"text","tts_audio",...} → der sprechende Satz. Leer → null. */
    fun parseChat(json: String): String? = parseChatVoll(json).first.takeIf { it.isNotBlank() }

    /** Antwort und optionales tts_audio (sonst tts_audio_url) → Pair(text, audio?). */
    fun parseChatVoll(json: String): Pair<String, String?> {
        // A blank "text" discards any audio and returns ("", null). Otherwise tts_audio is
        // preferred over tts_audio_url, and a blank value counts as missing for both.
        return try {
            val o = JSONObject(json)
            val t = o.optString("text", "")
            if (t.isBlank()) Pair("", null)
            else Pair(t, o.optString("tts_audio", "").takeIf { it.isNotBlank() }
                ?: o.optString("tts_audio_url", "").takeIf { it.isNotBlank() })
        } catch (_: Exception) {
            Pair("", null)
        }
    }

    // --- Heizung: der Raum "warmwasser" wird gesondert geführt ---
    data class Raum(val name: String, val ist: Double?, val soll: Double?, val fensterOffen: Boolean)
    /**
     * Built by parseHeizung, which moves the room named "warmwasser" out of raeume into the two
     * warmwasser fields.
     */
    data class Heizung(val raeume: List<Raum>, val warmwasserIst: Double?, val warmwasserSoll: Double?)

    /** Body für POST /verbinden mit aktion "soll" für einen Raum. */
    fun heizungSollBody(appKey: String, raum: String, soll: Double): String =
        JSONObject().put("app_key", appKey).put("baustein", "heizung")
            .put("aktion", "soll").put("raum", raum).put("soll", soll).toString()

    /**
     * The app key is URL-encoded into the query. Only a 200 is read; any other code, a network
     * error or an unparseable body gives null.
     */
    fun holeHeizung(appKey: String, basis: String = BASIS): Heizung? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$basis/heizung?app_key=${URLEncoder.encode(appKey, "UTF-8")}").openConnection()
                    as HttpURLConnection).apply {
                    connectTimeout = 6000; readTimeout = 8000
                }
            val text = if (conn.responseCode != 200) null
                       else conn.inputStream.bufferedReader().use { it.readText() }
            text?.let { parseHeizung(it) }
        } catch (_: Exception) { null } finally { try { conn?.disconnect() } catch (_: Exception) {} }
    }

    /**
     * A reply without a "raeume" array gives null rather than an empty Heizung; rooms without a
     * name are called "Raum".
     */
    fun parseHeizung(json: String): Heizung? {
        // raeume mit name, ist_temp/ist, soll_temp/soll und fenster_offen/openWindow.
        return try {
            val arr = JSONObject(json).optJSONArray("raeume") ?: return null
            val raeume = mutableListOf<Raum>()
            for (i in 0 until arr.length()) {
                val r = arr.optJSONObject(i) ?: continue
                // Takes the first key that is present and not JSON null, so both naming schemes
                // work. Example: {"ist":21.5} has no "ist_temp", so "ist" gives 21.5. A
                // non-numeric value makes optDouble return NaN, which becomes null.
                fun dbl(vararg k: String): Double? {
                    val key = k.firstOrNull { r.has(it) && !r.isNull(it) } ?: return null
                    return r.optDouble(key).takeIf { !it.isNaN() }
                }
                run {
                    raeume.add(Raum(
                        r.optString("name", "Raum"),
                        dbl("ist_temp", "ist"), dbl("soll_temp", "soll"),
                        r.optBoolean("fenster_offen", r.optBoolean("openWindow", false))))
                }
            }
            // Matched case-insensitively. If several rooms match, the first supplies the
            // warmwasser values, but all of them are removed from rest.
            val ww = raeume.firstOrNull { it.name.equals("warmwasser", ignoreCase = true) }
            val rest = raeume.filterNot { it.name.equals("warmwasser", ignoreCase = true) }
            Heizung(rest, ww?.ist, ww?.soll)
        } catch (_: Exception) { null }
    }

    /**
     * Only a 2xx reply is parsed, with parseAntwort. Any other code gives the fixed "not yet on
     * the server" sentence whatever the server wrote, and exceptions give the internet hint.
     */
    fun raumSoll(appKey: String, raum: String, soll: Double, basis: String = BASIS): Pair<Boolean, String> {
        var conn: HttpURLConnection? = null
        return try {
            // doOutput and the headers must be set before outputStream is opened. Writing the body
            // inside apply sends the request, and only after that is responseCode read.
            conn = (URL("$basis/verbinden").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 10000; readTimeout = 20000
                    doOutput = true; setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(heizungSollBody(appKey, raum, soll).toByteArray()) }
                }
            val code = conn.responseCode
            // errorStream can be null when the server sent no body, which falls back to "".
            val t = (if (code in 200..299) conn.inputStream else conn.errorStream)
                        ?.bufferedReader()?.use { it.readText() } ?: ""
            if (code in 200..299) parseAntwort(t)
            else Pair(false, "Das stellt MIRA noch nicht am Server ein (kommt im nächsten Update).")
        } catch (_: Exception) {
            Pair(false, "Nicht verbunden - prüfe Internet.")
        } finally { try { conn?.disconnect() } catch (_: Exception) {} }
    }

    /** Baut den /verbinden-Body. */
    fun bodyVerbinden(appKey: String, baustein: String, werte: Map<String, String>): String {
        // Blank values are dropped and the rest cut to 400 characters without trimming. Example:
        // {"email":"x","pass":" "} sends felder {"email":"x"}.
        val o = JSONObject().put("app_key", appKey).put("baustein", baustein)
        val f = JSONObject()
        // Leere Felder weglassen; Werte auf 400 Zeichen kürzen.
        werte.forEach { (k, v) -> if (v.isNotBlank()) f.put(k, v.take(400)) }
        return o.put("felder", f).toString()
    }

    /** Baut den /chat-Body. */
    fun bodyChat(appKey: String, text: String, userId: String, sessionId: String): String =
        JSONObject().put("app_key", appKey).put("text", text)
            .put("session_id", sessionId).put("user_id", userId).toString()

    // --- Home-Screen-Kacheln: Daten holen ---

    /** GET /<pfad>?app_key=… → geparste JSON oder null. */
    @Suppress("BlockingMethodInNonBlockingContext")
    private fun holeKachel(pfad: String, appKey: String, basis: String): JSONObject? {
        // Shared by the mail, calendar and weather tiles. A non-200, a network error or a body
        // that is not a JSON object all give null, so callers cannot tell these apart and show
        // "kein Internet".
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$basis/$pfad?app_key=${URLEncoder.encode(appKey, "UTF-8")}").openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 9000
            }
            val t = if (conn.responseCode != 200) null else conn.inputStream.bufferedReader().use { it.readText() }
            t?.let { JSONObject(it) }
        } catch (_: Exception) { null }
        finally { try { conn?.disconnect() } catch (_: Exception) {} }
    }

    /** /mail/zaehler {ungelesen} → Anzeige-Text. */
    fun mailZaehlerParse(json: String): KachelDaten {
        // An explicit "ok":false wins and uses the server text. A missing or null "ungelesen"
        // becomes -1. Without "ok", -1 means not connected; with "ok":true it shows "—". Examples:
        // {"ungelesen":0} gives "alles gelesen" and {"ungelesen":3} gives "3 ungelesene".
        return try {
            val o = JSONObject(json)
            if (o.has("ok") && !o.optBoolean("ok", false))
                return KachelDaten(false, o.optString("text", "Noch nicht verbunden."))
            val u = if (o.isNull("ungelesen")) -1 else o.optInt("ungelesen", -1)
            if (!o.has("ok") && u < 0) KachelDaten(false, o.optString("text", "Noch nicht verbunden."))
            else KachelDaten(true, if (u < 0) "—" else if (u == 0) "alles gelesen" else "$u ungelesene")
        } catch (_: Exception) { KachelDaten(false, "kein Internet") }
    }

    /**
     * holeKachel has already parsed the JSON; it is serialised again so the string-based parser
     * can be reused.
     */
    fun mailZaehler(appKey: String, basis: String = BASIS): KachelDaten {
        val json = holeKachel("mail/zaehler", appKey, basis)
        return if (json != null) mailZaehlerParse(json.toString()) else KachelDaten(false, "kein Internet")
    }

    /** /kalender/naechster {titel, zeit} → Text "16.07. 08:45 · Termin". */
    fun kalenderNaechsterParse(json: String): KachelDaten {
        // Unlike the weather tile, a missing "ok" counts as success here. A missing titel becomes
        // "Termin", and a missing zeit leaves zeitKurz("") empty, giving " · Termin".
        return try {
            val o = JSONObject(json)
            if (o.has("ok") && !o.optBoolean("ok", false))
                return KachelDaten(false, o.optString("text", "Noch nicht verbunden."))
            val titel = if (o.isNull("titel")) "" else o.optString("titel", "")
            val zeit = if (o.isNull("zeit")) "" else o.optString("zeit", "")
            KachelDaten(true, "${zeitKurz(zeit)} · ${titel.ifBlank { "Termin" }}")
        } catch (_: Exception) { KachelDaten(false, "kein Internet") }
    }

    fun kalenderNaechster(appKey: String, basis: String = BASIS): KachelDaten {
        val json = holeKachel("kalender/naechster", appKey, basis)
        return if (json != null) kalenderNaechsterParse(json.toString()) else KachelDaten(false, "kein Internet")
    }

    /** /wetter {temperatur, beschreibung, regen_wahrscheinlichkeit} → "14,0° Wolken, Regen 40%". */
    fun wetter(appKey: String, basis: String = BASIS): KachelDaten {
        // Only a failed fetch returns early here; every parse problem is already handled inside
        // wetterParse.
        val json = holeKachel("wetter", appKey, basis) ?: return KachelDaten(false, "kein Internet")
        return try { wetterParse(json.toString()) } catch (_: Exception) { KachelDaten(false, "Wetterdaten unverständlich.") }
    }

    /**
     * Stricter than the other tiles: "ok" must be present and true, otherwise the server text or a
     * default sentence is used. A missing or null rain value and a non-numeric temperature become
     * null, so wetterText leaves those parts out.
     */
    fun wetterParse(json: String): KachelDaten {
        return try {
            val o = JSONObject(json)
            if (!o.optBoolean("ok", false))
                return KachelDaten(false, o.optString("text", "Wetter gerade nicht abrufbar."))
            val regen = if (o.has("regen_wahrscheinlichkeit") && !o.isNull("regen_wahrscheinlichkeit"))
                o.optInt("regen_wahrscheinlichkeit") else null
            val temp = o.optDouble("temperatur", Double.NaN).takeIf { !it.isNaN() }
            val beschr = o.optString("beschreibung", "")
            KachelDaten(true, wetterText(temp, beschr, regen))
        } catch (_: Exception) { KachelDaten(false, "Wetterdaten unverständlich.") }
    }

    /** "2026-07-16T08:45" → "16.07. 08:45" · sonst erste 16 Zeichen. */
    fun zeitKurz(zeit: String): String {
        // Accepts "T" or a space between date and time, ignores anything after the minutes
        // (seconds, zone) and reorders into "DD.MM. HH:MM". Input that does not match is only cut
        // to 16 characters.
        val m = Regex("""^(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2})""").find(zeit.trim())
            ?: return zeit.take(16)
        return "${m.groupValues[3]}.${m.groupValues[2]}. ${m.groupValues[4]}:${m.groupValues[5]}"
    }

    /** "14,0° Wolken, Regen 40%" — Teile optional; ganz leer → "—". */
    fun wetterText(temperatur: Double?, beschreibung: String, regen: Int?): String {
        // Trace 14.0, "Wolken", 40: "14,0°", then "14,0° Wolken", then "14,0° Wolken, Regen 40%".
        // With no temperature or description, ", Regen 40%" loses its prefix and becomes "Regen
        // 40%". A rain value of 0 or below is left out.
        if (temperatur == null && beschreibung.isBlank() && regen == null) return "—"
        // Locale.GERMANY gives a decimal comma and one decimal place.
        var s = if (temperatur != null) String.format(Locale.GERMANY, "%.1f°", temperatur) else ""
        if (beschreibung.isNotBlank()) s = "$s $beschreibung".trim()
        val mitRegen = if (regen != null && regen > 0) "${s.trimEnd()}, Regen $regen%".removePrefix(", ") else s
        return mitRegen.trimEnd(',').ifBlank { "—" }
    }

    /**
     * Same one-decimal German format as wetterText, e.g. 21.5 becomes "21,5°"; "?" marks a missing
     * reading.
     */
    fun grad(w: Double?): String =
        if (w == null) "?"
        else String.format(Locale.GERMANY, "%.1f°", w)

    /** Holt den Verbindungsstatus je Baustein. */
    fun holeStatus(appKey: String, basis: String = BASIS): List<Zustand> {
        // A non-200 passes "" to parseStatus, which yields an empty list, so an empty result can
        // mean either "nothing reported" or "request failed".
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$basis/verbindungen?app_key=${URLEncoder.encode(appKey, "UTF-8")}")
                .openConnection() as HttpURLConnection).apply { connectTimeout = 6000; readTimeout = 8000 }
            val t = if (conn.responseCode != 200) "" else conn.inputStream.bufferedReader().use { it.readText() }
            parseStatus(t)
        } catch (_: Exception) { emptyList() } finally { try { conn?.disconnect() } catch (_: Exception) {} }
    }

    /** Schickt die Formular-Werte eines Bausteins an POST /verbinden. */
    fun verbinden(appKey: String, baustein: String, werte: Map<String, String>, basis: String = BASIS): Pair<Boolean, String> {
        // Longer timeouts than the read-only calls. A non-2xx reply is turned into a spoken
        // sentence from its body and status code by menschlicherFehler.
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$basis/verbinden").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 15000; readTimeout = 25000
                doOutput = true; setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(bodyVerbinden(appKey, baustein, werte).toByteArray()) }
            }
            val code = conn.responseCode
            val t = (if (code in 200..299) conn.inputStream else conn.errorStream)
                        ?.bufferedReader()?.use { it.readText() } ?: ""
            if (code in 200..299) parseAntwort(t) else Pair(false, menschlicherFehler(t, code))
        } catch (_: Exception) {
            Pair(false, "Nicht verbunden - prüfe Internet und versuch es gleich nochmal.")
        } finally { try { conn?.disconnect() } catch (_: Exception) {} }
    }

    /** Chat mit MIRA: POST /chat, Body aus [bodyChat]. Netz/Fehler oder leere Antwort → null. */
    fun chat(appKey: String, text: String, userId: String, sessionId: String,
             basis: String = BASIS): String? = chatVoll(appKey, text, userId, sessionId, basis)?.first

    /** Wie [chat], bringt aber das tts_audio mit. */
    fun chatVoll(appKey: String, text: String, userId: String, sessionId: String,
                 basis: String = BASIS): Pair<String, String?>? {
        // Longest read timeout in the object, 45 s. A non-2xx reply or a reply without text gives
        // null, and the error body is read but not used; chat keeps only the text from this
        // result.
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$basis/chat").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 8000; readTimeout = 45000
                doOutput = true; setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(bodyChat(appKey, text, userId, sessionId).toByteArray()) }
            }
            val code = conn.responseCode
            val t = (if (code in 200..299) conn.inputStream else conn.errorStream)
                        ?.bufferedReader()?.use { it.readText() } ?: ""
            if (code in 200..299) parseChatVoll(t).takeIf { it.first.isNotBlank() } else null
        } catch (_: Exception) { null } finally { try { conn?.disconnect() } catch (_: Exception) {} }
    }

    /** Sprechsatz für einen Server-Fehler: der "text" des Backends, sonst bei 401/403
     *  "Schlüssel prüfen", sonst ein Standardsatz. */
    fun menschlicherFehler(roh: String, code: Int): String {
        // The server's "text" always wins; for example a 401 with {"text":"X"} gives "X". A body
        // that is not JSON, such as the "" from a missing error stream, falls back to the code:
        // 401 or 403 gives the key hint, anything else the standard sentence.
        val standard = "Das hat gerade nicht geklappt - gleich nochmal versuchen."
        val schluessel = "Dein persönlicher Schlüssel passt nicht - unter dem Zahnrad prüfen."
        return try {
            val text = JSONObject(roh).optString("text", "")
            when {
                text.isNotBlank() -> text
                code == 401 || code == 403 -> schluessel
                else -> standard
            }
        } catch (_: Exception) {
            if (code == 401 || code == 403) schluessel else standard
        }
    }

    /** Kachel-Anzeige: Erfolg/Misserfolg + Text. */
    data class KachelDaten(val ok: Boolean, val wert: String)
}
