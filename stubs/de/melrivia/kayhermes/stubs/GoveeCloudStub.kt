// Stand-in for the Govee cloud (a server that commands lamps): devices and their state live in
// memory. It answers Govee.kt's calls of both API generations on their fixed host names over https
// (StubTls): the new OpenAPI (GET /router/api/v1/user/devices, POST .../device/control and
// .../device/state) and the legacy developer API (GET /v1/devices, PUT /v1/devices/control,
// GET /v1/devices/state). Every call needs the Govee-API-Key header with the key it was made with.
package de.melrivia.kayhermes.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class GoveeCloudStub(private val key: String) : Dispatcher() {

    class Lampe(val device: String, val sku: String, val name: String, val farbe: Boolean = true) {
        var an = false
        var hell = 100
        var rgb = 0xFFFFFF
        var kelvin = 0
    }

    val lampen = LinkedHashMap<String, Lampe>()
    private val server = mutableListOf<MockWebServer>()

    /** Startet die Cloud auf den genannten Hosts (Standard: neue und alte API). */
    fun starte(vararg hosts: String = arrayOf(NEU, ALT)) { for (h in hosts) server += StubTls.starte(h, this) }

    fun stoppe() = server.forEach { it.shutdown() }

    private fun json(code: Int, o: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun ok(o: JSONObject = JSONObject()) = json(200, o.put("code", 200).put("message", "success"))

    private fun nein(code: Int, text: String) = json(code, JSONObject().put("code", code).put("message", text))

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        // Every call is answered at once, because the stub keeps no request quota; the Govee cloud
        // answers 429 once a key sends too many requests.
        if (request.getHeader("Govee-API-Key") != key) return nein(401, "Invalid API Key")
        val url = request.requestUrl!!
        val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        return when ("${request.method} ${url.encodedPath}") {
            "GET /router/api/v1/user/devices" -> ok(JSONObject().put("data", JSONArray(lampen.values.map { l ->
                val caps = JSONArray().put(cap("on_off", "powerSwitch")).put(cap("range", "brightness"))
                    .put(cap("color_setting", "colorTemperatureK"))
                if (l.farbe) caps.put(cap("color_setting", "colorRgb"))
                JSONObject().put("sku", l.sku).put("device", l.device).put("deviceName", l.name)
                    .put("type", "devices.types.light").put("capabilities", caps)
            })))
            "POST /router/api/v1/device/control" -> {
                val p = body.getJSONObject("payload")
                val c = p.getJSONObject("capability")
                val l = lampen[p.optString("device")] ?: return nein(400, "devices not exist")
                if (!setze(l, c.getString("instance"), c.get("value"))) return nein(400, "instance not supported")
                json(200, JSONObject().put("code", 200).put("msg", "success").put("requestId", body.optString("requestId"))
                    .put("capability", c.put("state", JSONObject().put("status", "success"))))
            }
            "POST /router/api/v1/device/state" -> {
                val p = body.getJSONObject("payload")
                val l = lampen[p.optString("device")] ?: return nein(400, "devices not exist")
                // The lamp is always reported online here, whatever its state; the Govee cloud
                // reports a lamp that has lost its connection as offline.
                val caps = JSONArray().put(zustand("online", true)).put(zustand("powerSwitch", if (l.an) 1 else 0))
                    .put(zustand("brightness", l.hell)).put(zustand("colorRgb", l.rgb)).put(zustand("colorTemperatureK", l.kelvin))
                json(200, JSONObject().put("code", 200).put("msg", "success").put("requestId", body.optString("requestId"))
                    .put("payload", p.put("capabilities", caps)))
            }
            "GET /v1/devices" -> ok(JSONObject().put("data", JSONObject().put("devices", JSONArray(lampen.values.map { l ->
                JSONObject().put("device", l.device).put("model", l.sku).put("deviceName", l.name)
                    .put("controllable", true).put("retrievable", true)
                    .put("supportCmds", JSONArray(listOf("turn", "brightness", "colorTem") + if (l.farbe) listOf("color") else emptyList()))
            }))))
            "PUT /v1/devices/control" -> {
                val l = lampen[body.optString("device")] ?: return nein(400, "devices not exist")
                val cmd = body.getJSONObject("cmd")
                val v = cmd.get("value")
                val erfolg = when (cmd.getString("name")) {
                    "turn" -> setze(l, "powerSwitch", if (v == "on") 1 else 0)
                    "brightness" -> setze(l, "brightness", v)
                    "color" -> (v as JSONObject).let { setze(l, "colorRgb", (it.getInt("r") shl 16) or (it.getInt("g") shl 8) or it.getInt("b")) }
                    "colorTem" -> setze(l, "colorTemperatureK", v)
                    else -> false
                }
                if (erfolg) ok() else nein(400, "Unsupported Cmd")
            }
            "GET /v1/devices/state" -> {
                val l = lampen[url.queryParameter("device")] ?: return nein(400, "devices not exist")
                // As in the new API's state answer, online is fixed to true in this stub, unlike
                // the Govee cloud, which reports lamps that are not reachable as offline.
                val props = JSONArray().put(JSONObject().put("online", true)).put(JSONObject().put("powerState", if (l.an) "on" else "off"))
                    .put(JSONObject().put("brightness", l.hell))
                    .put(JSONObject().put("color", JSONObject().put("r", l.rgb shr 16 and 255).put("g", l.rgb shr 8 and 255).put("b", l.rgb and 255)))
                ok(JSONObject().put("data", JSONObject().put("device", l.device).put("model", l.sku).put("properties", props)))
            }
            else -> nein(404, "Not Found")
        }
    }

    private fun cap(typ: String, instanz: String) = JSONObject().put("type", "devices.capabilities.$typ").put("instance", instanz)

    private fun zustand(instanz: String, wert: Any) = JSONObject().put("instance", instanz).put("state", JSONObject().put("value", wert))

    /** Wendet einen Befehl an; false, wenn die Lampe ihn nicht kann. */
    private fun setze(l: Lampe, instanz: String, wert: Any): Boolean {
        val n = (wert as? Number)?.toInt() ?: return false
        when (instanz) {
            "powerSwitch" -> l.an = n == 1
            "brightness" -> l.hell = n.coerceIn(1, 100)
            "colorRgb" -> if (l.farbe) { l.rgb = n and 0xFFFFFF; l.kelvin = 0 } else return false
            "colorTemperatureK" -> l.kelvin = n.coerceIn(2000, 9000)
            else -> return false
        }
        return true
    }

    companion object {
        const val NEU = "openapi.api.govee.com"
        const val ALT = "developer-api.govee.com"
    }
}
