/*
 * Unit tests for GeraeteLogik's pure functions: normalising spoken text and matching it fuzzily to
 * names, reading percentages and questions, splitting a sentence into a target and an action,
 * building Hue bodies and reading Hue error replies, canonical JSON lists, and Govee device and
 * state JSON in both the new and the old API shape. Robolectric supplies the Android org.json
 * classes these functions use.
 */
package de.melrivia.kayhermes

import de.melrivia.kayhermes.GeraeteLogik.Ziel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeraeteLogikTest {

    private val G = GeraeteLogik

    @Test
    fun normalisierenUndNamenFinden() {
        // Shows the normalisation: lower case, ä to ae, ß to ss, punctuation dropped and double
        // spaces collapsed.
        assertEquals("naechster titel lautstaerke ss", G.normalisiere("Nächster  Titel, LAUTSTÄRKE ß!"))
        val zonen = listOf("Küche", "Badezimmer", "Bad oben", "Wohnzimmer")
        // "kueche" matches "Küche" because names are normalised the same way.
        assertEquals(0, G.findeName("kueche", zonen)?.index)
        // Wortanfang: der längere Name gewinnt unter gleich guten
        assertEquals(1, G.findeName("bad", zonen)?.index)
        // "wohnzimmr" is one edit away from "wohnzimmer" and still counts as a match.
        assertEquals(3, G.findeName("wohnzimmr", zonen)?.index)
        assertNull(G.findeName("keller", zonen))
        assertEquals(3, G.levenshtein("kitten", "sitting"))
    }

    @Test
    fun prozentUndFrage() {
        // Digits are read with either "Prozent" or "%", "achtzig" is read as 80, 150 is capped at
        // 100, and a sentence with no number gives null.
        assertEquals(40, G.prozent("Lautstärke auf 40 Prozent"))
        assertEquals(25, G.prozent("Lampe 25%"))
        assertEquals(80, G.prozent("Licht auf achtzig Prozent"))
        assertEquals(100, G.prozent("150 Prozent"))
        assertNull(G.prozent("Licht an"))
        // A leading "Ist" or a trailing "?" marks a question. "Kannst du …" is treated as a
        // request.
        assertTrue(G.istFrage("Ist das Licht im Bad an"))
        assertTrue(G.istFrage("Licht an?"))
        assertFalse(G.istFrage("Kannst du das Licht anmachen"))
        assertTrue(G.hatLichtWort("Alle Lichter aus"))
        assertFalse(G.hatLichtWort("Wohnzimmer aus"))
    }

    @Test
    fun zielUndAktionAusDemSatz() {
        val raeume = listOf(GeraeteLogik.HueZiel("1", "Wohnzimmer"), GeraeteLogik.HueZiel("2", "Blau"))
        val lampen = listOf(GeraeteLogik.HueZiel("7", "Lampe 2"))
        val govee = listOf(GeraeteLogik.GoveeGeraet("AA:01", "H6008", "Stehlampe", true, true, false))
        // The "2" in "Lampe 2" belongs to the lamp name, so only "auf 30 Prozent" is left in rest.
        val b = G.zielFinden("Lampe 2 auf 30 Prozent", raeume, lampen, govee, "")
        assertEquals("7", (b.ziel as Ziel.HueLampe).id)
        // Die Zahl im Namen gehört nicht zur Aktion.
        assertEquals(30, G.parseAktion(b.rest).helligkeit)
        // "Blau" is a room name here, so it is taken as the target and no colour is left in rest.
        val blau = G.zielFinden("Blau an", raeume, lampen, govee, "")
        assertEquals("2", (blau.ziel as Ziel.HueGruppe).id)
        assertNull(G.parseAktion(blau.rest).farbe)
        assertEquals("AA:01", (G.zielFinden("Stehlampe rot", raeume, lampen, govee, "").ziel as Ziel.Govee).geraet.device)
        // Sprachfehler und leere Standardgruppe
        assertEquals("1", (G.zielFinden("Wohnzimer an", raeume, lampen, govee, "").ziel as Ziel.HueGruppe).id)
        // The empty default group passed as the last argument comes back as Hue group "0".
        assertEquals("0", (G.zielFinden("Licht an", raeume, lampen, govee, "").ziel as Ziel.Alle).hueGruppe)

        val rot = G.parseAktion("in rot")
        // A colour alone also switches the light on, and 0 % means off.
        assertEquals(true, rot.an)
        assertEquals(GeraeteLogik.ROT, rot.farbe)
        assertEquals(false, G.parseAktion("auf 0 Prozent").an)
        assertEquals(GeraeteLogik.WARM, G.parseAktion("warmweiß").farbe)
        // A sentence without any action word gives an empty action.
        assertTrue(G.parseAktion("bitte").leer)
        assertEquals("Küche rot.", G.antwort("Küche", rot))
        assertEquals("Licht aus.", G.antwort("Licht", G.parseAktion("aus")))
    }

    @Test
    fun hueBodyUndAntwort() {
        // When switching off, the body carries only "on":false, with neither brightness nor
        // colour.
        assertEquals("""{"on":false}""", G.hueBody(GeraeteLogik.LichtBefehl(false, 50, GeraeteLogik.ROT)).toString())
        val hell = G.hueBody(GeraeteLogik.LichtBefehl(true, 40))
        // 40 % becomes bri 102, and briZuProzent maps 102 back to 40.
        assertEquals(102, hell.getInt("bri"))
        assertEquals(40, SheetLogik.briZuProzent(hell.getInt("bri")))
        assertEquals(370, G.hueBody(GeraeteLogik.LichtBefehl(true, farbe = GeraeteLogik.WARM)).getInt("ct"))
        val blau = G.hueBody(GeraeteLogik.LichtBefehl(true, farbe = GeraeteLogik.BLAU))
        // BLAU sent as hue/sat converts back to pure blue, 0xFF0000FF.
        assertEquals(0xFF0000FF.toInt(), SheetLogik.hueRgb(blau.getInt("hue"), blau.getInt("sat"), null))

        // A reply with only success entries gives null. Otherwise the type of the error entry is
        // returned, even when success entries come first. A reply that is not JSON gives -1.
        assertNull(G.hueFehlerTyp("""[{"success":{"/groups/1/action/on":true}}]"""))
        assertEquals(1, G.hueFehlerTyp("""[{"error":{"type":1,"address":"/","description":"unauthorized user"}}]"""))
        assertEquals(201, G.hueFehlerTyp("""[{"success":{"/lights/1/state/on":true}},{"error":{"type":201}}]"""))
        assertEquals(-1, G.hueFehlerTyp("<html>"))
    }

    @Test
    fun listenKanonischUndHueListen() {
        // Key order, whitespace and 1.0 versus 1 do not change the canonical form.
        assertEquals(G.kanonListe("""[{"name":"Bad","id":1.0}]"""), G.kanonListe("""[ {"id":1, "name":"Bad"} ]"""))
        // A JSON string that itself holds an array is unpacked; plain comma text is not a list.
        assertEquals(2, G.listenArray(JSONObject.quote("""[1,2]"""))?.length())
        assertNull(G.listenArray("Bad, Küche"))
        assertEquals("", G.kanonListe(""))

        // The stored form is an array that keeps its order, with ids as strings or numbers.
        val gespeichert = G.hueAusJson("""[{"name":"Wohnzimmer","id":"3"},{"id":1,"name":"Bad"}]""")
        assertEquals(listOf("3" to "Wohnzimmer", "1" to "Bad"), gespeichert.map { it.id to it.name })
        // The bridge form is an object keyed by id. Only type "Room" is kept (TV is dropped), and
        // ids are ordered by number, so "9" comes before "10".
        val bridge = G.hueAusJson("""{"10":{"name":"Flur","type":"Room","action":{}},
            "9":{"name":"Küche","type":"Room","action":{}},"2":{"name":"TV","type":"Entertainment","action":{}}}""")
        assertEquals(listOf("9", "10"), bridge.map { it.id })
        assertTrue(G.hueAusJson("kaputt").isEmpty())
        assertTrue(G.goveeAusJson("").isEmpty())
    }

    @Test
    fun goveeJson() {
        // New API: data is an array of devices with capabilities. The thermometer has no light
        // capability and is dropped, and the lamp's four capabilities give the flags true, true,
        // false.
        val neu = G.parseGovee("""{"code":200,"data":[
            {"sku":"H6008","device":"AA:01","deviceName":"Stehlampe","capabilities":[{"instance":"powerSwitch"},
              {"instance":"brightness"},{"instance":"colorRgb"},{"instance":"colorTemperatureK"}]},
            {"sku":"H5179","device":"BB:02","deviceName":"Thermometer","capabilities":[{"instance":"sensorTemperature"}]}]}""")
        assertEquals(listOf(GeraeteLogik.GoveeGeraet("AA:01", "H6008", "Stehlampe", true, true, false)), neu)
        // Old API: data.devices with supportCmds. Without a deviceName, the model H6001 is used as
        // the name.
        val alt = G.parseGovee("""{"code":200,"data":{"devices":[{"device":"CC:03","model":"H6001",
            "controllable":true,"supportCmds":["turn","brightness","colorTem"]}]}}""")
        assertEquals(GeraeteLogik.GoveeGeraet("CC:03", "H6001", "H6001", false, true, true), alt.single())
        assertEquals(neu, G.goveeAusJson(G.goveeZuJson(neu)))

        // Off is a single capability with value 0.
        assertEquals(listOf(0), G.goveeCaps(GeraeteLogik.LichtBefehl(false, 30)).map { it.value })
        val caps = G.goveeCaps(GeraeteLogik.LichtBefehl(true, 40, GeraeteLogik.ORANGE))
        // On, 40 % and orange become powerSwitch 1, brightness 40 and colorRgb 0xFF8000
        // (16744448).
        assertEquals(listOf("powerSwitch" to 1, "brightness" to 40, "colorRgb" to 0xFF8000), caps.map { it.instance to it.value })
        // For the old API, colorRgb is split into r, g, b (255, 128, 0) and powerSwitch 1 becomes
        // turn on.
        assertEquals("""{"r":255,"g":128,"b":0}""", G.goveeAltCmd(caps[2])?.second.toString())
        assertEquals("turn" to "on", G.goveeAltCmd(caps[0]))

        assertTrue(G.goveeAntwortOk("""{"code":200,"msg":"success"}"""))
        assertFalse(G.goveeAntwortOk("""{"code":400,"msg":"devices not exist"}"""))
        // New state format: 16744448 is 0xFF8000. The last field of the state is true because the
        // capabilities reported values.
        val z = G.parseGoveeZustand("""{"code":200,"payload":{"capabilities":[
            {"instance":"powerSwitch","state":{"value":1}},{"instance":"brightness","state":{"value":40}},
            {"instance":"colorRgb","state":{"value":16744448}}]}}""")
        assertEquals(GeraeteLogik.GoveeZustand(true, 40, 0xFF8000, true), z)
        // Old state format: powerState "off" and no brightness property give on false and
        // brightness null.
        val za = G.parseGoveeZustand("""{"data":{"properties":[{"online":true},{"powerState":"off"},
            {"color":{"r":0,"g":0,"b":255}}]}}""")
        assertEquals(GeraeteLogik.GoveeZustand(false, null, 0x0000FF, true), za)
        // A reply with no capabilities gives a state marked not known.
        assertFalse(G.parseGoveeZustand("""{"code":200,"payload":{"capabilities":[]}}""").bekannt)
        assertEquals(mapOf("AA:01" to z, "CC:03" to za), G.zustaendeAusJson(G.zustaendeZuJson(mapOf("AA:01" to z, "CC:03" to za))))
    }
}
