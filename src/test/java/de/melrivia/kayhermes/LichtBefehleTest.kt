package de.melrivia.kayhermes

import de.melrivia.kayhermes.stubs.GoveeCloudStub
import de.melrivia.kayhermes.stubs.HueBridgeStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Licht-Sprachbefehle durch LocalCommands, wie Sprachschleife und MIRA-Gerätekanal sie übergeben. */
@RunWith(RobolectricTestRunner::class)
class LichtBefehleTest {

    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Lamps 1 and 2 form the living-room group and lamp 3 forms the kitchen, so a group command
     * must change exactly the group's members and leave the other lamp untouched.
     */
    private fun bridge() = HueBridgeStub("nutzer1").apply {
        lampen["1"] = HueBridgeStub.Lampe("Sofa")
        lampen["2"] = HueBridgeStub.Lampe("Decke")
        lampen["3"] = HueBridgeStub.Lampe("Herd")
        gruppen["1"] = HueBridgeStub.Gruppe("Wohnzimmer", listOf("1", "2"))
        gruppen["2"] = HueBridgeStub.Gruppe("Küche", listOf("3"))
    }

    private fun hueEinrichten(ip: String, user: String) {
        Store.set(ctx, "hue_ip", ip)
        Store.set(ctx, "hue_user", user)
        Store.set(ctx, "hue_raeume", """[{"id":"1","name":"Wohnzimmer"},{"id":"2","name":"Küche"}]""")
    }

    @Test
    fun hueRaumSchaltenDimmenUndFaerben() {
        val hue = bridge()
        hueEinrichten(hue.starte(), "nutzer1")
        try {
            assertEquals("Wohnzimmer an.", LocalCommands.tryHandle(ctx, "Licht im Wohnzimmer an"))
            assertTrue(hue.lampen["1"]!!.an && hue.lampen["2"]!!.an)
            assertFalse(hue.lampen["3"]!!.an)
            assertEquals("Wohnzimmer auf 40 Prozent.", LocalCommands.tryHandle(ctx, "Wohnzimmer auf 40 Prozent"))
            // Brightness follows the percentage on the 0–254 scale: 40 % of 254 is 101.6, which
            // rounds to 102.
            assertEquals(102, hue.lampen["2"]!!.bri)
            assertEquals("Küche rot.", LocalCommands.tryHandle(ctx, "Küche rot"))
            val herd = hue.lampen["3"]!!
            assertTrue(herd.an)
            // A colour command also switches the lamp on; red is expected as hue 0 at full
            // saturation 254.
            assertEquals(0 to 254, herd.hue to herd.sat)
        } finally {
            hue.stoppe()
        }
    }

    @Test
    fun hueFehlerWerdenGemeldet() {
        val hue = bridge()
        // The bridge only knows the user "nutzer1", so the foreign user "fremd" is rejected and
        // the command reports invalid access.
        hueEinrichten(hue.starte(), "fremd")
        try {
            assertTrue(LocalCommands.tryHandle(ctx, "Küche an")!!.startsWith("Hue-Zugang ungültig"))
        } finally {
            hue.stoppe()
        }
        // Once the bridge is stopped, the same command can no longer reach it and must report that
        // instead, and the lamp stays off.
        assertTrue(LocalCommands.tryHandle(ctx, "Küche an")!!.startsWith("Hue-Bridge nicht erreichbar"))
        assertFalse(hue.lampen["3"]!!.an)
    }

    @Test
    fun goveeLampeNachNamenSchaltenUndFaerben() {
        val cloud = GoveeCloudStub("k1")
        val steh = GoveeCloudStub.Lampe("AA:01", "H6008", "Stehlampe").also { cloud.lampen[it.device] = it }
        val kette = GoveeCloudStub.Lampe("BB:02", "H6008", "Lichterkette").also { cloud.lampen[it.device] = it }
        cloud.starte()
        try {
            Store.set(ctx, "govee_key", "k1")
            // Loads the device list for the key before any command runs, so the name "Stehlampe"
            // resolves to its device.
            Govee.cacheLaden(ctx, "k1")
            assertEquals("Stehlampe an.", LocalCommands.tryHandle(ctx, "Stehlampe an"))
            assertTrue(steh.an)
            assertFalse(kette.an)
            assertEquals("Stehlampe blau.", LocalCommands.tryHandle(ctx, "Stehlampe blau"))
            // Blue arrives at the lamp as the packed RGB value 0x0000FF, while the second lamp
            // stays off throughout.
            assertEquals(0x0000FF, steh.rgb)
            assertFalse(kette.an)
        } finally {
            cloud.stoppe()
        }
    }
}
