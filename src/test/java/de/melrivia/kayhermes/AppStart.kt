package de.melrivia.kayhermes

import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.melrivia.kayhermes.stubs.GoveeCloudStub
import de.melrivia.kayhermes.stubs.HueBridgeStub
import de.melrivia.kayhermes.stubs.StationServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command (README): Robolectric is the app's host here. This starts the stand-ins
 * (stubs/) and points the settings at them, launches MainActivity as Android would, lets its main
 * looper run and starts the services it asks for, taps the views named in -Dtipp (resource ids,
 * comma-separated), hands the sentences of -Dsage ('|'-separated) to the speech recognizer after a
 * tap on the mic, prints the chat and the texts the screen (and an open dialog) shows and writes
 * target/screen.png. Run by `mvn -B test -Dtest=AppStart`; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val ctx = RuntimeEnvironment.getApplication()
        Mikrofon.an()
        val station = StationServer()
        Store.set(ctx, Store.SERVER_URL, station.starte())
        Store.set(ctx, Store.TOKEN, station.token)
        val hue = HueBridgeStub("station").apply {
            lampen["1"] = HueBridgeStub.Lampe("Sofa"); lampen["2"] = HueBridgeStub.Lampe("Decke"); lampen["3"] = HueBridgeStub.Lampe("Herd")
            gruppen["1"] = HueBridgeStub.Gruppe("Wohnzimmer", listOf("1", "2")); gruppen["2"] = HueBridgeStub.Gruppe("Küche", listOf("3"))
        }
        Store.set(ctx, Store.HUE_IP, hue.starte())
        Store.set(ctx, Store.HUE_USER, "station")
        Store.set(ctx, Store.HUE_RAEUME, """[{"id":"1","name":"Wohnzimmer"},{"id":"2","name":"Küche"}]""")
        val govee = GoveeCloudStub("govee-key").apply { lampen["AA:01"] = GoveeCloudStub.Lampe("AA:01", "H6008", "Stehlampe") }
        govee.starte()
        Store.set(ctx, Store.GOVEE_KEY, "govee-key")
        try {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
            warte()
            val activity = controller.get()
            fun tippe(name: String) {
                println("---- tap $name")
                activity.findViewById<View>(activity.resources.getIdentifier(name, "id", activity.packageName)).performClick()
                warte()
            }
            for (name in System.getProperty("tipp", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) tippe(name)
            for (satz in System.getProperty("sage", "").split('|').map { it.trim() }.filter { it.isNotEmpty() }) {
                tippe("micButton")
                println("---- say: $satz")
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                    Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(satz)) })
                repeat(4) { warte() }
            }
            // the conversation's chat, also when its view has given way to the start screen again
            val chat = activity.findViewById<ViewGroup>(R.id.chatContainer)
            if (chat.childCount > 0) println("---- chat ----")
            for (i in 0 until chat.childCount) println((chat.getChildAt(i) as TextView).text)
            val root = activity.window.decorView
            println("---- screen ----")
            zeige(root)
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
                println("---- dialog ----")
                zeige(it)
            }
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File("target/screen.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("---- picture: ${out.absolutePath}")
            controller.pause().stop().destroy()
            dienste.values.forEach { it.onDestroy() }
        } finally {
            station.stoppe(); hue.stoppe(); govee.stoppe(); Mikrofon.aus()
        }
    }

    private val dienste = HashMap<String, Service>()

    /** The host's part: runs the services the app started, as Android would. */
    @Suppress("UNCHECKED_CAST")
    private fun diensteStarten() {
        val app = RuntimeEnvironment.getApplication()
        for (i in generateSequence { shadowOf(app).nextStartedService }) {
            val name = i.component?.className ?: continue
            val neu = name !in dienste
            val dienst = dienste.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, i).create().get()
            }
            dienst.onStartCommand(i, 0, 1)
            if (neu) ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener?.onInit(TextToSpeech.SUCCESS) }
        }
    }

    /** Lets worker threads answer and the main looper run what they posted. */
    private fun warte() {
        repeat(6) {
            Thread.sleep(250)
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            diensteStarten()
        }
    }

    private fun zeige(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) {
            val name = if (v.id != View.NO_ID) v.resources.getResourceEntryName(v.id) else "text"
            println("$name: ${v.text}")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) zeige(v.getChildAt(i))
    }
}
