/*
 * Puts the MIRA orb in front of the pulse frame on the main screen and ties it to a voice session
 * whose callback switches the active and standby views and writes the status, question, answer and
 * chain texts. With a stored key, the heating and server tiles open MIRA screens, and the weather,
 * mail and calendar tiles are filled in. anbinden must run first, because it creates tts and
 * sitzung, which the player, the dialogs and beenden all use. Network calls run on plain threads,
 * and their results come back through runOnUiThread.
 */
package de.melrivia.kayhermes

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * MIRA am Hauptschirm: der Orb neben dem Mikro mit der Sprachsitzung ([MiraSitzung]); mit
 * gespeichertem MIRA-Schluessel oeffnet die Heizungs-Kachel den [MiraHeizungsScreen], die
 * Server-Kachel die Verbindungen (Bausteine verbinden) und den Chat, und Wetter, Mail und
 * Kalender fuellen ihre Kacheln ([MiraVerbindungen]).
 */
internal class MiraAnbindung(private val act: MainActivity, private val karten: Map<String, TileCard>) {

    /**
     * The session callback reads this property. Because of that, a callback fired from inside the
     * MiraSitzung constructor would meet an uninitialized property.
     */
    lateinit var sitzung: MiraSitzung
    /** Beim Anbinden erzeugt: TtsHelper spricht erst, wenn seine Engine bereit ist. */
    private lateinit var tts: TtsHelper
    /**
     * The player is created lazily on first play. Its callback hands a string to tts.speak, so it
     * depends on anbinden having assigned tts.
     */
    private val player by lazy { AudioPlayer { tts.speak(it) } }

    fun anbinden() {
        tts = TtsHelper(act)
        val orb = MiraOrbView(act).apply { tag = "miraOrb"; contentDescription = "MIRA" }
        val puls = act.findViewById<View>(R.id.pulsFrame)
        val leiste = puls.parent as ViewGroup
        // The orb is 64 dp when MiraStore.orbGross is set and 46 dp otherwise.
        val groesse = GlassCards.dp(act, if (MiraStore.orbGross(act)) 64f else 46f)
        // Inserting at the pulse frame's own index places the orb directly before it in the same
        // parent.
        leiste.addView(orb, leiste.indexOfChild(puls), LinearLayout.LayoutParams(groesse, groesse))
        sitzung = MiraSitzung(act, orb) { feld, text ->
            val an = sitzung.aktiv
            // Every field update also syncs the active/standby pair from sitzung.aktiv, so the two
            // views never show at once.
            act.findViewById<View>(R.id.activeView).visibility = if (an) View.VISIBLE else View.GONE
            act.findViewById<View>(R.id.standbyView).visibility = if (an) View.GONE else View.VISIBLE
            act.findViewById<TextView>(when (feld) {
                MiraSitzung.Feld.MELDUNG -> R.id.statusText
                MiraSitzung.Feld.FRAGE -> R.id.askText
                MiraSitzung.Feld.ANTWORT -> R.id.answerText
                MiraSitzung.Feld.KETTE -> R.id.chainText
            }).text = text
        }
        orb.setOnClickListener {
            if (sitzung.aktiv) sitzung.stopp()
            else {
                // requestPermissions returns at once, and start() runs right after it without
                // waiting for the user's answer. The request code is 8.
                if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                    act.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 8)
                sitzung.start()
            }
        }
        // Without a MIRA key, both tiles fall back to act.blattOeffnen with their own tile key.
        karten["tado"]?.klick { if (MiraStore.hatKey(act)) MiraHeizungsScreen(act).zeige() else act.blattOeffnen("tado") }
        karten["neutral"]?.klick { if (MiraStore.hatKey(act)) verbindungen() else act.blattOeffnen("neutral") }
        if (MiraStore.hatKey(act)) kachelnLaden()
        miraDienstUndCockpit(act)
    }

    fun beenden() {
        // The isInitialized checks let beenden run even if anbinden never ran.
        if (::sitzung.isInitialized) sitzung.stopp()
        if (::tts.isInitialized) tts.shutdown()
    }

    private fun kachelnLaden() {
        val key = MiraStore.appKey(act)
        // The three fetches run one after another on a single thread, and all three tiles are
        // updated together in one UI post.
        Thread {
            val w = MiraVerbindungen.wetter(key)
            val m = MiraVerbindungen.mailZaehler(key)
            val k = MiraVerbindungen.kalenderNaechster(key)
            act.runOnUiThread {
                karten["wetter"]?.setze("Wetter", R.drawable.ic_tile_wetter, w.wert, "")
                karten["mail"]?.setze("Mail", R.drawable.ic_tile_mail, m.wert, "")
                karten["termine"]?.setze("Termine", R.drawable.ic_tile_calendar, k.wert, "")
            }
        }.start()
    }

    /** Bausteine verbinden (Formular je Baustein an POST /verbinden) und mit MIRA chatten. */
    private fun verbindungen() {
        val key = MiraStore.appKey(act)
        val rand = GlassCards.dp(act, 16f)
        val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(rand, rand, rand, rand) }
        val formular = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        val meldung = TextView(act)
        val zeilen = HashMap<String, TextView>()
        // This lambda is reused to refresh the rows after a successful connect. kachelStatus true
        // shows "verbunden", null shows "?", and false shows the server hint or "nicht verbunden"
        // when the hint is blank.
        val status = {
            Thread {
                val z = MiraVerbindungen.holeStatus(key)
                act.runOnUiThread {
                    for (k in MiraVerbindungen.LOKAL_KACHELN) zeilen[k.baustein]?.text = "${k.symbol} ${k.titel}: " +
                        when (MiraVerbindungen.kachelStatus(k.baustein, z)) {
                            true -> "verbunden"
                            false -> MiraVerbindungen.hinweisFuer(z, k.baustein).ifBlank { "nicht verbunden" }
                            null -> "?"
                        }
                }
            }.start()
        }
        for (k in MiraVerbindungen.LOKAL_KACHELN) box.addView(TextView(act).apply {
            text = "${k.symbol} ${k.titel}"; textSize = 16f; setPadding(0, rand / 2, 0, rand / 2)
            // Each row is registered under its component name so that status() can rewrite its
            // text later.
            zeilen[k.baustein] = this
            setOnClickListener {
                // Clearing the form first means only one component's form is visible at a time.
                formular.removeAllViews()
                val felder = MiraVerbindungen.felderFuer(k.baustein).map { f ->
                    f to EditText(act).apply {
                        hint = f.label
                        if (f.geheim) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                        formular.addView(this)
                    }
                }
                // A component without a form gets a message and no Verbinden button.
                if (!MiraVerbindungen.hatFormular(k.baustein)) { meldung.text = "${k.titel}: hier ist nichts einzutragen."; return@setOnClickListener }
                formular.addView(Button(act).apply {
                    text = "Verbinden"
                    setOnClickListener {
                        // The values are read when the button is clicked, keyed by each field's
                        // schluessel.
                        val werte = felder.associate { (f, e) -> f.schluessel to e.text.toString() }
                        meldung.text = "Verbinde ${k.titel} …"
                        Thread {
                            val (ok, satz) = MiraVerbindungen.verbinden(key, k.baustein, werte)
                            // On success the form is cleared and the status rows are reloaded.
                            // Either way, the server's sentence is shown.
                            act.runOnUiThread { meldung.text = satz; if (ok) { formular.removeAllViews(); status() } }
                        }.start()
                    }
                })
            }
        })
        box.addView(formular)
        box.addView(meldung)
        val frage = EditText(act).apply { hint = "Frag MIRA …" }
        val antwort = TextView(act).apply { textSize = 16f }
        box.addView(frage)
        box.addView(Button(act).apply {
            text = "Senden"
            setOnClickListener {
                val t = frage.text.toString().trim()
                if (t.isEmpty()) return@setOnClickListener
                antwort.text = "…"
                Thread {
                    val r = MiraVerbindungen.chatVoll(key, t, MiraStore.userId(act), MiraStore.sessionId(act))
                    act.runOnUiThread {
                        // A null reply shows the unreachable message and is never spoken.
                        antwort.text = r?.first ?: "MIRA ist gerade nicht erreichbar."
                        if (r != null && MiraStore.sprichtAntworten(act)) {
                            val audio = r.second
                            // An audio value such as "http…" is played by the player on its own
                            // thread. A null value, or one without the http prefix, falls back to
                            // speaking the reply text through tts.
                            if (audio != null && audio.startsWith("http")) Thread { player.play(audio) }.start() else tts.speak(r.first)
                        }
                    }
                }.start()
            }
        })
        box.addView(antwort)
        AlertDialog.Builder(act).setTitle("MIRA: Verbindungen und Chat")
            .setView(ScrollView(act).apply { addView(box) })
            .setNegativeButton("Schließen", null).show()
        // Called once after the dialog is shown, so the rows get their first status.
        status()
    }
}
