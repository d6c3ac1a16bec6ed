package de.melrivia.kayhermes

import java.util.Locale
import kotlin.math.floor
import org.json.JSONObject

/**
 * Reine Regeln fuer die tado-Kachel (Temperaturen/Klima). Haengt NICHT
 * an Android. Enthaelt auch den Parser fuer das Worker-Ergebnis: fehlt
 * "zonen" ganz, ist das ein leerer Stand, kein Fehler.
 */
object Tado {

    /**
     * Temperatur als deutsche Anzeige ("21,5°"). Komma statt Punkt,
     * ganze Grad ohne Kommastelle.
     */
    fun gradText(wert: Double?, mitGrad: Boolean = true): String {
        if (wert == null) return "—"
        // Whole values drop the decimal (21.0 becomes "21"). Others get one decimal with a German
        // comma (21.5 becomes "21,5").
        val text = if (wert == floor(wert)) wert.toLong().toString()
        else String.format(Locale.GERMAN, "%.1f", wert)
        return if (mitGrad) "$text°" else text
    }

    /** Erlaubter Zieltemperaturen-Bereich je nach Zone (°C). */
    private fun bereich(heizung: Boolean): Pair<Double, Double> =
        if (heizung) 5.0 to 32.0 else 20.0 to 65.0

    /**
     * Gesprochene Grad-Zahl gegen den Zonen-Bereich pruefen, gerundet
     * auf 0,5 (Heizung) bzw. ganz (Warmwasser). null = ausserhalb
     * oder keine Zahl.
     */
    fun gradAusText(text: String, heizung: Boolean = true): Double? {
        // Accepts forms like " 21,5° ", which becomes 21.5. Non-numeric text yields null.
        val zahl = text.trim().removeSuffix("°")
            .replace(',', '.').trim().toDoubleOrNull() ?: return null
        val (min, max) = bereich(heizung)
        if (zahl < min || zahl > max) return null
        val schritt = if (heizung) 2.0 else 1.0
        // Range is checked before rounding. For heating, the factor 2 gives half-degree steps,
        // e.g. 21.3 becomes 42.6, then 43, then 21.5. Hot water rounds to whole degrees.
        return Math.round(zahl * schritt) / schritt
    }

    /** Relativer Schritt ("waermer") von einem Soll, geklemmt auf den Bereich. */
    fun schritt(wert: Double?, delta: Double, heizung: Boolean = true): Double {
        val (min, max) = bereich(heizung)
        // Kein Soll bekannt: sinnvoller Ausgangswert.
        if (wert == null) return if (heizung) 21.0 else 45.0
        val faktor = if (heizung) 2.0 else 1.0
        // Rounding happens before clamping, e.g. 21.5 + 0.3 gives 43.6, then 44, then 22.0. A
        // result below or above the range is pulled to its limit.
        val neu = Math.round((wert + delta) * faktor) / faktor
        return neu.coerceIn(min, max)
    }

    /**
     * Zonen aus dem Worker-Dokument: [{name, ist, soll, feuchte, power,
     * modus, overlay}]. Zonen ohne Namen werden uebersprungen, fehlende
     * Zahlen werden null.
     */
    fun zonen(dokument: JSONObject?): List<Zone> {
        // A missing document or missing "zonen" gives an empty list, not an error.
        val liste = dokument?.optJSONArray("zonen") ?: return emptyList()
        val ergebnis = mutableListOf<Zone>()
        for (i in 0 until liste.length()) {
            // Entries that are not objects are skipped.
            val z = liste.optJSONObject(i) ?: continue
            val name = z.optString("name").trim()
            if (name.isEmpty()) continue
            ergebnis.add(
                Zone(
                    name = name,
                    ist = zahl(z, "ist"),
                    soll = zahl(z, "soll"),
                    feuchte = zahl(z, "feuchte"),
                    power = z.optString("power"),
                    modus = z.optString("modus"),
                    overlay = z.optBoolean("overlay"),
                )
            )
        }
        return ergebnis
    }

    /**
     * isNull covers both a missing key and JSON null. A non-numeric value makes optDouble return
     * NaN, which is also turned into null.
     */
    private fun zahl(z: JSONObject, feld: String): Double? =
        if (z.isNull(feld)) null else z.optDouble(feld).takeUnless { it.isNaN() }

    /**
     * Kachelzeilen [rechts, unten]: rechts = Ist- bzw. Soll-Temperatur
     * der Heizzone ohne Einheit oder "Aus", unten = Zeile der Heizzone
     * und gegebenenfalls der ersten Nicht-Heizzone.
     */
    fun kachel(zonen: List<Zone>): Pair<String, String> {
        if (zonen.isEmpty()) return "keine Daten" to "tado antwortet nicht"
        // If every zone is hot water, the first zone is used.
        val heiz = zonen.firstOrNull { it.heizung } ?: zonen.first()
        // Off or without values shows "Aus". Actual temperature wins over target.
        val rechts = when {
            heiz.an && heiz.ist != null -> gradText(heiz.ist, mitGrad = false)
            heiz.an && heiz.soll != null -> gradText(heiz.soll, mitGrad = false)
            else -> "Aus"
        }
        val unten = mutableListOf(zeile(heiz))
        zonen.firstOrNull { !it.heizung }?.let { unten.add(zeile(it)) }
        return rechts to unten.joinToString("\n")
    }

    fun zeile(z: Zone): String = buildList {
        val temp = when {
            z.an && z.ist != null && z.soll != null -> "${z.name} ${gradText(z.ist, false)} → ${gradText(z.soll, false)}"
            z.ist != null -> "${z.name} ${gradText(z.ist, false)}"
            z.soll != null -> "${z.name} ${gradText(z.soll, false)}"
            else -> z.name
        }
        add(temp)
        // Humidity is rounded to a whole percent, e.g. 55.6 becomes "56 %", and is shown only
        // while the zone is on.
        if (z.an && z.feuchte != null) add("${Math.round(z.feuchte).toInt()} %")
        if (z.zustand.isNotEmpty()) add(z.zustand)
    }.joinToString(" · ")

    /**
     * Eine tado-Zone aus dem Worker-Ergebnis. Felder koennen fehlen,
     * deshalb nullbar bzw. mit Standardwerten.
     */
    data class Zone(
        val name: String,
        val ist: Double? = null,
        val soll: Double? = null,
        val feuchte: Double? = null,
        val power: String = "",
        val modus: String = "",
        val overlay: Boolean = false,
    ) {
        // Any zone not named "warmwasser" (any case) counts as heating.
        val heizung get() = !name.equals("warmwasser", true)
        val an get() = power.equals("ON", true)

        /** Ob die Zone manuell oder nach Zeitplan laeuft, und ob sie aus ist. */
        val zustand get() = when {
            // An overlay on a zone that is off is reported as manual off.
            overlay && !an -> "manuell aus"
            !an -> "Zeitplan aus"
            overlay -> "manuell"
            else -> "Zeitplan"
        }

        /** Komfort je nach Zimmertemperatur (ohne Ist-Wert wird 20 °C angenommen). */
        val komfort get() = when {
            (ist ?: 20.0) >= 24.0 -> "heiss"
            (ist ?: 20.0) >= 19.5 -> "warm"
            else -> "kalt"
        }
    }
}
