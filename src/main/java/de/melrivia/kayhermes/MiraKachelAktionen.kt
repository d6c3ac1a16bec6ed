/*
 * Wraps calls to a JSON web API and turns the raw replies into small values for tiles and
 * commands. get and post return the response body only on HTTP 200 and null on any failure. The
 * parse helpers take that possibly null text and fall back to an empty list, null or a fixed
 * message instead of throwing. The command methods chain post into antwort, so a network failure
 * becomes Antwort(false, ...) with a retry message. The object keeps no state, and get and post
 * block while they open a new connection for each call.
 */
package de.melrivia.kayhermes

// Zentrale Mira-Aktionen: Abfragen und Schaltungen über die Mira-API.

object MiraKachelAktionen {

    const val BASIS = "https://melrivia.de/mira/api/v1"

    data class Antwort(val ok: Boolean, val text: String)

    /** Reines GET: liefert den rohen Antworttext oder null. */
    fun get(basis: String, pfad: String, appKey: String): String? = try {
        /**
         * The key is URL-encoded because it goes into the query string; pfad is inserted
         * unencoded.
         */
        val enc = java.net.URLEncoder.encode(appKey, "UTF-8")
        val url = java.net.URL("$basis/$pfad?app_key=$enc")
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.connectTimeout = 8000; conn.readTimeout = 15000
        /**
         * Any status other than 200 gives null without reading the error body; connect or read
         * errors are caught below and also give null.
         */
        val text = if (conn.responseCode == 200) conn.inputStream.bufferedReader().use { it.readText() } else null
        conn.disconnect()
        text
    } catch (e: Exception) { null }

    /** Reines POST mit JSON-Body (app_key wird ergänzt): liefert den rohen Antworttext oder null. */
    fun post(basis: String, pfad: String, appKey: String, body: org.json.JSONObject): String? = try {
        val url = java.net.URL("$basis/$pfad")
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"; conn.connectTimeout = 8000; conn.readTimeout = 15000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.outputStream.use {
            // put adds app_key to the caller's own JSONObject before serialising, so the key
            // travels in the body, not the URL.
            val mitSchluessel = body.put("app_key", appKey).toString()
            it.write(mitSchluessel.toByteArray(Charsets.UTF_8))
        }
        val text = if (conn.responseCode == 200) conn.inputStream.bufferedReader().use { it.readText() } else null
        conn.disconnect()
        text
    } catch (e: Exception) { null }

    /** Heizungs-Räume (Name, ist, soll); Räume ohne Ist- oder Soll-Wert fallen weg. */
    fun heizungRaeume(json: String): List<Triple<String, Double, Double>> {
        return try {
            val obj = org.json.JSONObject(json)
            val arr = obj.optJSONArray("raeume") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val r = arr.optJSONObject(i) ?: return@mapNotNull null
                // The isNull check is needed because optDouble yields NaN for a missing key;
                // missing or JSON-null temperatures make the room drop out.
                val ist = if (r.isNull("ist_temp")) null else r.optDouble("ist_temp")
                val soll = if (r.isNull("soll_temp")) null else r.optDouble("soll_temp")
                // Example: {"name":"Bad","ist_temp":20.5,"soll_temp":21} gives Triple("Bad", 20.5,
                // 21.0); without a name the room is called "Raum".
                if (ist == null || soll == null) null else Triple(r.optString("name", "Raum"), ist, soll)
            }
        } catch (e: Exception) { emptyList() }
    }

    fun antwort(json: String?): Antwort {
        // A null here means get or post failed (no network, non-200 status or an exception).
        json ?: return Antwort(false, "Server gerade nicht erreichbar - gleich nochmal.")
        return try {
            val o = org.json.JSONObject(json)
            // ok defaults to false, and the default text follows ok: {"ok":true} gives
            // Antwort(true, "Erledigt."), while {} gives Antwort(false, "Nicht geklappt.").
            Antwort(
                ok = o.optBoolean("ok", false),
                text = o.optString("text", if (o.optBoolean("ok")) "Erledigt." else "Nicht geklappt.")
            )
        } catch (e: Exception) { Antwort(false, "Antwort unverständlich - gleich nochmal.") }
    }

    fun lichtListe(json: String?): List<String> {
        json ?: return emptyList()
        return try {
            val o = org.json.JSONObject(json)
            // Devices are listed only when the reply says ok:true; blank names are filtered out.
            if (!o.optBoolean("ok", false)) emptyList()
            else {
                val arr = o.optJSONArray("geraete") ?: return emptyList()
                (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
            }
        } catch (e: Exception) { emptyList() }
    }

    fun termineText(json: String?): String {
        // Only the text of antwort is used and its ok flag is dropped, so failures show antwort's
        // fallback messages.
        val a = antwort(json)
        // An empty or blank text is shown as "nothing scheduled"; the failure fallbacks are never
        // blank, so they show as they are.
        return a.text.ifBlank { "Heute und morgen steht nichts an." }
    }

    /** Posteingang-Betreffzeilen: leer bei jedem Fehler oder ohne "ok". */
    fun betreffzeilen(json: String?): List<String> {
        json ?: return emptyList()
        return try {
            val o = org.json.JSONObject(json)
            if (!o.optBoolean("ok", false)) return emptyList()
            val arr = o.optJSONArray("betreffzeilen") ?: return emptyList()
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        } catch (e: Exception) { emptyList() }
    }

    fun statusListe(json: String?): List<Pair<String, Boolean>> {
        json ?: return emptyList()
        return try {
            // Unlike lichtListe and betreffzeilen, this does not check an ok flag.
            val arr = org.json.JSONObject(json).optJSONArray("verbindungen") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // The title falls back to baustein, then to "?"; a missing verbunden counts as not
                // connected, so {"baustein":"mail"} gives Pair("mail", false).
                Pair(o.optString("titel", o.optString("baustein", "?")), o.optBoolean("verbunden", false))
            }
        } catch (e: Exception) { emptyList() }
    }

    // --- Schaltungen ---

    fun geraetBefehl(appKey: String, befehl: String, ziel: String = ""): Antwort {
        // ziel defaults to an empty string, so the body always carries both keys.
        val body = org.json.JSONObject().put("befehl", befehl).put("ziel", ziel)
        return antwort(post(BASIS, "geraet/befehl", appKey, body))
    }

    fun durchsageMelden(appKey: String, text: String): Antwort {
        val body = org.json.JSONObject().put("text", text)
        return antwort(post(BASIS, "durchsage/melden", appKey, body))
    }

    /**
     * Returns null when there is nothing to announce or the fetch fails.
     */
    fun durchsageHolen(appKey: String): Pair<String, String>? =
        durchsageParse(get(BASIS, "durchsage", appKey))

    /** id+text aus der Antwort von GET /durchsage, null bei jedem
     *  Aussetzer (kein Text / kaputte Antwort).*/
    fun durchsageParse(json: String?): Pair<String, String>? = try {
        // A null reply becomes an empty string, which JSONObject rejects, so the catch returns
        // null.
        val o = org.json.JSONObject(json ?: "")
        val d = o.optJSONObject("durchsage")
        val text = d?.optString("text", "") ?: ""
        // id defaults to an empty string; for example {"durchsage":{"id":"7","text":"Essen"}}
        // gives Pair("7", "Essen").
        if (d == null || text.isBlank()) null else Pair(d.optString("id"), text)
    } catch (e: Exception) { null }
}
