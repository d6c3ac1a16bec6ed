// Stand-in for the station server ("Gemma" back end at the app's `server_url`), not part of the
// app: its language model and the services behind it (calendar, mail, weather, tado, Spotify
// Connect) can't be had here. Plain http on 127.0.0.1, port 0; tests point Store "server_url" at
// [StationServer.starte]'s URL and "token" at [StationServer.token]. It answers every ApiClient
// action from the state it holds below and changes it; GET answers 400 and a wrong token 403,
// as Diagnostics.pingServer expects. An offered [update] is announced by update_info and its APK
// served at GET /update.apk.
package de.melrivia.kayhermes.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.time.LocalDate
import java.time.ZonedDateTime

class StationServer(val token: String = "stand-in-token") : Dispatcher() {

    private val server = MockWebServer().also { it.dispatcher = this }
    private val gestartet = System.currentTimeMillis()

    // ---- Zustand ----
    private var naechsteId = 1L
    /** Termine: id, titel, ort, tag, zeit, ganztaegig, wiederholend (woechentlich), ausnahmen. */
    val termine = mutableListOf<JSONObject>()
    val mails = mutableListOf(
        mail("m1", "Anna", "anna@example.org", "Grillen am Samstag", "Hast du Samstag Zeit? Wir grillen ab 18 Uhr."),
        mail("m2", "Stadtwerke", "info@stadtwerke.example", "Ihre Abrechnung", "Ihre Jahresabrechnung liegt bereit."),
    )
    var wetter = JSONObject().put("temp", "14").put("text", "wolkig")
    /** Heizzonen mit Soll nach Zeitplan ("plan"). */
    val zonen = mutableListOf(
        zone("Wohnzimmer", 20.6, 20.0, 48), zone("Schlafzimmer", 18.2, 18.0, 52),
        JSONObject().put("name", "Warmwasser").put("power", "ON").put("soll", 50.0).put("plan", 50.0).put("overlay", false),
    )
    var spotifyVerbunden = true
    val spotifyGeraete = mutableListOf(geraet("k1", "Küche", "Speaker", 40), geraet("w1", "Wohnzimmer", "TV", 25))
    var spotifyAktiv = "k1"
    /**
     * A fixed catalogue of three tracks and one playlist. Search, play and next/prev reach only
     * these, unlike Spotify's full catalogue.
     */
    val katalog = listOf(
        titel("spotify:track:1", "Bohemian Rhapsody", "Queen", 354_000),
        titel("spotify:track:2", "Yellow", "Coldplay", 269_000),
        titel("spotify:track:3", "Hallelujah", "Jeff Buckley", 413_000),
        titel("spotify:playlist:9", "Sonntagmorgen", "", 0),
    )
    var spotifyTitel = -1
    var spotifySpielt = false
    private var spotifySeit = 0L
    /** Offene Durchsage (id, text) und die quittierten ids. */
    var durchsage: JSONObject? = null
    val quittiert = mutableListOf<String>()
    /** Fernschalter, die das Cockpit mitbekommt ("restart" nur einmal). */
    val schalter = JSONObject().put("echo_aec", false).put("live_modus", false).put("stimm_check", false)
    private val warteschlange = mutableMapOf<String, String>()
    private var naechsteQueue = 1
    /** Serverstand: Dienste (name, ok), Wächter (name, status, zeit), Zertifikate (name, tage). */
    val dienste = mutableListOf(JSONObject().put("name", "station").put("ok", true))
    val waechter = mutableListOf(JSONObject().put("name", "backup").put("status", "gruen").put("zeit", "03:10"))
    val zertifikate = mutableListOf(JSONObject().put("name", "station.example").put("tage", 40))
    var config: JSONObject? = null
    var configStand = 0L
    /** Angebotenes Update: Versionscode, Versionsname und die APK; null = keins. */
    var update: Triple<Int, String, ByteArray>? = null

    fun starte(): String {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/alexa/api.php").toString()
    }

    fun stoppe() = server.shutdown()

    /** Die eingegangenen Anfragen in Reihenfolge (zum Pruefen des Drahtformats). */
    fun anfrage(): RecordedRequest = server.takeRequest()

    override fun dispatch(request: RecordedRequest): MockResponse {
        update?.takeIf { request.method == "GET" && request.requestUrl?.encodedPath == "/update.apk" }
            ?.let { return MockResponse().setBody(okio.Buffer().write(it.third)) }
        // Every satz clip is the same half-second 440 Hz tone, whatever sentence its URL was
        // handed out for.
        if (request.path.orEmpty().startsWith("/audio/")) { satzAbrufe++; return MockResponse().setBody(okio.Buffer().write(wav())) }
        if (request.method != "POST") return antwort(400, JSONObject().put("fehler", "nur POST"))
        if (request.getHeader("X-HERMES-TOKEN") != token) return antwort(403, JSONObject().put("fehler", "token"))
        val b = try { JSONObject(request.body.clone().readUtf8()) } catch (e: Exception) {
            return antwort(400, JSONObject().put("fehler", "kein JSON"))
        }
        val o = synchronized(this) { if (b.has("action")) aktion(b.getString("action"), b) else sprich(b.optString("text")) }
        if (o != null && b.optBoolean("stream")) return strom(o)
        return if (o == null) antwort(400, JSONObject().put("ok", false).put("fehler", "unbekannte aktion")) else antwort(200, o)
    }

    /** Abgerufene Satz-Clips. */
    @Volatile var satzAbrufe = 0

    /** Sprachbefehl der Station mit "stream": je Satz Teilantwort und Satz-Audio, zuletzt die Antwort (NDJSON). */
    private fun strom(o: JSONObject): MockResponse {
        val saetze = o.optString("speech").split(Regex("(?<=[.?!])\\s+")).filter { it.isNotBlank() }
        val zeilen = if (o.has("queue_id")) emptyList() else saetze.indices.flatMap { i -> listOf(
            JSONObject().put("delta", saetze.take(i + 1).joinToString(" ")),
            JSONObject().put("satz_url", server.url("/audio/${System.nanoTime()}.wav").toString())) }
        return MockResponse().setBody((zeilen + o.put("weg", "stream")).joinToString("\n"))
    }

    /** Ein halbe Sekunde Sinuston, 16 kHz mono WAV. */
    private fun wav(): ByteArray {
        val n = 8000
        val b = okio.Buffer().writeUtf8("RIFF").writeIntLe(36 + 2 * n).writeUtf8("WAVEfmt ").writeIntLe(16).writeShortLe(1)
            .writeShortLe(1).writeIntLe(16000).writeIntLe(32000).writeShortLe(2).writeShortLe(16).writeUtf8("data").writeIntLe(2 * n)
        for (i in 0 until n) b.writeShortLe((8000 * Math.sin(i * 2 * Math.PI * 440 / 16000)).toInt())
        return b.readByteArray()
    }

    private fun antwort(code: Int, o: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun aktion(a: String, b: JSONObject): JSONObject? = when {
        a == "termine" -> JSONObject().put("termine", JSONArray(terminListe(LocalDate.now(), b.optInt("tage", 30))))
        a == "termin_anlegen" || (a == "termin_speichern" && !b.has("id")) -> {
            val t = JSONObject().put("id", naechsteId++).put("ort", "").put("wiederholend", false).put("ausnahmen", JSONArray())
            terminFelder(t, b)
            termine += t
            JSONObject().put("ok", true).put("id", t.getLong("id"))
        }
        a == "termin_aendern" || a == "termin_speichern" ->
            termin(b)?.let { terminFelder(it, b); JSONObject().put("ok", true) }
        a == "termin_loeschen" -> termin(b)?.let { t ->
            if (b.has("occ")) t.getJSONArray("ausnahmen").put(b.getString("occ")) else termine.remove(t)
            JSONObject().put("ok", true)
        }
        a == "mails" -> JSONObject().put("modus", "ungelesen")
            .put("mails", JSONArray(mails.filter { it.optBoolean("ungelesen") }.take(b.optInt("anzahl", 20))))
        a == "mail" -> mails.firstOrNull { it.optString("id") == b.optString("id") }
            ?.let { JSONObject(it.put("ungelesen", false).toString()) }
        // Only temp and text follow [wetter]. The three forecast days are fixed: the day after
        // today is always rain at 70 %, and the other two are sunny.
        a == "wetter" -> JSONObject(wetter.toString()).put("tage", JSONArray((0..2).map { i ->
            JSONObject().put("datum", LocalDate.now().plusDays(i.toLong()).toString()).put("max", "${18 + i}")
                .put("min", "${9 + i}").put("text", if (i == 1) "Regen" else "sonnig").put("regen", if (i == 1) 70 else 10)
        }))
        a == "server" -> serverStand()
        a == "dashboard" -> dashboard()
        a == "durchsage_ok" -> JSONObject().put("ok", true).also {
            quittiert += b.optString("id")
            if (durchsage?.optString("id") == b.optString("id")) durchsage = null
        }
        a == "queue_result" -> JSONObject().put("fertig", b.optString("id") in warteschlange)
            .put("speech", warteschlange.remove(b.optString("id")).orEmpty())
        a == "config_get" -> JSONObject().put("ok", true).put("config", config ?: JSONObject.NULL).put("updated_at", configStand)
        a == "config_set" -> {
            config = b.optJSONObject("config")
            configStand = maxOf(configStand + 1, System.currentTimeMillis() / 1000)
            JSONObject().put("ok", true).put("updated_at", configStand)
        }
        a == "update_info" -> update?.let { (code, name) -> JSONObject().put("version_code", code).put("version_name", name)
            .put("apk_url", server.url("/update.apk").toString()) } ?: JSONObject().put("version_code", 0)
        a.startsWith("tado_") -> tado(a, b)
        a.startsWith("spotify_") -> spotify(a, b)
        else -> null
    }

    // ---- Termine ----

    private fun termin(b: JSONObject) = termine.firstOrNull { it.getLong("id") == b.optLong("id") }

    private fun terminFelder(t: JSONObject, b: JSONObject) {
        for (k in listOf("titel", "tag", "zeit", "ganztaegig", "ort", "wiederholend")) if (b.has(k)) t.put(k, b.get(k))
    }

    /** Termine von [heute] an fuer [tage] Tage; woechentliche Serien je Vorkommen, ohne Ausnahmen. */
    private fun terminListe(heute: LocalDate, tage: Int): List<JSONObject> {
        val bis = heute.plusDays(tage.toLong())
        return termine.flatMap { t ->
            val start = LocalDate.parse(t.getString("tag"))
            val ausnahmen = t.getJSONArray("ausnahmen").let { a -> (0 until a.length()).map { a.getString(it) } }
            generateSequence(start) { if (t.optBoolean("wiederholend")) it.plusWeeks(1) else null }
                .takeWhile { !it.isAfter(bis) }
                .filter { !it.isBefore(heute) && it.toString() !in ausnahmen }
                .map { JSONObject(t.toString()).put("tag", it.toString()).apply { remove("ausnahmen") } }.toList()
        }.sortedBy { it.getString("tag") + it.optString("zeit") }
    }

    // ---- tado ----

    private fun tado(a: String, b: JSONObject): JSONObject {
        if (a == "tado_status") return JSONObject().put("ok", true).put("zonen", JSONArray(zonen.map { z ->
            JSONObject(z.toString()).apply { remove("plan") } }))
        val z = zonen.firstOrNull { it.getString("name").equals(b.optString("zone"), true) }
            ?: return JSONObject().put("ok", false).put("text", "Zone ${b.optString("zone")} gibt es nicht")
        when (a) {
            "tado_set" -> z.put("soll", b.getDouble("grad")).put("power", "ON").put("overlay", true).put("modus", "HEATING")
            "tado_auto" -> z.put("soll", z.getDouble("plan")).put("power", "ON").put("overlay", false)
            "tado_off" -> z.put("soll", JSONObject.NULL).put("power", "OFF").put("overlay", true).put("modus", "OFF")
            else -> return JSONObject().put("ok", false).put("fehler", "unbekannt")
        }
        return JSONObject().put("ok", true).put("text", "${z.getString("name")}: ${z.opt("soll")}")
    }

    // ---- Spotify ----

    private fun aktivesGeraet() = spotifyGeraete.firstOrNull { it.getString("id") == spotifyAktiv }
    private fun aktuell() = katalog.getOrNull(spotifyTitel)

    /**
     * Position counts from the last spiele call and is not capped at dauer_ms. Pausing drops it to
     * 0, while Spotify keeps the paused position.
     */
    private fun position() = if (spotifySpielt) System.currentTimeMillis() - spotifySeit else 0L

    private fun spotify(a: String, b: JSONObject): JSONObject? {
        val namen = JSONArray(spotifyGeraete.map { it.getString("name") })
        // spotify_status gives ablauf_min as a countdown from 60 to 1 that restarts every hour
        // since the stub started. No token expires behind it.
        when (a) {
            "spotify_status" -> return JSONObject().put("verbunden", spotifyVerbunden)
                .put("ablauf_min", 60 - ((System.currentTimeMillis() - gestartet) / 60_000) % 60)
            "spotify_geraete" -> return JSONObject().put("geraete", JSONArray(spotifyGeraete.map {
                JSONObject(it.toString()).put("aktiv", it.getString("id") == spotifyAktiv) }))
                .put("aktiv", spotifyAktiv).put("zuletzt_id", spotifyAktiv)
            "spotify_now" -> return JSONObject().put("verbunden", spotifyVerbunden).put("titel", aktuell()?.getString("titel") ?: "")
                .put("kuenstler", aktuell()?.getString("kuenstler") ?: "").put("geraet", aktivesGeraet()?.getString("name") ?: "")
                .put("is_playing", spotifySpielt).put("position_ms", position())
                .put("dauer_ms", aktuell()?.getLong("dauer_ms") ?: 0L).put("cover", "")
            "spotify_suche" -> return suche(b.optString("suche"), b.optBoolean("playlist"))?.let { JSONObject(it.toString()).apply { remove("dauer_ms") } } ?: JSONObject()
        }
        if (!spotifyVerbunden) return JSONObject().put("ok", false).put("fehler", "nicht verbunden")
        val wunsch = b.optString("geraet")
        val ziel = when {
            b.optString("id").isNotEmpty() -> spotifyGeraete.firstOrNull { it.getString("id") == b.getString("id") }
            wunsch.isNotBlank() -> spotifyGeraete.firstOrNull { it.getString("name").equals(wunsch.trim(), true) }
            else -> aktivesGeraet()
        } ?: return JSONObject().put("ok", false).put("fehler", "geraet nicht gefunden").put("geraete", namen)
        when (a) {
            "spotify_spiel", "spotify_play" -> {
                val t = if (b.optString("suche").isBlank()) aktuell() else suche(b.getString("suche"), b.optBoolean("playlist"))
                t ?: return JSONObject().put("ok", false).put("fehler", "nichts gefunden")
                spotifyTitel = katalog.indexOf(t); spotifyAktiv = ziel.getString("id"); spiele(true)
            }
            "spotify_wechsel" -> { spotifyAktiv = ziel.getString("id"); spiele(spotifyTitel >= 0) }
            "spotify_pause" -> spiele(false)
            "spotify_resume" -> spiele(spotifyTitel >= 0)
            "spotify_next", "spotify_prev" -> {
                val n = katalog.count { it.getString("uri").startsWith("spotify:track:") }
                spotifyTitel = (maxOf(spotifyTitel, 0) + (if (a == "spotify_next") 1 else n - 1)) % n
                spiele(true)
            }
            "spotify_volume" -> {
                val alt = ziel.getInt("lautstaerke")
                val neu = if (b.optInt("prozent", -1) >= 0) b.getInt("prozent") else alt + 10 * b.optInt("richtung")
                ziel.put("lautstaerke", neu.coerceIn(0, 100))
                return JSONObject().put("ok", true).put("volumen", ziel.getInt("lautstaerke")).put("geraet", ziel.getString("name"))
            }
            else -> return null
        }
        val geraetName = aktivesGeraet()?.getString("name") ?: ""
        return JSONObject().put("ok", true).put("is_playing", spotifySpielt).put("titel", aktuell()?.getString("titel") ?: "")
            .put("kuenstler", aktuell()?.getString("kuenstler") ?: "").put("geraet", geraetName)
            .put("text", "${aktuell()?.getString("titel") ?: "Spotify"} auf $geraetName")
    }

    private fun spiele(an: Boolean) { spotifySpielt = an; spotifySeit = System.currentTimeMillis() }

    /** Bester Treffer: Titel oder Kuenstler enthaelt das gesuchte Wort; playlist sucht nur Playlists. */
    private fun suche(s: String, playlist: Boolean): JSONObject? {
        val worte = s.lowercase().split(Regex("\\W+")).filter { it.length > 2 }
        return katalog.filter { it.getString("uri").contains(":playlist:") == playlist }
            .maxByOrNull { t -> worte.count { w -> (t.getString("titel") + " " + t.getString("kuenstler")).lowercase().contains(w) } }
            ?.takeIf { t -> worte.any { w -> (t.getString("titel") + " " + t.getString("kuenstler")).lowercase().contains(w) } }
    }

    // ---- Server, Cockpit, Sprachbefehl ----

    private fun serverStand(): JSONObject {
        // Disk, memory and uptime are those of the JVM and machine running the test, not of a
        // station.
        val platte = File("/")
        val rt = Runtime.getRuntime()
        return JSONObject()
            .put("platte", JSONObject().put("prozent", 100 - platte.usableSpace * 100 / platte.totalSpace)
                .put("frei_gb", platte.usableSpace shr 30).put("gesamt_gb", platte.totalSpace shr 30))
            .put("ram", JSONObject().put("prozent", (rt.totalMemory() - rt.freeMemory()) * 100 / rt.maxMemory()))
            .put("uptime", "${(System.currentTimeMillis() - gestartet) / 60_000} Minuten")
            .put("dienste", JSONArray(dienste)).put("waechter", JSONArray(waechter)).put("zertifikate", JSONArray(zertifikate))
    }

    private fun dashboard(): JSONObject {
        val heute = terminListe(LocalDate.now(), 0)
        val panels = JSONArray()
            .put(panel("wetter", wetter.getString("text"), "${wetter.getString("temp")}°", "gruen"))
            .put(panel("termine", listOf("Heute", "Morgen").mapIndexed { i, tag -> "$tag: " + terminListe(LocalDate.now().plusDays(i.toLong()), 0)
                .joinToString(", ") { "${it.optString("zeit")} ${it.getString("titel")}".trim() }.ifEmpty { "nichts" } }.joinToString("\n"), "${heute.size}", "gruen"))
            .put(panel("musik", aktuell()?.getString("titel") ?: "", if (spotifySpielt) "▶" else "", "gruen"))
            .put(panel("tado", zonen.joinToString("\n") { "${it.getString("name")}: ${it.opt("soll")}" }, "", "gruen"))
            .put(panel("mail", "", "${mails.count { it.optBoolean("ungelesen") }}", "gruen"))
            .put(panel("server", dienste.joinToString("\n") { "${it.getString("name")}: ${if (it.optBoolean("ok")) "ok" else "fehler"}" }, "", "gruen"))
            .put(panel("watchdog", waechter.joinToString("\n") { "${it.getString("name")}: ${it.getString("status").uppercase()} ${it.optString("zeit")}" }, "", "gruen"))
            .put(panel("cert", zertifikate.joinToString("\n") { "${it.getString("name")}: ${it.getInt("tage")} Tage" }, "", "gruen"))
        val o = JSONObject(schalter.toString()).put("panels", panels)
        schalter.remove("restart")   // ein Befehl, kein Zustand
        durchsage?.let { o.put("durchsage", it) }
        return o
    }

    /** Freier Sprachbefehl: Antwort aus dem Zustand; "recherchiere …" geht in die Warteschlange. */
    private fun sprich(text: String): JSONObject {
        val t = text.lowercase()
        if (t.startsWith("recherchiere")) {
            val id = "q${naechsteQueue++}"
            // No research is ever done. The queued answer is always this fixed sentence about
            // whatever follows the first word.
            warteschlange[id] = "Zu ${text.substringAfter(' ').trim()} habe ich nichts Neues gefunden."
            return JSONObject().put("speech", "Ich schaue nach.").put("queue_id", id)
        }
        // Keyword matching, in this order, stands in for the language model. A text naming both a
        // Termin and the Wetter gets only the calendar answer.
        val speech = when {
            "termin" in t -> terminListe(LocalDate.now(), 0).let { h ->
                if (h.isEmpty()) "Heute hast du keine Termine."
                else "Heute: " + h.joinToString(", ") { "${it.optString("zeit")} ${it.getString("titel")}".trim() } + "."
            }
            "wetter" in t -> "Es sind ${wetter.getString("temp")} Grad, ${wetter.getString("text")}."
            "mail" in t -> "Du hast ${mails.count { it.optBoolean("ungelesen") }} ungelesene Mails."
            "heizung" in t -> zonen.joinToString(", ") { "${it.getString("name")} ${it.opt("soll")} Grad" } + "."
            else -> "Dazu weiß ich nichts: $text"
        }
        return JSONObject().put("speech", speech)
    }

    private companion object {
        fun mail(id: String, von: String, adresse: String, betreff: String, text: String) = JSONObject().put("id", id)
            .put("von", von).put("adresse", adresse).put("betreff", betreff).put("ungelesen", true).put("text", text)
            .put("datum", ZonedDateTime.now().withNano(0).toOffsetDateTime().toString())
        fun zone(name: String, ist: Double, soll: Double, feuchte: Int) = JSONObject().put("name", name).put("ist", ist)
            .put("soll", soll).put("plan", soll).put("feuchte", feuchte).put("power", "ON").put("modus", "HEATING").put("overlay", false)
        fun geraet(id: String, name: String, typ: String, laut: Int) =
            JSONObject().put("id", id).put("name", name).put("typ", typ).put("lautstaerke", laut)
        fun titel(uri: String, titel: String, kuenstler: String, dauer: Long) =
            JSONObject().put("uri", uri).put("titel", titel).put("kuenstler", kuenstler).put("dauer_ms", dauer)
        fun panel(id: String, lines: String, big: String, status: String) =
            JSONObject().put("id", id).put("lines", lines).put("big", big).put("status", status)
    }
}
