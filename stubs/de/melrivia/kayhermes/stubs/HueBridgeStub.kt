// Stand-in for a Philips Hue bridge (a device on the home network), REST API v1 over plain http:
// lamps and groups live in memory, GET /api/<user>/lights|groups reads them, PUT .../lights/<id>/state
// and .../groups/<id>/action change them (group 0 = all lamps). Start it on 127.0.0.1 and point the
// Store's hue_ip at the "127.0.0.1:<port>" that starte() returns.
package de.melrivia.kayhermes.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress

class HueBridgeStub(private val user: String) : Dispatcher() {

    class Lampe(val name: String) {
        var an = false
        var bri = 254
        var hue: Int? = null
        var sat: Int? = null
        var ct: Int? = 366
    }

    class Gruppe(val name: String, val lampen: List<String>, val typ: String = "Room")

    /** Lampen und Gruppen nach id. */
    val lampen = LinkedHashMap<String, Lampe>()
    val gruppen = LinkedHashMap<String, Gruppe>()
    private val server = MockWebServer()

    /** Startet die Bridge; liefert "127.0.0.1:<port>" für hue_ip. */
    fun starte(): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "127.0.0.1:${server.port}"
    }

    fun stoppe() = server.shutdown()

    private fun fehler(typ: Int, adresse: String, text: String) =
        JSONArray().put(JSONObject().put("error", JSONObject().put("type", typ).put("address", adresse).put("description", text)))

    private fun lampenJson(l: Lampe) = JSONObject().put("on", l.an).put("bri", l.bri)
        .put("hue", l.hue ?: JSONObject.NULL).put("sat", l.sat ?: JSONObject.NULL).put("ct", l.ct ?: JSONObject.NULL)

    private fun gruppenLampen(id: String): List<Lampe>? =
        if (id == "0") lampen.values.toList() else gruppen[id]?.lampen?.mapNotNull { lampen[it] }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val teil = request.requestUrl!!.pathSegments
        val antwort: Any = when {
            teil.getOrNull(0) != "api" -> return MockResponse().setResponseCode(404)
            teil.getOrNull(1) != user -> fehler(1, "/" + teil.drop(2).joinToString("/"), "unauthorized user")
            request.method == "GET" && teil.size == 3 && teil[2] == "lights" -> JSONObject().apply {
                for ((id, l) in lampen) put(id, JSONObject().put("name", l.name).put("type", "Extended color light")
                    .put("state", lampenJson(l).put("reachable", true)))
            }
            request.method == "GET" && teil.size == 3 && teil[2] == "groups" -> JSONObject().apply {
                for ((id, g) in gruppen) {
                    val ls = gruppenLampen(id)!!
                    val erste = ls.firstOrNull { it.an } ?: ls.firstOrNull()
                    put(id, JSONObject().put("name", g.name).put("type", g.typ).put("lights", JSONArray(g.lampen))
                        .put("state", JSONObject().put("all_on", ls.isNotEmpty() && ls.all { it.an }).put("any_on", ls.any { it.an }))
                        .put("action", (erste?.let { lampenJson(it) } ?: JSONObject()).put("on", ls.any { it.an })))
                }
            }
            request.method == "PUT" && teil.size == 5 && (teil[2] to teil[4]) in setOf("lights" to "state", "groups" to "action") -> {
                val ziel = if (teil[2] == "lights") lampen[teil[3]]?.let { listOf(it) } else gruppenLampen(teil[3])
                val adresse = "/${teil[2]}/${teil[3]}"
                if (ziel == null) fehler(3, adresse, "resource, $adresse, not available")
                else setze(ziel, JSONObject(request.body.readUtf8()), "$adresse/${teil[4]}")
            }
            else -> fehler(4, "/" + teil.drop(2).joinToString("/"), "method, ${request.method}, not available for resource")
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(antwort.toString())
    }

    /** Übernimmt on/bri/hue/sat/ct in die Lampen; je Feld ein success wie bei der Bridge. */
    private fun setze(ziel: List<Lampe>, body: JSONObject, adresse: String): JSONArray {
        val erg = JSONArray()
        for (k in body.keys()) {
            for (l in ziel) when (k) {
                "on" -> l.an = body.getBoolean(k)
                "bri" -> l.bri = body.getInt(k).coerceIn(1, 254)
                "hue" -> { l.hue = body.getInt(k); l.ct = null }
                "sat" -> l.sat = body.getInt(k)
                "ct" -> { l.ct = body.getInt(k); l.hue = null; l.sat = null }
                else -> return fehler(6, "$adresse/$k", "parameter, $k, not available")
            }
            erg.put(JSONObject().put("success", JSONObject().put("$adresse/$k", body.get(k))))
        }
        return erg
    }
}
