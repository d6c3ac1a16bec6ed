package de.melrivia.kayhermes

import android.content.Context
import android.net.nsd.NsdManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** Philips-Hue-Bridge, API v1 über http://<hue_ip>/api/<hue_user> (hue_ip auch mit Port). */
object Hue {

    /** Antworttext; ein HTTP-Fehler oder keine Verbindung wirft. */
    private fun http(method: String, url: String, body: String? = null): String {
        // One connection per call; every bridge request goes through here.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Each request blocks for at most 4 s to connect and 6 s to read, which bounds each step
        // of einrichten.
        conn.connectTimeout = 4000
        conn.readTimeout = 6000
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        // Only the status code reaches the exception; the error body is not read.
        if (code !in 200..299) throw IOException("Hue HTTP $code")
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    private fun api(ip: String, user: String) = "http://$ip/api/$user"

    /** Alle Lampen als Objekt nach id. */
    fun lights(ip: String, user: String): String = http("GET", "${api(ip, user)}/lights")

    /** Alle Gruppen (Räume, Zonen) als Objekt nach id. */
    fun groups(ip: String, user: String): String = http("GET", "${api(ip, user)}/groups")

    fun setLightState(ip: String, user: String, id: String, body: String): String =
        http("PUT", "${api(ip, user)}/lights/$id/state", body)

    fun setGroupState(ip: String, user: String, id: String, body: String): String =
        http("PUT", "${api(ip, user)}/groups/$id/action", body)

    /** Befehl an eine Gruppe; true, wenn die Bridge keinen Fehler meldet. */
    fun gruppeSteuern(ip: String, user: String, id: String, befehl: GeraeteLogik.LichtBefehl): Boolean =
        GeraeteLogik.hueFehlerTyp(setGroupState(ip, user, id, GeraeteLogik.hueBody(befehl).toString())) == null

    /** Alle Lampen der Bridge (Gruppe 0) an oder aus. */
    fun sammelSchalten(ip: String, user: String, an: Boolean): Boolean =
        gruppeSteuern(ip, user, "0", GeraeteLogik.LichtBefehl(an))

    /**
     * Einrichten aus den Einstellungen (blockierend): Bridge suchen (mDNS, wenn keine IP
     * eingetragen ist), koppeln (POST /api, bis zu 30 s auf den Link-Knopf warten), dann hue_ip,
     * hue_user, hue_raeume und hue_lampen speichern und zum Server sichern. [melde] bekommt jeden
     * Schritt als Text; true, wenn die Bridge verbunden ist.
     */
    fun einrichten(ctx: Context, manuelleIp: String?, melde: (String) -> Unit): Boolean {
        melde("Suche Hue-Bridge \u2026")
        // An entered IP skips the mDNS search entirely.
        val ip = manuelleIp ?: suchen(ctx) ?: return false.also { melde("Keine Hue-Bridge gefunden \u2013 bitte die IP eintragen.") }
        try {
            var user: String? = null
            var versuch = 0
            // Each round POSTs once. It ends with a username, or returns false on any other error
            // or after 30 waiting rounds.
            while (user == null) {
                // The bridge answers with an array; only its first element is looked at.
                val r = JSONArray(http("POST", "http://$ip/api", JSONObject().put("devicetype", "kayhermes#station").toString())).optJSONObject(0)
                user = r?.optJSONObject("success")?.optString("username") ?: run {
                    // 101 = Link-Knopf noch nicht gedrückt: bis zu 30 s lang jede Sekunde neu fragen.
                    val fehler = r?.optJSONObject("error")
                    // Any error other than 101, or no error object at all, stops at once. versuch
                    // reaches 31 after about 30 one-second waits.
                    if (fehler?.optInt("type") != 101 || ++versuch > 30)
                        return false.also { melde("Hue-Bridge: ${fehler?.optString("description") ?: "unerwartete Antwort"}") }
                    melde("Bitte jetzt den Knopf auf der Hue-Bridge ($ip) dr\u00fccken \u2026")
                    Thread.sleep(1000)
                    null
                }
            }
            melde("Lade R\u00e4ume und Lampen \u2026")
            // Turns the bridge's id-keyed object into a compact array of {id, name} for storage.
            val liste = { json: String -> JSONArray(GeraeteLogik.hueAusJson(json).map { JSONObject().put("id", it.id).put("name", it.name) }).toString() }
            // hue_ip and hue_user are written only after both lists have loaded, so a failure
            // while loading leaves the previous pairing in place.
            Store.set(ctx, Store.HUE_RAEUME, liste(groups(ip, user)))
            Store.set(ctx, Store.HUE_LAMPEN, liste(lights(ip, user)))
            Store.set(ctx, Store.HUE_IP, ip)
            Store.set(ctx, Store.HUE_USER, user)
            // Synced only after all four values are stored.
            ConfigSync.sichern(ctx, "hue")
            return true
        } catch (e: Exception) {
            melde("Hue-Bridge nicht erreichbar: ${e.message?.take(60)}")
            return false
        }
    }

    /** Erste Bridge, die sich per mDNS (_hue._tcp) meldet; null nach 8 s ohne Fund. */
    private fun suchen(ctx: Context): String? = try {
        // The wait ends early when the latch is released, otherwise after 8 s.
        val nsd = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
        val fertig = CountDownLatch(1)
        val gefunden = mutableListOf<String>()
        val listener = DiscoveryMdnsListener(fertig, gefunden, nsd)
        nsd.discoverServices("_hue._tcp", NsdManager.PROTOCOL_DNS_SD, listener)
        fertig.await(8, TimeUnit.SECONDS)
        // runCatching keeps a failing stop from discarding a bridge that was already found.
        runCatching { nsd.stopServiceDiscovery(listener) }
        // Read under the list's lock, because results are added from the discovery listener.
        synchronized(gefunden) { gefunden.firstOrNull() }
    } catch (e: Exception) {
        null
    }
}
