/*
 * Turns a spoken sentence into a light command for a Hue bridge and Govee devices. Stored
 * credentials and cached device lists go to GeraeteLogik, which picks a target and parses an
 * action from the sentence. The action is then sent to one or both backends. Each backend that
 * succeeds raises ok, and each failure adds a readable text to probleme. The reply is built from
 * both. geraeteMeldung only reads stored values and reports names plus whether both Hue
 * credentials are set.
 */
package de.melrivia.kayhermes

import android.content.Context
import org.json.JSONObject

/**
 * Sprachsteuerung für Hue- und Govee-Lichter.
 */
object Lights {

    /** Gespeicherte Hue-Räume, Hue-Lampen und Govee-Geräte als Meldung, dazu ob Hue verbunden ist. */
    fun geraeteMeldung(ctx: Context): JSONObject = GeraeteLogik.meldung(
        GeraeteLogik.hueAusJson(Store.get(ctx, "hue_raeume")).map { it.name },
        GeraeteLogik.hueAusJson(Store.get(ctx, "hue_lampen")).map { it.name },
        GeraeteLogik.goveeAusJson(Store.get(ctx, "govee_geraete")).map { it.name },
        Music.spotifyInstalliert(ctx)
    ).put("hue_verbunden", Store.get(ctx, "hue_ip").isNotBlank() && Store.get(ctx, "hue_user").isNotBlank())

    /**
     * Führt einen Licht-Sprachbefehl aus. null, wenn der Satz kein Lichtbefehl ist.
     * Sonst die Antwort.
     */
    fun handle(ctx: Context, satz: String): String? {
        // Questions return null before any stored value is read, so other handlers can take them.
        if (GeraeteLogik.istFrage(satz)) return null
        val ip = Store.get(ctx, "hue_ip").trim()
        val user = Store.get(ctx, "hue_user").trim()
        val govKey = Store.get(ctx, "govee_key").trim()
        // Without both values, rooms and lamps stay empty, so zielFinden cannot pick a Hue target.
        val mitHue = ip.isNotEmpty() && user.isNotEmpty()
        // Räume gespeichert, aber kein vollständiger Hue-Zugang: im Log festhalten.
        if (!mitHue && Store.get(ctx, "hue_raeume").isNotBlank()) {
            StationService.erkLogZeile("hue: Befehl OHNE Hue-Zugang (ip=${ip.isNotEmpty()} user=${user.isNotEmpty()})")
        }
        val raeume = if (mitHue) GeraeteLogik.hueAusJson(Store.get(ctx, "hue_raeume")) else emptyList()
        val lampen = if (mitHue) GeraeteLogik.hueAusJson(Store.get(ctx, "hue_lampen")) else emptyList()
        // This is a var because the target later replaces it with one device, a reloaded list or
        // nothing.
        var govee = if (govKey.isNotEmpty()) GeraeteLogik.goveeAusJson(Store.get(ctx, "govee_geraete")) else emptyList()
        val bez = GeraeteLogik.zielFinden(satz, raeume, lampen, govee, Store.get(ctx, "hue_group", "0"))
        val lichtWort = GeraeteLogik.hatLichtWort(satz)
        // Ohne Lichtwort und ohne bestimmtes Ziel ist es kein Lichtbefehl.
        if (!lichtWort && bez.ziel is GeraeteLogik.Ziel.Alle) return null
        // The action is parsed from what remains after the target words are removed, not from the
        // whole sentence.
        val aktion = GeraeteLogik.parseAktion(bez.rest)
        if (aktion.leer) {
            // Lichtwort ohne erkennbare Aktion: Hinweis statt null.
            return if (lichtWort) "Licht-Befehl nicht verstanden. Sag zum Beispiel: Licht an, Wohnzimmer auf 30 Prozent oder Stehlampe blau." else null
        }
        // This setup check comes after parsing, so sentences that are not light commands still
        // return null instead of this hint.
        if (!mitHue && govKey.isEmpty()) {
            return "Licht ist nicht eingerichtet. Bitte in den Einstellungen die Hue-Bridge verbinden oder einen Govee-Key eintragen."
        }
        val ziel = bez.ziel
        val probleme = mutableListOf<String>()
        // Hue zuerst: Pfad und ID des Ziels, bei "Alle" nur mit Hue-Zugang.
        val zielSeite: Pair<String, String>? = when {
            ziel is GeraeteLogik.Ziel.HueGruppe -> "/groups/${ziel.id}" to ziel.id
            ziel is GeraeteLogik.Ziel.HueLampe -> "/lights/${ziel.id}" to ziel.id
            // An "Alle" target without Hue access sends no Hue request and leaves the work to
            // Govee.
            ziel is GeraeteLogik.Ziel.Alle && mitHue -> "/groups/${ziel.hueGruppe}" to ziel.hueGruppe
            else -> null
        }
        var ok = 0
        if (zielSeite != null) {
            val body = GeraeteLogik.hueBody(aktion).toString()
            try {
                // Single lamps use the light call. Groups and "Alle" use the group call with the
                // ID from zielSeite.
                val r = if (ziel is GeraeteLogik.Ziel.HueLampe)
                    Hue.setLightState(ip, user, zielSeite.second, body)
                else
                    Hue.setGroupState(ip, user, zielSeite.second, body)
                // A null error type counts as success, and types 1 and 3 get their own hints. Any
                // other type still counts as success if the raw response contains "success".
                when (GeraeteLogik.hueFehlerTyp(r)) {
                    null -> ok++
                    1 -> probleme.add("Hue-Zugang ungültig, bitte in den Einstellungen die Bridge neu verbinden.")
                    3 -> probleme.add("Hue kennt dieses Ziel nicht mehr, bitte in den Einstellungen Räume neu laden.")
                    else -> if (r.contains("success")) ok++ else probleme.add("Hue hat den Befehl abgelehnt.")
                }
            } catch (e: Exception) {
                probleme.add("Hue-Bridge nicht erreichbar, bist du im WLAN zu Hause?")
            }
        }
        // Govee: ein einzelnes Gerät, bei "Alle" alle Geräte (notfalls neu laden).
        if (ziel is GeraeteLogik.Ziel.Govee) {
            govee = listOf(ziel.geraet)
        } else if (ziel is GeraeteLogik.Ziel.Alle) {
            // This reload happens only for "Alle" with a key and an empty cache. If it fails, a
            // message is added and Govee is skipped.
            if (govKey.isNotEmpty() && govee.isEmpty()) {
                try {
                    govee = Govee.cacheLaden(ctx, govKey)
                } catch (e: Exception) {
                    probleme.add("Govee nicht erreichbar (${e.message ?: "Fehler"}).")
                    govee = emptyList()
                }
            }
        } else {
            // Hue targets send nothing to Govee.
            govee = emptyList()
        }
        if (govee.isNotEmpty()) {
            val caps = GeraeteLogik.goveeCaps(aktion)
            var reagiert = 0
            var blockiert = 0
            for (g in govee) {
                // Alle Befehle senden, auch wenn einer fehlschlägt.
                var alleOk = true
                for (cap in caps) {
                    // An exception counts as a failed capability. The remaining capabilities are
                    // still sent.
                    val erfolg = try { Govee.steuern(govKey, g, cap) } catch (e: Exception) { false }
                    if (!erfolg) alleOk = false
                }
                if (alleOk) reagiert++ else blockiert++
            }
            // ok counts backends, not devices. For example, three Govee devices with one failing
            // raise ok once and add "1 Govee-Gerät(e) haben nicht reagiert."
            if (reagiert > 0) ok++
            if (blockiert > 0) probleme.add(
                if (reagiert == 0) "Govee hat nicht reagiert."
                else "$blockiert Govee-Gerät(e) haben nicht reagiert."
            )
        }
        // Partial success returns the normal answer with the problems appended. An example is Hue
        // succeeding while Govee fails. The last branch is reached only when neither backend was
        // addressed.
        return when {
            ok > 0 && probleme.isEmpty() -> GeraeteLogik.antwort(ziel.anzeige, aktion)
            ok > 0 -> GeraeteLogik.antwort(ziel.anzeige, aktion) + " " + probleme.joinToString(" ")
            probleme.isNotEmpty() -> probleme.joinToString(" ")
            else -> "Kein passendes Licht gefunden. In den Einstellungen Hue verbinden oder Govee-Geräte laden."
        }
    }
}
