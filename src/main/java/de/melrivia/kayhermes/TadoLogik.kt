package de.melrivia.kayhermes

import android.content.Context
import org.json.JSONObject
import java.util.Locale

/**
 * Reine Logik für tado: erkennt Sprachbefehle für Heizung und
 * Warmwasser („mach es im Bad wärmer", „leg die Heizung auf 20",
 * „Warmwasser an", „Heizung Automatik") und führt sie über den
 * Server aus.
 *
 * Zonen werden per GeraeteLogik.findeName über ihre Namen gefunden.
 *
 * Temperaturmodell: „wärmer"/„kälter" ändert das Soll der gewählten
 * Zone um 1 Grad, ausgehend vom aktuellen Soll (ohne Soll: 21 Grad
 * bei Heizung, 45 Grad bei Warmwasser). Bei Heizungen wird auf
 * halbe Grad gerundet.
 */
object TadoLogik {

    /** Was der Nutzer will. */
    enum class Art { SET, WAERMER, KAEHLTER, AN, AUS, AUTO }

    /**
     * Erkannter tado-Befehl. [grad] nur bei SET gefüllt (1…65),
     * [zoneWunsch] leer ⇒ Standardzone, [warmwasser] wählt die
     * Warmwasser-Zone.
     */
    data class TadoBefehl(
        val art: Art,
        val grad: Double? = null,
        val zoneWunsch: String = "",
        val warmwasser: Boolean = false,
    )

    /** Therm-Trigger inkl. Warmwasser/Boiler. */
    private val TRIGGER = Regex(
        "\\b(heizung|heizkoerper|thermostat|warmwasser|boiler|duschwasser)\\b",
    )

    /** Satz vereinheitlichen (Kleinschreibung, Zahlen, Umlaute). */
    private fun norm(satz: String): String = LocalCommands
        .normalizeNumbers(
            satz.trim().trimEnd('.', '!', '?').lowercase(Locale.ROOT),
        )
        .replace("ä", "ae")
        .replace("ö", "oe")
        .replace("ü", "ue")
        .replace("ß", "ss")

    /**
     * Zonenname nach „im/in der/am …" bis zu einem Füllwort
     * oder dem Satzende; leer, wenn keiner genannt ist.
     */
    internal fun zoneWunsch(t: String): String = Regex(
        "\\b(?:im|in der|in dem|in|am|an der)\\s+([a-z0-9\\- ]{3,40}?)" +
            "(?:\\s+(?:auf|bis|um|etwas|bisschen|aus|an|ein|einschalten|" +
            "ausschalten|ausmachen|anmachen|waermer|kaelter|hoeher|tiefer|" +
            "automatik|zeitplan|warm|kalt)\\b|$)",
    ).find(t)?.groupValues?.get(1)?.trim()?.trimEnd(',', ';') ?: ""

    /** Satz → tado-Befehl; null ⇒ kein tado-Befehl. */
    fun parse(satz: String): TadoBefehl? {
        val t = norm(satz)
        // Normalization must come first, because the trigger and all later patterns use the ASCII
        // spellings such as "heizkoerper" and "waermer".
        if (!TRIGGER.containsMatchIn(t)) return null
        val warm = t.contains("warmwasser") || t.contains("boiler") ||
            t.contains("duschwasser")
        val zoneWunsch = zoneWunsch(t)

        // ── absolute Temperatur: 1…65 Grad ──
        // A number inside the zone name ("im zimmer 2 auf 21") is not the target; the first one
        // counts only when every number lies inside it ("im bad 21 grad").
        val zahlen = Regex("\\b(\\d{1,2}(?:[.,]\\d)?)\\s*(?:grad|°)?\\b").findAll(t)
        val imNamen = t.indexOf(zoneWunsch).let { it until it + zoneWunsch.length }
        val grad = (zahlen.firstOrNull { it.range.first !in imNamen } ?: zahlen.firstOrNull())
            ?.groupValues?.get(1)?.replace(',', '.')
            ?.toDoubleOrNull()?.takeIf { it in 1.0..65.0 }
        // A number only counts as an absolute target together with a setting word or a hot-water
        // trigger. Otherwise the sentence falls through to the mode checks and the number is
        // ignored.
        if (grad != null && SETZE.containsMatchIn(t))
            return TadoBefehl(Art.SET, grad, zoneWunsch, warm)
        if (grad != null && warm)
            return TadoBefehl(Art.SET, grad, zoneWunsch, warm)

        // ── Modi ──
        if (Regex("\\b(automatik|automatisch|zeitplan|schedule)\\b")
            .containsMatchIn(t)
        ) return TadoBefehl(Art.AUTO, null, zoneWunsch, warm)

        // The order of these checks decides conflicts. Automatic mode wins over off, off wins over
        // warmer or colder, and on is tested last because short words like "an" and "ein" also
        // appear inside longer phrases.
        if (Regex("\\b(aus|ausmachen|ausschalten)\\b").containsMatchIn(t))
            return TadoBefehl(Art.AUS, null, zoneWunsch, warm)
        if (Regex("\\b(waermer|waerme es|plus|hoeher|hoch)\\b")
            .containsMatchIn(t)
        ) return TadoBefehl(Art.WAERMER, null, zoneWunsch, warm)
        if (Regex("\\b(kaelter|kuehler|minus|niedriger|tiefer)\\b")
            .containsMatchIn(t)
        ) return TadoBefehl(Art.KAEHLTER, null, zoneWunsch, warm)
        if (Regex("\\b(an|ein|anmachen|einschalten)\\b").containsMatchIn(t))
            return TadoBefehl(Art.AN, null, zoneWunsch, warm)
        return null
    }

    private val SETZE = Regex("\\b(auf|stell|stelle|setz|setze)\\b")

    /** Zonennamen für GeraeteLogik.findeName. */
    private fun zonesNamen(zonen: List<Tado.Zone>): List<String> =
        zonen.map { it.name }

    /**
     * Zielzone zum Befehl. Ein genannter Name muss passen, sonst
     * null (außer bei Warmwasser). Ohne Treffer: bei Warmwasser die
     * erste Nicht-Heizungs-Zone, sonst die erste Heizung bzw. die
     * erste Zone überhaupt.
     */
    internal fun zoneWaehlen(
        b: TadoBefehl,
        zonen: List<Tado.Zone>,
    ): Tado.Zone? {
        if (b.zoneWunsch.isNotBlank()) {
            val treffer = GeraeteLogik.findeName(
                b.zoneWunsch, zonesNamen(zonen),
            )
            if (treffer != null) return zonen[treffer.index]
            // For hot water, a name that matches no zone falls back to the default choice below.
            // For heating it yields null, so execute lists the known zones.
            if (!b.warmwasser) return null
        }
        return when {
            // Hot water takes the first non-heating zone and has no fallback to an arbitrary zone,
            // so this can return null.
            b.warmwasser -> zonen.firstOrNull { !it.heizung }
            else -> zonen.firstOrNull { it.heizung } ?: zonen.firstOrNull()
        }
    }

    /** Zieltemperatur einer Zone nach dem Befehl; null ⇒ nicht anwendbar. */
    internal fun zielGrad(b: TadoBefehl, zone: Tado.Zone): Double? = when (b.art) {
        // The target is formatted as text and parsed again with the zone's heating flag. A null
        // result makes execute answer that the zone does not take this temperature.
        Art.SET -> Tado.gradAusText(
            b.grad?.let { Tado.gradText(it, false) } ?: "",
            zone.heizung,
        )
        Art.AN -> if (zone.heizung) 21.0 else 45.0
        Art.WAERMER, Art.KAEHLTER -> {
            val schritt = if (b.art == Art.WAERMER) 1.0 else -1.0
            // Without a current target, the step starts from the same defaults that Art.AN uses.
            val basis = zone.soll ?: if (zone.heizung) 21.0 else 45.0
            // Rounds to half degrees for heating and whole degrees for hot water. For example, a
            // heating target of 20.3 becomes 21.3, then 42.6 when doubled, rounds to 43 and ends
            // at 21.5. A hot-water target of 45.4 becomes 46.4 and rounds to 46. Tado.schritt
            // rounds the same way and keeps the result within the zone's range.
            Tado.schritt(basis, schritt, zone.heizung)
        }
        else -> null
    }

    /** Führt den Befehl über den Server aus und liefert die Antwort für den Nutzer. */
    fun execute(ctx: Context, b: TadoBefehl): String {
        val server = Store.get(ctx, "server_url", "https://server.example/alexa/api.php")
        val token = Store.get(ctx, "token")
        val geraetId = ApiClient.geraetId(ctx)

        val status = ApiClient.tado(server, token, "tado_status", geraetId = geraetId)
        // A status reply is only read when "ok" is true. Any other reply yields an empty zone list
        // and the not-responding message.
        val zonen = Tado.zonen(if (status.optBoolean("ok")) status else null)
        if (zonen.isEmpty())
            return "tado antwortet gerade nicht${grund(status)}."
        val zone = zoneWaehlen(b, zonen) ?: return "Die Zone habe ich " +
            "bei tado nicht gefunden. Bekannt sind: " +
            zonen.joinToString(", ") { it.name } + "."

        // AUTO and AUS send no temperature, only the zone name.
        return when (b.art) {
            Art.SET, Art.AN, Art.WAERMER, Art.KAEHLTER -> {
                val gradHier = zielGrad(b, zone)
                    ?: return "Diese Temperatur nimmt ${zone.name} nicht."
                val r = ApiClient.tado(server, token, "tado_set", zone.name, gradHier, geraetId)
                if (r.optBoolean("ok"))
                    "${zone.name} auf ${Tado.gradText(gradHier)} gestellt."
                else "tado hat das nicht genommen${grund(r)}."
            }
            Art.AUTO -> {
                val r = ApiClient.tado(server, token, "tado_auto", zone.name, geraetId = geraetId)
                if (r.optBoolean("ok")) "${zone.name} läuft wieder nach " +
                    "Zeitplan."
                else "tado hat das nicht genommen${grund(r)}."
            }
            Art.AUS -> {
                val r = ApiClient.tado(server, token, "tado_off", zone.name, geraetId = geraetId)
                if (r.optBoolean("ok")) "${zone.name} ist aus."
                else "tado hat das nicht genommen${grund(r)}."
            }
        }
    }

    /**
     * Grund für den Nutzer. Leeres Objekt oder fehler=netz ⇒ Server
     * nicht erreichbar; sonst das Feld "text", ersatzweise "fehler".
     */
    private fun grund(r: JSONObject): String {
        // An empty reply object is treated the same as a network failure.
        if (r.length() == 0) return " (Server nicht erreichbar)"
        if (r.optString("fehler") == "netz")
            return " (Server nicht erreichbar)"
        // Returns an empty string when neither "text" nor "fehler" is set, so the sentence ends
        // without a reason in parentheses.
        return (r.optString("text")
            .ifEmpty { r.optString("fehler") })
            .takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: ""
    }

}
