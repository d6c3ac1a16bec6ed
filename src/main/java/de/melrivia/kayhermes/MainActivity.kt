package de.melrivia.kayhermes

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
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

    val main = Handler(Looper.getMainLooper())
    lateinit var statusText: TextView
    lateinit var npCover: ImageView

    private val kacheln = listOf(
        Kachel("wetter", R.id.cardWetter, "Wetter", R.drawable.ic_tile_wetter),
        Kachel("termine", R.id.cardTermine, "Termine", R.drawable.ic_tile_calendar),
        Kachel("licht", R.id.cardLicht, "Licht", R.drawable.ic_tile_light),
        Kachel("musik", R.id.cardMusik, "Musik", R.drawable.ic_tile_music),
        Kachel("tado", R.id.cardTado, "Heizung", R.drawable.ic_tile_tado),
        Kachel("mail", R.id.cardMail, "Mail", R.drawable.ic_tile_mail),
        Kachel("neutral", R.id.cardServer, "Server", R.drawable.ic_tile_server),
    )
    private val karten = HashMap<String, TileCard>()
    private val zeilen = ArrayList<LinearLayout>()
    private lateinit var palette: AmbientPalette
    private var dunkel = true
    /** MIRA: Orb und Sprachsitzung, Heizung, Verbindungen und Chat (Issue 8). */
    private val mira = MiraAnbindung(this, karten)
    /** Die Blätter der Kacheln (Issue 5), neu mit jeder neuen Palette. */
    private var sheets: KachelSheets? = null
    private var sheetsPalette: AmbientPalette? = null
    /** Jetzt-Wetter der Wetterkachel für das Wetterblatt; das Kachel-Rendern setzt es. */
    private var wetterKachel: KachelLogik.Wetter? = null

    private val minutenTakt = object : Runnable {
        override fun run() {
            ambienteAnwenden()
            val jetzt = System.currentTimeMillis()
            main.postDelayed(this, 60_000 - jetzt % 60_000)
        }
    }
    private val sekundenTakt = object : Runnable {
        override fun run() {
            timerKarte()
            main.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = findViewById(R.id.statusText)
        npCover = findViewById(R.id.npCover)
        for (k in kacheln) {
            val karte = TileCard(findViewById(k.karte))
            karte.keineDaten(k.titel, k.icon)
            karte.aufInhalt = { zeilenAngleichen() }
            karten[k.id] = karte
        }
        findViewById<View>(R.id.themeButton).setOnClickListener {
            Store.set(this, Store.THEME, if (dunkel) "light" else "dark")
            ambienteAnwenden()
        }
        findViewById<View>(R.id.timerCard).setOnClickListener { TimerStore.confirmAll(); timerKarte() }
        querformatAnwenden()
        // Kachel antippen öffnet ihr Blatt; Heizung und Server öffnen mit MIRA-Schlüssel MIRA (MiraAnbindung).
        for (k in kacheln) karten[k.id]?.klick { blattOeffnen(k.id) }
        mira.anbinden()
        minutenTakt.run()
        sekundenTakt.run()
        // Sprachmodell, Avatar, Anzeige an, Berechtigungen
        val modelButton = findViewById<Button>(R.id.modelButton)
        if (!ModelManager.migrateLegacy(this)) modelButton.visibility = View.VISIBLE
        modelButton.setOnClickListener { modellLaden(modelButton) }
        if (Store.getBool(this, Store.AVATAR_ON)) avatarZeigen()
        if (Store.getBool(this, Store.DISPLAY_ALWAYS)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val fehlend = listOfNotNull(Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (fehlend.isNotEmpty()) requestPermissions(fehlend.toTypedArray(), 1)
    }

    /** Lädt das Offline-Sprachmodell im Hintergrund; der Knopf zeigt den Fortschritt und geht danach weg. */
    private fun modellLaden(knopf: Button) {
        knopf.isEnabled = false
        thread(name = "modell-laden") {
            try {
                ModelManager.downloadAndUnpack(this, MainActivityDownloadModelDir(this, knopf))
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
        findViewById<View>(R.id.avatarFrame).visibility = View.VISIBLE
        thread(name = "avatar-laden") {
            val datei = try {
                if (AvatarManager.hasAvatar(this)) AvatarManager.file(this) else AvatarManager.download(this, MainActivityOnCreate41)
            } catch (e: Exception) {
                StationService.erkLogZeile("avatar: ${e.message}")
                return@thread
            }
            runOnUiThread {
                findViewById<VideoView>(R.id.avatarView).apply {
                    setOnPreparedListener { it.isLooping = true }
                    setVideoPath(datei.absolutePath)
                    start()
                }
            }
        }
    }

    override fun onDestroy() {
        sheets?.schliessen()
        mira.beenden()
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** Tagesphase, Palette (Store "theme"), Uhr, Datum, Begrüßung und Nachtdimmung. */
    private fun ambienteAnwenden() {
        val jetzt = Date()
        val stunde = Calendar.getInstance().apply { time = jetzt }.get(Calendar.HOUR_OF_DAY)
        val phase = AmbientTheme.phase(stunde)
        dunkel = Store.get(this, Store.THEME, "dark") != "light"
        palette = if (dunkel) AmbientTheme.dunkel(phase) else AmbientTheme.hell(phase)
        if (palette != sheetsPalette) {
            sheets?.schliessen()
            // befehlText: {} bis StationService einen Textbefehl annimmt.
            sheets = KachelSheets(this, palette, {}, { kachelnNeu() })
            sheetsPalette = palette
        }
        findViewById<View>(R.id.root).background = GlassCards.himmel(palette)
        text(R.id.clockText, SimpleDateFormat("HH:mm", Locale.GERMANY).format(jetzt), palette.text)
        text(R.id.dateText, SimpleDateFormat("EEEE, d. MMMM", Locale.GERMANY).format(jetzt), palette.dim)
        text(R.id.greetingText, AmbientTheme.begruessung(phase), palette.text)
        text(R.id.brandText, "MIRA", palette.accent)
        text(R.id.tileWetterTemp, null, palette.text)
        for (id in listOf(R.id.statusText, R.id.pillText, R.id.timerText, R.id.timerInfo)) text(id, null, palette.text)
        findViewById<View>(R.id.pillView).setBackgroundResource(if (dunkel) R.drawable.pill_dark else R.drawable.pill_light)
        val knopf = if (dunkel) R.drawable.btn_secondary_dark else R.drawable.btn_secondary_light
        findViewById<View>(R.id.themeButton).setBackgroundResource(knopf)
        findViewById<View>(R.id.settingsButton).setBackgroundResource(knopf)
        findViewById<View>(R.id.timerCard).setBackgroundResource(if (dunkel) R.drawable.card_dark else R.drawable.card_light)
        val ecken = GlassCards.dp(this, 22f)
        for (k in kacheln) karten[k.id]?.apply {
            karteGlas(palette, ecken)
            textFarben(palette.text, palette.dim)
            akzent(KachelFarben.akzent(k.id, dunkel = dunkel))
        }
        findViewById<PulsRingView>(R.id.pulsRing).farbe = palette.accent
        window.attributes = window.attributes.apply {
            screenBrightness = if (AmbientTheme.nachtDimmung(stunde)) AmbientTheme.DIMM_HELLIGKEIT
                               else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
        timerKarte()
    }

    /** Öffnet das Blatt der Kachel [id]. */
    internal fun blattOeffnen(id: String) {
        val s = sheets ?: return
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

    /** Nach dem Schließen eines Blatts: die Kacheln auffrischen (hier kommt renderKacheln hin). */
    private fun kachelnNeu() {}

    private fun text(id: Int, inhalt: String?, farbe: Int) {
        val tv = findViewById<TextView>(id)
        if (inhalt != null) tv.text = inhalt
        tv.setTextColor(farbe)
    }

    /** Querformat: Uhr-Spalte neben den Kacheln, Kacheln ab 600 dp zweispaltig, Uhrgröße. */
    private fun querformatAnwenden() {
        val konf = resources.configuration
        val quer = konf.orientation == Configuration.ORIENTATION_LANDSCAPE
        val spalten = Querformat.spalten(konf.screenWidthDp)
        val held = Querformat.heroWetterSichtbar(quer)
        findViewById<View>(R.id.tileWetterHeroIcon).visibility = if (held) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tileWetterTemp).visibility = if (held) View.VISIBLE else View.GONE
        val dm = resources.displayMetrics
        if (quer) {
            val standby = findViewById<LinearLayout>(R.id.standbyView)
            standby.orientation = LinearLayout.HORIZONTAL
            findViewById<View>(R.id.heroRow).layoutParams =
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, Querformat.spaltenGewichtUhr())
            findViewById<View>(R.id.cockpitScroll).layoutParams =
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, Querformat.spaltenGewichtKacheln())
        }
        val uhrZone = dm.widthPixels * Querformat.spaltenGewichtUhr()
        val uhrPx = Querformat.uhrGroessePx(uhrZone, dm.heightPixels.toFloat(), quer)
        if (uhrPx > 0f) findViewById<TextView>(R.id.clockText).setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, uhrPx)
        findViewById<TextView>(R.id.dateText).textSize = Querformat.DATUM_GROESSE_SP
        val mikro = GlassCards.dp(this, Querformat.MIKRO_HOEHE_DP.toFloat())
        findViewById<View>(R.id.micButton).layoutParams.apply { width = mikro; height = mikro }
        for (k in kacheln) karten[k.id]?.praesentation(spalten)
        karten["wetter"]?.held()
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
            main.post { zeilenAngleichen() }
        }
    }

    /** Alle Kachelzeilen so hoch wie die höchste, höchstens [Querformat.zeilenMaxHoeheDp]. */
    private fun zeilenAngleichen() {
        if (zeilen.isEmpty()) return
        val breite = View.MeasureSpec.makeMeasureSpec(zeilen[0].width.coerceAtLeast(1), View.MeasureSpec.EXACTLY)
        val frei = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val hoehen = zeilen.map { z -> z.minimumHeight = 0; z.measure(breite, frei); z.measuredHeight }
        val hoehe = minOf(Querformat.einheitlicheZeilenHoehe(hoehen), GlassCards.dp(this, Querformat.zeilenMaxHoeheDp()))
        zeilen.forEach { it.minimumHeight = hoehe; it.requestLayout() }
    }

    /** Timer-Karte aus TimerStore: sichtbar, solange ein Timer läuft oder klingelt. */
    private fun timerKarte() {
        if (!::palette.isInitialized) return
        val aktiv = TimerStore.active()
        val karte = findViewById<View>(R.id.timerCard)
        karte.visibility = if (aktiv.isEmpty()) View.GONE else View.VISIBLE
        val t = aktiv.firstOrNull() ?: return
        val rest = (t.endAt - System.currentTimeMillis()).coerceAtLeast(0)
        findViewById<TimerRingView>(R.id.timerRing).apply {
            fraction = if (t.durationMs > 0) rest.toFloat() / t.durationMs else 0f
            remainMs = rest
            timerName = t.name
            thema(palette.karteKante, palette.accent, palette.text, palette.dim)
        }
        val zeilen = TimerStore.displayLines()
        findViewById<TextView>(R.id.timerText).text = zeilen.first()
        findViewById<TextView>(R.id.timerInfo).text =
            if (t.expired) "Tippen zum Stoppen" else zeilen.drop(1).joinToString("\n")
    }
}
