package de.melrivia.kayhermes

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import de.melrivia.kayhermes.stubs.DateiHost
import de.melrivia.kayhermes.stubs.StubTls
import java.io.File
import java.net.URL
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class MainActivityModellAvatarTest {

    @org.junit.After fun schirmeSchliessen() = Schirme.schliesse()

    private val app get() = RuntimeEnvironment.getApplication()

    /** Lässt den Hauptthread laufen, bis [fertig] gilt (höchstens 30 s). */
    private fun warte(fertig: () -> Boolean) {
        val bis = System.currentTimeMillis() + 30_000
        while (!fertig() && System.currentTimeMillis() < bis) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(fertig())
    }

    @Test
    fun modelButtonDownloadsTheModelWithProgressAndHides() {
        // The archive is built from the last path element of modelPath and is served at the path
        // of MODEL_URL.
        val zip = DateiHost.modellZip(File(ModelManager.modelPath(app)).name)
        val host = StubTls.starte("alphacephei.com", DateiHost(mapOf(URL(ModelManager.MODEL_URL).path to zip)))
        try {
            val a = Schirme.starte()
            val knopf = a.findViewById<Button>(R.id.modelButton)
            assertEquals(View.VISIBLE, knopf.visibility)
            knopf.performClick()
            warte { knopf.visibility == View.GONE }
            // The button text keeps its last progress label after the button is hidden.
            assertTrue(knopf.text.matches(Regex("Modell laden \\.\\.\\. \\d+ %")))
            assertEquals("Modell bereit.", a.findViewById<TextView>(R.id.statusText).text.toString())
            assertTrue(ModelManager.hasModel(app))
            // A fresh start finds the model already present and keeps the button hidden.
            assertEquals(View.GONE, Schirme.starte()
                .findViewById<View>(R.id.modelButton).visibility)
        } finally { host.shutdown() }
    }

    @Test
    fun avatarIsDownloadedAndPlaysWhenAvatarOn() {
        val video = DateiHost.avatarVideo()
        Store.setBool(app, Store.AVATAR_ON, true)
        // a download whose connection drops midway leaves no avatar, so the next start loads it again
        val abbruch = StubTls.starte("avatar-host.example", QueueDispatcher().apply { enqueueResponse(MockResponse()
            .setChunkedBody(Buffer().write(video + video), 65_536).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)) })
        try {
            Schirme.starte()
            // The failed download is recognised by a GEMMA log entry starting with "ERK avatar:".
            warte { ShadowLog.getLogsForTag("GEMMA").any { it.msg.startsWith("ERK avatar:") } }
        } finally { abbruch.shutdown() }
        assertFalse(AvatarManager.hasAvatar(app))
        val host = StubTls.starte("avatar-host.example", DateiHost(mapOf(URL(AvatarManager.AVATAR_URL).path to video)))
        try {
            val a = Schirme.starte()
            val ansicht = shadowOf(a.findViewById<VideoView>(R.id.avatarView))
            // Playback starts only after the download has finished, so the test waits until the
            // view has a video path.
            warte { ansicht.videoPath != null }
            assertEquals(AvatarManager.file(app).absolutePath, ansicht.videoPath)
            assertArrayEquals(video, AvatarManager.file(app).readBytes())
            // The video is started, and its frame is shown.
            assertEquals(ShadowVideoView.START, ansicht.currentVideoState)
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.avatarFrame).visibility)
        } finally { host.shutdown() }
    }

    @Test
    fun startAsksForMicAndNotificationsAndKeepsScreenOnWhenDisplayAlways() {
        // Reads the keep-screen-on bit from the window flags.
        fun an(a: MainActivity) = a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        val a = Schirme.starte()
        assertFalse(an(a))
        // Both permissions are requested in a single request, microphone first.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        Store.setBool(app, Store.DISPLAY_ALWAYS, true)
        // The flag is applied on the next start once DISPLAY_ALWAYS is set.
        assertTrue(an(Schirme.starte()))
    }
}
