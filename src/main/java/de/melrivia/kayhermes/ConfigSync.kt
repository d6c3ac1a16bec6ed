package de.melrivia.kayhermes

import android.content.Context
import android.os.Handler
import org.json.JSONObject

/**
 * Config-Sync mit dem Server: die Konfiguration (Hue-IP/User/Gruppe/Raeume/Lampen, Govee-Key/Geraete,
 * Playlist-URI) wird als config-Objekt ueber die API geladen und gespeichert. Die lokalen Store-Werte
 * bleiben Cache/Fallback - ist der Server nicht erreichbar, bleibt alles lokal.
 *
 * Abgleich:
 *  - pruefen(): holt den Server-Stand und entscheidet ueber PULL/PUSH/NICHTS (entscheidung())
 *  - sichern(): laedt die lokalen Werte zum Server hoch
 *  - brauchtHeilung(): erzwingt einen Upload, wenn eine Liste im Server-Stand noch im alten
 *    Array-als-String-Format liegt
 */
object ConfigSync {

    const val FELD_WECKWORT_DUNKEL = "weckwort_bei_dunkel"

    const val MERKER = "config_sync_at"

    // Paarungen (lokaler Store-Schluessel, config-Abschnitt, config-Schluessel).
    val SYNC_FELDER: List<Triple<String, String, String>> = listOf(
        Triple("hue_ip", "hue", "ip"),
        Triple("hue_user", "hue", "user"),
        Triple("hue_group", "hue", "gruppe"),
        Triple("hue_raeume", "hue", "raeume"),
        Triple("hue_lampen", "hue", "lampen"),
        Triple("govee_key", "govee", "key"),
        Triple("govee_geraete", "govee", "geraete"),
        Triple("playlist_uri", "spotify", "playlist_uri")
    )

    /** Schluessel, deren Werte Listen sind */
    val LISTEN_FELDER: Set<String> = setOf("hue_raeume", "hue_lampen", "govee_geraete")

    /** Schluessel, an denen man ein bereits eingerichtetes Geraet erkennt */
    private val KERN: Set<String> = setOf("hue_ip", "hue_user", "govee_key", "playlist_uri")

    /**
     * Normalisiert einen Listenwert in die kanonische Listenform; ergibt das nichts,
     * bleibt der getrimmte Originalwert.
     */
    fun listenWert(v: String): String = GeraeteLogik.kanonListe(v).ifEmpty { v.trim() }
    
    /**
     * Erkennt eine Altlast im Server-Stand: ein Listen-Feld, das als String mit einem
     * JSON-Array-Inhalt ("[...]") liegt.
     */
    fun brauchtHeilung(o: JSONObject?): Boolean {
        if (o == null) return false
        for ((feld, abschnitt, schluessel) in SYNC_FELDER) {
            if (feld !in LISTEN_FELDER) continue
            val raw = o.optJSONObject(abschnitt)?.opt(schluessel) ?: continue
            // Only a string that starts with "[" and parses as an array counts; a plain list
            // string or a real JSON array is left alone.
            if (raw is String && raw.trim().startsWith("[") && GeraeteLogik.listenArray(raw) != null) return true
        }
        return false
    }

    /** Was nach dem Abgleich zu tun ist (getrennt von der Ausfuehrung -> reine, testbare Logik) */
    enum class Aktion { PULL, PUSH, NICHTS }

    /** Serverstand; leer, wenn der Server keine Sync-Werte hat */
    data class Stand(val updatedAt: Long, val werte: Map<String, String>) {
        val leer: Boolean get() = werte.isEmpty()
    }

    /**
     * Der Abgleich-Kern - reine Logik ohne Netz/Context.
     * Regeln:
     *  - Server leer, lokal Kernwerte da -> PUSH
     *  - Server leer, sonst -> NICHTS
     *  - Inhalte gleich -> NICHTS
     *  - Server updated_at neuer als der lokale Merker -> PULL
     *  - sonst, wenn lokal Werte da sind -> PUSH, ansonsten NICHTS
     */
    fun entscheidung(server: Stand, lokal: Map<String, String>, merker: Long): Aktion = when {
        // An empty server is filled only when at least one core value is set; list fields alone
        // never trigger an upload.
        server.leer && hatKernwerte(lokal) -> Aktion.PUSH
        server.leer -> Aktion.NICHTS
        // Compared after both sides were reduced to non-blank values with list fields in canonical
        // form, so a list stored as a string and the same list sent as a JSON array count as
        // equal.
        server.werte == lokal -> Aktion.NICHTS
        // Without a stored marker the value is -1, so any server timestamp wins and a device that
        // has never synced takes the server state.
        server.updatedAt > merker -> Aktion.PULL
        lokal.isNotEmpty() -> Aktion.PUSH
        else -> Aktion.NICHTS
    }

    /** true, wenn mindestens ein Kernwert nicht leer ist */
    fun hatKernwerte(werte: Map<String, String>): Boolean =
        werte.any { (k, v) -> k in KERN && v.isNotBlank() }

    // ---- Mapping Store <-> config ----

    /** Liest alle nicht-leeren Sync-Werte des Geraets */
    fun lokaleWerte(ctx: Context): Map<String, String> = buildMap {
        for ((feld) in SYNC_FELDER) {
            val v = Store.get(ctx, feld)
            if (v.isNotBlank()) put(feld, if (feld in LISTEN_FELDER) listenWert(v) else v)
        }
    }

    /**
     * Holt die sync-relevanten Werte aus dem config-Objekt der API zurueck.
     * Listen-Felder koennen als String oder als JSON-Array liegen - beides wird zur
     * kanonischen Listenform normalisiert.
     */
    fun werteAusConfig(o: JSONObject?): Map<String, String> = buildMap {
        if (o == null) return@buildMap
        for ((feld, abschnitt, schluessel) in SYNC_FELDER) {
            val sub = o.optJSONObject(abschnitt) ?: continue
            val wert = if (feld in LISTEN_FELDER) {
                val raw = sub.opt(schluessel) ?: continue
                // A blank string is skipped like a missing key; anything that is not a string,
                // such as a JSONArray, is normalised through its JSON text.
                if (raw is String) { if (raw.isBlank()) continue; listenWert(raw) }  // String ODER Array
                else listenWert(raw.toString())
            } else {
                sub.optString(schluessel, "")
            }
            if (wert.isNotBlank()) put(feld, wert)
        }
    }

    /**
     * Baut das config-Objekt aus den Werten. `weckwort_bei_dunkel` wird nur gesetzt,
     * wenn explizit ein Wert uebergeben wird.
     */
    fun configAusWerten(
        werte: Map<String, String>,
        updatedAt: Long = 0L,
        weckwortDunkel: Boolean? = null
    ): JSONObject {
        val root = JSONObject()
        for ((feld, abschnitt, schluessel) in SYNC_FELDER) {
            val v = werte[feld] ?: ""
            if (v.isNotBlank()) {
                val sub = root.optJSONObject(abschnitt) ?: JSONObject().also { root.put(abschnitt, it) }
                // Listen-Felder gehen als JSONArray ueber die Leitung, sofern sie sich umwandeln lassen
                val array = if (feld in LISTEN_FELDER) GeraeteLogik.listenArray(v) else null
                // A list value that cannot be turned into an array is sent unchanged as a string.
                if (array != null) sub.put(schluessel, array)
                else sub.put(schluessel, v)
            }
        }
        // The default of 0 leaves updated_at out entirely.
        if (updatedAt > 0) root.put("updated_at", updatedAt)
        if (weckwortDunkel != null) root.put(FELD_WECKWORT_DUNKEL, weckwortDunkel)
        return root
    }

    /**
     * Liest weckwort_bei_dunkel aus einem config-Objekt. Boolean direkt, Zahlen ≠ 0 als AN,
     * Strings "1"/"an"/"ja"/"on"/"true" als AN und "0"/"aus"/"off"/"nein"/"false" als AUS.
     * Fehlt der Wert oder ist er nicht erkennbar -> null (der Aufrufer setzt dann nichts).
     */
    fun weckwortDunkelAusConfig(o: JSONObject?): Boolean? {
        val raw = o?.opt(FELD_WECKWORT_DUNKEL) ?: return null
        if (raw is Boolean) return raw
        // Fractional numbers are truncated first, so 0.5 counts as off.
        if (raw is Number) return raw.toInt() != 0
        if (raw !is String) return null
        val s = raw.trim().lowercase()
        if (s == "0" || s == "aus" || s == "off" || s == "nein" || s == "false") return false
        if (s == "1" || s == "an" || s == "ja" || s == "on" || s == "true") return true
        return null
    }

    // ---- Orchestrierung (Netz) ----

    /** Gruppen fuer lesbare Zeilen im Live-Log: "hue+govee", "govee", ... */
    fun gruppen(werte: Map<String, String>): String =
        SYNC_FELDER.filter { it.first in werte }.map { it.second }.distinct().joinToString("+")

    /** Gleicht den Server-Stand ab und uebernimmt ihn ggf. (offline: nichts) */
    fun pruefen(ctx: Context, main: Handler, nachPull: () -> Unit) {
        val token = Store.get(ctx, "token")
        if (token.isBlank()) return
        val serverUrl = Store.get(ctx, "server_url", "https://server.example/alexa/api.php")
        Thread {
            try {
                val stand = ApiClient.configLaden(serverUrl, token, Store.geraetId(ctx))
                    ?: return@Thread   // kein Server-Stand erhalten - bleibt lokal
                val serverStand = Stand(stand.second, werteAusConfig(stand.first))
                val lokal = lokaleWerte(ctx)
                // A missing or unparsable marker becomes -1.
                val merker = Store.get(ctx, MERKER, "").toLongOrNull() ?: -1L
                // Weckwort-bei-Dunkel-Einstellung vom Server uebernehmen, wenn sie abweicht
                weckwortDunkelAusConfig(stand.first)?.let { servermeinung ->
                    if (servermeinung != Store.getBool(ctx, "weckwort_dunkel", true)) {
                        Store.setBool(ctx, "weckwort_dunkel", servermeinung)
                        StationService.erkLogZeile("config: weckwort_bei_dunkel=$servermeinung uebernommen")
                    }
                }
                // Altlast im Server-Stand: lokale Werte hochladen statt abzugleichen
                if (brauchtHeilung(stand.first) && lokal.isNotEmpty()) {
                    hochladen(ctx, serverUrl, token, lokal, "listen-heilung")
                    return@Thread
                }
                when (entscheidung(serverStand, lokal, merker)) {
                    Aktion.PULL -> {
                        // Only keys present on the server are written; local keys the server lacks
                        // keep their old values.
                        for ((k, v) in serverStand.werte) Store.set(ctx, k, v)
                        // Storing the server timestamp makes the next check treat this state as
                        // known and not pull it again.
                        Store.set(ctx, MERKER, serverStand.updatedAt.toString())
                        StationService.erkLogZeile("config: von server uebernommen (${gruppen(serverStand.werte)})")
                        // die App muss die geaenderte Konfiguration nachladen
                        main.post { nachPull() }
                    }
                    Aktion.PUSH -> hochladen(ctx, serverUrl, token, lokal, "erst-sync")
                    Aktion.NICHTS -> { /* nichts zu tun */ }
                }
            } catch (e: Exception) {
                StationService.erkLogZeile("config: Sync-Fehler (${e.message ?: e.javaClass.simpleName})")
            }
        }.start()
    }

    /** Laedt die lokalen Werte im Hintergrund zum Server hoch */
    fun sichern(ctx: Context, grund: String) {
        val token = Store.get(ctx, "token")
        if (token.isBlank()) return
        val serverUrl = Store.get(ctx, "server_url", "https://server.example/alexa/api.php")
        Thread {
            try { hochladen(ctx, serverUrl, token, lokaleWerte(ctx), grund) } catch (e: Exception) {
                StationService.erkLogZeile("config: sichern fehlgeschlagen ($grund: ${e.message ?: e.javaClass.simpleName})")
            }
        }.start()
    }

    /**
     * Werte zum Server. Der zurueckgelieferte Zeitstempel wird als Merker gespeichert.
     * Kein Zeitstempel / Server nicht erreichbar -> lokal unveraendert weitermachen.
     */
    private fun hochladen(ctx: Context, url: String, token: String, werte: Map<String, String>, grund: String): Boolean {
        if (werte.isEmpty()) {
            StationService.erkLogZeile("config: nichts zu sichern ($grund, keine Werte)")
            return false
        }
        val ts = ApiClient.configSpeichern(
            url, token, configAusWerten(werte, weckwortDunkel = Store.getBool(ctx, "weckwort_dunkel", true)).toString(), Store.geraetId(ctx)
        ) ?: run {
            StationService.erkLogZeile("config: server nicht erreichbar ($grund) - lokal bleibt")
            return false
        }
        // The timestamp returned by the server becomes the marker, so a later server update only
        // triggers a pull if it is newer than this upload.
        Store.set(ctx, MERKER, ts.toString())
        StationService.erkLogZeile("config: zum server gesichert ($grund, ${gruppen(werte)})")
        return true
    }
}
