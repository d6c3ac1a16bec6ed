/*
 * Drives the station's main screen. onCreate wires the seven tile cards, binds the voice service's
 * screen callbacks and starts three Handler loops on the main looper: a minute tick for palette,
 * clock and night dimming, a one-second tick for the timer card, and a 30-second dashboard tick.
 * The dashboard tick fetches server, Hue, Govee and media state on a background thread, stores it
 * in stand and renders the tiles on the UI thread. The palette set by ambienteAnwenden is read by
 * tiles, chips, chat bubbles and the timer card, so the minute tick runs first. Settings, Hue
 * pairing and update download do blocking work on their own threads and post results back; the
 * companion holds the dialog's button and save handlers.
 */
package de.melrivia.kayhermes

import android.content.Intent
import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/** Die Einstellungs-, Hue-, Govee- und Update-Teile kennen den Schirm unter diesem Namen. */
typealias MiraActivity = MainActivity

/** Der Hauptschirm: Uhr, Begrüßung, die sieben Kacheln und die Timer-Karte. */
class MainActivity : AppCompatActivity() {

    /** Kachel-ID (für KachelFarben), Karten-View, Titel und Symbol. */
    private class Kachel(val id: String, val karte: Int, val titel: String, val icon: Int)

    /**
     * All three ticks are posted here; onDestroy clears its queue, which stops them.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var statusText: TextView
    lateinit var npCover: ImageView

    /**
     * The order here is the render order and, in two-column layout, decides which tiles share a
     * row.
     */
    private val kacheln = listOf(
        Kachel("wetter", R.id.cardWetter, "Wetter", R.drawable.ic_tile_wetter),
        Kachel("termine", R.id.cardTermine, "Termine", R.drawable.ic_tile_calendar),
        Kachel("licht", R.id.cardLicht, "Licht", R.drawable.ic_tile_light),
        Kachel("musik", R.id.cardMusik, "Musik", R.drawable.ic_tile_music),
        Kachel("tado", R.id.cardTado, "Heizung", R.drawable.ic_tile_tado),
        Kachel("mail", R.id.cardMail, "Mail", R.drawable.ic_tile_mail),
        Kachel("neutral", R.id.cardServer, "Server", R.drawable.ic_tile_server),
    )
    /**
     * Keyed by Kachel.id, filled once in onCreate; lookups use ?. so a missing key is ignored.
     */
    private val karten = HashMap<String, TileCard>()
    /**
     * Filled only when querformatAnwenden builds two columns; empty means zeilenAngleichen does
     * nothing.
     */
    private val zeilen = ArrayList<LinearLayout>()
    private lateinit var palette: AmbientPalette
    private var dunkel = true
    /** MIRA: Orb und Sprachsitzung, Heizung, Verbindungen und Chat. */
    private val mira = MiraAnbindung(this, karten)
    /** Die Blätter der Kacheln, neu mit jeder neuen Palette. */
    private var sheets: KachelSheets? = null
    /**
     * The palette the current sheets were built with; sheets are rebuilt only when the new palette
     * differs.
     */
    private var sheetsPalette: AmbientPalette? = null
    /** Jetzt-Wetter der Wetterkachel für das Wetterblatt; das Kachel-Rendern setzt es. */
    private var wetterKachel: KachelLogik.Wetter? = null

    /**
     * Reschedules to the next full minute: at 45 300 ms past a minute it waits 14 700 ms, so the
     * clock changes close to the minute edge.
     */
    private val minutenTakt = object : Runnable {
        override fun run() {
            ambienteAnwenden()
            val jetzt = System.currentTimeMillis()
            main.postDelayed(this, 60_000 - jetzt % 60_000)
        }
    }
    /**
     * Runs every second so the timer ring counts down smoothly.
     */
    private val sekundenTakt = object : Runnable {
        override fun run() {
            timerKarte()
            main.postDelayed(this, 1000)
        }
    }
    /** Dashboard-Takt: Station-Server, Hue und Medienstand holen, Config abgleichen. */
    private val dashboardTakt = object : Runnable {
        // dashboardHolen only starts a thread, so the reschedule below happens without waiting for
        // the network.
        override fun run() {
            dashboardHolen()
            ConfigSync.pruefen(this@MainActivity, main, MainActivityNachConfigPull(this@MainActivity))
            main.postDelayed(this, 30_000)
        }
    }

    /** Was der letzte Dashboard-Takt geholt hat; null = noch keiner. */
    private data class Stand(
        val panels: Map<String, MiraPanel>, val mail: SheetLogik.MailStand?, val zonen: List<Tado.Zone>,
        val licht: KachelLogik.Licht, val goveeAn: Int, val goveeGesamt: Int,
        val medien: Music.MedienStand?, val musikAktiv: Boolean, val fern: ApiClient.SpotifyNow?,
    )
    /**
     * Replaced as a whole on the UI thread after each dashboard fetch; renderKacheln does nothing
     * while it is null.
     */
    private var stand: Stand? = null
    /**
     * Set to "" to force the chips to be rebuilt on the next call.
     */
    private var lichtSignatur = ""
    /**
     * Last cover key asked for, so a cover that never arrives is requested only once.
     */
    private var coverAngefragt = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = findViewById(R.id.statusText)
        npCover = findViewById(R.id.npCover)
        // Each card starts as "keine Daten"; aufInhalt lets a card that changes content re-run the
        // row height match.
        for (k in kacheln) {
            val karte = TileCard(findViewById(k.karte))
            karte.keineDaten(k.titel, k.icon)
            karte.aufInhalt = { zeilenAngleichen() }
            karten[k.id] = karte
        }
        // Writes the opposite theme and re-applies at once instead of waiting for the minute tick.
        findViewById<View>(R.id.themeButton).setOnClickListener {
            Store.set(this, Store.THEME, if (dunkel) "light" else "dark")
            ambienteAnwenden()
        }
        findViewById<View>(R.id.timerCard).setOnClickListener { TimerStore.confirmAll(); timerKarte() }
        // Must run before the ticks so the two-column rows exist when the first content arrives.
        querformatAnwenden()
        // Kachel antippen öffnet ihr Blatt; Heizung und Server öffnen mit MIRA-Schlüssel MIRA (MiraAnbindung).
        for (k in kacheln) karten[k.id]?.klick { blattOeffnen(k.id) }
        mira.anbinden()
        // The minute tick runs first because it creates the palette that the timer card, the tiles
        // and the chat bubbles read.
        minutenTakt.run()
        sekundenTakt.run()
        dashboardTakt.run()
        sprachSchleifeAnbinden()
        // Sprachmodell, Avatar, Anzeige an, Berechtigungen
        val modelButton = findViewById<Button>(R.id.modelButton)
        // When ModelManager.migrateLegacy returns false, the model download button is shown.
        if (!ModelManager.migrateLegacy(this)) modelButton.visibility = View.VISIBLE
        modelButton.setOnClickListener { modellLaden(modelButton) }
        if (Store.getBool(this, Store.AVATAR_ON)) avatarZeigen()
        if (Store.getBool(this, Store.DISPLAY_ALWAYS)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Microphone permission is always checked; notifications only from API 33. Only the
        // permissions not yet granted are requested, with request code 1.
        val fehlend = listOfNotNull(Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (fehlend.isNotEmpty()) requestPermissions(fehlend.toTypedArray(), 1)
        // Einstellungen, Autostart-Kette, Update-Angebot
        findViewById<View>(R.id.settingsButton).setOnClickListener { EinstellungenAktion(this)() }
        AutostartReceiver.scheduleNext(this)
        updatePruefen()
    }

    /** Lädt das Offline-Sprachmodell im Hintergrund; der Knopf zeigt den Fortschritt und geht danach weg. */
    private fun modellLaden(knopf: Button) {
        // Disabled while downloading and re-enabled afterwards, even after an error; it is hidden
        // only when a model exists afterwards.
        knopf.isEnabled = false
        thread(name = "modell-laden") {
            try {
                ModelManager.downloadAndUnpack(this, MainActivityModellFortschritt(this, knopf))
            } catch (e: Exception) {
                runOnUiThread { statusText.text = "Modell: ${e.message}" }
            }
            runOnUiThread {
                knopf.isEnabled = true
                if (ModelManager.hasModel(this)) knopf.visibility = View.GONE
            }
        }
    }

    /** Avatar (Store avatar_on): einmal laden, dann in avatarView in Schleife abspielen. */
    private fun avatarZeigen() {
        // The frame is shown before loading; if the download throws, the error is logged and the
        // frame stays without video.
        findViewById<View>(R.id.avatarFrame).visibility = View.VISIBLE
        thread(name = "avatar-laden") {
            val datei = try {
                if (AvatarManager.hasAvatar(this)) AvatarManager.file(this) else AvatarManager.download(this, MainActivityOhneFortschritt)
            } catch (e: Exception) {
                StationService.erkLogZeile("avatar: ${e.message}")
                return@thread
            }
            runOnUiThread {
                findViewById<VideoView>(R.id.avatarView).apply {
                    // Looping is set on the MediaPlayer once prepared, which makes the avatar
                    // repeat.
                    setOnPreparedListener { it.isLooping = true }
                    setVideoPath(datei.absolutePath)
                    start()
                }
            }
        }
    }

    override fun onDestroy() {
        // Clears the StationService hooks set in sprachSchleifeAnbinden so nothing keeps referring
        // to this destroyed screen.
        sheets?.schliessen()
        StationService.schirm = null
        StationService.deltaListener = null
        mira.beenden()
        // Removes every posted runnable, ending the minute, second and dashboard loops.
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** Tagesphase, Palette (Store "theme"), Uhr, Datum, Begrüßung und Nachtdimmung. */
    private fun ambienteAnwenden() {
        val jetzt = Date()
        val stunde = Calendar.getInstance().apply { time = jetzt }.get(Calendar.HOUR_OF_DAY)
        val phase = AmbientTheme.phase(stunde)
        // Any stored value other than "light", including none, means dark.
        dunkel = Store.get(this, Store.THEME, "dark") != "light"
        palette = if (dunkel) AmbientTheme.dunkel(phase) else AmbientTheme.hell(phase)
        // The comparison uses the palette's equals; a rebuild closes the old sheets first so only
        // one set exists.
        if (palette != sheetsPalette) {
            sheets?.schliessen()
            // befehlText: schickt den Text als Befehl an den StationService.
            sheets = KachelSheets(this, palette, { text ->
                startForegroundService(Intent(this, StationService::class.java)
                    .setAction(StationService.ACTION_BEFEHL).putExtra("text", text))
            }, { renderKacheln() })
            sheetsPalette = palette
            // Die Raum-Chips tragen die Farben der Palette: neu bauen.
            lichtSignatur = ""
            // Rebuilds the light chips with the new colours from the last fetched state, if there
            // is one.
            stand?.let { lichtChipsZeigen(it.licht.chips) }
        }
        findViewById<View>(R.id.root).background = GlassCards.himmel(palette)
        text(R.id.clockText, SimpleDateFormat("HH:mm", Locale.GERMANY).format(jetzt), palette.text)
        text(R.id.dateText, SimpleDateFormat("EEEE, d. MMMM", Locale.GERMANY).format(jetzt), palette.dim)
        text(R.id.greetingText, AmbientTheme.begruessung(phase), palette.text)
        text(R.id.brandText, "MIRA", palette.accent)
        // A null text keeps the current content and changes only the colour.
        text(R.id.tileWetterTemp, null, palette.text)
        for (id in listOf(R.id.statusText, R.id.pillText, R.id.timerText, R.id.timerInfo, R.id.micHint, R.id.modelButton)) text(id, null, palette.text)
        text(R.id.termineLabel, null, palette.dim)
        findViewById<View>(R.id.pillView).setBackgroundResource(if (dunkel) R.drawable.pill_dark else R.drawable.pill_light)
        val knopf = if (dunkel) R.drawable.btn_secondary_dark else R.drawable.btn_secondary_light
        findViewById<View>(R.id.themeButton).setBackgroundResource(knopf)
        findViewById<View>(R.id.settingsButton).setBackgroundResource(knopf)
        findViewById<View>(R.id.modelButton).setBackgroundResource(knopf)
        findViewById<View>(R.id.timerCard).setBackgroundResource(if (dunkel) R.drawable.card_dark else R.drawable.card_light)
        val ecken = GlassCards.dp(this, 22f)
        for (k in kacheln) karten[k.id]?.apply {
            karteGlas(palette, ecken)
            textFarben(palette.text, palette.dim)
            akzent(KachelFarben.akzent(k.id, dunkel = dunkel))
        }
        findViewById<PulsRingView>(R.id.pulsRing).farbe = palette.accent
        // Night dimming sets a fixed brightness; otherwise the override is removed and the system
        // brightness applies.
        window.attributes = window.attributes.apply {
            screenBrightness = if (AmbientTheme.nachtDimmung(stunde)) AmbientTheme.DIMM_HELLIGKEIT
                               else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
        timerKarte()
    }

    /** Öffnet das Blatt der Kachel [id]. */
    internal fun blattOeffnen(id: String) {
        // Before the first ambienteAnwenden there are no sheets and a tap is ignored.
        val s = sheets ?: return
        // Any id not listed, in practice "neutral", opens the server sheet.
        when (id) {
            "wetter" -> s.wetter(wetterKachel?.temp.orEmpty(), wetterKachel?.zustand.orEmpty())
            "termine" -> s.termine()
            "mail" -> s.mail()
            "licht" -> s.licht()
            "musik" -> s.musik(findViewById<TextView>(R.id.npTitel).text.toString())
            "tado" -> s.tado()
            else -> s.server()
        }
    }

    private fun text(id: Int, inhalt: String?, farbe: Int) {
        val tv = findViewById<TextView>(id)
        if (inhalt != null) tv.text = inhalt
        tv.setTextColor(farbe)
    }

    /** Querformat: Uhr-Spalte neben den Kacheln, Kacheln ab 600 dp zweispaltig, Uhrgröße. */
    private fun querformatAnwenden() {
        val konf = resources.configuration
        // The column count comes from the screen width in dp, not from the orientation.
        val quer = konf.orientation == Configuration.ORIENTATION_LANDSCAPE
        val spalten = Querformat.spalten(konf.screenWidthDp)
        val held = Querformat.heroWetterSichtbar(quer)
        findViewById<View>(R.id.tileWetterHeroIcon).visibility = if (held) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tileWetterTemp).visibility = if (held) View.VISIBLE else View.GONE
        val dm = resources.displayMetrics
        // In landscape the standby view lies horizontal, and clock column and tile list share the
        // width by weight.
        if (quer) {
            val standby = findViewById<LinearLayout>(R.id.standbyView)
            standby.orientation = LinearLayout.HORIZONTAL
            findViewById<View>(R.id.heroRow).layoutParams =
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, Querformat.spaltenGewichtUhr())
            findViewById<View>(R.id.cockpitScroll).layoutParams =
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, Querformat.spaltenGewichtKacheln())
        }
        // The clock size is derived from the width share of the clock column and the screen
        // height.
        val uhrZone = dm.widthPixels * Querformat.spaltenGewichtUhr()
        val uhrPx = Querformat.uhrGroessePx(uhrZone, dm.heightPixels.toFloat(), quer)
        if (uhrPx > 0f) findViewById<TextView>(R.id.clockText).setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, uhrPx)
        findViewById<TextView>(R.id.dateText).textSize = Querformat.DATUM_GROESSE_SP
        val mikro = GlassCards.dp(this, Querformat.MIKRO_HOEHE_DP.toFloat())
        findViewById<View>(R.id.micButton).layoutParams.apply { width = mikro; height = mikro }
        for (k in kacheln) karten[k.id]?.praesentation(spalten)
        karten["wetter"]?.held()
        // The tiles are taken out of the scroll's first child and put back in pairs at index i, so
        // the rows stand where the tiles were; seven tiles make three pairs and one single row,
        // where the lone tile's weight of 1 fills the row.
        if (spalten >= 2) {
            val liste = findViewById<ViewGroup>(R.id.cockpitScroll).getChildAt(0) as LinearLayout
            val views = kacheln.map { findViewById<View>(it.karte) }
            views.forEach { liste.removeView(it) }
            views.chunked(2).forEachIndexed { i, paar ->
                val zeile = LinearLayout(this)
                for (v in paar) zeile.addView(v, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    .apply { marginEnd = GlassCards.dp(this@MainActivity, 10f) })
                liste.addView(zeile, i)
                zeilen += zeile
            }
            // Posted so the rows are measured after a layout pass has given them a width.
            main.post { zeilenAngleichen() }
        }
    }

    /** Alle Kachelzeilen so hoch wie die höchste, höchstens [Querformat.zeilenMaxHoeheDp]. */
    private fun zeilenAngleichen() {
        if (zeilen.isEmpty()) return
        // Width is the first row's width, at least 1 so a not-yet-laid-out row still measures;
        // height is unconstrained.
        val breite = View.MeasureSpec.makeMeasureSpec(zeilen[0].width.coerceAtLeast(1), View.MeasureSpec.EXACTLY)
        val frei = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        // minimumHeight is reset before measuring, so the previous match does not inflate the new
        // measurement.
        val hoehen = zeilen.map { z -> z.minimumHeight = 0; z.measure(breite, frei); z.measuredHeight }
        // The common height is capped at zeilenMaxHoeheDp converted to pixels.
        val hoehe = minOf(Querformat.einheitlicheZeilenHoehe(hoehen), GlassCards.dp(this, Querformat.zeilenMaxHoeheDp()))
        zeilen.forEach { it.minimumHeight = hoehe; it.requestLayout() }
    }

    /** Sprachschleife: Dienst starten, Mikro-Knopf, Hinweise, Status, Frage/Antwort und Chat-Blasen. */
    private fun sprachSchleifeAnbinden() {
        val hinweis = findViewById<TextView>(R.id.micHint)
        // The hint is shown until the microphone is first tapped; the tap stores that it was
        // shown.
        if (!Store.getBool(this, Store.MIC_HINT_SHOWN)) {
            hinweis.text = "Tippe aufs Mikrofon oder sag „Gemma …“"
            hinweis.visibility = View.VISIBLE
        }
        findViewById<View>(R.id.micButton).setOnClickListener {
            Store.setBool(this, Store.MIC_HINT_SHOWN, true)
            hinweis.visibility = View.GONE
            startService(Intent(this, StationService::class.java).setAction(StationService.ACTION_ZUHOEREN))
        }
        val frage = findViewById<TextView>(R.id.askText)
        val antwort = findViewById<TextView>(R.id.answerText)
        // Each partial answer replaces the text, so the view always shows the latest one.
        StationService.deltaListener = { antwort.text = it }
        StationService.schirm = object : StationService.Schirm {
            /** Gespräch: beantwortet, und ob gerade gesprochen oder aufgenommen wird (Folgefenster). */
            var beantwortet = false
            var sprichtGerade = false
            var nimmtAuf = false
            fun gespraechZeigen(an: Boolean) {
                findViewById<View>(R.id.standbyView).visibility = if (an) View.GONE else View.VISIBLE
                findViewById<View>(R.id.activeView).visibility = if (an) View.VISIBLE else View.GONE
            }
            /** Antwort gesprochen, Folgefenster zu, keine Aufnahme: zurück zum Startschirm. Erst nach den schon
             *  eingereihten Meldungen, denn nach der Antwort öffnet der Dienst das Folgefenster gleich danach. */
            fun vorbeiPruefen() = main.post {
                // beantwortet is reset before switching back so the check fires only once per
                // answer.
                if (beantwortet && !sprichtGerade && !nimmtAuf) { beantwortet = false; gespraechZeigen(false) }
            }
            override fun status(text: String) {
                statusText.text = text
            }
            override fun zustand(lauscht: Boolean, aufnahme: Boolean) {
                findViewById<EqualizerView>(R.id.waveView).apply { laeuft = lauscht; visibility = if (lauscht) View.VISIBLE else View.GONE }
                findViewById<PulsRingView>(R.id.pulsRing).aktiv = aufnahme
                // Recording wins over listening, listening over idle.
                findViewById<TextView>(R.id.pillText).text = when { aufnahme -> "Ich höre" ; lauscht -> "Sag „Gemma“"; else -> "Bereit" }
                nimmtAuf = aufnahme
                vorbeiPruefen()
            }
            override fun spricht(an: Boolean) {
                findViewById<View>(R.id.stopHint).visibility = if (an) View.VISIBLE else View.GONE
                sprichtGerade = an
                vorbeiPruefen()
            }
            override fun frage(text: String) {
                gespraechZeigen(true)
                // A new question clears beantwortet and the previous answer text, so an old answer
                // cannot send the screen back to standby.
                beantwortet = false
                frage.text = text
                antwort.text = ""
                blase(text, R.drawable.bubble_user)
            }
            override fun antwort(frage: String, text: String) {
                gespraechZeigen(true)
                beantwortet = true
                antwort.text = text
                blase(text, R.drawable.bubble_gemma)
            }
        }
        // Started after schirm and deltaListener are set, so the service has a screen to report
        // to.
        startForegroundService(Intent(this, StationService::class.java))
    }

    private fun blase(text: String, hintergrund: Int) {
        val tv = TextView(this)
        tv.text = text
        tv.setTextColor(palette.text)
        tv.setBackgroundResource(hintergrund)
        val rand = GlassCards.dp(this, 10f)
        tv.setPadding(rand, rand / 2, rand, rand / 2)
        findViewById<LinearLayout>(R.id.chatContainer).addView(tv, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = rand / 2 })
        val scroll = findViewById<android.widget.ScrollView>(R.id.chatScroll)
        // Posted so the scroll happens after the new bubble is laid out and the bottom includes
        // it.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    /** Timer-Karte aus TimerStore: sichtbar, solange ein Timer läuft oder klingelt. */
    private fun timerKarte() {
        // The second tick can fire before any palette exists; then nothing is drawn.
        if (!::palette.isInitialized) return
        val aktiv = TimerStore.active()
        val karte = findViewById<View>(R.id.timerCard)
        karte.visibility = if (aktiv.isEmpty()) View.GONE else View.VISIBLE
        // The card is hidden when no timer is active; the ring shows only the first active timer.
        val t = aktiv.firstOrNull() ?: return
        val rest = (t.endAt - System.currentTimeMillis()).coerceAtLeast(0)
        findViewById<TimerRingView>(R.id.timerRing).apply {
            // Remaining share of the duration, e.g. 90 s left of 300 s gives 0.3; a zero duration
            // gives 0 instead of dividing by zero.
            fraction = if (t.durationMs > 0) rest.toFloat() / t.durationMs else 0f
            remainMs = rest
            timerName = t.name
            thema(palette.karteKante, palette.accent, palette.text, palette.dim)
        }
        val zeilen = TimerStore.displayLines()
        findViewById<TextView>(R.id.timerText).text = zeilen.first()
        // An expired timer shows the stop hint; otherwise the remaining display lines are listed.
        findViewById<TextView>(R.id.timerInfo).text =
            if (t.expired) "Tippen zum Stoppen" else zeilen.drop(1).joinToString("\n")
    }

    // ---- Dashboard: Kacheln, Fernschalter, Config-Sync ----

    /** Holt im Hintergrund, was die Kacheln zeigen, reicht die Fernschalter weiter und rendert auf dem Main-Thread. */
    private fun dashboardHolen() = thread(name = "dashboard") {
        val server = Store.get(this, Store.SERVER_URL, Store.DEFAULT_SERVER)
        val token = Store.get(this, "token")
        val id = Store.geraetId(this)
        var http = 0
        var antwort: JSONObject? = null
        // With a blank token no request is made and http stays 0, which leaves the diagnosis label
        // untouched; otherwise the callback records status code and JSON body.
        val panels = if (token.isBlank()) emptyList() else ApiClient.dashboard(server, token, id) { c, o -> http = c; antwort = o }
        // Mail and heating are fetched only when the dashboard returned panels.
        val da = panels.isNotEmpty()
        val mail = if (da) ApiClient.mailListe(server, token, SheetLogik.MAIL_KACHEL_LIMIT, id)?.let { SheetLogik.mailStand(it) } else null
        val zonen = if (da) Tado.zonen(ApiClient.tado(server, token, "tado_status", geraetId = id)) else emptyList()
        val licht = KachelLogik.lichtStand(Store.get(this, "hue_ip").trim(), Store.get(this, "hue_user").trim())
        val goveeKey = Store.get(this, "govee_key")
        val govee = if (goveeKey.isBlank()) emptyList() else GeraeteLogik.goveeAusJson(Store.get(this, "govee_geraete"))
        // States are refreshed first and then read, so the count of switched-on Govee devices uses
        // the newest stored state.
        Govee.zustaendeFrisch(this, goveeKey, govee)
        val zustaende = Govee.zustaendeLesen(this)
        val medien = try { Music.medienStand(this) } catch (e: Exception) { null }
        // Ohne lokal spielende Sitzung zeigt die Kachel Spotify über den Station-Server (Music, erster Weg).
        val fern = if (da && medien?.spielt != true) Music.jetztFern(this) else null
        val musikAktiv = (getSystemService(AUDIO_SERVICE) as AudioManager).isMusicActive
        // Remote switches act only on a successful response and run here on the dashboard thread.
        if (http in 200..299) antwort?.let { fernschalter(it, server, token) }
        runOnUiThread {
            // The fetch may finish after the screen is gone; then nothing is touched.
            if (isDestroyed) return@runOnUiThread
            stand = Stand(panels.associateBy { it.id }, mail, zonen, licht, govee.count { zustaende[it.device]?.an == true },
                govee.size, medien, musikAktiv, fern)
            if (http != 0) findViewById<TextView>(R.id.tilesDiag).apply {
                // The label is hidden when panels arrived; otherwise it shows the server
                // classification, plus ": " and the server's fehler text when present.
                visibility = if (da) View.GONE else View.VISIBLE
                text = Diagnostics.classifyServer(http) + (antwort?.optString("fehler")?.takeIf { it.isNotEmpty() }?.let { ": $it" } ?: "")
            }
            renderKacheln()
        }
    }

    /** Die Fernschalter der Dashboard-Antwort; läuft im Dashboard-Thread. */
    private fun fernschalter(o: JSONObject, server: String, token: String) {
        // Each remote switch acts only when its key is present, and restart only with a non-empty
        // value.
        MiraKachelAktionen.durchsageParse(o.toString())?.let { (id, text) -> MainActivityFernschalterDurchsage(this, server, token)(id, text) }
        if (o.has("echo_aec")) MainActivityFernschalterEchoAec(this)(o.optBoolean("echo_aec"))
        if (o.has("live_modus")) MainActivityFernschalterLiveModus(this)(o.optBoolean("live_modus"))
        o.optString("restart").takeIf { it.isNotEmpty() }?.let { MainActivityFernschalterRestart(this)(it) }
        if (o.optBoolean("stimm_check")) MainActivityFernschalterStimmCheck(this)()
    }

    /** Nach einem Config-Pull (Hue, Govee, Playlist): neu holen, damit die Licht-Kachel den neuen Stand zeigt. */
    fun nachConfigPull() { dashboardHolen() }

    /** Füllt die sieben Kacheln aus dem letzten Dashboard-Stand; ohne Server-Daten bleiben dessen Kacheln bei "keine Daten". */
    fun renderKacheln() {
        val s = stand ?: return
        val m = s.panels
        if (m.isEmpty()) {
            // With a MIRA key, MiraAnbindung fills weather, mail and appointments from the MIRA back end.
            if (!MiraStore.hatKey(this)) {
                // Light and music come from local sources, so they keep their content even without
                // server data.
                for (k in kacheln) if (k.id != "licht" && k.id != "musik") karten[k.id]?.keineDaten(k.titel, k.icon)
                karten["mail"]?.zaehler(0)
            }
        } else {
            // wetterKachel is kept for the weather sheet, and the hero temperature and icon repeat
            // the tile's values.
            val w = KachelLogik.wetterKachel(m["wetter"]?.lines.orEmpty(), m["wetter"]?.big.orEmpty())
            wetterKachel = w
            karten["wetter"]?.setze("Wetter", WetterIcons.icon(w.zustand), w.temp,
                listOf(w.zustand, w.detail).filter { it.isNotEmpty() }.joinToString(" · "))
            findViewById<TextView>(R.id.tileWetterTemp).text = w.temp
            findViewById<ImageView>(R.id.tileWetterHeroIcon).setImageResource(WetterIcons.icon(w.zustand))
            val t = KachelLogik.termineKachel(m["termine"]?.lines.orEmpty())
            karten["termine"]?.setze("Termine", R.drawable.ic_tile_calendar, t.main, t.detail)
            findViewById<TextView>(R.id.termineLabel).text = t.label
            val (grad, zonen) = Tado.kachel(s.zonen)
            karten["tado"]?.setze("Heizung", R.drawable.ic_tile_tado, grad, zonen)
            // Without mail data the tile shows KEINE_DATEN and the counter falls back to 0.
            val (mailHaupt, mailText) = s.mail?.let { SheetLogik.mailKachel(it) } ?: (KachelLogik.KEINE_DATEN to "")
            karten["mail"]?.setze("Mail", R.drawable.ic_tile_mail, mailHaupt, mailText)
            karten["mail"]?.zaehler(s.mail?.anzahl ?: 0)
            val sys = KachelLogik.systemKachel(m["server"]?.lines.orEmpty(), m["server"]?.status.orEmpty(),
                m["watchdog"]?.lines.orEmpty(), m["cert"]?.lines.orEmpty())
            karten["neutral"]?.setze("Server", R.drawable.ic_tile_server, sys.main,
                listOf(sys.zeile1, sys.zeile2).filter { it.isNotEmpty() }.joinToString("\n"))
            // The server tile's accent turns red when the system check is not ok.
            karten["neutral"]?.akzent(KachelFarben.akzent("neutral", rot = !sys.ok, dunkel = dunkel))
        }
        val (lichtHaupt, lichtText) = KachelLogik.lichtKachel(s.licht, s.goveeAn, s.goveeGesamt)
        karten["licht"]?.setze("Licht", R.drawable.ic_tile_light, lichtHaupt, lichtText)
        lichtChipsZeigen(s.licht.chips)
        val md = s.medien
        val f = s.fern
        // Remote Spotify is preferred when present, which only happens when no local session was
        // playing.
        val mk = if (f != null) KachelLogik.musikKachel(f.titel, f.kuenstler, Music.SPOTIFY, f.laeuft, s.musikAktiv, true, f.geraet)
                 else KachelLogik.musikKachel(md?.titel.orEmpty(), md?.kuenstler, md?.paket, md?.spielt == true, s.musikAktiv)
        karten["musik"]?.setze("Musik", R.drawable.ic_tile_music, mk.main, mk.detail)
        rendereNowPlaying(md)
    }

    /** Raum-Chips der Licht-Kachel (höchstens 6, Rest als "+N"); neu gebaut nur, wenn sich ihre Signatur ändert. */
    private fun lichtChipsZeigen(chips: List<KachelLogik.LichtChip>) {
        // The signature covers every chip, so chips are rebuilt only when something they show
        // changes.
        val signatur = chips.joinToString(transform = MainActivityLichtChipSignatur)
        if (signatur == lichtSignatur) return
        lichtSignatur = signatur
        val leiste = findViewById<LinearLayout>(R.id.lichtChips)
        leiste.removeAllViews()
        // chipsAnzeigen limits the chips to six and counts the rest: nine rooms show six chips and
        // "+3".
        val (zeigen, rest) = KachelLogik.chipsAnzeigen(chips, 6)
        val ecken = GlassCards.dp(this, 12f)
        val akzent = KachelFarben.akzent("licht", dunkel = dunkel)
        fun chip(text: String, hintergrund: Drawable) = leiste.addView(TextView(this).apply {
            this.text = text
            textSize = 12f
            setTextColor(palette.text)
            background = hintergrund
            setPadding(ecken, ecken / 3, ecken, ecken / 3)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { marginEnd = ecken / 2 })
        for (c in zeigen) {
            // A lit room shows name and percent on the accent colour; a dark one only its name.
            if (c.an) chip("${c.name} ${c.prozent} %", GlassCards.chipAn(akzent, ecken, GlassCards.dp(this, 1f)))
            else chip(c.name, GlassCards.chipAus(palette.dim, ecken))
        }
        if (rest > 0) chip("+$rest", GlassCards.chipAus(palette.dim, ecken))
    }

    /** Now Playing der Musik-Kachel: Cover (CoverCache / NowPlaying), Titel, Künstler, Fortschritt, Equalizer. */
    private fun rendereNowPlaying(md: Music.MedienStand?) {
        val da = md != null && md.titel.isNotBlank()
        karten["musik"]?.inhaltSichtbar(da)
        // md!! cannot fail here: da is true only when md is non-null.
        findViewById<EqualizerView>(R.id.npEqualizer).laeuft = da && md!!.spielt
        if (!da || md == null) return
        findViewById<TextView>(R.id.npTitel).text = md.titel
        findViewById<TextView>(R.id.npKuenstler).text = md.kuenstler.orEmpty()
        // A paused player is given speed 0, so the computed position stays where it was reported.
        val pos = NowPlayingLogik.positionJetzt(md.positionMs, md.positionSeitMs, if (md.spielt) md.speed else 0f,
            SystemClock.elapsedRealtime())
        findViewById<BalkenView>(R.id.npBalken).anteil = NowPlayingLogik.anteil(pos, md.dauerMs)
        // Without a known duration the time text stays empty.
        findViewById<TextView>(R.id.npZeit).text =
            if (md.dauerMs > 0) "${NowPlayingLogik.zeitText(pos)} / ${NowPlayingLogik.zeitText(md.dauerMs)}" else ""
        val schluessel = NowPlayingLogik.coverSchluessel(md.albumArtUri, md.titel)
        // Je Schlüssel nur eine Anfrage: ein Cover, das nicht kommt, rendert sonst endlos neu.
        if (CoverCache.treffer(schluessel) != null || schluessel == coverAngefragt) return
        coverAngefragt = schluessel
        // The music icon stands in until the cover callback delivers an image.
        npCover.setImageResource(R.drawable.ic_tile_music)
        NowPlaying.ladeCover(md.albumArtUri, md.albumArt, NowPlaying.naechsteAnfrage(), MainActivityCoverGeladen(schluessel, this))
    }

    // ---- Einstellungen, Hue, Govee, Diagnose, Update ----

    override fun onResume() {
        super.onResume()
        // Set on resume and cleared on pause, so it is true only while this screen is in front.
        AktionStarter.appImVordergrund = true
    }

    override fun onPause() {
        AktionStarter.appImVordergrund = false
        super.onPause()
    }

    /**
     * Einstellungs-Dialog (EinstellungenAktion): Server und Token mit Test und Diagnose, MIRA-Zugang,
     * Hue koppeln, Govee laden, Playlist, die Schalter und die Update-Suche. "Speichern" ist
     * [handleDialogConfirm].
     */
    fun zeigeEinstellungen() {
        val rand = GlassCards.dp(this, 16f)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(rand, rand, rand, rand) }
        fun zeile(text: String) = TextView(this).apply { this.text = text; box.addView(this) }
        // Each field gets a label line above it and the same text as hint.
        fun feld(hinweis: String, wert: String) = EditText(this).apply { zeile(hinweis); hint = hinweis; setText(wert); isSingleLine = true; box.addView(this) }
        fun knopf(text: String) = Button(this).apply { this.text = text; box.addView(this) }
        fun schalter(text: String, an: Boolean) = CheckBox(this).apply { this.text = text; isChecked = an; box.addView(this) }
        val server = feld("Server-Adresse", Store.get(this, Store.SERVER_URL, Store.DEFAULT_SERVER))
        val token = feld("Token", Store.get(this, Store.TOKEN))
        val testen = knopf("Server testen")
        val diagnose = knopf("Diagnose")
        // The same listener instance is attached to both server buttons.
        MainActivityServerTestKlick(testen, diagnose, this, this, zeile(""), server, token).let {
            testen.setOnClickListener(it)
            diagnose.setOnClickListener(it)
        }
        val key = feld("MIRA-Schl\u00fcssel", MiraStore.appKey(this))
        val nutzer = feld("MIRA-Nutzer", MiraStore.userId(this))
        val sprache = feld("Sprache (de/en)", MiraStore.sprache(this))
        val modus = feld("MIRA-Modus (immer_zu/weckwort/dialog)", MiraStore.modus(this))
        val hueIp = feld("Hue-Bridge-IP (leer: suchen)", Store.get(this, Store.HUE_IP))
        val hueStatus = zeile(hueText())
        knopf("Hue verbinden").setOnClickListener { HueVerbindenAktion(hueIp, this, hueStatus)() }
        val hueGruppe = feld("Hue-Gruppe f\u00fcr alle Lichter", Store.get(this, Store.HUE_GROUP, "0"))
        val govee = feld("Govee-API-Key", Store.get(this, Store.GOVEE_KEY))
        val goveeStatus = zeile(goveeStatusText())
        knopf("Govee laden").setOnClickListener { GoveeLadenAktion(govee, goveeStatus, this)() }
        val playlist = feld("Spotify-Playlist-URI", Store.get(this, Store.PLAYLIST_URI))
        // Seven switches in SCHALTER order plus the speaking switch last; b[0] to b[7] must keep
        // this order to match the parameters of handleDialogConfirm.
        val b = SCHALTER.map { (k, text, std) -> schalter(text, Store.getBool(this, k, std)) } +
            schalter("MIRA spricht Antworten", MiraStore.sprichtAntworten(this))
        val update = knopf("Nach Update suchen")
        update.setOnClickListener {
            update.isEnabled = false
            thread(name = "update") {
                val info = Updater.pruefen(this)
                // No newer version gives a message with the installed version; otherwise download
                // and install, and any error text replaces the button label.
                val fehler = if (info == null) "Kein neueres Update (${BuildConfig.VERSION_NAME})" else updateInstallieren(info, UpdateFortschritt(this, update))
                main.post { update.isEnabled = true; if (fehler != null) update.text = fehler }
            }
        }
        AlertDialog.Builder(this).setTitle("Einstellungen").setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton("Speichern", MainActivityEinstellungenSpeichern(this, server, token, key, nutzer, sprache, modus,
                hueGruppe, playlist, b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7]))
            .setNegativeButton("Abbrechen", null).show()
    }

    /** Hue-Bridge koppeln (HueVerbindenAktion): Fortschritt, danach Räume und Lampen in [hueStatus]. */
    fun hueVerbinden(hueStatus: TextView, manuelleIp: String?) {
        thread(name = "hue-verbinden") {
            // On failure the progress callback has already shown the reason, so the thread just
            // returns.
            if (!Hue.einrichten(this, manuelleIp, HueMeldung(this, hueStatus))) return@thread
            val raeume = GeraeteLogik.hueAusJson(Store.get(this, Store.HUE_RAEUME)).size
            val lampen = GeraeteLogik.hueAusJson(Store.get(this, Store.HUE_LAMPEN)).size
            // Room and lamp counts are also written to the preferences file "mira_lokal_licht".
            getSharedPreferences("mira_lokal_licht", MODE_PRIVATE).edit().putString("hue_text", "$raeume R\u00e4ume, $lampen Lampen").apply()
            MainActivityHueVerbunden(this, hueStatus)("Hue verbunden.\n" + hueText())
        }
    }

    /** Räume und Lampen der gekoppelten Bridge, sonst der Hinweis zum Verbinden. */
    private fun hueText(): String =
        if (Store.get(this, Store.HUE_USER).isBlank()) "Hue: nicht verbunden"
        else "R\u00e4ume: " + GeraeteLogik.hueAusJson(Store.get(this, Store.HUE_RAEUME)).joinToString(", ", transform = MainActivityHueZielName) +
            "\nLampen: " + GeraeteLogik.hueAusJson(Store.get(this, Store.HUE_LAMPEN)).joinToString(", ", transform = MainActivityHueZielName)

    /** Die geladenen Govee-Geräte (GoveeLadenAktion); ihre Zahl geht an die MIRA-Lichtkachel (MiraLokalLicht). */
    fun goveeStatusText(): String {
        val geraete = GeraeteLogik.goveeAusJson(Store.get(this, Store.GOVEE_GERAETE))
        if (geraete.isEmpty()) return "Govee: keine Ger\u00e4te geladen"
        // The count is written only when devices are loaded; an empty list leaves the stored count
        // unchanged.
        getSharedPreferences("mira_lokal_licht", MODE_PRIVATE).edit().putString("govee_anzahl", "${geraete.size}").apply()
        return "Govee: ${geraete.size} Ger\u00e4te: " + geraete.joinToString(", ", transform = MainActivityGoveeGeraetName)
    }

    /** Diagnose-Zeilen mit den Werten dieses Augenblicks (blockierend: Cockpit-Probe). */
    private fun diagnose(ping: Diagnostics.ServerResult, server: String, token: String): List<Diagnostics.Row> {
        val (modell, pfad) = Diagnostics.modelInfo(this)
        // Blocking probe, so this must not run on the UI thread; handleButtonClick calls it from
        // its test thread.
        val cockpit = Diagnostics.cockpitStatus(this, token, server)
        return listOf(
            Diagnostics.Row("Mikrofon erlaubt", Diagnostics.micGranted(this)),
            Diagnostics.Row("Benachrichtigungen erlaubt", Diagnostics.notificationsGranted(this)),
            Diagnostics.Row("Medien-Listener aktiv", Diagnostics.listenerEnabled(this)),
            Diagnostics.Row("Sprachmodell", modell, pfad),
            Diagnostics.Row("Station-Dienst l\u00e4uft", Diagnostics.serviceRunning()),
            Diagnostics.Row("Server", ping.tokenOk == true, Diagnostics.classifyServer(ping.httpCode)),
            Diagnostics.Row("Cockpit", cockpit.startsWith("ja"), cockpit),
            Diagnostics.Row("Update-Check", MiraDiagnose.updateCheckOk == true,
                MiraProtokoll.updateZeile(MiraDiagnose.updateCheckOk, System.currentTimeMillis() - MiraDiagnose.updateCheckZeit)),
            Diagnostics.Row(Diagnostics.androidInfo(), true, "App " + Diagnostics.appVersion()),
        )
    }

    /** Fragt den Station-Server nach einem Update und zeigt es in der Update-Leiste an. */
    private fun updatePruefen() {
        thread(name = "update-check") {
            // Without an offer the bar stays hidden.
            val info = Updater.pruefen(this) ?: return@thread
            runOnUiThread {
                findViewById<View>(R.id.updateBar).visibility = View.VISIBLE
                findViewById<TextView>(R.id.updateText).text = "Update ${info.versionName} verf\u00fcgbar"
                findViewById<View>(R.id.updateButton).setOnClickListener { startUpdateApk(info) }
            }
        }
    }

    /** Update-Leiste: lädt die angebotene Version (Fortschritt in Knopf und Text) und installiert sie. */
    fun startUpdateApk(info: Updater.Info) {
        val knopf = findViewById<Button>(R.id.updateButton)
        val text = findViewById<TextView>(R.id.updateText)
        // Disabled during download and re-enabled afterwards; an error replaces the bar text.
        knopf.isEnabled = false
        thread(name = "update") {
            val fehler = updateInstallieren(info, MainActivityUpdateLeisteFortschritt(this, knopf, text, info))
            runOnUiThread { knopf.isEnabled = true; if (fehler != null) text.text = fehler }
        }
    }

    /** Lädt [info] und übergibt die APK dem Paket-Installer; liefert den Fehlertext oder null. */
    private fun updateInstallieren(info: Updater.Info, fortschritt: (Int) -> Unit): String? = try {
        // Install is posted to the UI thread and null returned right after, so null means the
        // download succeeded, not that installation finished.
        val apk = Updater.laden(this, info, fortschritt)
        runOnUiThread { Updater.installieren(this, apk) }
        null
    } catch (e: Exception) {
        "Update: ${e.message}"
    }

    companion object {
        /** Station-Schalter der Einstellungen: Store-Schlüssel, Beschriftung, Standard wie bei ihren Lesern. */
        private val SCHALTER = listOf(
            Triple(Store.AUTOSTART, "Nach dem Einschalten starten", true),
            Triple(Store.DISPLAY_ALWAYS, "Anzeige immer an", false),
            Triple(Store.LIVE_MODUS, "Live-Gespr\u00e4ch", true),
            Triple(Store.ECHO_AEC, "Echo-Unterdr\u00fcckung", true),
            Triple(Store.AVATAR_ON, "Avatar zeigen", false),
            Triple(Store.WECKWORT_DUNKEL, "Weckwort im Dunkeln", true),
            Triple(Store.BARGE_IN, "Ins Sprechen unterbrechen", true),
        )

        /** Server-Block der Einstellungen: "Server testen" (pingServer ins Label) oder "Diagnose" (alle Zeilen). */
        @JvmStatic
        fun handleButtonClick(testenKnopf: Button, diagnoseKnopf: Button, activity: MainActivity, host: MainActivity,
                              label: TextView, serverFeld: EditText, tokenFeld: EditText, view: View?) {
            // Uses the field values as typed, trimmed, not the stored settings.
            val server = serverFeld.text.toString().trim()
            val token = tokenFeld.text.toString().trim()
            testenKnopf.isEnabled = false
            diagnoseKnopf.isEnabled = false
            label.text = "Pr\u00fcfe \u2026"
            thread(name = "server-test") {
                val ping = Diagnostics.pingServer(server, token)
                // Only a click on the diagnosis button, compared by identity, collects the full
                // rows; the test button gets only the label.
                val zeilen = if (view === diagnoseKnopf) activity.diagnose(ping, server, token) else null
                host.runOnUiThread {
                    label.text = Diagnostics.classifyServer(ping.httpCode)
                    testenKnopf.isEnabled = true
                    diagnoseKnopf.isEnabled = true
                    if (zeilen != null) AlertDialog.Builder(host).setTitle("Diagnose")
                        .setMessage(zeilen.joinToString("\n", transform = MainActivityDiagnoseZeile))
                        .setPositiveButton("OK", null).show()
                }
            }
        }

        /**
         * "Speichern" der Einstellungen: Server, Token, MIRA-Zugang (Schlüssel, Nutzer, Sprache,
         * Modus), Hue-Gruppe, Playlist und die Schalter speichern, die Sync-Werte zum Server sichern
         * und den Dienst neu starten, wenn der Echo-Schalter wechselt.
         */
        @JvmStatic
        fun handleDialogConfirm(activity: MainActivity, serverFeld: EditText, tokenFeld: EditText, keyFeld: EditText, nutzerFeld: EditText,
                                spracheFeld: EditText, modusFeld: EditText, hueGruppeFeld: EditText, playlistFeld: EditText, autostartSchalter: CheckBox,
                                anzeigeSchalter: CheckBox, liveSchalter: CheckBox, echoSchalter: CheckBox, avatarSchalter: CheckBox, weckwortSchalter: CheckBox,
                                bargeInSchalter: CheckBox, sprichtSchalter: CheckBox, dialog: DialogInterface?, which: Int) {
            // All text fields are stored trimmed.
            fun text(e: EditText) = e.text.toString().trim()
            // Compared before the switches are written; afterwards the stored value would already
            // be the new one. The default true matches SCHALTER.
            val echoNeu = Store.getBool(activity, Store.ECHO_AEC, true) != echoSchalter.isChecked
            Store.set(activity, Store.SERVER_URL, text(serverFeld))
            Store.set(activity, Store.TOKEN, text(tokenFeld))
            MiraStore.speichern(activity, text(keyFeld), text(nutzerFeld), text(spracheFeld), text(modusFeld))
            Store.set(activity, Store.HUE_GROUP, text(hueGruppeFeld))
            Store.set(activity, Store.PLAYLIST_URI, text(playlistFeld))
            // zip pairs by position, so the checkbox list must keep SCHALTER's order.
            SCHALTER.zip(listOf(autostartSchalter, anzeigeSchalter, liveSchalter, echoSchalter, avatarSchalter, weckwortSchalter, bargeInSchalter)) { s, b -> Store.setBool(activity, s.first, b.isChecked) }
            MiraStore.setzeSprichtAntworten(activity, sprichtSchalter.isChecked)
            ConfigSync.sichern(activity, "einstellungen")
            // Only a changed echo switch stops and restarts the station service.
            if (echoNeu) {
                val svc = Intent(activity, StationService::class.java)
                activity.stopService(svc)
                activity.startForegroundService(svc)
            }
            // Re-renders with the last fetched state; the new server and token take effect with
            // the next dashboard tick.
            activity.renderKacheln()
        }
    }
}
