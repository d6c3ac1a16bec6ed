/*
 * Talks to the device cloud over HTTP across two API generations. geraete, steuern and zustand
 * first try the newer router API, and on an error status, an exception or an unusable answer they
 * retry against the legacy API; devices and control use only the legacy API. Every request goes
 * through http, which returns the status code and body instead of throwing on error codes. Request
 * bodies and parsing are delegated to GeraeteLogik. Device lists and states are persisted through
 * Store under govee_geraete and govee_zustaende.
 */
package de.melrivia.kayhermes

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

/** Govee: neue OpenAPI mit Fallback auf die alte developer-api. */
object Govee {

    /**
     * Base URL of the newer API. Its paths (/user/devices, /device/control, /device/state) differ
     * from the legacy paths under API_ALT.
     */
    private const val API_NEU = "https://openapi.api.govee.com/router/api/v1"
    private const val API_ALT = "https://developer-api.govee.com/v1"

    /** HTTP ohne Exception bei Fehlercodes. */
    private fun http(method: String, url: String, key: String,
                     body: String? = null): Pair<Int, String> {
        // The cast holds because both base URLs are https. Each attempt is bounded by 6 s to
        // connect and 8 s to read, so a call that falls back can wait through two such attempts.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 6000
        conn.readTimeout = 8000
        conn.setRequestProperty("Govee-API-Key", key)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // Kotlin's toByteArray encodes as UTF-8 by default, which matches the JSON content
            // type.
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading responseCode sends the request. Connection failures still throw here; only HTTP
        // error statuses become a return value.
        val code = conn.responseCode
        // For error statuses the body must come from errorStream, because inputStream throws for
        // them. errorStream may be null, which yields an empty body, for example (404, "").
        val txt = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        return code to txt
    }

    /** Rohe Antwort der alten Geräteliste (Diagnose). */
    fun devices(key: String): String = http("GET", "$API_ALT/devices", key).second

    /**
     * Gerätliste mit neuer API, Fallback Legacy-API.
     * Liefert die neue API keinen Erfolg oder keine Geräte, springt der Fallback ein.
     */
    fun geraete(key: String): List<GeraeteLogik.GoveeGeraet> {
        // A non-2xx status, an empty parsed list or any exception from the new API drops through
        // to the legacy call. Failures there are not caught and reach the caller.
        try {
            val (code, txt) = http("GET", "$API_NEU/user/devices", key)
            if (code in 200..299) {
                val liste = GeraeteLogik.parseGovee(txt)
                if (liste.isNotEmpty()) {
                    StationService.erkLogZeile("govee: neue API, ${liste.size} Geräte")
                    return liste
                }
            }
            // Also reached on a 2xx with an empty list, so the logged code can be 200.
            StationService.erkLogZeile("govee: neue API HTTP $code, versuche alte API")
        } catch (e: Exception) {
            StationService.erkLogZeile("govee: neue API Fehler (${e.javaClass.simpleName}), " +
                "versuche alte API")
        }
        val (code, txt) = http("GET", "$API_ALT/devices", key)
        // Only legacy failures become caller messages: 401/403 means an invalid key, 429 the rate
        // limit, and any other non-2xx a generic error. An empty legacy list is still returned.
        if (code == 401 || code == 403) throw IllegalStateException("Govee-Key ungültig")
        if (code == 429) throw IllegalStateException("Govee-Limit erreicht, bitte später")
        if (code !in 200..299) throw IllegalStateException("Govee HTTP $code")
        val liste = GeraeteLogik.parseGovee(txt)
        StationService.erkLogZeile("govee: alte API, ${liste.size} Geräte")
        return liste
    }

    /** Liste holen und als govee_geraete sichern. */
    fun cacheLaden(ctx: Context, key: String): List<GeraeteLogik.GoveeGeraet> {
        // If geraete throws, Store.set is never called and nothing is written.
        val liste = geraete(key)
        Store.set(ctx, "govee_geraete", GeraeteLogik.goveeZuJson(liste))
        return liste
    }

    /** Steuerbefehl über die Legacy-API: "ok" bei Erfolg, sonst die Fehlerantwort. */
    fun control(key: String, device: String, model: String,
                cmd: String, value: Any): String {
        // Builds {"device","model","cmd":{"name","value"}}. steuern passes g.sku as the model.
        val body = JSONObject()
            .put("device", device).put("model", model)
            .put("cmd", JSONObject().put("name", cmd).put("value", value))
        val (code, txt) = http("PUT", "$API_ALT/devices/control", key, body.toString())
        // A non-2xx status returns the error body, or "Fehler <code>" when the body is empty.
        // Exceptions from http are not caught here.
        return if (code in 200..299) "ok" else txt.ifEmpty { "Fehler $code" }
    }

    /**
     * Steuerung: neue API, Fallback Legacy.
     * Liefert Erfolg; bei totalem Misserfolg false.
     */
    fun steuern(key: String, g: GeraeteLogik.GoveeGeraet, c: GeraeteLogik.GoveeCap): Boolean {
        // Zuerst die neue API.
        try {
            // Each attempt gets a fresh random UUID as its request id. A 2xx whose body fails
            // goveeAntwortOk still falls back.
            val (code, txt) = http("POST", "$API_NEU/device/control", key,
                GeraeteLogik.goveeControlBody(UUID.randomUUID().toString(),
                    g, c).toString())
            if (code in 200..299 && GeraeteLogik.goveeAntwortOk(txt)) return true
            StationService.erkLogZeile("govee: neue API control HTTP $code, Fallback alt")
        } catch (e: Exception) {
            StationService.erkLogZeile("govee: neue API control ${e.javaClass.simpleName}, Fallback alt")
        }
        // Fallback Legacy-API.
        val alt = GeraeteLogik.goveeAltCmd(c) ?: return false
        // This is reached only when goveeAltCmd mapped the capability; otherwise the method
        // already returned false. Only an exact "ok" counts as success, and an exception counts as
        // false.
        return try { control(key, g.device, g.sku, alt.first, alt.second) == "ok" }
        catch (e: Exception) { false }
    }

    /** Sammelbefehl: alle Geräte an oder aus; liefert, wie viele Befehle ankamen. */
    fun alleLichter(key: String, geraete: List<GeraeteLogik.GoveeGeraet>, an: Boolean): Int =
        geraete.sumOf { g ->
            GeraeteLogik.goveeCaps(GeraeteLogik.LichtBefehl(an))
                .count { c -> try { steuern(key, g, c) } catch (e: Exception) { false } }
        }

    /**
     * Aktueller Zustand; liefert null wenn die API ihn nicht bereitstellt.
     */
    fun zustand(key: String, g: GeraeteLogik.GoveeGeraet): GeraeteLogik.GoveeZustand? {
        // 1) Neue API: POST /device/state.
        try {
            // The state request wraps sku and device in a payload. Its result is used only if the
            // status is 2xx, goveeAntwortOk accepts it and the parsed state has bekannt set.
            val (code, txt) = http("POST", "$API_NEU/device/state", key,
                JSONObject().put("requestId", UUID.randomUUID().toString())
                    .put("payload", JSONObject()
                        .put("sku", g.sku).put("device", g.device)).toString())
            if (code in 200..299 && GeraeteLogik.goveeAntwortOk(txt)) {
                val z = GeraeteLogik.parseGoveeZustand(txt)
                if (z.bekannt) return z
            }
            StationService.erkLogZeile("govee: neue API state HTTP $code, Fallback alt")
        } catch (e: Exception) {
            StationService.erkLogZeile("govee: neue API state ${e.javaClass.simpleName}, Fallback alt")
        }
        // 2) Legacy-API: GET /devices/state?device=&model=.
        return try {
            // Device and sku are URL-encoded as query parameters. The legacy result is also
            // dropped unless bekannt, and every failure, including an exception, yields null.
            val (code, txt) = http("GET",
                "$API_ALT/devices/state?device=" +
                    URLEncoder.encode(g.device, "UTF-8") +
                    "&model=" + URLEncoder.encode(g.sku, "UTF-8"), key)
            if (code in 200..299) GeraeteLogik.parseGoveeZustand(txt).takeIf { it.bekannt }
            else null
        } catch (e: Exception) { null }
    }

    // ---- Zustandsstore ----

    fun zustaendeLesen(ctx: Context): Map<String, GeraeteLogik.GoveeZustand> =
        GeraeteLogik.zustaendeAusJson(Store.get(ctx, "govee_zustaende"))

    /**
     * Overwrites the whole stored map, which is why zustaendeFrisch reads and merges before
     * saving.
     */
    fun zustaendeSichern(ctx: Context,
                         m: Map<String, GeraeteLogik.GoveeZustand>) =
        Store.set(ctx, "govee_zustaende", GeraeteLogik.zustaendeZuJson(m))

    /**
     * Zustände in den Store mergen, nur übernehmen was die API beantwortet.
     * Gibt zurück, ob etwas geändert wurde.
     */
    fun zustaendeFrisch(ctx: Context, key: String,
                        geraete: List<GeraeteLogik.GoveeGeraet>): Boolean {
        // A blank key or an empty list returns false without touching the store.
        if (key.isBlank() || geraete.isEmpty()) return false
        // Starting from the stored states keeps the last known entry of every device that does not
        // answer now.
        val m = zustaendeLesen(ctx).toMutableMap()
        var geaendert = false
        for (g in geraete) {
            // A device whose state is null is skipped. Entries are keyed by g.device, so a later
            // device with the same id replaces an earlier one.
            val z = try { zustand(key, g) } catch (e: Exception) { null } ?: continue
            // The flag is set for any answered device, even when its state equals the stored one.
            // A true result therefore means something was written, not that something differed.
            m[g.device] = z; geaendert = true
        }
        if (geaendert) zustaendeSichern(ctx, m)
        return geaendert
    }
}
