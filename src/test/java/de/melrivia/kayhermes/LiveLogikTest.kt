/*
 * Pins the pure rules of LiveLogik with worked inputs. It covers how the socket address is derived
 * from the server URL and which close codes and reasons force a fallback. It also covers how
 * incoming JSON becomes Nachricht values, how microphone bytes are framed and when they may be
 * sent, and how the playback head is read. Each function is called directly, with no server or
 * activity involved.
 */
package de.melrivia.kayhermes

import de.melrivia.kayhermes.LiveLogik.Nachricht
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Die Regeln aus LiveLogik, auf denen das Live-Gespräch ruht. */
@RunWith(RobolectricTestRunner::class)
class LiveLogikTest {

    @Test
    fun socketAddressFollowsTheServerUrl() {
        // The scheme http becomes ws, the path and query are replaced by the live path, and the
        // token is form-encoded: the space becomes "+" and "&" becomes "%26".
        assertEquals("ws://127.0.0.1:8080/gemma-live/ws?token=a+b%26c&device=d1&version=2.8",
            LiveLogik.wsUrl("http://127.0.0.1:8080/alexa/api.php?x=1", "a b&c", "d1", "2.8"))
        assertEquals("wss://station.example", LiveLogik.basisHost("HTTPS://station.example/alexa/api.php"))
        // An input without a scheme is not used as a host; the fixed default live host is returned
        // instead.
        assertEquals("wss://live-server.example", LiveLogik.basisHost("station.example"))
    }

    @Test
    fun endReasonsDecideTheFallback() {
        assertEquals(LiveLogik.GRUND_TOKEN, LiveLogik.grundAusCloseCode(4403))
        assertEquals(LiveLogik.GRUND_GETRENNT, LiveLogik.grundAusCloseCode(1000))
        assertEquals(LiveLogik.GRUND_FEHLER, LiveLogik.grundAusCloseCode(1011))
        // A token rejection needs the fallback even before the session was ready, while an error
        // after readiness and an app-initiated end do not.
        assertTrue(LiveLogik.fallbackNoetig(LiveLogik.GRUND_TOKEN, warBereit = false))
        assertFalse(LiveLogik.fallbackNoetig(LiveLogik.GRUND_FEHLER, warBereit = true))
        assertFalse(LiveLogik.fallbackNoetig(LiveLogik.GRUND_APP, warBereit = false))
        // The block ends inclusively: at jetzt equal to gesperrtBis live is tried again, one unit
        // earlier it is not. A false second flag vetoes live regardless of the time.
        assertTrue(LiveLogik.liveVersuchen(true, true, jetzt = 10, gesperrtBis = 10))
        assertFalse(LiveLogik.liveVersuchen(true, true, jetzt = 9, gesperrtBis = 10))
        assertFalse(LiveLogik.liveVersuchen(true, false, jetzt = 10, gesperrtBis = 0))
    }

    @Test
    fun messagesInAndToolTexts() {
        // A bereit message without a silence time gets the default of 30.
        assertEquals(Nachricht.Bereit(true, 30), LiveLogik.parse("""{"typ":"bereit","vollduplex":true}"""))
        // A blank reason is normalised to "getrennt".
        assertEquals(Nachricht.Ende("getrennt"), LiveLogik.parse("""{"typ":"ende","grund":" "}"""))
        assertEquals(Nachricht.Geraet("w1", "licht an"), LiveLogik.parse("""{"typ":"geraet","id":"w1","befehl":"licht an"}"""))
        // Malformed JSON does not throw; it yields Unbekannt.
        assertTrue(LiveLogik.parse("{kaputt") is Nachricht.Unbekannt)
        assertEquals("nicht moeglich: timeout", LiveLogik.werkzeugText("Licht an", LiveLogik.GRUND_TIMEOUT))
        assertEquals("nicht moeglich: Befehl auf dem Geraet unbekannt", LiveLogik.werkzeugText(" "))
    }

    @Test
    fun microphoneLeadInAndPlaybackHead() {
        // Splitting 7001 bytes into 3200-byte frames gives 3200, 3200 and a remainder of 601. The
        // odd trailing byte is dropped, leaving 600.
        assertEquals(listOf(3200, 3200, 600), LiveLogik.inFrames(ByteArray(7001)).map { it.size })
        // Blank text counts as no text and clears the partial-result flag. With ausTeilErgebnis
        // true, a real text is dropped and the flag is kept.
        assertEquals(LiveLogik.Einstieg(null, false), LiveLogik.einstieg("  ", ausTeilErgebnis = true))
        assertEquals(LiveLogik.Einstieg(null, true), LiveLogik.einstieg("licht an", ausTeilErgebnis = true))
        assertEquals(LiveLogik.Einstieg("licht an", false), LiveLogik.einstieg(" licht an ", ausTeilErgebnis = false))
        // In half duplex the microphone stays muted during playback and for 400 ms after it; in
        // full duplex it always sends.
        assertFalse(LiveLogik.mikroSenden(vollduplex = false, spielt = false, msSeitWiedergabe = 399))
        assertTrue(LiveLogik.mikroSenden(vollduplex = false, spielt = false, msSeitWiedergabe = 400))
        assertFalse(LiveLogik.mikroSenden(vollduplex = false, spielt = true, msSeitWiedergabe = 10_000))
        assertTrue(LiveLogik.mikroSenden(vollduplex = true, spielt = true, msSeitWiedergabe = 0))
        // A head reading of -1 is taken as the unsigned 32-bit value 4294967295, so subtracting 5
        // gives 4294967290. With the inputs 5 and 10 the result is 0 rather than negative.
        assertEquals(4_294_967_290L, LiveLogik.kopfFrames(-1, 5))
        assertEquals(0L, LiveLogik.kopfFrames(5, 10))
        assertTrue(LiveLogik.spieltNoch(geschriebeneFrames = 11, abgespielteFrames = 10))
    }
}
