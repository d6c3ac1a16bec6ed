package de.melrivia.kayhermes

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Alle Aufrufe an den Station-Server: POST an die `server_url` mit Token im Kopf
 * `X-HERMES-TOKEN` (wie Diagnostics.pingServer) und dem JSON-Koerper
 * `{"action":…,"phone":<Geraete-ID>, …}`. BLOCKIEREND - nie auf dem Main-Thread aufrufen.
 * Ausfall (kein Netz, HTTP-Fehler, kaputtes JSON) liefert null; tado und Spotify liefern
 * statt null ein Ergebnis mit `fehler = "netz"` und werfen nie.
 */
object ApiClient {

    data class SpotifyAktion(
        val ok: Boolean,
        val isPlaying: Boolean = false,
        val titel: String = "",
        val kuenstler: String = "",
        val geraet: String = "",
        val fehler: String = "",   // "netz" = keine Antwort vom Server
        val geraete: List<String> = emptyList(),
        val http: Int = 0,
        val volumen: Int = 0,
        val text: String = "",
    )

    data class SpotifyNow(
        val verbunden: Boolean,
        val titel: String,
        val kuenstler: String,
        val geraet: String,
        val laeuft: Boolean,
        val positionMs: Long,
        val dauerMs: Long,
        val cover: String,
    )

    data class SpotifyStatus(val verbunden: Boolean, val ablaufMin: Int)

    data class SpotifyTreffer(val uri: String, val titel: String, val kuenstler: String)

    data class QueueResult(val fertig: Boolean, val speech: String, val audioUrl: String?)

    /** HTTP-Code (-1 = keine Antwort) und der JSON-Koerper, falls lesbar. */
    private class Antwort(val http: Int, val json: JSONObject?) {
        val ok get() = http in 200..299 && json != null
    }

    fun geraetId(ctx: Context): String = Store.geraetId(ctx)

    /** POST an den Station-Server mit JSON-Koerper und Token. */
    private fun verbindung(server: String, token: String, leseMs: Int): HttpURLConnection =
        (URL(server).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = leseMs
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-HERMES-TOKEN", token)
        }

    private fun post(server: String, token: String, action: String, phone: String, felder: JSONObject = JSONObject()): Antwort = try {
        val c = verbindung(server, token, 15000)
        val body = felder.put("action", action).put("phone", phone)
        c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = c.responseCode
        val text = (if (code in 200..299) c.inputStream else c.errorStream)
            ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        Antwort(code, runCatching { JSONObject(text) }.getOrNull())
    } catch (e: Exception) {
        Antwort(-1, null)
    }

    /** Nur die Erfolgsantwort, sonst null. */
    private fun json(server: String, token: String, action: String, phone: String, felder: JSONObject = JSONObject()): JSONObject? =
        post(server, token, action, phone, felder).let { if (it.ok) it.json else null }

    /** Fehlerobjekt wie es TadoLogik/KachelSheets lesen: ok=false, fehler "netz" ohne Antwort. */
    private fun fehlerObjekt(a: Antwort): JSONObject = (a.json ?: JSONObject()).put("ok", false).apply {
        if (optString("fehler").isEmpty()) put("fehler", if (a.http == -1) "netz" else "HTTP ${a.http}")
    }

    fun tado(server: String, token: String, op: String, zone: String = "", wert: Double? = null, geraetId: String = ""): JSONObject {
        val a = post(server, token, op, geraetId, JSONObject().put("zone", zone).put("grad", wert))
        return if (a.ok) a.json!! else fehlerObjekt(a)
    }

    fun spotifyAktion(
        server: String, token: String, op: String, suche: String = "", geraet: String = "",
        playlist: Boolean = false, phone: String = "", gemischt: Boolean = false,
        prozent: Int = -1, richtung: Int = 0, id: String = "",
    ): SpotifyAktion {
        val a = post(server, token, op, phone, JSONObject().put("suche", suche).put("geraet", geraet)
            .put("playlist", playlist).put("gemischt", gemischt).put("prozent", prozent)
            .put("richtung", richtung).put("id", id))
        val o = if (a.ok) a.json!! else fehlerObjekt(a)
        val namen = o.optJSONArray("geraete") ?: JSONArray()
        return SpotifyAktion(
            ok = a.ok && o.optBoolean("ok"), isPlaying = o.optBoolean("is_playing"),
            titel = o.optString("titel"), kuenstler = o.optString("kuenstler"), geraet = o.optString("geraet"),
            fehler = o.optString("fehler"), geraete = (0 until namen.length()).map { namen.optString(it) },
            http = a.http, volumen = o.optInt("volumen"), text = o.optString("text"),
        )
    }

    /** KachelSheets nennt die Geraete-ID `geraetId`, Music `phone`: beide gehen als `phone` hinaus. */
    fun spotifyAktion(server: String, token: String, op: String, geraetId: String, id: String = "") =
        spotifyAktion(server, token, op, phone = geraetId, id = id)

    fun spotifyNow(server: String, token: String, phone: String = ""): SpotifyNow? =
        json(server, token, "spotify_now", phone)?.let {
            SpotifyNow(it.optBoolean("verbunden"), it.optString("titel"), it.optString("kuenstler"),
                it.optString("geraet"), it.optBoolean("is_playing"), it.optLong("position_ms"),
                it.optLong("dauer_ms"), it.optString("cover"))
        }

    fun spotifyStatus(server: String, token: String, geraetId: String): SpotifyStatus? =
        json(server, token, "spotify_status", geraetId)?.let {
            SpotifyStatus(it.optBoolean("verbunden"), it.optInt("ablauf_min"))
        }

    fun spotifyGeraete(server: String, token: String, geraetId: String): JSONObject? =
        json(server, token, "spotify_geraete", geraetId)

    /** null = kein Treffer (oder Server weg). */
    fun spotifySuche(server: String, token: String, suche: String, playlist: Boolean, geraetId: String): SpotifyTreffer? =
        json(server, token, "spotify_suche", geraetId, JSONObject().put("suche", suche).put("playlist", playlist))
            ?.takeIf { it.optString("uri").isNotEmpty() }
            ?.let { SpotifyTreffer(it.optString("uri"), it.optString("titel"), it.optString("kuenstler")) }

    fun terminListe(server: String, token: String, tage: Int, geraetId: String): JSONObject? =
        json(server, token, "termine", geraetId, JSONObject().put("tage", tage))

    fun terminAnlegen(server: String, token: String, titel: String, tag: String, zeit: String, ganztaegig: Boolean, geraetId: String): JSONObject? =
        json(server, token, "termin_anlegen", geraetId, JSONObject().put("titel", titel).put("tag", tag)
            .put("zeit", zeit).put("ganztaegig", ganztaegig))

    /** [body]: id, titel, tag, zeit, ganztaegig. */
    fun terminAendern(server: String, token: String, body: JSONObject, geraetId: String): JSONObject? =
        json(server, token, "termin_aendern", geraetId, JSONObject(body.toString()))

    /** [body]: id, mit occ ("JJJJ-MM-TT") nur dieses eine Vorkommen. */
    fun terminLoeschen(server: String, token: String, body: JSONObject, geraetId: String): JSONObject? =
        json(server, token, "termin_loeschen", geraetId, JSONObject(body.toString()))

    /** [body]: titel, tag, zeit, ganztaegig; mit id wird geaendert, sonst angelegt. */
    fun terminSpeichern(server: String, token: String, body: JSONObject, geraetId: String): JSONObject? =
        json(server, token, "termin_speichern", geraetId, JSONObject(body.toString()))

    fun mailListe(server: String, token: String, anzahl: Int, geraetId: String): JSONObject? =
        json(server, token, "mails", geraetId, JSONObject().put("anzahl", anzahl))

    fun mailLesen(server: String, token: String, id: String, geraetId: String): JSONObject? =
        json(server, token, "mail", geraetId, JSONObject().put("id", id))

    fun wetterVoll(server: String, token: String, geraetId: String): JSONObject? =
        json(server, token, "wetter", geraetId)

    fun serverDetail(server: String, token: String, geraetId: String): JSONObject? =
        json(server, token, "server", geraetId)

    /** Die Cockpit-Panels; leer bei jedem Ausfall. [antwort] bekommt den HTTP-Code (-1 = keine
     *  Antwort) und die ganze Antwort samt Fernschaltern und Durchsage. */
    fun dashboard(server: String, token: String, geraetId: String, antwort: (Int, JSONObject?) -> Unit = { _, _ -> }): List<MiraPanel> =
        post(server, token, "dashboard", geraetId).also { antwort(it.http, it.json) }
            .let { if (it.ok) MiraKachelQuelle.parse(it.json.toString()) else emptyList() }

    /** Quittiert eine gespielte Durchsage; wirft nie (laeuft in einem nackten Thread). */
    fun durchsageOk(server: String, token: String, id: String) {
        post(server, token, "durchsage_ok", "", JSONObject().put("id", id))
    }

    fun queueResult(server: String, token: String, id: String, geraetId: String): QueueResult? =
        json(server, token, "queue_result", geraetId, JSONObject().put("id", id))?.let {
            QueueResult(it.optBoolean("fertig"), it.optString("speech"), it.optString("audio_url").ifEmpty { null })
        }

    /** Server-Stand der Konfiguration und sein updated_at; null = kein Server-Stand. */
    fun configLaden(server: String, token: String, geraetId: String): Pair<JSONObject?, Long>? =
        json(server, token, "config_get", geraetId)?.let { it.optJSONObject("config") to it.optLong("updated_at") }

    /** Speichert die Konfiguration; liefert den updated_at des Servers, null = nicht erreichbar. */
    fun configSpeichern(server: String, token: String, configJson: String, geraetId: String): Long? =
        json(server, token, "config_set", geraetId, JSONObject().put("config", JSONObject(configJson)))
            ?.takeIf { it.has("updated_at") }?.optLong("updated_at")

    /** Update-Angebot des Servers ({version_code, version_name, apk_url}); null = nicht erreichbar. */
    fun updateInfo(server: String, token: String, geraetId: String): JSONObject? =
        json(server, token, "update_info", geraetId)

    /** Antwort auf einen Sprachbefehl; mit [queueId] kommt das Ergebnis später über [queueResult]. */
    class SprachAntwort(val speech: String, val audioUrl: String?, val queueId: String?, val weg: String)

    /**
     * Sprachbefehl der Station (POST `{"text","phone","stream":true[,"wav"]}`). Die Antwort ist ein
     * Zeilenstrom (NDJSON): `delta` (Teilantwort bis hier), `satz_url` (Audio eines Satzes), `status`,
     * zuletzt `speech`, `audio_url`, `queue_id`, `weg`. null ohne verwertbare Antwort.
     */
    fun sprachBefehl(
        server: String, token: String, text: String, geraetId: String, wav: ByteArray?,
        onDelta: (String) -> Unit, onSatz: (String) -> Unit, onStatus: (String) -> Unit, log: (String) -> Unit,
    ): SprachAntwort? {
        val body = JSONObject().put("text", text).put("phone", geraetId).put("stream", true)
        if (wav != null) body.put("wav", android.util.Base64.encodeToString(wav, android.util.Base64.NO_WRAP))
        val conn = verbindung(server, token, 30000)
        return try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            if (conn.responseCode !in 200..299) { log("befehl: HTTP ${conn.responseCode}"); return null }
            var ende: JSONObject? = null
            conn.inputStream.bufferedReader().forEachLine { z ->
                if (z.isBlank()) return@forEachLine
                val o = JSONObject(z)
                when {
                    o.has("delta") -> onDelta(o.getString("delta"))
                    o.has("satz_url") -> { log("satz: ${o.getString("satz_url").substringAfterLast('/')}"); onSatz(o.getString("satz_url")) }
                    o.has("status") -> onStatus(o.getString("status"))
                    else -> ende = o
                }
            }
            ende?.let { SprachAntwort(it.optString("speech"), it.optString("audio_url").ifBlank { null },
                it.optString("queue_id").ifBlank { null }, it.optString("weg")) }
        } catch (e: Exception) {
            log("befehl: ${e.javaClass.simpleName}"); null
        } finally { conn.disconnect() }
    }
}
