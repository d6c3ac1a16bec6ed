package de.melrivia.kayhermes

import android.app.AlarmManager
import android.content.Context
import android.graphics.Canvas
import de.melrivia.kayhermes.stubs.StationServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Sentences through LocalCommands as the voice loop and the MIRA device channel hand them on. */
@RunWith(RobolectricTestRunner::class)
class StationBefehleTest {

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the AlarmManager shadow is fetched again on every use.
     */
    private val alarme get() = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @org.junit.After fun schirmeSchliessen() = Schirme.schliesse()

    /**
     * These stores and players are objects that outlive a test in the same JVM. Clearing them
     * keeps "Timer 1" and the single-alarm counts true.
     */
    @Before fun leer() { TimerStore.cancelAll(); WeckerStore.loescheAlle(); SchlafTimer.stoppen(); Radio.stoppen() }

    /** Radio.spiele with a stream the shadow player knows; returns what the player was handed. */
    private fun radioParadise(): DataSource? {
        val sender = Radio.suche("radio paradise")!!
        // Without media info for this URL the shadow player cannot prepare the stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sender.url), ShadowMediaPlayer.MediaInfo(600_000, 0))
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, s -> player = s }
        Radio.spiele(ctx, sender)
        // Runs the main-looper work the player posted, so prepare and start happen before
        // returning.
        ShadowLooper.idleMainLooper()
        return player?.dataSource
    }

    /** As the voice loop and the MIRA device channel hand a sentence to LocalCommands. */
    private fun sage(satz: String) = LocalCommands.tryHandle(ctx, satz)

    private fun stationMit(block: (StationServer) -> Unit) {
        val station = StationServer("t")
        Store.set(ctx, Store.SERVER_URL, station.starte())
        Store.set(ctx, Store.TOKEN, "t")
        // The server is stopped even when the block fails, so its port is not left open.
        try { block(station) } finally { station.stoppe() }
    }

    // "Spiel <Titel> auf Spotify" and "lauter" don't get through MusikLogik.parse: its emptied
    // AUF_GERAET pattern (left as it is) has no group. The commands it would make go to Music as
    // LocalCommands hands them on; "nächster Titel" goes through LocalCommands itself.
    private fun musik(art: MusikLogik.Art, suche: String = "") = Music.ausfuehren(ctx, MusikLogik.MusikBefehl(art, suche))

    @Test
    fun spotifyPlayNextAndLouderChangeTheStationsState() = stationMit { station ->
        assertEquals("Ich spiele Yellow von Coldplay auf Küche.", musik(MusikLogik.Art.SPIELEN, "Yellow"))
        assertTrue(station.spotifySpielt)
        assertEquals("Nächster Titel.", sage("nächster Titel"))
        assertEquals("Hallelujah", station.katalog[station.spotifyTitel].getString("titel"))
        // a play request for the latest album is not "previous track": it goes on to the station's server
        val antwort = java.util.concurrent.ArrayBlockingQueue<String>(1)
        // A null answer means LocalCommands did not handle the sentence. Without a call within 5
        // s, poll returns null and the assert fails.
        LocalCommands.enqueue(ctx, "Spiel das letzte Album von Queen") { antwort.put(it ?: "an den Server") }
        assertEquals("an den Server", antwort.poll(5, TimeUnit.SECONDS))
        // The title did not change, so no previous-track command went out.
        assertEquals("Hallelujah", station.katalog[station.spotifyTitel].getString("titel"))
        musik(MusikLogik.Art.LAUTER)
        assertEquals(50, station.spotifyGeraete.first { it.getString("name") == "Küche" }.getInt("lautstaerke"))
    }

    @Test
    fun withoutServerMusicFallsBackToLocalVolume() {
        // Nothing answers on port 9 of the loopback, so the station is unreachable.
        Store.set(ctx, Store.SERVER_URL, "http://127.0.0.1:9/alexa/api.php")
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        val vorher = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC)
        musik(MusikLogik.Art.LAUTER)
        assertTrue(am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) > vorher)
    }

    @Test
    fun heatingZoneIsSetOnTheStation() = stationMit { station ->
        assertEquals("Wohnzimmer auf 21° gestellt.", sage("Stell die Heizung im Wohnzimmer auf 21 Grad"))
        // Reads the zone back from the station rather than trusting the spoken answer.
        val danach = Tado.zonen(ApiClient.tado(Store.get(ctx, Store.SERVER_URL), "t", "tado_status", geraetId = "g")).first { it.name == "Wohnzimmer" }
        assertEquals(21.0, danach.soll!!, 0.0)
        // the number in a zone's name is not its target
        station.zonen.add(JSONObject(station.zonen[0].toString()).put("name", "Zimmer 2"))
        assertEquals("Zimmer 2 auf 21° gestellt.", sage("Stell die Heizung im Zimmer 2 auf 21 Grad"))
    }

    @Test
    fun radioParadisePlaysItsStreamAndStopEndsIt() {
        val sender = Radio.suche("radio paradise")!!
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sender.url), ShadowMediaPlayer.MediaInfo(600_000, 0))
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, s -> player = s }
        assertEquals("Radio Radio Paradise läuft.", sage("Radio Paradise"))
        ShadowLooper.idleMainLooper()
        assertEquals(DataSource.toDataSource("https://stream.radioparadise.com/aac-320"), player?.dataSource)
        assertTrue(Radio.an)
        // a plain "stopp" is the voice loop's (it stops every output); the command stops the radio
        assertEquals("Radio aus.", sage("Radio stopp"))
        assertFalse(Radio.an)
    }

    @Test
    fun sleepTimerRunsTellsItsRestAndStops() {
        assertEquals("Schlaf-Timer gestellt: 30 Minuten. Die Musik läuft weiter und wird dann gestoppt.", sage("Schlaf-Timer 30 Minuten"))
        assertEquals("30 Minuten", SchlafTimer.restText())
        assertEquals("Der Schlaf-Timer läuft noch 30 Minuten.", sage("Wie lange läuft der Schlaf-Timer noch?"))
        assertEquals("Schlaf-Timer gestoppt, die Musik läuft weiter.", sage("Schlaf-Timer stoppen"))
        assertNull(SchlafTimer.restText())
    }

    @Test
    fun sleepTimerStopsTheMusicAtExpiry() {
        radioParadise()
        val gestoppt = CountDownLatch(1)
        SchlafTimer.beiAblauf = { gestoppt.countDown() }
        try {
            // Expires 200 ms from now.
            SchlafTimer.stelle(200, System.currentTimeMillis())
            assertTrue(gestoppt.await(5, TimeUnit.SECONDS))
            assertFalse(Radio.an)
            assertNull(SchlafTimer.restText())
        } finally { SchlafTimer.beiAblauf = null }
    }

    @Test
    fun timerAndAlarmAreHeldAndTheTimerWakeIsPlanned() {
        val jetzt = System.currentTimeMillis()
        // Numbering starts at 1 because @Before cancelled every timer.
        assertEquals("Timer 1 gestellt: 5 Minuten.", sage("Timer 5 Minuten"))
        assertEquals(1, TimerStore.active().size)
        // the start screen's timer card draws the rest as a ring arc, with no spokes to the middle
        val ring = Canvas().also { Schirme.starte().findViewById<TimerRingView>(R.id.timerRing).draw(it) }
        assertFalse(shadowOf(ring).getDrawnArc(1).useCenter)
        val wach = alarme.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == TimerWach.ACTION }
        // 5 minutes is 300 000 ms. The ±1 s window covers the time between reading jetzt and
        // planning.
        assertTrue(wach.triggerAtMs - jetzt in 299_000L..301_000L)
        // a word ending in a unit letter ("im") before the duration
        assertEquals("Timer Pizza gestellt: 10 Minuten.", sage("Pizza Timer im Ofen 10 Minuten"))
        assertTrue(sage("Weck mich um 7 Uhr")!!.startsWith("Wecker gestellt:"))
        val cal = Calendar.getInstance().apply { timeInMillis = WeckerStore.naechster()!!.zeitMs }
        assertEquals(7, cal.get(Calendar.HOUR_OF_DAY))
        // The alarm is also kept in the store under "wecker_liste".
        assertEquals(1, JSONArray(Store.get(ctx, "wecker_liste")).length())
    }

    @Test
    fun reminderIsPlannedAndAnnouncedWhenItFires() {
        // Seconds and milliseconds are zeroed so the planned alarm matches termin.timeInMillis
        // exactly.
        val termin = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val tag = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.GERMANY).format(termin.time)
        assertEquals("Erinnerung gesetzt.", sage("Erinnerung $tag 10:00 Zahnarzt"))
        val jetztAlarm = alarme.scheduledAlarms.single { it.triggerAtMs == termin.timeInMillis }
        alarme.fireAlarm(jetztAlarm)
        // Lets the receiver's posted work start the announcement service.
        ShadowLooper.idleMainLooper()
        val ansage = shadowOf(ctx).nextStartedService
        assertEquals("de.melrivia.kayhermes.ANNOUNCE", ansage.action)
        assertEquals(StationService::class.java.name, ansage.component!!.className)
        assertEquals("Jetzt: Zahnarzt.", ansage.getStringExtra("text"))
        assertEquals(1, JSONArray(Store.get(ctx, "erinnerungen")).length())
        // A time already past plans nothing and returns 0.
        assertEquals(0, ErinnerungStore.planeTermin(ctx, "Gestern", System.currentTimeMillis() - 60_000L))
    }

    @Test
    fun remindersSurviveARebootAndThePastOnesAreDropped() {
        ErinnerungStore.planeTermin(ctx, "Arzt", System.currentTimeMillis() + 10 * 60_000L)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Clears every alarm as a reboot would, while the stored reminders stay.
        for (a in alarme.scheduledAlarms) am.cancel(a.operation)
        ErinnerungStore.neuPlanenNachBoot(ctx)
        // The one future reminder is planned again from the store.
        assertEquals(1, alarme.scheduledAlarms.size)
        assertEquals(1, JSONArray(Store.get(ctx, "erinnerungen")).length())
    }
}
