/*
 * Runs Govee against GoveeCloudStub started in ALT mode. cacheLaden must fetch the single lamp and
 * store it under govee_geraete. Every capability of an on, 30 %, blue command must be
 * acknowledged, the stub's lamp must end up blue, and zustand must read the state back. A wrong
 * key must throw an IllegalStateException with "Govee-Key ungültig".
 */
package de.melrivia.kayhermes

import de.melrivia.kayhermes.stubs.GoveeCloudStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GoveeTest {

    @Test
    fun ohneNeueApiLaedtSteuertUndLiestDieAlteApi() {
        val cloud = GoveeCloudStub("k1")
        val lampe = GoveeCloudStub.Lampe("AA:01", "H6008", "Stehlampe").also { cloud.lampen[it.device] = it }
        cloud.starte(GoveeCloudStub.ALT)
        try {
            val ctx = RuntimeEnvironment.getApplication()
            val g = Govee.cacheLaden(ctx, "k1").single()
            assertEquals(listOf(g), GeraeteLogik.goveeAusJson(Store.get(ctx, "govee_geraete")))
            // Each capability is sent on its own, and each send must return true.
            for (c in GeraeteLogik.goveeCaps(GeraeteLogik.LichtBefehl(true, 30, GeraeteLogik.BLAU))) {
                assertTrue(Govee.steuern("k1", g, c))
            }
            assertEquals(0x0000FF, lampe.rgb)
            assertEquals(GeraeteLogik.GoveeZustand(true, 30, 0x0000FF, true), Govee.zustand("k1", g))
            assertEquals("Govee-Key ungültig",
                assertThrows(IllegalStateException::class.java) { Govee.geraete("falsch") }.message)
        } finally {
            cloud.stoppe()
        }
    }
}
