package de.melrivia.kayhermes

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import de.melrivia.kayhermes.stubs.GoveeCloudStub
import de.melrivia.kayhermes.stubs.HueBridgeStub
import de.melrivia.kayhermes.stubs.StationServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.LocalDate
import java.util.concurrent.TimeUnit

/** The dashboard tick of MainActivity against the station stand-in. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    /**
     * Runs after every test, as the counterpart of the Schirme.starte call in start.
     */
    @org.junit.After fun schirmeSchliessen() = Schirme.schliesse()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The five tiles that get their data only from the station; the wrong-token and
     * unreachable-server checks expect each of them to read "keine Daten". Light and music are
     * left out because the Hue bridge, Govee and the media session feed them.
     */
    private val server = listOf(R.id.cardWetter, R.id.cardTermine, R.id.cardTado, R.id.cardMail, R.id.cardServer)

    /**
     * Reads one text field inside a card: tileMain by default, or tileDetail for the detail line
     * the tests check.
     */
    private fun text(a: MainActivity, karte: Int, feld: Int = R.id.tileMain) =
        a.findViewById<View>(karte).findViewById<TextView>(feld).text.toString()

    /**
     * idleMainLooper() without a duration runs only tasks that are already due, so the 25 ms sleep
     * gives worker threads real time to answer. 400 rounds allow about ten seconds before the test
     * fails with "nicht rechtzeitig".
     */
    private fun warte(bis: () -> Boolean) {
        repeat(400) { ShadowLooper.idleMainLooper(); if (bis()) return; Thread.sleep(25) }
        fail("nicht rechtzeitig")
    }

    private fun start(url: String, token: String): MainActivity {
        Store.set(app, "server_url", url)
        Store.set(app, "token", token)
        return Schirme.starte()
    }

    /** Next tick; a new temperature on the stand-in shows that it has run to its end. */
    private fun takt(a: MainActivity, station: StationServer, grad: String) {
        // The temperature changes before the clock moves; otherwise the old value would already
        // satisfy the wait below.
        station.wetter.put("temp", grad)
        // Moves the main looper clock on by 30 seconds; the tests rely on this to reach the next
        // dashboard tick.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        // For example, takt(a, station, "21") returns only once the weather tile reads "21°".
        warte { text(a, R.id.cardWetter) == "$grad°" }
    }

    /**
     * getNextStartedService removes each intent as it returns it, so a second call returns only
     * services started after the first.
     */
    private fun gestartet() = generateSequence { shadowOf(app).nextStartedService }.toList()

    /**
     * Three lamps, of which only Sofa is on, at bri 127. Group 1 holds lamps 1 and 2, and groups 2
     * to 8 ("Raum 2" to "Raum 8") all hold only the Herd lamp. With the tile test's single Govee
     * lamp this makes four lamps and eight room chips.
     */
    private fun bruecke() = HueBridgeStub("nutzer").apply {
        lampen["1"] = HueBridgeStub.Lampe("Sofa").apply { an = true; bri = 127 }
        lampen["2"] = HueBridgeStub.Lampe("Decke")
        lampen["3"] = HueBridgeStub.Lampe("Herd")
        gruppen["1"] = HueBridgeStub.Gruppe("Wohnzimmer", listOf("1", "2"))
        for (i in 2..8) gruppen["$i"] = HueBridgeStub.Gruppe("Raum $i", listOf("3"))
    }

    @Test
    fun tilesShowTheStationsDataAndFollowItAtTheNextTick() {
        val station = StationServer("t")
        val url = station.starte()
        val hue = bruecke()
        Store.set(app, "hue_ip", hue.starte())
        Store.set(app, "hue_user", "nutzer")
        // A timed appointment for today, which the tile is expected to show as "Heute · 08:45
        // Zahnarzt", with nothing for tomorrow.
        station.termine += JSONObject().put("id", 1).put("titel", "Zahnarzt").put("tag", LocalDate.now().toString())
            .put("zeit", "08:45").put("ganztaegig", false).put("wiederholend", false).put("ausnahmen", JSONArray())
        val cover = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        // A local player that reports as Spotify, plays "Yellow" with a length of 240000 ms and
        // sits at 60000 ms. The music tile and the now-playing bar are checked against these
        // values.
        val spieler = MediaController(app, MediaSession(app, "test").sessionToken)
        shadowOf(spieler).setPackageName("com.spotify.music")
        shadowOf(spieler).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Yellow")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Coldplay").putLong(MediaMetadata.METADATA_KEY_DURATION, 240_000)
            .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cover).build())
        shadowOf(spieler).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 60_000, 1f).build())
        // Registering the controller with the MediaSessionManager shadow is what lets the
        // dashboard find this player.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(spieler)
        val govee = GoveeCloudStub("gk")
        val stehlampe = GoveeCloudStub.Lampe("AA:01", "H6008", "Stehlampe").apply { an = true }
        govee.lampen[stehlampe.device] = stehlampe
        govee.starte()
        Store.set(app, "govee_key", "gk")
        // Fills the Govee device cache before the screen starts, so the first tick already counts
        // the Stehlampe.
        Govee.cacheLaden(app, "gk")
        try {
            val a = start(url, "t")
            warte { text(a, R.id.cardWetter) == "14°" }
            assertEquals("Wolkig", text(a, R.id.cardWetter, R.id.tileDetail))
            assertEquals("Heute · 08:45 Zahnarzt", text(a, R.id.cardTermine))
            assertEquals("Nächster Termin", a.findViewById<TextView>(R.id.termineLabel).text.toString())
            assertEquals("Morgen: nichts", text(a, R.id.cardTermine, R.id.tileDetail))
            // Two of four lamps are on: Sofa of the three Hue lamps and the Govee Stehlampe.
            assertEquals("2 von 4 an", text(a, R.id.cardLicht))
            assertEquals("Wohnzimmer · Govee 1/1", text(a, R.id.cardLicht, R.id.tileDetail))
            val chips = a.findViewById<LinearLayout>(R.id.lichtChips)
            // Only Wohnzimmer holds a lit lamp, and bri 127 shows as 50 %. The other rooms show
            // only their names. Six room chips fit, and the remaining two (Raum 7 and Raum 8)
            // collapse into "+2".
            assertEquals(listOf("Wohnzimmer 50 %", "Raum 2", "Raum 3", "Raum 4", "Raum 5", "Raum 6", "+2"),
                (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })
            assertEquals("20,6", text(a, R.id.cardTado))
            assertTrue(text(a, R.id.cardTado, R.id.tileDetail).startsWith("Wohnzimmer 20,6 → 20 · 48 %"))
            assertEquals("2 neue Mails", text(a, R.id.cardMail))
            assertEquals("Anna: Grillen am Samstag", text(a, R.id.cardMail, R.id.tileDetail))
            assertEquals("OK", text(a, R.id.cardServer))
            assertEquals("station: ok\n1 Wächter ok · Zertifikat 40 Tage", text(a, R.id.cardServer, R.id.tileDetail))
            assertEquals("Yellow", text(a, R.id.cardMusik))
            assertEquals("Coldplay · Spotify", text(a, R.id.cardMusik, R.id.tileDetail))
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.musikStandard).visibility)
            // The cover ImageView must show the very bitmap held in CoverCache, not a copy.
            assertSame(CoverCache.bitmap, (a.findViewById<ImageView>(R.id.npCover).drawable as BitmapDrawable).bitmap)
            // 60000 ms played of 240000 ms gives a bar share of 0.25 and the time text "1:00 /
            // 4:00".
            assertEquals(0.25f, a.findViewById<BalkenView>(R.id.npBalken).anteil, 0.001f)
            assertEquals("1:00 / 4:00", a.findViewById<TextView>(R.id.npZeit).text.toString())
            assertTrue(a.findViewById<EqualizerView>(R.id.npEqualizer).laeuft)

            // Marking the first mail read, switching Decke on and raising Sofa to 254 should
            // change, at the next tick, to "1 neue Mail", "3 von 4 an" and "Wohnzimmer 100 %".
            station.mails.first().put("ungelesen", false)
            hue.lampen["2"]!!.an = true
            hue.lampen["1"]!!.bri = 254
            takt(a, station, "21")
            assertEquals("1 neue Mail", text(a, R.id.cardMail))
            assertEquals("3 von 4 an", text(a, R.id.cardLicht))
            assertEquals("Wohnzimmer 100 %", (chips.getChildAt(0) as TextView).text.toString())

            // the Govee lamp is switched off elsewhere; the local player pauses while the station's Spotify plays
            stehlampe.an = false
            // The local player pauses (speed 0) while the station reports Spotify playing title 0,
            // so the music tile switches to the station's track and device.
            shadowOf(spieler).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 60_000, 0f).build())
            station.spotifyTitel = 0
            station.spotifySpielt = true
            takt(a, station, "22")
            assertEquals("2 von 4 an", text(a, R.id.cardLicht))
            assertEquals("Bohemian Rhapsody", text(a, R.id.cardMusik))
            assertEquals("Queen · Spotify · Küche", text(a, R.id.cardMusik, R.id.tileDetail))
        } finally { station.stoppe(); hue.stoppe(); govee.stoppe() }
    }

    @Test
    fun announcementPlaysOnceWithGongAndIsAcknowledged() {
        val station = StationServer("t")
        val url = station.starte()
        station.durchsage = JSONObject().put("id", "d7").put("text", "Essen ist fertig")
        try {
            val a = start(url, "t")
            warte { "d7" in station.quittiert }
            station.durchsage = JSONObject().put("id", "d7").put("text", "Essen ist fertig")
            takt(a, station, "15")
            val ansagen = gestartet().filter { it.action == "de.melrivia.kayhermes.ANNOUNCE" }
            assertEquals(1, ansagen.size)
            assertEquals("Essen ist fertig", ansagen[0].getStringExtra("text"))
            assertTrue(ansagen[0].getBooleanExtra("gong", false))
            // The ANNOUNCE intent goes to StationService, carries the text and asks for the gong.
            assertEquals(StationService::class.java.name, ansagen[0].component!!.className)
        } finally { station.stoppe() }
    }

    @Test
    fun remoteSwitchesChangeTheStoreAndRestartTheServiceWhereTheCodeSaysSo() {
        val station = StationServer("t")
        val url = station.starte()
        // echo_aec and restart are expected to restart the service; live_modus and stimm_check
        // only change the Store. The assertions below count the starts and stops.
        station.schalter.put("echo_aec", false).put("live_modus", false).put("stimm_check", true).put("restart", "restart")
        try {
            val a = start(url, "t")
            warte { text(a, R.id.cardWetter) == "14°" }
            assertFalse(Store.getBool(app, "echo_aec", true))
            assertFalse(Store.getBool(app, "live_modus", true))
            assertTrue(Store.getBool(app, "stimm_check"))
            assertEquals("Gemma neu gestartet.", a.statusText.text.toString())
            // the start in onCreate, then echo_aec and restart: stop + start each; live_modus and stimm_check restart nothing
            assertEquals(3, gestartet().count { it.component?.className == StationService::class.java.name && it.action == null })
            // Two stops pair with the two restarts; the third start is the one from onCreate.
            assertEquals(2, generateSequence { shadowOf(app).nextStoppedService }.count { it.component?.className == StationService::class.java.name })
            takt(a, station, "15")
            // The next tick starts no service at all, so switches that were already applied are
            // not applied again.
            assertEquals(0, gestartet().size)
        } finally { station.stoppe() }
    }

    @Test
    fun configIsPulledFromTheServerShownAndALocalChangeIsPushed() {
        val station = StationServer("t")
        val url = station.starte()
        val hue = bruecke()
        // The station holds the whole config, with the Hue address of the bridge started just
        // above, a Govee key and device, a playlist and the dark-mode wake-word switch.
        // configStand 1000 is the version that should end up under ConfigSync.MERKER.
        station.config = JSONObject().put("hue", JSONObject().put("ip", hue.starte()).put("user", "nutzer"))
            .put("govee", JSONObject().put("key", "gk").put("geraete", JSONArray().put(JSONObject()
                .put("device", "AA:BB").put("sku", "H6008").put("name", "Stehlampe"))))
            .put("spotify", JSONObject().put("playlist_uri", "spotify:playlist:9")).put("weckwort_bei_dunkel", false)
        station.configStand = 1000
        try {
            val a = start(url, "t")
            // "1 von 4 an" shows that the Hue settings came from the pulled config. The Govee
            // device AA:BB is counted but not reachable, hence "Govee 0/1".
            warte { text(a, R.id.cardLicht) == "1 von 4 an" }
            assertEquals("Wohnzimmer · Govee 0/1", text(a, R.id.cardLicht, R.id.tileDetail))
            assertEquals("gk", Store.get(app, "govee_key"))
            assertEquals("spotify:playlist:9", Store.get(app, "playlist_uri"))
            // The server key weckwort_bei_dunkel lands in the Store under weckwort_dunkel.
            assertFalse(Store.getBool(app, "weckwort_dunkel", true))
            assertEquals("1000", Store.get(app, ConfigSync.MERKER))

            // A local Store change. After 30 seconds of looper clock the new playlist must appear
            // in the station's config, while the pulled Govee key stays in it.
            Store.set(app, "playlist_uri", "spotify:playlist:neu")
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
            warte { station.config?.optJSONObject("spotify")?.optString("playlist_uri") == "spotify:playlist:neu" }
            assertEquals("gk", station.config!!.getJSONObject("govee").getString("key"))
        } finally { station.stoppe(); hue.stoppe() }
    }

    @Test
    fun wrongTokenShowsTheRefusalAndAnUnreachableServerLeavesNoData() {
        val station = StationServer("t")
        val url = station.starte()
        try {
            // The wrong token: the station answers, but it refuses, and the error line names that.
            val a = start(url, "falsch")
            val diag = a.findViewById<TextView>(R.id.tilesDiag)
            warte { diag.visibility == View.VISIBLE }
            assertEquals("Server ok, aber Token FALSCH (Einstellungen): token", diag.text.toString())
            for (k in server) assertEquals("keine Daten", text(a, k))
        } finally { station.stoppe() }
        // The station is stopped by now, so this second screen points at a URL where nothing
        // answers.
        val b = start(url, "t")
        val diag = b.findViewById<TextView>(R.id.tilesDiag)
        warte { diag.visibility == View.VISIBLE }
        assertEquals("Server NICHT erreichbar (WLAN/DNS/URL)", diag.text.toString())
        for (k in server) assertEquals("keine Daten", text(b, k))
        // Draws every service started in this test, from both screens: none of them carries an
        // action, so no announcement was started.
        assertTrue(gestartet().none { it.action != null })
    }
}
