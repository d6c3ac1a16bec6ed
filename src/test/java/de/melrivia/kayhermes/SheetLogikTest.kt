/*
 * Checks the pure rules behind the sheets in SheetLogik: parsing appointments, mail, light groups,
 * lamps, server state, player devices and weather days from JSON, and the labels built from them.
 * Each test passes a fixed "today" or "now", so the results do not depend on the clock.
 */
package de.melrivia.kayhermes

import de.melrivia.kayhermes.GeraeteLogik.GoveeGeraet
import de.melrivia.kayhermes.GeraeteLogik.GoveeZustand
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.ZonedDateTime

/** Die Regeln, auf denen die Blätter stehen (SheetLogik). */
@RunWith(RobolectricTestRunner::class)
class SheetLogikTest {

    private val S = SheetLogik

    @Test
    fun termineParsenUndBeschriften() {
        val liste = S.parseTermine(JSONObject("""{"termine":[{"id":1,"titel":" Zahnarzt ","tag":"2026-01-05","zeit":"08:30","ort":"Praxis"},
            {"id":2,"titel":"kaputt","tag":"5.1.2026"},{"id":3,"titel":"Urlaub","tag":"2025-12-31","zeit":"10:00","ganztaegig":true}]}"""))
        // The entry with a non-ISO date is dropped, so only ids 1 and 3 remain.
        assertEquals(listOf(1L, 3L), liste.map { it.id })
        val silvester = LocalDate.parse("2025-12-31")
        // Relative to 31 Dec 2025: the same day gives "Heute" and the next day "Morgen". Another
        // date in the same year shows weekday and day.month, a date in another year adds a
        // two-digit year, and unparseable text comes back unchanged.
        assertEquals(listOf("Heute", "Morgen", "Mo, 29.12.", "Mo, 05.01.26", "bald"),
            listOf("2025-12-31", "2026-01-01", "2025-12-29", "2026-01-05", "bald").map { S.tagLabel(it, silvester) })
        assertEquals("Mo, 05.01.26 · 08:30 Uhr · Praxis", S.terminUnterzeile(liste[0], silvester))
        // liste[1] is the all-day entry, which shows "ganztägig" in place of a time and has no
        // place.
        assertEquals("Heute · ganztägig", S.terminUnterzeile(liste[1], silvester))
    }

    @Test
    fun mailsParsenKopfUndZeit() {
        // A blank sender becomes "unbekannt", and a mail without an id is dropped.
        val l = S.parseMails(JSONObject("""{"modus":"ungelesen","mails":[{"id":"a","von":" ","betreff":"Hallo","ungelesen":true},{"von":"ohne id"}]}"""))
        assertEquals(listOf("unbekannt"), l.mails.map { it.von })
        // In "ungelesen" mode the header counts the mails; "alle" mode and an empty list each get
        // a fixed header.
        assertEquals("1 neue Mail", S.mailKopf(l))
        assertEquals("Letzte Mails", S.mailKopf(l.copy(modus = "alle")))
        assertEquals("Keine neuen Mails", S.mailKopf(l.copy(mails = emptyList())))
        val jetzt = ZonedDateTime.parse("2026-07-08T12:00:00+02:00[Europe/Berlin]")
        // 08:30Z is 10:30 in Berlin on the same day, so only the time shows. Another day shows
        // "1.7.", another year "1.7.25", and unparseable text gives "".
        assertEquals(listOf("10:30", "1.7.", "1.7.25", ""), listOf("2026-07-08T08:30:00Z", "2026-07-01T08:00:00+02:00",
            "2025-07-01T08:00:00+02:00", "gestern").map { S.mailZeit(it, jetzt) })
    }

    @Test
    fun lichtGruppenZieleUndZaehlung() {
        val json = """{"1":{"name":"Küche","type":"Room","action":{"on":true}},"2":{"name":"Wohn zimmer","type":"Room","action":{"on":false,"bri":200}},
            "3":{"name":"Kino","type":"Entertainment","action":{"on":true}},"4":{"name":"Bad","type":"Room"},"5":{"name":"Arbeit","type":"Zone","action":{"on":true,"bri":127}}}"""
        // The room listed in the order comes first even though its stored name differs in spacing.
        // The Entertainment group and the group without action are left out. An off group is 0
        // despite bri 200, bri 127 gives 50, and on without bri gives 100.
        val gruppen = S.hueGruppen(json, S.raeumeReihenfolge("""[{"id":"2","name":"wohnzimmer"},{"name":" "}]"""))
        assertEquals(listOf("Wohn zimmer" to 0, "Arbeit" to 50, "Küche" to 100), gruppen.map { it.name to it.prozent })
        // Input that is not JSON gives an empty list.
        assertEquals(emptyList<Any>(), S.hueGruppen("kein json"))
        val geraete = listOf(GoveeGeraet("a", "H1", "Stehlampe", true, true, false), GoveeGeraet("b", "H2", "Kette", true, true, true))
        val gov = S.goveeZiele(geraete, mapOf("a" to GoveeZustand(true, 30, 0x0000FF, true)))
        assertEquals(listOf(true, false), gov.map { it.an })
        assertEquals(listOf(false, true), gov.map { it.unbekannt })
        // A known colour 0x0000FF comes back with full alpha as 0xFF0000FF; the lamp without a
        // stored state is off and marked unknown.
        assertEquals(0xFF0000FF.toInt(), gov[0].rgb)
        assertEquals(listOf(true, false), gov.map { it.kannFarbe })
        // Expected pair for the three groups and two lamps built above.
        assertEquals(3 to 4, S.lichtZaehlung(S.hueZiele(gruppen), gov))
    }

    @Test
    fun serverSpotifyUndWetter() {
        val d = S.parseServer(JSONObject("""{"ram":{"prozent":41},"dienste":[{"name":"db","ok":false},7],
            "waechter":[{"name":"backup","status":"Rot","zeit":"03:10"},{"name":"sync","status":"gelb"},{"name":"log","status":"?"}]}"""))
        // The missing disk value becomes 0, while RAM reads 41.
        assertEquals(listOf(0, 41), listOf(d.platteProzent, d.ramProzent))
        // The non-object entry 7 in dienste is skipped.
        assertEquals(listOf(SheetLogik.ServerDienst("db", false)), d.dienste)
        // "Rot" becomes upper case with its time, "gelb" without a time stays plain, and an
        // unknown status shows "ok".
        assertEquals(listOf("ROT · 03:10", "gelb", "ok"), d.waechter.map { S.waechterZeile(it) })
        val g = S.spotifyGeraete(JSONObject("""{"aktiv":"w1","zuletzt_id":"k1","geraete":[{"id":"k1","name":""},{"id":"w1","name":"TV"},{"name":"ohne"}]}"""))
        // A blank name becomes "Gerät", and an entry without an id is dropped; the active and last
        // flags follow the ids.
        assertEquals(listOf(Triple("Gerät", false, true), Triple("TV", true, false)), g.map { Triple(it.name, it.aktiv, it.zuletzt) })
        assertEquals(listOf("Spotify: verbunden", "Spotify: verbunden · Token frisch (1440 min)", "Spotify: nicht verbunden"),
            listOf(S.spotifyStatusZeile(true, 0), S.spotifyStatusZeile(true, 1440), S.spotifyStatusZeile(false, 30)))
        val tage = S.parseWetterTage(JSONObject("""{"tage":[{"datum":"2026-07-08","text":"sonnig","regen":19},{"datum":"morgen"},{"datum":"2026-07-09","text":"Regen","regen":20}]}"""))
        // The entry with an unparseable date is dropped; rain of 19 is not shown, while 20 adds "·
        // 20 % Regen".
        assertEquals(listOf("sonnig", "Regen · 20 % Regen"), tage.map { S.wetterTagText(it) })
        assertTrue(S.parseWetterTage(JSONObject("{}")).isEmpty())
    }
}
