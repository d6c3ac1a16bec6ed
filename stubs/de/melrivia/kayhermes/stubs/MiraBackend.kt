// Stand-in for the MIRA back end (/mira/api/v1 on hermes.example, melrivia.de, mira-kachel.example,
// mira.example, sprachdienst.example): the HTTP API the Mira* classes call, written from what they
// send and read, with one household's state (connected services, heating rooms, lamps, music,
// announcements, client error reports) that the calls read and change. It issues app keys of the
// form mira_sk_… and refuses every key it did not issue. The two WebSockets (voice stream, device
// channel) are in MiraKanaele.kt. Start it per host with StubTls.starte(host, backend).
package de.melrivia.kayhermes.stubs

import okhttp3.WebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class MiraBackend : Dispatcher() {
    class Raum(var ist: Double, var soll: Double)

    private val schluessel = ConcurrentHashMap.newKeySet<String>()
    /** Verbundene Bausteine mit den Zugangsdaten, die der Nutzer geschickt hat. */
    val verbunden: MutableMap<String, Map<String, String>> = ConcurrentHashMap()
    val raeume = linkedMapOf("Wohnzimmer" to Raum(20.5, 21.0), "Bad" to Raum(22.0, 22.0), "Warmwasser" to Raum(50.0, 55.0))
    @Volatile var heizModus = "auto"
    val lampen = linkedMapOf("Stehlampe" to 0, "Regal" to 0)   // Prozent, 0 = aus
    @Volatile var musik = "Pause"
    /** Wetter (Grad, Himmel, Regen in Prozent), Betreffzeilen der ungelesenen Mails, der Kalender-Satz. */
    @Volatile var temperatur = 14
    @Volatile var himmel = "Wolken"
    @Volatile var regen = 40
    val mails = CopyOnWriteArrayList<String>()
    @Volatile var kalender = "Heute und morgen steht nichts an."
    val durchsagen = CopyOnWriteArrayList<String>()
    val fehlerBerichte = CopyOnWriteArrayList<JSONObject>()
    /** Was der Sprachdienst gehört hat, und die Ereignisse, die die App auf dem Strom schickte. */
    val gehoert = CopyOnWriteArrayList<String>()
    val stromEreignisse = CopyOnWriteArrayList<String>()
    /** Geräte-Kanäle je Schlüssel, offene Befehle je id. */
    val geraete = ConcurrentHashMap<String, WebSocket>()
    val offen = ConcurrentHashMap<String, CompletableFuture<String>>()

    private val pflicht = mapOf("heizung" to listOf("email", "pass"), "govee" to listOf("api_key"),
        "mail" to listOf("imap_host", "adresse", "app_passwort"), "kalender" to listOf("caldav_url", "user", "app_passwort"))

    fun neuerKey(): String = ("mira_sk_" + UUID.randomUUID().toString().replace("-", "")).also { schluessel += it }
    fun gilt(key: String?) = key != null && key in schluessel

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val pfad = url.encodedPath.removePrefix("/mira/api/v1")
        val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val key = url.queryParameter("app_key") ?: body.optString("app_key", "")
        when (pfad) {
            "/health" -> return json(JSONObject().put("kette", "selbstbau"))
            "/client-fehler" -> { fehlerBerichte += body; return json(JSONObject().put("ok", true)) }
            "/stream" -> return MockResponse().withWebSocketUpgrade(MiraStrom(this))
        }
        if (!gilt(key)) return json(JSONObject().put("ok", false).put("text", "unbefugt: Schlüssel unbekannt"), 401)
        if (pfad == "/geraet") return MockResponse().withWebSocketUpgrade(MiraGeraeteKanal(this, key))
        val heizung = "heizung" in verbunden
        return when (pfad) {
            "/verbinden" -> verbinden(body)
            "/verbindungen" -> json(JSONObject().put("verbindungen", JSONArray(
                listOf("heizung", "mail", "govee", "kalender", "hue", "spotify").map { b ->
                    JSONObject().put("baustein", b).put("titel", b).put("verbunden", b in verbunden)
                        .put("hinweis", if (b in verbunden) "" else "noch nicht verbunden")
                })))
            "/heizung" -> if (!heizung) nein("Heizung noch nicht verbunden.", 409) else json(JSONObject().put("ok", true)
                .put("modus", heizModus).put("raeume", JSONArray(raeume.map { (n, r) ->
                    JSONObject().put("name", n).put("ist_temp", r.ist).put("soll_temp", r.soll).put("fenster_offen", false) })))
            "/heizung/setzen" -> soll(body.optString("raum"), body.optDouble("soll_temp"))
            "/heizung/modus" -> { heizModus = body.optString("modus"); ok("Heizung auf $heizModus.") }
            "/chat" -> json(JSONObject().put("text", antworte(key, body.optString("text"))))
            "/wetter" -> json(JSONObject().put("ok", true).put("temperatur", temperatur).put("beschreibung", himmel)
                .put("regen_wahrscheinlichkeit", regen))
            "/mail/zaehler" -> if ("mail" !in verbunden) nein("Mail noch nicht verbunden.") else json(JSONObject().put("ok", true).put("ungelesen", mails.size))
            "/mail/letzte" -> json(JSONObject().put("ok", "mail" in verbunden).put("betreffzeilen", JSONArray(mails)))
            "/kalender/naechster", "/termine" -> nein(if ("kalender" in verbunden) kalender else "Kalender noch nicht verbunden.")
            "/kacheln" -> json(JSONObject().put("panels", JSONArray(kacheln())))
            "/licht" -> if ("govee" !in verbunden) nein("Govee noch nicht verbunden.") else json(JSONObject().put("ok", true).put("geraete", JSONArray(lampen.keys)))
            "/licht/setzen" -> {
                val name = body.optString("name")
                if (name !in lampen) nein("Lampe $name kenne ich nicht.")
                else { lampen[name] = if (body.optBoolean("an")) body.optInt("prozent", 100) else 0; ok("$name ${if (lampen[name]!! > 0) "an" else "aus"}.") }
            }
            "/musik" -> {
                musik = when (body.optString("aktion")) { "play" -> body.optString("suche"); "pause" -> "Pause"; "weiter" -> "nächster Titel"; else -> musik }
                ok("Musik: $musik")
            }
            "/geraet/befehl" -> geraet(key, body.optString("befehl"))?.let { ok(it) } ?: nein("Dein Gerät ist gerade nicht verbunden.")
            "/durchsage/melden" -> { durchsagen += body.optString("text"); ok("Durchsage gemeldet.") }
            "/durchsage" -> json(JSONObject().apply {
                if (durchsagen.isNotEmpty()) put("durchsage", JSONObject().put("id", "d${durchsagen.size}").put("text", durchsagen.removeAt(0))) })
            else -> nein("Unbekannter Pfad $pfad", 404)
        }
    }

    private fun verbinden(b: JSONObject): MockResponse {
        val baustein = b.optString("baustein")
        if (b.optString("aktion") == "soll") return soll(b.optString("raum"), b.optDouble("soll"))
        val felder = b.optJSONObject("felder") ?: JSONObject()
        val fehlt = pflicht[baustein]?.filter { felder.optString(it).isBlank() } ?: return nein("Baustein $baustein gibt es nicht.", 400)
        if (fehlt.isNotEmpty()) return nein("Es fehlt: ${fehlt.joinToString()}.", 400)
        verbunden[baustein] = felder.keys().asSequence().associateWith { felder.getString(it) }
        return json(JSONObject().put("verbunden", true).put("text", "${baustein.replaceFirstChar { it.uppercase() }} verbunden."))
    }

    private fun soll(raum: String, wert: Double): MockResponse {
        val r = raeume[raum] ?: return nein("Raum $raum gibt es nicht.")
        if ("heizung" !in verbunden) return nein("Heizung noch nicht verbunden.")
        r.soll = wert
        return json(JSONObject().put("ok", true).put("verbunden", true).put("text", "$raum auf ${grad(wert)} Grad gestellt."))
    }

    private fun kacheln() = listOf(
        JSONObject().put("id", "wetter").put("lines", "$himmel\nRegen $regen%").put("big", "$temperatur°"),
        JSONObject().put("id", "tado").put("big", raeume["Wohnzimmer"]?.let { grad(it.ist) + "°" } ?: "")
            .put("lines", raeume.entries.joinToString("\n") { "${it.key} ${grad(it.value.ist)}°" }).put("status", if ("heizung" in verbunden) "gruen" else "rot"),
        JSONObject().put("id", "musik").put("big", musik).put("lines", musik),
        JSONObject().put("id", "server").put("big", "verbunden").put("lines", "${verbunden.size} Bausteine verbunden"))

    /** Ein Satz an MIRA (Chat oder Sprache) → ihre Antwort aus dem Zustand des Haushalts. */
    fun antworte(key: String, text: String): String {
        val t = text.lowercase(Locale.GERMANY)
        val raum = raeume.keys.firstOrNull { t.contains(it.lowercase(Locale.GERMANY)) }
        return when {
            (raum != null || "heizung" in t) && "heizung" !in verbunden -> "Die Heizung ist noch nicht verbunden."
            raum != null -> raeume[raum]!!.let { "Im $raum sind es ${grad(it.ist)} Grad, eingestellt sind ${grad(it.soll)} Grad." }
            Regex("^(licht|timer|weck|radio|lauter|leiser)").containsMatchIn(t) -> geraet(key, text) ?: "Dein Gerät ist gerade nicht verbunden."
            "wetter" in t -> "Draußen sind es $temperatur Grad, $himmel, Regen $regen Prozent."
            else -> "Dazu weiß ich noch nichts: $text"
        }
    }

    /** Schickt einen Befehl über den Geräte-Kanal und wartet auf das Ergebnis (9 s). */
    fun geraet(key: String, befehl: String): String? {
        val ws = geraete[key] ?: return null
        val id = UUID.randomUUID().toString().take(8)
        val f = CompletableFuture<String>().also { offen[id] = it }
        ws.send(JSONObject().put("event", "geraet").put("id", id).put("befehl", befehl).toString())
        return try { f.get(9, TimeUnit.SECONDS) } catch (_: Exception) { null } finally { offen.remove(id) }
    }

    private fun grad(w: Double) = String.format(Locale.GERMANY, "%.1f", w)
    private fun ok(text: String) = json(JSONObject().put("ok", true).put("text", text))
    private fun nein(text: String, code: Int = 200) = json(JSONObject().put("ok", false).put("text", text), code)
    private fun json(o: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString())
}
