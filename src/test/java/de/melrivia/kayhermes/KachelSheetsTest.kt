/*
 * UI tests for the sheets that open when a card on the main screen is tapped, run against a fresh
 * StationServer for each test, with Hue and Govee stubs for the light sheet. @Before starts the
 * station and writes its URL and token into the Store. oeffne creates MainActivity on first use
 * unless a test already started it. All helpers search the view tree of the most recently shown
 * dialog. tippe and karte climb from a text to its nearest clickable ancestor, feld finds an input
 * by its hint, and schiebe ends a slider drag by hand. warte advances the looper clock by 100 ms
 * per round until its condition holds.
 */
package de.melrivia.kayhermes

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import de.melrivia.kayhermes.stubs.GoveeCloudStub
import de.melrivia.kayhermes.stubs.HueBridgeStub
import de.melrivia.kayhermes.stubs.StationServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.LocalDate

/** Die Blätter der Kacheln: Kachel am Hauptschirm antippen, im Blatt bedienen, gegen die Stand-ins. */
@RunWith(RobolectricTestRunner::class)
class KachelSheetsTest {

    /**
     * Runs after every test, as the counterpart of Schirme.starte.
     */
    @org.junit.After fun schirmeSchliessen() = Schirme.schliesse()

    private val ctx = RuntimeEnvironment.getApplication()
    private val station = StationServer("t")
    private lateinit var act: MainActivity

    @Before fun start() {
        Store.set(ctx, "server_url", station.starte())
        Store.set(ctx, "token", "t")
        MiraStore.speichern(ctx, "", "", "", "")
    }

    @After fun stopp() { station.stoppe() }

    /**
     * The activity is created only once per test, so a second call opens another sheet on the same
     * screen. The wait ends once any dialog text contains text.
     */
    private fun oeffne(karte: Int, text: String) {
        if (!::act.isInitialized) act = Schirme.starte()
        act.findViewById<View>(karte)!!.performClick()
        warte { texte().any { text in it } }
    }

    /**
     * Depth-first list of a view and all of its descendants, parent before children.
     */
    private fun alle(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { alle(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Looks only at the latest dialog, so a sheet must be open when this is called.
     */
    private fun views() = alle(ShadowDialog.getLatestDialog().window!!.decorView)
    private fun texte() = views().filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * The first TextView whose whole text equals text; when none exists, first throws.
     */
    private fun view(text: String) = views().filterIsInstance<TextView>().first { it.text.toString() == text }

    /** Lässt den Hauptlooper laufen (mit vorrückender Uhr), bis [bis] gilt, höchstens 400 Runden. */
    private fun warte(bis: () -> Boolean) {
        var runden = 0
        while (!bis()) {
            // After 400 rounds the check fails, and its message lists what the sheet shows.
            check(runden++ < 400) { "Blatt zeigt: ${texte()}" }
            Thread.sleep(20)
            // Sleeping lets worker threads answer, and idleFor moves the clock so that delayed
            // posts run as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Tippt die Ansicht mit [text] an, oder die nächste darüber, die auf Klicks hört. */
    private fun tippe(text: String) {
        var v: View = view(text)
        // Labels are rarely clickable themselves, so the climb goes up to the row or card that
        // holds the listener.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /**
     * Same climb as tippe, but returns the card, so that its sliders and colour dots can be
     * searched.
     */
    private fun karte(text: String): ViewGroup { var v: View = view(text); while (!v.hasOnClickListeners()) v = v.parent as View; return v as ViewGroup }

    private fun schiebe(regler: SeekBar, wert: Int) {
        // Setting progress from code is not a drag end, so onStopTrackingTouch is called by hand
        // to run the sheet's handler for a finished drag.
        regler.progress = wert
        shadowOf(regler).onSeekBarChangeListener.onStopTrackingTouch(regler)
    }

    /**
     * Finds an input by its hint text.
     */
    private fun feld(hinweis: String) = views().filterIsInstance<EditText>().first { it.hint == hinweis }

    @Test
    fun wetterZeigtHeuteUndDieNaechstenTage() {
        // opened while the mail sheet is still open, which it replaces
        oeffne(R.id.cardMail, "2 neue Mails")
        // Opened on the same screen as the mail sheet, whose dialog this one replaces as the
        // latest.
        oeffne(R.id.cardWetter, "Morgen")
        val t = texte()
        assertTrue(t.containsAll(listOf("14°", "Wolkig", "Heute", "18° / 9°", "Morgen", "19° / 10°", "Regen · 70 % Regen")))
        // Exactly three "high° / low°" lines, such as "18° / 9°".
        assertEquals(3, t.count { it.matches(Regex("\\d+° / \\d+°")) })
    }

    @Test
    fun termineAnlegenAendernLoeschenUndEinVorkommenEinerSerie() {
        val heute = LocalDate.now()
        fun termin(id: Long, titel: String, tag: LocalDate, serie: Boolean) = JSONObject().put("id", id).put("titel", titel)
            .put("ort", "").put("tag", tag.toString()).put("zeit", "18:00").put("ganztaegig", false)
            .put("wiederholend", serie).put("ausnahmen", JSONArray())
        station.termine += termin(100, "Yoga", heute, true)
        station.termine += termin(101, "Zahnarzt", heute.plusDays(1), false)
        oeffne(R.id.cardTermine, "Zahnarzt")
        // The recurring Yoga appointment appears five times in the sheet; after one day is
        // deleted, four remain.
        assertEquals(5, texte().count { it == "Yoga" })

        tippe("+ Neuer Termin")
        // Without a title, Anlegen shows the hint and creates nothing.
        tippe("Anlegen")
        assertTrue("Bitte einen Titel eintragen" in texte())
        feld("Titel, z.B. Zahnarzt").setText("Friseur")
        tippe("Anlegen")
        warte { "Friseur" in texte() && "+ Neuer Termin" in texte() }
        // A new appointment defaults to today.
        assertEquals(heute.toString(), station.termine.single { it.getString("titel") == "Friseur" }.getString("tag"))

        tippe("Zahnarzt")
        feld("Titel, z.B. Zahnarzt").setText("Zahnarzt Dr. Hell")
        tippe("Speichern")
        warte { "Zahnarzt Dr. Hell" in texte() && "+ Neuer Termin" in texte() }

        tippe("Zahnarzt Dr. Hell")
        tippe("Löschen")
        warte { "Zahnarzt Dr. Hell" !in texte() && "+ Neuer Termin" in texte() }
        assertFalse(station.termine.any { it.getLong("id") == 101L })

        tippe("Yoga")
        tippe("Nur diesen Tag löschen")
        // Deleting a single day keeps the series and puts today's date into its ausnahmen.
        warte { texte().count { it == "Yoga" } == 4 }
        assertEquals(heute.toString(), station.termine.single { it.getLong("id") == 100L }.getJSONArray("ausnahmen").getString(0))
    }

    @Test
    fun mailsMitUngelesenMarkeUndEineGeoeffnet() {
        oeffne(R.id.cardMail, "2 neue Mails")
        // Anna's mail is unread, and its card is fully opaque.
        assertEquals(1f, karte("Anna").alpha)
        tippe("Anna")
        warte { "Hast du Samstag Zeit? Wir grillen ab 18 Uhr." in texte() }
        // Closing the sheet and reopening it reloads the list: one unread mail is left, and Anna
        // no longer appears.
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        oeffne(R.id.cardMail, "1 neue Mail")
        assertTrue("Stadtwerke" in texte() && "Anna" !in texte())
    }

    @Test
    fun lichtRaeumeUndLampenSchaltenDimmenFaerbenUndAlle() {
        val hue = HueBridgeStub("nutzer1").apply {
            lampen["1"] = HueBridgeStub.Lampe("Sofa"); lampen["2"] = HueBridgeStub.Lampe("Decke"); lampen["3"] = HueBridgeStub.Lampe("Herd")
            gruppen["1"] = HueBridgeStub.Gruppe("Wohnzimmer", listOf("1", "2")); gruppen["2"] = HueBridgeStub.Gruppe("Küche", listOf("3"))
        }
        val cloud = GoveeCloudStub("k1")
        val steh = GoveeCloudStub.Lampe("AA:01", "H6008", "Stehlampe").also { cloud.lampen[it.device] = it }
        Store.set(ctx, "hue_ip", hue.starte())
        Store.set(ctx, "hue_user", "nutzer1")
        cloud.starte()
        try {
            Store.set(ctx, "govee_key", "k1")
            Govee.cacheLaden(ctx, "k1")
            act = Schirme.starte()
            // the dashboard tick reads the lamps' states, so the sheet counts the Govee lamp from the start
            warte { Govee.zustaendeLesen(ctx).isNotEmpty() }
            oeffne(R.id.cardLicht, "Stehlampe")
            // Nach jedem Befehl frischt das Blatt auf; gewartet wird auf Stand-in und Blatt.
            val sofa = hue.lampen["1"]!!
            tippe("Wohnzimmer")
            // The sheet counts two rooms and one Govee lamp. Wohnzimmer on gives "1 von 3 an".
            warte { sofa.an && hue.lampen["2"]!!.an && "1 von 3 an" in texte() }
            schiebe(alle(karte("Wohnzimmer")).filterIsInstance<SeekBar>().single(), 40)
            // 40 % on the room slider reaches the bridge as bri 102.
            warte { sofa.bri == 102 && "AN · 40 %" in texte() }
            // The fourth clickable non-button view in the Küche card is the colour the test
            // expects to be red, as shown by hue 0 on lamp 3.
            val rot = alle(karte("Küche")).filter { it.hasOnClickListeners() && it !is Button }[3]
            rot.performClick()
            warte { hue.lampen["3"]!!.an && hue.lampen["3"]!!.hue == 0 && "2 von 3 an" in texte() }

            tippe("Stehlampe")
            warte { steh.an && "3 von 3 an" in texte() }
            schiebe(alle(karte("Stehlampe")).filterIsInstance<SeekBar>().single(), 30)
            warte { steh.hell == 30 && "AN · 30 %" in texte() }
            // The ninth clickable non-button view in the Stehlampe card must send blue, 0x0000FF.
            alle(karte("Stehlampe")).filter { it.hasOnClickListeners() && it !is Button }[8].performClick()
            warte { steh.rgb == 0x0000FF && "Stehlampe: gesendet." in texte() }

            val stehStand = { alle(karte("Stehlampe")).filterIsInstance<TextView>().map { it.text.toString() } }
            tippe("Alle aus")
            // Alle aus switches every Hue lamp and the Govee lamp off. Alle an brings the
            // Stehlampe back at its earlier 30 %.
            warte { "Alle Lichter aus." in texte() && "AUS" in stehStand() && "0 von 3 an" in texte() }
            assertFalse(hue.lampen.values.any { it.an } || steh.an)
            tippe("Alle an")
            warte { "Alle Lichter an." in texte() && "AN · 30 %" in stehStand() && "3 von 3 an" in texte() }
            assertTrue(hue.lampen.values.all { it.an } && steh.an)
        } finally {
            hue.stoppe(); cloud.stoppe()
        }
    }

    @Test
    fun musikPlayPauseTitelGeraetLautstaerkeUndSuche() {
        // "Wohnzimmer" is the name of a playback device in the sheet; the search for "Yellow" must
        // start title 1.
        oeffne(R.id.cardMusik, "Wohnzimmer")
        feld("Titel, Künstler oder Playlist").setText("Yellow")
        tippe("Abspielen")
        warte { station.spotifySpielt && station.spotifyTitel == 1 }
        // The same button shows Play or Pause depending on the state, so it is found by either
        // text.
        val play = views().filterIsInstance<Button>().first { it.text == "Play" || it.text == "Pause" }
        play.performClick()
        warte { "Musik ist aus." in texte() }
        assertFalse(station.spotifySpielt)
        assertEquals("Play", play.text)
        play.performClick()
        warte { "Weiter auf Küche." in texte() }
        assertTrue(station.spotifySpielt)
        tippe("››")
        warte { station.spotifyTitel == 2 }
        tippe("‹‹")
        warte { station.spotifyTitel == 1 }
        tippe("Wohnzimmer")
        // Tapping the device "Wohnzimmer" must make the station's active device w1.
        warte { station.spotifyAktiv == "w1" }
        val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        schiebe(views().filterIsInstance<SeekBar>().single(), 60)
        // The slider sets the local music stream to a share of its maximum using integer division;
        // with a maximum of 15, for example, 60 % gives 9.
        assertEquals(60 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue("Lautstärke 60 %" in texte())
    }

    @Test
    fun heizungRaumHochRunterUndZurueckAufAutomatik() {
        val wohnzimmer = station.zonen.first()
        // The space after "°" keeps "Soll 20° " from matching "Soll 20,5° ".
        fun soll(grad: String) = warte { texte().any { it.startsWith("Soll $grad° ") } }
        oeffne(R.id.cardTado, "Soll 20° ")
        // Each tap moves the target by 0.5°: 20 to 20.5 to 21 and back down to 20.5.
        tippe("+")
        soll("20,5")
        tippe("+")
        soll("21")
        tippe("−")
        soll("20,5")
        // A manual change sets overlay on the zone. Automatik clears it and returns the target to
        // 20.0.
        assertTrue(wohnzimmer.getBoolean("overlay"))
        tippe("Automatik")
        warte { "Wohnzimmer folgt wieder dem Zeitplan" in texte() }
        assertEquals(20.0, wohnzimmer.getDouble("soll"), 0.0)
        assertFalse(wohnzimmer.getBoolean("overlay"))
    }

    @Test
    fun serverPlatteSpeicherDiensteWaechterZertifikate() {
        // The first service, watcher and certificate are changed before the sheet opens, so it
        // must show nextcloud, 04:20 and 12 Tage.
        station.dienste[0].put("name", "nextcloud"); station.waechter[0].put("zeit", "04:20"); station.zertifikate[0].put("tage", 12)
        oeffne(R.id.cardServer, "Lindenhof Server")
        val t = texte()
        assertTrue(t.containsAll(listOf("Platte", "RAM", "Dienste", "nextcloud", "Wächter", "backup", "ok · 04:20",
            "Zertifikate", "station.example", "12 Tage")))
        // The disk line must read "N GB frei von M GB".
        assertTrue(t.any { it.matches(Regex("\\d+ GB frei von \\d+ GB")) })
    }
}
