/*
 * Fetches the tile list from the kacheln endpoint and turns it into MiraPanel objects. holen does
 * a blocking GET with the encoded key in the query string and hands the body to parse. A null from
 * holen means the fetch failed, while an empty list means the reply held no usable panels. parse
 * works on any JSON string on its own.
 */
package de.melrivia.kayhermes

/**
 * Holt die Panels vom Kachel-Endpoint (HttpURLConnection).
 */
object MiraKachelQuelle {

    const val BASIS = "https://melrivia.de/mira/api/v1"

    /** JSON -> Liste. Kaputtes/leeres JSON liefert leere Liste. */
    fun parse(json: String): List<MiraPanel> {
        return try {
            val obj = org.json.JSONObject(json)
            val arr = obj.optJSONArray("panels") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val p = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = p.optString("id", "")
                // Panels without an id are skipped; the other fields default to empty strings.
                if (id.isBlank()) return@mapNotNull null
                MiraPanel(
                    id = id,
                    lines = p.optString("lines", ""),
                    big = p.optString("big", ""),
                    status = p.optString("status", "")
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Holt die Panels. null bei jedem Ausfall (kein Netz, HTTP-Fehler).
     *  Blockiert - IO-Thread verwenden. */
    fun holen(appKey: String, basis: String = BASIS): List<MiraPanel>? {
        return try {
            val enc = java.net.URLEncoder.encode(appKey, "UTF-8")
            val url = java.net.URL("$basis/kacheln?app_key=$enc")
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 15000
            // On a non-200 status the body is not read and null is returned.
            if (conn.responseCode != 200) {
                conn.disconnect()
                return null
            }
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            parse(text)
        } catch (e: Exception) {
            null
        }
    }
}
