package de.melrivia.kayhermes

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Philips-Hue-Bridge, API v1 über http://<hue_ip>/api/<hue_user> (hue_ip auch mit Port). */
object Hue {

    /** Antworttext; ein HTTP-Fehler oder keine Verbindung wirft. */
    private fun http(method: String, url: String, body: String? = null): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 4000
        conn.readTimeout = 6000
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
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
}
