package de.melrivia.kayhermes

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import de.melrivia.kayhermes.stubs.GoveeCloudStub
import de.melrivia.kayhermes.stubs.HueBridgeStub
import de.melrivia.kayhermes.stubs.StationServer
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityEinstellungenTest {

    @org.junit.After fun schirmeSchliessen() = Schirme.schliesse()

    private val app get() = RuntimeEnvironment.getApplication()

    /** Lässt den Hauptthread laufen, bis [fertig] gilt (höchstens 40 s). */
    private fun warte(fertig: () -> Boolean) {
        val bis = System.currentTimeMillis() + 40_000
        // Idling the main looper lets posted UI updates from background work run, and the sleep
        // gives that work time to finish. The final assert fails the test once 40 s pass without
        // the condition holding.
        while (!fertig() && System.currentTimeMillis() < bis) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(fertig())
    }

    private fun start() = Schirme.starte()

    /** Öffnet die Einstellungen über den Zahnrad-Knopf; liefert den Dialog und alle seine Views. */
    private fun einstellungen(a: MainActivity): Pair<AlertDialog, List<View>> {
        a.findViewById<View>(R.id.settingsButton).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // Walks the tree depth-first, parent before children, so a status line placed after a
        // control in the layout also follows it in the returned list.
        fun alle(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { alle(g.getChildAt(it)) } } ?: emptyList())
        return d to alle(shadowOf(d).view)
    }

    /**
     * single throws if no view, or more than one, has this hint, so hints must stay unique within
     * the dialog.
     */
    private fun List<View>.feld(hinweis: String) = filterIsInstance<EditText>().single { it.hint == hinweis }
    /**
     * Compares the exact class because CheckBox is a subclass of Button and would otherwise also
     * match by its text.
     */
    private fun List<View>.knopf(text: String) = filter { it.javaClass == Button::class.java }.map { it as Button }.single { it.text == text }
    private fun List<View>.schalter(text: String) = filterIsInstance<CheckBox>().single { it.text == text }
    /** Die Status-Zeile hinter einem Knopf oder Feld. */
    private fun List<View>.danach(v: View) = this[indexOf(v) + 1] as TextView

    @Test
    fun settingsAreSavedSyncedAndStandAndTheServerTestShowsPingServersVerdict() {
        val station = StationServer()
        // The station's base URL returned here is what the tests enter as the server address.
        val url = station.starte()
        try {
            val a = start()
            val (d, v) = einstellungen(a)
            fun testen(server: String, token: String): String {
                v.feld("Server-Adresse").setText(server)
                v.feld("Token").setText(token)
                v.knopf("Server testen").performClick()
                // The wait only lasts while the button is disabled, so the verdict is read once
                // the button is enabled again.
                warte { v.knopf("Server testen").isEnabled }
                return v.danach(v.knopf("Diagnose")).text.toString()
            }
            assertEquals("Server ok, Token ok", testen(url, station.token))
            assertEquals("Server ok, aber Token FALSCH (Einstellungen)", testen(url, "falsch"))
            // An empty server address is reported as unreachable, even with a correct token.
            assertEquals("Server NICHT erreichbar (WLAN/DNS/URL)", testen("", station.token))
            v.feld("Server-Adresse").setText(url)
            v.feld("Token").setText(station.token)
            v.feld("MIRA-Nutzer").setText("anna")
            v.feld("Spotify-Playlist-URI").setText("spotify:playlist:9")
            v.schalter("Echo-Unterdrückung").isChecked = false
            v.schalter("Weckwort im Dunkeln").isChecked = false
            // Saving with the positive button is followed by three checks: StationService was
            // stopped, the MIRA user was stored, and the config was pushed to the station.
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Drains the stopped-service queue until it returns null and looks for StationService
            // among the entries.
            assertTrue(generateSequence { shadowOf(app).nextStoppedService }.any { it.component?.className == StationService::class.java.name })
            assertEquals("anna", MiraStore.userId(app))
            // The config upload finishes in the background, so the test waits until the station
            // has received it.
            warte { station.config != null }
            assertEquals("spotify:playlist:9", station.config!!.getJSONObject("spotify").getString("playlist_uri"))
            assertFalse(station.config!!.getBoolean(ConfigSync.FELD_WECKWORT_DUNKEL))
            val (_, neu) = einstellungen(a)
            assertEquals(url, neu.feld("Server-Adresse").text.toString())
            assertEquals(station.token, neu.feld("Token").text.toString())
            assertFalse(neu.schalter("Echo-Unterdrückung").isChecked)
            // The autostart box was never touched by the test and must still show as checked.
            assertTrue(neu.schalter("Nach dem Einschalten starten").isChecked)
        } finally { station.stoppe() }
    }

    @Test
    fun hueIsPairedOnceTheLinkButtonIsPressedAndListsRoomsAndLamps() {
        // The bridge already knows the user "alt". Pairing must register a new user rather than
        // reuse that one.
        val bridge = HueBridgeStub("alt").apply {
            lampen["1"] = HueBridgeStub.Lampe("Stehlampe"); lampen["2"] = HueBridgeStub.Lampe("Decke")
            gruppen["1"] = HueBridgeStub.Gruppe("Wohnzimmer", listOf("1", "2")); gruppen["2"] = HueBridgeStub.Gruppe("Küche", listOf("2"))
        }
        val ip = bridge.starte()
        try {
            val (_, v) = einstellungen(start())
            val status = v.danach(v.feld("Hue-Bridge-IP (leer: suchen)"))
            assertEquals("Hue: nicht verbunden", status.text.toString())
            v.feld("Hue-Bridge-IP (leer: suchen)").setText(ip)
            v.knopf("Hue verbinden").performClick()
            // Pairing first asks for the link button while the bridge still refuses. Setting
            // linkKnopf lets a later attempt succeed.
            warte { status.text.startsWith("Bitte jetzt den Knopf") }
            bridge.linkKnopf = true
            warte { status.text.startsWith("Hue verbunden") }
            assertEquals("Hue verbunden.\nRäume: Wohnzimmer, Küche\nLampen: Stehlampe, Decke", status.text.toString())
            assertEquals(ip, Store.get(app, Store.HUE_IP))
            // The stored user must be one the bridge registered during pairing, not the
            // pre-existing user.
            assertTrue(Store.get(app, Store.HUE_USER).let { it != "alt" && it in bridge.nutzer })
            // A short summary of rooms and lamps is also kept in the "mira_lokal_licht"
            // preferences.
            assertEquals("2 Räume, 2 Lampen", app.getSharedPreferences("mira_lokal_licht", 0).getString("hue_text", null))
        } finally { bridge.stoppe() }
    }

    @Test
    fun goveeListsTheDevicesWithAKeyAndAsksForOneWithout() {
        val cloud = GoveeCloudStub("gk")
        for ((id, name) in listOf("AA:01" to "Stehlampe", "AA:02" to "Regal")) cloud.lampen[id] = GoveeCloudStub.Lampe(id, "H6008", name)
        cloud.starte()
        try {
            val (_, v) = einstellungen(start())
            val status = v.danach(v.feld("Govee-API-Key"))
            v.knopf("Govee laden").performClick()
            // Without a key, the prompt is shown right after the click, with no waiting.
            assertTrue(status.text.startsWith("Govee: erst den API-Key eintragen"))
            v.feld("Govee-API-Key").setText("gk")
            v.knopf("Govee laden").performClick()
            warte { status.text.startsWith("Govee: 2") }
            assertEquals("Govee: 2 Geräte: Stehlampe, Regal", status.text.toString())
            assertEquals("gk", Store.get(app, Store.GOVEE_KEY))
            // The combined light summary lists the Govee lamps and says that Hue still needs
            // connecting.
            assertEquals("Govee: 2 Lampen bereit\nHue: in der App verbinden", MiraLokalLicht.lesen(app)?.lines)
        } finally { cloud.stoppe() }
    }

    @Test
    fun diagnosticsShowItsRowsWithRealValues() {
        val station = StationServer()
        val url = station.starte()
        try {
            val (d, v) = einstellungen(start())
            v.feld("Server-Adresse").setText(url)
            v.feld("Token").setText(station.token)
            v.knopf("Diagnose").performClick()
            // Diagnose opens a second dialog; the wait ends once the latest dialog is no longer
            // the settings dialog.
            warte { ShadowAlertDialog.getLatestAlertDialog() !== d }
            val zeilen = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString().lines()
            // There is one line per check, and only four are pinned. Among them are the microphone
            // permission, which this test never grants, and the missing speech model.
            assertEquals(9, zeilen.size)
            assertTrue("• NEIN  Mikrofon erlaubt" in zeilen)
            assertTrue("• ja   Server  (Server ok, Token ok)" in zeilen)
            assertTrue("• ja   Cockpit  (ja (8 Panels))" in zeilen)
            assertTrue("• NEIN  Sprachmodell  (fehlt - bitte laden)" in zeilen)
        } finally { station.stoppe() }
    }

    @Test
    fun anOfferedUpdateDownloadsWithProgressAndReachesTheInstaller() {
        // Seeded random bytes give the same 300 000-byte file on every run, so the downloaded copy
        // can be compared byte for byte.
        val apk = Random(3).nextBytes(300_000)
        // Makes the station offer this file as an update.
        val station = StationServer().apply { update = Triple(24, "2.9", apk) }
        Store.set(app, Store.SERVER_URL, station.starte())
        Store.set(app, Store.TOKEN, station.token)
        fun installiert(): Intent {
            // Waits for the next started activity and takes it, so each call consumes one install
            // intent.
            warte { shadowOf(app).peekNextStartedActivity() != null }
            return shadowOf(app).nextStartedActivity
        }
        try {
            val a = start()
            // Clears the activities started during launch, so the next one seen is the installer.
            shadowOf(app).clearNextStartedActivities()
            // The update offer arrives in the background after start, so the test waits until the
            // bar becomes visible.
            warte { a.findViewById<View>(R.id.updateBar).visibility == View.VISIBLE }
            val text = a.findViewById<TextView>(R.id.updateText)
            assertEquals("Update 2.9 verfügbar", text.text.toString())
            a.findViewById<Button>(R.id.updateButton).performClick()
            val i = installiert()
            assertEquals(Intent.ACTION_VIEW, i.action)
            assertEquals("content://de.melrivia.mira.fileprovider/c/update.apk", i.data.toString())
            assertEquals("application/vnd.android.package-archive", i.type)
            // The installer can read the file only because the intent carries the read-grant flag
            // for its content URI.
            assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertArrayEquals(apk, File(app.cacheDir, "update.apk").readBytes())
            // After the download, the bar shows 100 %.
            assertEquals("Update 2.9: Lade ... 100 %", text.text.toString())
            val knopf = einstellungen(a).second.knopf("Nach Update suchen")
            knopf.performClick()
            // Checking again from the settings dialog reaches the installer a second time with the
            // same file URI.
            assertEquals("content://de.melrivia.mira.fileprovider/c/update.apk", installiert().data.toString())
            assertEquals("Lade … 100%", knopf.text.toString())
        } finally { station.stoppe() }
    }

    @Test
    fun startSchedulesTheAutostartCheckAndTellsActionsWhileTheAppIsInFront() {
        // setup takes the activity through create, start and resume.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(AktionStarter.appImVordergrund)
        // At least one scheduled alarm carries the autostart check action.
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .any { shadowOf(it.operation).savedIntent.action == AutostartReceiver.ACTION_CHECK })
        // Once paused, the activity no longer counts as being in front.
        c.pause()
        assertFalse(AktionStarter.appImVordergrund)
    }
}
