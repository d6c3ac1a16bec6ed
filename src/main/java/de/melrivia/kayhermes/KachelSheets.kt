/*
 * Builds and drives the bottom sheets that open from the tiles: appointments, mail, lights, music,
 * weather, server status and heating zones, each shown as a Dialog at the bottom of the activity.
 * zeige creates the dialog frame and keeps references to its content column, status line and
 * header counter, and every sheet then calls neuInhalt to clear and refill that column. Network
 * and device calls run on a fresh thread through imHintergrund and hand their results back to the
 * views through amMain on the main looper. One sheet is open at a time: opening another dismisses
 * the previous one, and the single takt runnable, shared by the music progress tick and the
 * heating refresh, is stopped in zeige and in the dismiss listener. Light cards are kept in
 * lichtKarten by key, so later refreshes update them in place.
 */
package de.melrivia.kayhermes

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * Die Bottom-Sheets der Kacheln: Termine, Mail, Licht, Musik, Wetter, Server
 * und tado. Geteilte Bausteine kommen aus SheetKit, reine Logik aus SheetLogik.
 */
class KachelSheets(
    val act: Activity,
    private val p: AmbientPalette,
    val befehlText: (String) -> Unit = {},
    private val zu: () -> Unit = {}
) {

    // Shared view builders; the dp sizes, spacings, cards, buttons and text views of every sheet
    // below come from this instance.
    val kit = SheetKit(act, p)
    // Main-thread handler: amMain posts results here, and the delayed reloads and the takt
    // runnables are scheduled on it, so removeCallbacks on it stops them.
    val main = Handler(Looper.getMainLooper())
    // The dialog currently shown, or null when no sheet is open; offen reads it, and the dismiss
    // listener compares against it to tell a replaced sheet from the current one.
    private var dialog: Dialog? = null
    // Content column inside the scroll view; neuInhalt clears and returns it, and the dismiss
    // listener of the current sheet sets it back to null.
    private var inhalt: LinearLayout? = null
    // Status line under the content; meldung writes it and hides it for empty text.
    private var statusZeile: TextView? = null

    // Builds a new sheet: a header with the upper-cased title in the accent colour, an optional
    // subtitle and the hidden counter pill, then a scrolling content column and a status line, all
    // on a layered rounded background. The header counter, status line and content column are kept
    // in fields, so the sheet-specific methods can fill them after this returns.
    private fun zeige(spitze: String, akzentId: String, untertitel: String = "") {
        // Ein zweites Blatt schließt zuerst das offene und hält dessen Takt an; dessen
        // Dismiss-Listener läuft erst später und lässt die Felder des neuen Blatts stehen.
        schliessen()
        takt?.let { main.removeCallbacks(it) }
        takt = null
        val akzent = KachelFarben.akzent(akzentId)
        val spitzeZelle = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
        }
        spitzeZelle.addView(TextView(act).apply {
            text = spitze.uppercase(Locale.GERMAN)
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(akzent)
            letterSpacing = 0.14f
        })
        if (untertitel.isNotEmpty()) {
            spitzeZelle.addView(TextView(act).apply {
                text = untertitel
                textSize = 12f
                setTextColor(p.dim)
                setPadding(0, kit.dp(2f), 0, 0)
            })
        }
        // Pille im Kopf, zeigt später den Zählerstand.
        val zaehler = TextView(act).apply {
            textSize = 12.5f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(GlassCards.mitAlpha(p.himmelUnten, 0xE8))
            background = GradientDrawable().apply {
                cornerRadius = kit.dp(20f).toFloat()
                setColor(GlassCards.mitAlpha(akzent, 0xE0))
            }
            setPadding(kit.dp(10f), kit.dp(4f), kit.dp(10f), kit.dp(4f))
            visibility = View.GONE
        }
        val kopfZeile = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(spitzeZelle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(zaehler)
        }
        // Only lichtZaehlerAktualisieren changes this pill, so it becomes visible on the light
        // sheet alone and stays GONE on every other sheet.
        kopfZaehler = zaehler
        // One corner radius for both the opaque base layer and the glass card layer, so the two
        // layers round the same corners; the extra 8 dp rounds the sheet more than a normal card.
        val koerper = kit.eckenKarte() + kit.dp(8f)
        val root = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = LayerDrawable(arrayOf<Drawable>(
                GradientDrawable().apply {
                    setColor(GlassCards.mitAlpha(p.himmelUnten, 0xF7))
                    cornerRadius = koerper.toFloat()
                },
                GlassCards.karte(p, koerper)
            ))
            setPadding(kit.xl(), kit.l(), kit.l(), kit.dp(22f))
            addView(kopfZeile)
            addView(kit.abstand(6f))
        }
        // ScrollBegrenzung receives this instance and the activity; the content column added next
        // is its only child.
        val scroll = ScrollBegrenzung(this, act).apply {
            isVerticalScrollBarEnabled = false
        }
        val inhaltZelle = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
        }
        scroll.addView(inhaltZelle)
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val statusText = TextView(act).apply {
            setTextColor(p.dim)
            textSize = 12.5f
            visibility = View.GONE
            setPadding(0, kit.dp(10f), 0, 0)
        }
        root.addView(statusText)
        statusZeile = statusText

        // The window fills the width, wraps its height and sits at the bottom with a transparent
        // background, so only the rounded root shows; the screen behind is dimmed to 0.55, and the
        // decor padding keeps a 10 dp gap to the edges.
        dialog = Dialog(act).apply {
            setContentView(root)
            window?.apply {
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setGravity(Gravity.BOTTOM)
                setBackgroundDrawableResource(android.R.color.transparent)
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(0.55f)
                decorView.setPadding(kit.dp(10f), kit.dp(10f), kit.dp(10f), kit.dp(10f))
            }
            // Der Dismiss-Listener setzt Takt und Verweise zurück, solange sein Blatt das aktuelle
            // ist; ersetzt zeige es, läuft er erst nach dem Aufbau des neuen und ruft nur zu().
            setOnDismissListener {
                if (it !== dialog) { zu(); return@setOnDismissListener }
                takt?.let { main.removeCallbacks(it) }
                takt = null
                statusZeile = null
                inhalt = null
                kopfZaehler = null
                dialog = null
                zu()
            }
            show()
        }
        // Assigned after show(); in this class every caller fills the column only after zeige has
        // returned, so the field is set before any neuInhalt runs.
        inhalt = inhaltZelle
    }

    // Dismisses the current sheet if there is one; exceptions thrown by dismiss are swallowed, so
    // closing does not pass an error to the caller.
    fun schliessen() {
        try { dialog?.dismiss() } catch (_: Exception) {}
    }

    // True only while a dialog exists and is showing; the delayed reloads check it so they do
    // nothing once the sheet has been closed.
    val offen: Boolean get() = dialog?.isShowing == true

    // Clears the content column and the status line and returns the column for refilling. Without
    // an open sheet it falls back to a new, detached LinearLayout, so callers that run after a
    // dismiss add their views to a column that is not on screen instead of failing on null.
    fun neuInhalt(): LinearLayout {
        val z = inhalt ?: LinearLayout(act).also { inhalt = it }
        z.removeAllViews()
        meldung("")
        return z
    }

    // Empty text hides the status line rather than leaving a blank gap; with no sheet open the
    // call does nothing.
    fun meldung(text: String) {
        statusZeile?.apply {
            this.text = text
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /** Führt den Block in einem eigenen Thread aus; Fehler landen im Log. */
    fun imHintergrund(block: () -> Unit) {
        // Each call starts a new thread with no pool or queue, so two calls may run at the same
        // time and their amMain results arrive in the order they finish.
        Thread {
            try {
                block()
            } catch (e: Exception) {
                // Only Exception is caught; the failure is written as one log line with the
                // exception's class name and message, and the status line shows a generic failure
                // text.
                StationService.erkLogZeile("sheet: ${e.javaClass.simpleName} ${e.message ?: ""}")
                amMain { meldung("Das hat gerade nicht geklappt.") }
            }
        }.start()
    }

    // Posts the block to the main looper and returns the result of Handler.post, which is false
    // when the looper is already quitting; the callers here ignore it.
    fun amMain(block: () -> Unit): Boolean = main.post { block() }

    // Reads the stored server address on each call, passing a built-in default to Store.get.
    fun serverUrl(): String = Store.get(act, "server_url",
        "https://server.example/alexa/api.php")

    // ---- Termine ----

    fun termine() {
        // Opens the appointments sheet; the subtitle states the same 30-day window that
        // ladeTermine requests.
        zeige("Termine", "termine", "Nächste 30 Tage")
        ladeTermine()
    }

    // Shows a loading line, fetches 30 days of appointments in the background and rebuilds the
    // list on the main thread. A null response shows the unreachable line, while a response that
    // parses to no entries reaches baueTerminListe as an empty list.
    fun ladeTermine() {
        neuInhalt().addView(kit.detail("Lade Termine …"))
        imHintergrund {
            val o = ApiClient.terminListe(serverUrl(), Store.get(act, "token"), 30,
                ApiClient.geraetId(act))
            val liste = o?.let { SheetLogik.parseTermine(it) } ?: emptyList()
            amMain {
                if (o == null) {
                    neuInhalt().addView(kit.detail("Termine gerade nicht erreichbar."))
                    return@amMain
                }
                baueTerminListe(liste)
            }
        }
    }

    // Colour of the card's side bar from the day label: full accent for today, the accent at alpha
    // 0x9A for tomorrow, and the dimmed palette colour at alpha 0x70 for every other day. The
    // choice compares the exact strings that SheetLogik.tagLabel returns.
    private fun terminBalken(tag: String, heute: LocalDate): Int {
        val label = SheetLogik.tagLabel(tag, heute)
        return when (label) {
            "Heute" -> KachelFarben.akzent("termine")
            "Morgen" -> GlassCards.mitAlpha(KachelFarben.akzent("termine"), 0x9A)
            else -> GlassCards.mitAlpha(p.dim, 0x70)
        }
    }

    // Rebuilds the list: one card per entry with title, an all-day pill when set and a detail
    // line, then the button for a new appointment and a count in the status line. Tapping a card
    // opens the form for that entry.
    fun baueTerminListe(termine: List<SheetLogik.TerminEintrag>) {
        val z = neuInhalt()
        val heute = LocalDate.now()
        // An empty list still gets the new-appointment button and the count line, which then reads
        // 0.
        if (termine.isEmpty()) {
            z.addView(kit.detail("Keine Termine in den nächsten 30 Tagen"))
        }
        for ((i, t) in termine.withIndex()) {
            val karte = kit.karteMitBalken(terminBalken(t.tag, heute))
            val inhalt = kit.inhalt(karte)
            inhalt.addView(kit.zeile().apply {
                addView(kit.wert(t.titel, fett = true),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (t.ganztaegig) addView(kit.pill("ganztägig", KachelFarben.akzent("termine")))
            })
            inhalt.addView(kit.detail(
                SheetLogik.terminUnterzeile(t, heute) +
                    if (t.wiederholend) " · wiederholt sich" else ""))
            karte.setOnClickListener { terminFormular(t) }
            z.addView(karte)
            // Spacers go only between cards: with three entries they follow indices 0 and 1, never
            // the last card.
            if (i < termine.size - 1) z.addView(kit.abstand(4f))
        }
        z.addView(kit.knopfReihe(
            kit.knopf("+ Neuer Termin", KachelFarben.akzent("termine")) { terminFormular(null) }))
        meldung("${termine.size} Termin(e) · antippen zum Bearbeiten")
    }

    /** Formular für neuen oder bestehenden Termin. */
    private fun terminFormular(t: SheetLogik.TerminEintrag?) {
        // Builds the create or edit form in place of the list; t == null means a new appointment.
        // Day, time and the all-day flag live in local vars captured by the pickers, the checkbox
        // and the save button, so each of them sees the latest choice.
        val z = neuInhalt()
        var tag = t?.tag ?: LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        // A null entry, a null time or an empty time all fall back to 09:00, so the time button
        // always has a parsable value.
        var zeit = t?.zeit?.ifEmpty { "09:00" } ?: "09:00"
        var ganztaegig = t?.ganztaegig ?: false
        val akzent = KachelFarben.akzent("termine")

        z.addView(kit.wert(
            if (t == null) "Neuer Termin" else "Termin bearbeiten", fett = true))
        if (t != null && t.wiederholend) {
            z.addView(kit.detail(
                "Wiederholender Termin: Änderungen gelten für die ganze Serie."))
        }

        val titelFeld = kit.feld(t?.titel ?: "", "Titel, z.B. Zahnarzt")
        z.addView(titelFeld, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, kit.dp(8f), 0, 0)
        })

        // labels() further down writes to both buttons; they are assigned right below, before
        // labels() is first called.
        lateinit var datumKnopf: Button
        lateinit var zeitKnopf: Button
        datumKnopf = Button(act).apply {
            isAllCaps = false
            textSize = 14f
            setTextColor(p.text)
            background = GlassCards.chipAus(p.dim, kit.dp(14f))
            setOnClickListener {
                // An unparsable day opens the picker on today instead of failing.
                val d = runCatching { LocalDate.parse(tag) }
                    .getOrDefault(LocalDate.now())
                // DatePickerDialog counts months 0 to 11, hence the - 1 when opening and the + 1
                // in the callback: March arrives as monat 2 and is stored as month 03, zero-padded
                // like the day.
                DatePickerDialog(act, { _, jahr, monat, tagIdx ->
                    tag = "%04d-%02d-%02d".format(
                        Locale.GERMANY, jahr, monat + 1, tagIdx)
                    text = "Tag: " + SheetLogik.tagLabel(tag, LocalDate.now())
                }, d.year, d.monthValue - 1, d.dayOfMonth).show()
            }
        }
        zeitKnopf = Button(act).apply {
            isAllCaps = false
            textSize = 14f
            setTextColor(p.text)
            background = GlassCards.chipAus(p.dim, kit.dp(14f))
            setOnClickListener {
                val lt = runCatching { LocalTime.parse(zeit) }
                    .getOrDefault(LocalTime.of(9, 0))
                TimePickerDialog(act, { _, h, m ->
                    zeit = "%02d:%02d".format(Locale.GERMANY, h, m)
                    text = "Uhrzeit: $zeit"
                }, lt.hour, lt.minute, true).show()
            }
        }
        // Refreshes both button labels from the current vars; with all-day set, the time button is
        // disabled and faded to 0.4, but zeit keeps its value and is still passed on save.
        fun labels() {
            datumKnopf.text = "Tag: " + SheetLogik.tagLabel(tag, LocalDate.now())
            zeitKnopf.text = if (ganztaegig) "Uhrzeit: ganztägig" else "Uhrzeit: $zeit"
            zeitKnopf.isEnabled = !ganztaegig
            zeitKnopf.alpha = if (ganztaegig) 0.4f else 1f
        }
        labels()
        z.addView(kit.knopfReihe(datumKnopf, zeitKnopf))

        z.addView(CheckBox(act).apply {
            text = "ganztägig"
            textSize = 14f
            setTextColor(p.text)
            isChecked = ganztaegig
            // Toggling all-day only updates the local flag and the labels; nothing is sent until
            // save.
            setOnCheckedChangeListener { _, c -> ganztaegig = c; labels() }
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, kit.dp(8f), 0, 0) })

        val status = kit.detail("", akzent)
        z.addView(status)

        // Checks the trimmed title, then creates or updates in the background. Success means a
        // non-null response from the API call; an edit sends a JSON body with the entry's id plus
        // title, day, time and the all-day flag.
        val speichern = kit.knopf(if (t == null) "Anlegen" else "Speichern", akzent) {
            val titel = titelFeld.text.toString().trim()
            if (titel.isEmpty()) { status.text = "Bitte einen Titel eintragen"; return@knopf }
            status.text = "Speichere …"
            imHintergrund {
                val ok = if (t == null) {
                    ApiClient.terminAnlegen(serverUrl(), Store.get(act, "token"),
                        titel, tag, zeit, ganztaegig, ApiClient.geraetId(act)) != null
                } else {
                    ApiClient.terminAendern(serverUrl(), Store.get(act, "token"),
                        JSONObject().apply {
                            put("id", t.id)
                            put("titel", titel)
                            put("tag", tag)
                            put("zeit", zeit)
                            put("ganztaegig", ganztaegig)
                        }, ApiClient.geraetId(act)) != null
                }
                amMain {
                    if (ok) {
                        status.text = "Gespeichert."
                        // After 800 ms the list is reloaded, but only while the sheet is still
                        // open, so closing it in the meantime rebuilds nothing.
                        main.postDelayed({ if (offen) ladeTermine() }, 800)
                    } else status.text = "Speichern hat gerade nicht geklappt."
                }
            }
        }
        z.addView(kit.knopfReihe(speichern,
            kit.knopf("Zurück") { ladeTermine() }))

        // Only existing entries get delete buttons. For a recurring entry the second button
        // deletes just this day's occurrence; otherwise it returns to the list.
        if (t != null) {
            val loeschen = kit.knopf(
                if (t.wiederholend) "Ganze Serie löschen" else "Löschen") {
                loeschen(t, false)
            }
            val zweite = if (t.wiederholend)
                kit.knopf("Nur diesen Tag löschen") { loeschen(t, true) }
            else kit.knopf("Zurück zur Liste") { ladeTermine() }
            z.addView(kit.knopfReihe(loeschen, zweite))
        }
    }

    // Deletes the whole entry, or with nurDiesenTag only its occurrence on t.tag, sent under the
    // key occ next to the id. Progress and result go to the status line, and on success the list
    // reloads after 600 ms if the sheet is still open.
    private fun loeschen(t: SheetLogik.TerminEintrag, nurDiesenTag: Boolean) {
        meldung("Lösche …")
        val body = JSONObject().put("id", t.id)
        if (nurDiesenTag) body.put("occ", t.tag)
        imHintergrund {
            val ok = ApiClient.terminLoeschen(serverUrl(), Store.get(act, "token"),
                body, ApiClient.geraetId(act)) != null
            amMain {
                if (ok) {
                    meldung("Gelöscht.")
                    main.postDelayed({ if (offen) ladeTermine() }, 600)
                } else meldung("Löschen hat gerade nicht geklappt.")
            }
        }
    }

    // ---- Mail ----

    /** Zuletzt geladene Mailliste, für Zurück aus der Mailansicht. */
    var mailListe: SheetLogik.MailListe? = null

    // Opens the mail sheet without a subtitle and loads the newest 20 messages.
    fun mail() {
        zeige("Mail", "mail")
        ladeMails()
    }

    // Fetches up to 20 messages in the background. The result is stored in mailListe even when it
    // is null, so a failed load also clears the cache, and the back button in an open message then
    // loads again instead of showing old data.
    private fun ladeMails() {
        neuInhalt().addView(kit.detail("Lade Mails …"))
        imHintergrund {
            val o = ApiClient.mailListe(serverUrl(), Store.get(act, "token"), 20,
                ApiClient.geraetId(act))
            val liste = o?.let { SheetLogik.parseMails(it) }
            amMain {
                mailListe = liste
                if (liste == null) {
                    neuInhalt().addView(kit.detail("Mail gerade nicht erreichbar."))
                } else baueMailListe(liste)
            }
        }
    }

    // Builds the mailbox header from SheetLogik.mailKopf and one card per message, each opening
    // that message on tap. An empty list shows a short notice and returns before the status hint
    // is set, so the status line stays hidden.
    fun baueMailListe(listeDaten: SheetLogik.MailListe) {
        val z = neuInhalt()
        // One timestamp for the whole list, so every row's time label is computed against the same
        // instant.
        val jetzt = ZonedDateTime.now()
        z.addView(kit.wert(SheetLogik.mailKopf(listeDaten), fett = true))
        z.addView(kit.abstand(6f))
        if (listeDaten.mails.isEmpty()) {
            z.addView(kit.detail("Postfach ist leer bzw. alles gelesen."))
            return
        }
        for ((i, m) in listeDaten.mails.withIndex()) {
            val karte = kit.karte()
            karte.addView(kit.zeile().apply {
                addView(kit.avatar(m.von))
                addView(LinearLayout(act).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(kit.m(), 0, 0, 0)
                    addView(kit.wert(m.von, color = if (m.ungelesen) p.text else p.dim))
                    if (m.betreff.isNotEmpty()) {
                        addView(kit.detail(m.betreff))
                    }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (m.ungelesen) {
                    addView(kit.punkt(KachelFarben.akzent("mail"), 10f))
                }
                addView(TextView(act).apply {
                    text = SheetLogik.mailZeit(m.datum, jetzt)
                    textSize = 12f
                    setTextColor(p.dim)
                    // Unread rows carry the accent dot before the time label, and the 6 dp padding
                    // keeps the two apart; read rows have neither dot nor padding.
                    setPadding(kit.dp(if (m.ungelesen) 6f else 0f), 0, 0, 0)
                })
            })
            karte.setOnClickListener { oeffneMail(m) }
            // Read messages stay tappable but are faded to 0.72 alpha.
            karte.alpha = if (m.ungelesen) 1f else 0.72f
            z.addView(karte)
            if (i < listeDaten.mails.size - 1) {
                z.addView(kit.abstand(4f))
            }
        }
        meldung("Mail antippen, um sie zu lesen")
    }

    /** Öffnet eine Mail im Sheet. */
    private fun oeffneMail(m: SheetLogik.MailKurz) {
        // Shows sender, time, address and subject at once with a loading line, then fetches the
        // full text in the background and replaces the whole view through zeigeMailText.
        val z = neuInhalt()
        z.addView(kit.wert(m.von, fett = true))
        z.addView(kit.detail(listOf(
            SheetLogik.mailZeit(m.datum, ZonedDateTime.now()),
            m.adresse
        ).filter { it.isNotEmpty() }.joinToString(" · ")))
        z.addView(kit.abstand(4f))
        z.addView(kit.wert(m.betreff))
        z.addView(kit.detail("Lade Text …"))
        meldung("")
        // Den vollen Text liefert erst mailLesen; ohne Antwort bleibt die Kurzfassung.
        imHintergrund {
            val o = ApiClient.mailLesen(serverUrl(), Store.get(act, "token"),
                m.id, ApiClient.geraetId(act))
            // A null response falls back to the short entry m, so the view still opens; its text
            // may be blank and then shows the placeholder.
            val voll = o?.let { SheetLogik.parseMail(it) } ?: m
            amMain { zeigeMailText(voll) }
        }
    }

    // Full message view. The detail line joins time and address with " · " and drops empty parts,
    // so a missing address leaves only the time.
    fun zeigeMailText(m: SheetLogik.MailKurz) {
        val z = neuInhalt()
        z.addView(kit.wert(m.von, fett = true))
        z.addView(kit.detail(listOf(SheetLogik.mailZeit(m.datum, ZonedDateTime.now()),
            m.adresse).filter { it.isNotEmpty() }.joinToString(" · ")))
        z.addView(kit.wert(m.betreff))
        z.addView(kit.abstand(6f))
        z.addView(TextView(act).apply {
            // ifBlank also catches text made only of whitespace, not just an empty string.
            text = m.text.ifBlank { "(kein Text in dieser Mail)" }
            textSize = 14f
            setTextColor(p.text)
            setPadding(0, 0, 0, kit.dp(8f))
        })
        z.addView(kit.knopfReihe(
            kit.knopf("Gemma soll antworten", KachelFarben.akzent("mail")) {
                // Der Antwortbefehl geht als Text an Gemma; gesendet wird erst nach Rückfrage.
                befehlText("Antwort an ${m.adresse} wegen: ${m.betreff}")
                schliessen()
            },
            kit.knopf("Zurück") {
                // Back reuses the cached list when there is one and only loads again when the
                // cache is null.
                mailListe?.let { baueMailListe(it) } ?: ladeMails()
            }
        ))
        meldung("Antwort-Text geht als Befehl an Gemma, gesendet wird nichts ohne dein Okay.")
    }

    // ---- Licht ----

    fun licht() {
        // Opens the shared light sheet; erst = true shows the loading line before the first build.
        zeige("Licht", "licht", "Hue-Räume und Govee in einem Blatt")
        ladeLicht(erst = true)
    }

    /** Hue-Gruppen von der Bridge, in der gespeicherten Raum-Reihenfolge. */
    fun hueHolen(ip: String, user: String): List<SheetLogik.HueGruppeVoll> {
        // Any exception from the bridge call becomes an empty JSON string, which
        // SheetLogik.hueGruppen receives like a normal response, together with the room order
        // stored under hue_raeume.
        val json = try { Hue.groups(ip, user) } catch (e: Exception) { "" }
        return SheetLogik.hueGruppen(json, SheetLogik.raeumeReihenfolge(
            Store.get(act, "hue_raeume")))
    }

    /** Gespeicherte Govee-Geräte aus den Einstellungen. */
    fun goveeGeraete(): List<GeraeteLogik.GoveeGeraet> =
        GeraeteLogik.goveeAusJson(Store.get(act, "govee_geraete"))

    /**
     * Das gemeinsame Licht-Blatt. Holt die Hue-Gruppen und die gespeicherten
     * Govee-Geräte samt letztem Zustand im Hintergrund und baut dann die Karten.
     */
    private fun ladeLicht(erst: Boolean) {
        // Reads bridge address, user and key anew on each call and trims them, so whitespace-only
        // settings count as empty. Hue is queried only with both address and user, Govee devices
        // are listed only with a key, and the states come from zustaendeLesen, the same store
        // goveeSenden writes to; erst = false skips the loading line.
        val ip = Store.get(act, "hue_ip").trim()
        val user = Store.get(act, "hue_user").trim()
        val goveeKey = Store.get(act, "govee_key").trim()
        if (erst) neuInhalt().addView(kit.detail("Lade Lampen …"))
        imHintergrund {
            val gruppen = if (ip.isNotEmpty() && user.isNotEmpty()) hueHolen(ip, user) else emptyList()
            val geraete = if (goveeKey.isNotEmpty()) goveeGeraete() else emptyList()
            val zustaende = Govee.zustaendeLesen(act)
            amMain { baueLicht(gruppen, geraete, zustaende, ip, user) }
        }
    }

    /** Karten des offenen Licht-Blatts, nach Schlüssel. */
    val lichtKarten = LinkedHashMap<String, LichtKarte>()

    private fun baueLicht(
        gruppen: List<SheetLogik.HueGruppeVoll>,
        geraete: List<GeraeteLogik.GoveeGeraet>,
        zustaende: Map<String, GeraeteLogik.GoveeZustand>,
        ip: String, user: String
    ) {
        // Rebuilds the whole light sheet from fresh lists. The card map is cleared first, because
        // each card registers itself under its key in lichtKarteBauen and all card callbacks look
        // it up there.
        val z = neuInhalt()
        lichtKarten.clear()
        val hueZiele = SheetLogik.hueZiele(gruppen)
        val govZiele = SheetLogik.goveeZiele(geraete, zustaende)

        z.addView(kit.knopfReihe(
            kit.knopf("Alle an", KachelFarben.akzent("licht")) { alleLichter(true, ip, user) },
            kit.knopf("Alle aus") { alleLichter(false, ip, user) }))
        z.addView(kit.abstand(4f))

        // Records whether a Hue section was added, so the Govee section gets an 8 dp gap above it
        // only when something comes before it.
        var erster = true
        if (hueZiele.isNotEmpty()) {
            z.addView(kit.label("Philips Hue · ${hueZiele.size} Räume/Zonen"))
            for ((i, ziel) in hueZiele.withIndex()) {
                z.addView(lichtKarteBauen(ziel, ip, user))
                if (i < hueZiele.size - 1) {
                    z.addView(kit.abstand(4f))
                }
                erster = false
            }
        }
        if (govZiele.isNotEmpty()) {
            if (!erster) {
                z.addView(kit.abstand(8f))
            }
            z.addView(kit.label("Govee · ${govZiele.size} Geräte"))
            for ((i, ziel) in govZiele.withIndex()) {
                z.addView(lichtKarteBauen(ziel, ip, user))
                if (i < govZiele.size - 1) {
                    z.addView(kit.abstand(4f))
                }
            }
        }

        // With no targets at all the sheet explains why: missing Hue settings versus an
        // unreachable bridge, plus a Govee hint when a key is stored but no devices are.
        if (hueZiele.isEmpty() && govZiele.isEmpty()) {
            if (ip.isEmpty() || user.isEmpty()) {
                z.addView(kit.detail("Hue ist in den Einstellungen nicht verbunden."))
            } else {
                z.addView(kit.detail("Hue nicht erreichbar. Bist du im WLAN zu Hause?"))
            }
            // Die Bedingung für den Hinweis prüft den Schlüssel roh, nicht getrimmt wie in ladeLicht.
            if (geraete.isEmpty() && Store.get(act, "govee_key").isNotEmpty()) {
                z.addView(kit.detail("Govee: Geräte in den Einstellungen laden."))
            }
        }
        lichtZaehlerAktualisieren(hueZiele, govZiele)
        meldung("Karte antippen = umschalten · Slider = Helligkeit · Punkt = Farbe")
    }

    /** Pille im Kopf mit der Zusammenfassung, z.B. "2 von 3 an". */
    private var kopfZaehler: TextView? = null

    /** Zählt die Lampen, die gerade leuchten, und zeigt das Ergebnis im Kopf. */
    fun lichtZaehlerAktualisieren(
        hueZiele: List<SheetLogik.LichtZiel>,
        govZiele: List<SheetLogik.LichtZiel>
    ) {
        // The counts come from SheetLogik.lichtZaehlung; zero targets hide the pill instead of
        // showing "0 von 0 an", and without a header pill the call does nothing.
        val zaehler = kopfZaehler ?: return
        val (an, gesamt) = SheetLogik.lichtZaehlung(hueZiele, govZiele)
        if (gesamt == 0) {
            zaehler.visibility = View.GONE
            return
        }
        zaehler.text = "$an von $gesamt an"
        zaehler.visibility = View.VISIBLE
    }

    /** Eine Licht-Karte mit Schalter, Helligkeits-Slider und Farbpunkten. */
    class LichtKarte(
        val zeile: LinearLayout,
        val bedien: LinearLayout,
        val stand: TextView,
        val schalter: Button,
        val slider: SeekBar,
        val punkte: List<Pair<View, GeraeteLogik.Farbe>>,
        val dot: View,
        val hueId: String?,
        val geraet: GeraeteLogik.GoveeGeraet?,
        ziel: SheetLogik.LichtZiel
    ) {
        /**
         * The only mutable part of a card: lichtKarteFuellen replaces it with each state it draws,
         * and the switch, slider and colour callbacks read it to decide what to send.
         */
        var ziel: SheetLogik.LichtZiel = ziel
    }

    // Builds one card: dot, name, status line and switch in the top row, then the brightness
    // slider and, where possible, colour dots. Every callback fetches the card from lichtKarten by
    // the target's key instead of capturing it, so it acts on the card registered last under that
    // key and its current ziel.
    private fun lichtKarteBauen(
        ziel0: SheetLogik.LichtZiel, ip: String, user: String
    ): LinearLayout {
        val akzent = KachelFarben.akzent("licht")
        val karte = kit.karte()
        val z = kit.zeile()
        val punkt = kit.punkt(0, 15f)
        z.addView(punkt)
        val textStapel = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(kit.s(), 0, 0, 0)
            addView(kit.wert(ziel0.name))
        }
        val stand = kit.detail("")
        textStapel.addView(stand)
        z.addView(textStapel,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val schalter = kit.schalter(ziel0.an, akzent) {
            // Toggles to the opposite of the state the card shows now, not of ziel0, so repeated
            // taps keep alternating after refreshes.
            lichtKarten[ziel0.schluessel]?.let { schalteLicht(it, !it.ziel.an, ip, user) }
        }
        z.addView(schalter)
        karte.addView(z)
        // Die ganze Karte schaltet ebenfalls um.
        karte.setOnClickListener {
            lichtKarten[ziel0.schluessel]?.let { schalteLicht(it, !it.ziel.an, ip, user) }
        }

        val bedien = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        val slider = kit.slider(ziel0.prozent, akzent,
            onFertig = { wert ->
                // Loslassen setzt die Helligkeit; 0 bleibt dem Schalter überlassen.
                lichtKarten[ziel0.schluessel]?.let { k ->
                    if (k.ziel.an && wert > 0) lichtHelligkeit(k, wert, ip, user)
                }
            },
            onZiehen = { wert ->
                lichtKarten[ziel0.schluessel]?.let { k ->
                    if (k.ziel.an) k.stand.text = "AN · $wert %"
                }
            })
        bedien.addView(slider)

        val punkte = mutableListOf<Pair<View, GeraeteLogik.Farbe>>()
        // Full-colour targets get the scrollable palette from SheetLogik.farbLeiste; other targets
        // only get the three white tones, and only when they are a stored Govee device marked
        // nurTemperatur.
        if (ziel0.kannFarbe) {
            val leiste = HorizontalScrollView(act).apply {
                isHorizontalScrollBarEnabled = false
            }
            val reihe = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
            for (f in SheetLogik.farbLeiste()) {
                val v = View(act)
                val kante = kit.dp(28f)
                v.layoutParams = LinearLayout.LayoutParams(kante, kante).apply {
                    setMargins(kit.dp(3f), kit.dp(6f), 0, 0)
                }
                v.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // Packs the colour's red, green and blue into an opaque ARGB int: (255, 128,
                    // 0) becomes 0xFFFF8000.
                    setColor(0xFF shl 24 or (f.rgb.first shl 16) or (f.rgb.second shl 8) or f.rgb.third)
                    setStroke(kit.dp(1f), GlassCards.mitAlpha(p.karteKante, 0x50))
                }
                v.setOnClickListener {
                    lichtKarten[ziel0.schluessel]?.let { lichtFarbe(it, f, ip, user) }
                }
                punkte += v to f
                reihe.addView(v)
            }
            leiste.addView(reihe)
            bedien.addView(leiste)
        } else {
            // Finds the device by the key without its gov: prefix; the stored device list is read
            // again for each card built through this branch.
            val govGeraet = goveeGeraete().firstOrNull {
                it.device == ziel0.schluessel.removePrefix("gov:")
            }
            if (govGeraet != null && govGeraet.nurTemperatur) {
                val reihe = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
                for (f in listOf(GeraeteLogik.WARM, GeraeteLogik.WEISS, GeraeteLogik.KALT)) {
                    val v = View(act)
                    val kante = kit.dp(28f)
                    v.layoutParams = LinearLayout.LayoutParams(kante, kante).apply {
                        setMargins(kit.dp(3f), kit.dp(6f), 0, 0)
                    }
                    v.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(0xFF shl 24 or (f.rgb.first shl 16) or (f.rgb.second shl 8) or f.rgb.third)
                        setStroke(kit.dp(1f), GlassCards.mitAlpha(p.karteKante, 0x50))
                    }
                    v.setOnClickListener {
                        lichtKarten[ziel0.schluessel]?.let { lichtFarbe(it, f, ip, user) }
                    }
                    punkte += v to f
                    reihe.addView(v)
                }
                bedien.addView(reihe)
            }
        }

        karte.addView(bedien)
        // The Hue group id is the key without its hue: prefix and is set only for Hue targets,
        // while Govee cards get their stored device through geraetFuer. The card is registered
        // before lichtKarteFuellen draws its first state.
        val k = LichtKarte(
            karte, bedien, stand, schalter, slider, punkte, punkt,
            if (ziel0.quelle == "hue") ziel0.schluessel.removePrefix("hue:") else null,
            geraetFuer(ziel0),
            ziel0)
        lichtKarten[ziel0.schluessel] = k
        lichtKarteFuellen(k, ziel0)
        return karte
    }

    /** Das gespeicherte Govee-Gerät zu einem Govee-Ziel, sonst null. */
    private fun geraetFuer(ziel: SheetLogik.LichtZiel): GeraeteLogik.GoveeGeraet? {
        // Returns null for any source other than govee, and when no stored device matches the key
        // without its gov: prefix.
        if (ziel.quelle != "govee") return null
        val device = ziel.schluessel.removePrefix("gov:")
        return goveeGeraete().firstOrNull { it.device == device }
    }

    /** Zeigt einen Zustand auf der Karte an, ohne etwas zu senden. */
    fun lichtKarteFuellen(k: LichtKarte, z: SheetLogik.LichtZiel) {
        // Draws one of three looks: unknown (neutral, slider usable), on (bold accent text,
        // coloured dot, slider at the brightness) or off (faded row, disabled slider reset to 0,
        // dimmed colour dots). It also stores z as the card's current state, which the next tap or
        // slide reads.
        k.ziel = z
        val akzent = KachelFarben.akzent("licht")
        // Unbekannter Zustand: neutral, erkennbar anders als aus.
        if (z.unbekannt) {
            k.zeile.alpha = 0.8f
            k.stand.text = "Zustand unbekannt"
            k.stand.setTextColor(p.dim)
            k.stand.typeface = Typeface.DEFAULT
            k.schalter.text = "AN/AUS"
            k.schalter.setTextColor(p.dim)
            k.schalter.background = GlassCards.chipAus(p.dim, kit.dp(20f))
            k.dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(GlassCards.mitAlpha(p.dim, 0x40))
                setStroke(kit.dp(1f), GlassCards.mitAlpha(p.karteKante, 0x40))
            }
            k.bedien.alpha = 1f
            k.slider.isEnabled = true
            k.slider.alpha = 0.8f
            return
        }
        if (z.an) {
            k.zeile.alpha = 1f
            k.stand.text = "AN · ${z.prozent} %"
            k.stand.setTextColor(akzent)
            k.stand.typeface = Typeface.DEFAULT_BOLD
            k.schalter.text = "AN"
            k.schalter.setTextColor(GlassCards.mitAlpha(akzent, 0xFF))
            k.schalter.background = GlassCards.chipAn(akzent, kit.dp(20f), kit.dp(1f))
            k.dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // The dot takes the target's own colour when known, otherwise the opaque accent.
                setColor(z.rgb ?: GlassCards.mitAlpha(akzent, 0xFF))
                setStroke(kit.dp(2f), GlassCards.mitAlpha(0xFFFFFFFF.toInt(), 0x50))
            }
            k.bedien.alpha = 1f
            k.slider.isEnabled = true
            k.slider.alpha = 1f
            // Nur setzen, wenn sich der Wert geändert hat.
            if (k.slider.progress != z.prozent) k.slider.progress = z.prozent
            val aktivRgb = z.rgb
            for ((v, f) in k.punkte) {
                v.alpha = 1f
                val rgb = 0xFF shl 24 or (f.rgb.first shl 16) or (f.rgb.second shl 8) or f.rgb.third
                // A colour dot gets the 3 dp ring in the text colour only when its packed ARGB
                // equals z.rgb exactly, so z.rgb has to carry the 0xFF alpha to match.
                val gewaehlt = aktivRgb != null && aktivRgb == rgb
                (v.background as? GradientDrawable)?.setStroke(
                    kit.dp(if (gewaehlt) 3f else 1f),
                    if (gewaehlt) p.text else GlassCards.mitAlpha(p.karteKante, 0x50))
            }
        } else {
            k.zeile.alpha = 0.55f
            k.stand.text = "AUS"
            k.stand.setTextColor(p.dim)
            k.stand.typeface = Typeface.DEFAULT_BOLD
            k.schalter.text = "AUS"
            k.schalter.setTextColor(p.dim)
            k.schalter.background = GlassCards.chipAus(p.dim, kit.dp(20f))
            k.dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(GlassCards.mitAlpha(p.dim, 0x50))
                setStroke(kit.dp(1f), GlassCards.mitAlpha(p.karteKante, 0x40))
            }
            k.bedien.alpha = 0.35f
            k.slider.isEnabled = false
            if (k.slider.progress != 0) k.slider.progress = 0
            // Farbpunkte abdunkeln.
            for ((v, _) in k.punkte) v.alpha = 0.3f
        }
    }

    /** Schaltet ein Ziel an oder aus und zeigt den neuen Zustand sofort auf der Karte. */
    private fun schalteLicht(k: LichtKarte, zielAn: Boolean, ip: String, user: String) {
        val ziel = k.ziel
        // Turning on keeps a brightness between 1 and 99 and otherwise uses 100, so 45 stays 45
        // while 0 becomes 100; turning off sends no brightness (null) and shows 0 %.
        val prozent = if (zielAn) ziel.prozent.takeIf { it in 1..99 } ?: 100 else null
        // The card shows the new state before anything is sent; the ladeLichtStumm callback handed
        // to the sender later redraws it from the reported state.
        lichtKarteFuellen(k, ziel.copy(an = zielAn, prozent = prozent ?: 0, unbekannt = false))
        if (ziel.quelle == "hue") {
            hueSenden(ip, user, ziel.schluessel.removePrefix("hue:"),
                GeraeteLogik.LichtBefehl(zielAn, helligkeit = prozent)) { ladeLichtStumm() }
        } else {
            // A Govee card without a stored device keeps the new look but sends nothing.
            val g = k.geraet ?: return
            goveeSenden(g, GeraeteLogik.LichtBefehl(zielAn, helligkeit = prozent)) { ladeLichtStumm() }
        }
    }

    /** Slider losgelassen: setzt die Helligkeit. */
    private fun lichtHelligkeit(k: LichtKarte, wert: Int, ip: String, user: String) {
        // Always sends on = true with the slider value; the slider's own callback only calls this
        // for cards shown as on and values above 0.
        val ziel = k.ziel
        if (ziel.quelle == "hue") {
            hueSenden(ip, user, ziel.schluessel.removePrefix("hue:"),
                GeraeteLogik.LichtBefehl(true, helligkeit = wert)) { ladeLichtStumm() }
        } else {
            val g = k.geraet ?: return
            goveeSenden(g, GeraeteLogik.LichtBefehl(true, helligkeit = wert)) { ladeLichtStumm() }
        }
    }

    /** Farbpunkt angetippt: setzt die Farbe, die Helligkeit bleibt. */
    private fun lichtFarbe(k: LichtKarte, f: GeraeteLogik.Farbe, ip: String, user: String) {
        val ziel = k.ziel
        // Keeps the current brightness, or 100 when the card shows 0, and sends it with the
        // colour, which also switches the light on.
        val aktuell = ziel.prozent.takeIf { it > 0 } ?: 100
        if (ziel.quelle == "hue") {
            hueSenden(ip, user, ziel.schluessel.removePrefix("hue:"),
                GeraeteLogik.LichtBefehl(true, helligkeit = aktuell, farbe = f)) { ladeLichtStumm() }
        } else {
            val g = k.geraet ?: return
            goveeSenden(g, GeraeteLogik.LichtBefehl(true, helligkeit = aktuell, farbe = f)) { ladeLichtStumm() }
        }
    }

    /** Sammelbefehl für alle Hue-Räume und alle gespeicherten Govee-Geräte. */
    private fun alleLichter(an: Boolean, ip: String, user: String) {
        meldung(if (an) "Schalte alle ein …" else "Schalte alle aus …")
        imHintergrund {
            // Sends one group command to Hue when address and user are set, then switches every
            // stored Govee device when a key is stored and refreshes their stored states with
            // zustaendeFrisch, so the quiet reload that follows shows the new values.
            if (ip.isNotEmpty() && user.isNotEmpty()) {
                Hue.sammelSchalten(ip, user, an)
            }
            val goveeKey = Store.get(act, "govee_key").trim()
            if (goveeKey.isNotEmpty()) {
                val geraete = goveeGeraete()
                Govee.alleLichter(goveeKey, geraete, an)
                Govee.zustaendeFrisch(act, goveeKey, geraete)
            }
            amMain {
                meldung("Alle Lichter ${if (an) "an" else "aus"}.")
                if (offen) ladeLichtStumm()
            }
        }
    }

    /** Frischt die vorhandenen Karten auf, ohne das Blatt neu zu bauen. */
    private fun ladeLichtStumm() {
        // Refreshes only the cards that already exist: targets are matched to lichtKarten by key,
        // targets without a card are ignored, and cards without a target keep their last look. The
        // header count is recomputed from the fresh lists.
        val ip = Store.get(act, "hue_ip").trim()
        val user = Store.get(act, "hue_user").trim()
        imHintergrund {
            val gruppen = if (ip.isNotEmpty() && user.isNotEmpty()) hueHolen(ip, user) else emptyList()
            val geraete = goveeGeraete()
            val zustaende = Govee.zustaendeLesen(act)
            amMain {
                val hueZiele = SheetLogik.hueZiele(gruppen)
                val govZiele = SheetLogik.goveeZiele(geraete, zustaende)
                for (z in hueZiele + govZiele) {
                    lichtKarten[z.schluessel]?.let { lichtKarteFuellen(it, z) }
                }
                lichtZaehlerAktualisieren(hueZiele, govZiele)
            }
        }
    }

    /** Schickt einen Befehl an eine Hue-Gruppe über die Bridge. */
    private fun hueSenden(
        ip: String, user: String, id: String,
        befehl: GeraeteLogik.LichtBefehl, fertig: () -> Unit
    ) {
        meldung("Sende …")
        imHintergrund {
            // Any exception from the bridge call counts as failure. fertig, which here is always
            // ladeLichtStumm, runs only on success; on failure the card keeps the state drawn
            // before sending and the status line asks about the home network.
            val ok = try { Hue.gruppeSteuern(ip, user, id, befehl) } catch (e: Exception) { false }
            amMain {
                if (ok) {
                    fertig()
                    meldung("Gesendet.")
                } else meldung("Hue-Bridge nicht erreichbar. Bist du im WLAN zu Hause?")
            }
        }
    }

    /** Schickt einen Govee-Befehl und merkt sich danach den neuen Zustand. */
    private fun goveeSenden(
        g: GeraeteLogik.GoveeGeraet, befehl: GeraeteLogik.LichtBefehl,
        fertig: () -> Unit
    ) {
        meldung("${g.name}: sende …")
        imHintergrund {
            val key = Store.get(act, "govee_key").trim()
            // ok starts false for an empty key. Each capability from GeraeteLogik.goveeCaps is
            // sent in turn, steuern is called for each even after a failure, and ok ends true only
            // if every call returned true.
            var ok = key.isNotEmpty()
            for (cap in GeraeteLogik.goveeCaps(befehl)) {
                val gesendet = try { Govee.steuern(key, g, cap) } catch (e: Exception) { false }
                ok = gesendet && ok
            }
            // Zustand gleich nachfragen, damit Karte und gespeicherter Zustand stimmen.
            val z = if (ok) (try { Govee.zustand(key, g) } catch (e: Exception) { null }) else null
            // The fetched state is merged into the stored map under the device id and saved, so
            // the next zustaendeLesen, including the one in ladeLichtStumm, sees it.
            if (z != null) {
                val alle = Govee.zustaendeLesen(act).toMutableMap()
                alle[g.device] = z
                Govee.zustaendeSichern(act, alle)
            }
            amMain {
                // Unlike hueSenden, fertig runs on failure too, so the card is redrawn from the
                // stored state either way.
                fertig()
                meldung(if (ok) "${g.name}: gesendet." else "${g.name}: gerade nicht erreichbar.")
            }
        }
    }

    // ---- Musik ----

    fun musik(@Suppress("UNUSED_PARAMETER") titelNow: String) {
        // Builds the fixed music frame at once and then loads the data into it; the title argument
        // is not used.
        zeige("Musik", "musik")
        baueMusikRahmen(neuInhalt())
        ladeMusik()
    }

    fun ladeMusik() {
        imHintergrund {
            // Lokaler Medienstand zuerst, dann Spotify-Status und -Geräte vom Server.
            val medien = try { Music.medienStand(act) } catch (e: Exception) { null }
            // The local media state is shown before the slower server calls, so the now-playing
            // card fills without waiting for them.
            amMain { fuelleMusik(medien) }
            val status = ApiClient.spotifyStatus(serverUrl(), Store.get(act, "token"),
                ApiClient.geraetId(act))
            // The device list is requested only when the status reports a connection; otherwise
            // zeilen stays empty.
            val o = if (status?.verbunden == true)
                ApiClient.spotifyGeraete(serverUrl(), Store.get(act, "token"),
                    ApiClient.geraetId(act)) else null
            val zeilen = o?.let { SheetLogik.spotifyGeraete(it) } ?: emptyList()
            amMain { fuelleLautsprecher(status, zeilen) }
            // Starting the tick does nothing while takt is already set, so repeated ladeMusik
            // calls after play/pause or a device switch do not stack timers.
            amMain { startMusikTakt() }
        }
    }

    // ---- Now-Playing-Karte ----

    private var npTitel: TextView? = null
    // Views of the now-playing card, set in baueMusikRahmen and written by fuelleNowPlaying and
    // musikFortschritt; until the music sheet has been built they are null and the safe calls on
    // them do nothing.
    private var npKuenstler: TextView? = null
    private var npCover: ImageView? = null
    private var npBalken: BalkenView? = null
    private var npZeit: TextView? = null
    // Latest local media state; when it is non-null the progress bar follows it.
    private var medien: Music.MedienStand? = null
    // Latest remote playback state; fernSeitMs holds the wall-clock time it arrived, and the
    // progress bar extrapolates from both.
    private var fern: ApiClient.SpotifyNow? = null
    private var fernSeitMs = 0L
    // The one repeating runnable of the open sheet, either the music tick or the heating refresh.
    // zeige and the dismiss listener remove it and set it to null, and both starters skip while it
    // is set.
    private var takt: Runnable? = null

    /** Play/Pause-Knopf in der Mitte. Label folgt dem Abspiel-Zustand. */
    var playKnopf: Button? = null
    // Status text under the play controls, separate from the sheet's status line written by
    // meldung.
    var status: TextView? = null
    private var spotifyZeile: TextView? = null
    private var geraeteBox: LinearLayout? = null

    // Builds the music sheet once: cover, title and artist, progress bar with time, the three
    // round controls, the speaker list, a volume slider and a search field. The views that later
    // updates need are stored in fields.
    private fun baueMusikRahmen(liste: LinearLayout) {
        val akzent = KachelFarben.akzent("musik")
        val karte = kit.karte()
        val cover = ImageView(act).apply {
            layoutParams = LinearLayout.LayoutParams(kit.dp(92f), kit.dp(92f))
            clipToOutline = true
            background = GlassCards.coverRampe(kit.dp(14f))
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(R.drawable.ic_tile_music)
            setColorFilter(GlassCards.mitAlpha(p.dim, 0xB0))
        }
        val titel = TextView(act).apply {
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(p.text)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
        val kuenstler = TextView(act).apply {
            textSize = 14f
            setTextColor(p.dim)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, kit.dp(2f), 0, 0)
        }
        karte.addView(kit.zeile().apply {
            addView(cover)
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(kit.m(), 0, 0, 0)
                addView(titel)
                addView(kuenstler)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        val balken = BalkenView(act).apply {
            farben(akzent, GlassCards.mitAlpha(p.dim, 0x3A))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, kit.dp(6f)).apply {
                setMargins(0, kit.dp(12f), 0, 0)
            }
        }
        karte.addView(balken)
        val zeit = kit.detail("")
        karte.addView(zeit)
        liste.addView(karte)
        npTitel = titel
        npKuenstler = kuenstler
        npCover = cover
        npBalken = balken
        npZeit = zeit

        val knopfZeile = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        val zurueck = kit.rundKnopf("‹‹", 46f, false, akzent) {
            status?.text = "Titel zurück …"
            sendeMedia("vorheriges")
        }
        // The play button's label is set by fuelleNowPlaying and after each toggle.
        val play = kit.rundKnopf("Play", 68f, true, akzent) { schaltePlayPause() }
        val weiter = kit.rundKnopf("››", 46f, false, akzent) {
            status?.text = "Nächster Titel …"
            sendeMedia("naechstes")
        }
        knopfZeile.addView(zurueck, LinearLayout.LayoutParams(kit.dp(46f), kit.dp(46f)))
        knopfZeile.addView(play, LinearLayout.LayoutParams(kit.dp(68f), kit.dp(68f)).apply {
            setMargins(kit.xl(), 0, kit.xl(), 0)
        })
        knopfZeile.addView(weiter, LinearLayout.LayoutParams(kit.dp(46f), kit.dp(46f)))
        liste.addView(knopfZeile)

        val statusText = TextView(act).apply {
            textSize = 12.5f
            setTextColor(p.dim)
            setPadding(0, kit.dp(6f), 0, 0)
            gravity = Gravity.CENTER
        }
        liste.addView(statusText)
        status = statusText
        playKnopf = play

        liste.addView(kit.abstand(8f))
        liste.addView(kit.label("Lautsprecher"))
        val spotify = kit.detail("Spotify: prüfe …")
        liste.addView(spotify)
        spotifyZeile = spotify
        val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        liste.addView(box)
        geraeteBox = box

        // The volume section is added only when the system returns an AudioManager.
        val audio = act.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audio != null) {
            liste.addView(kit.abstand(6f))
            liste.addView(kit.label("Lautstärke"))
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Current music volume as a percentage of the stream maximum; coerceAtLeast(1) avoids
            // a division by zero. Volume 7 of 15 gives 7 * 100 / 15 = 46.
            val jetzt = audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max.coerceAtLeast(1)
            liste.addView(kit.slider(jetzt, akzent, onFertig = { wert ->
                val am = act.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (am != null) {
                    val hoechst = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    // Converts back with integer division: 46 % of 15 gives 46 * 15 / 100 = 6, so
                    // a round trip can end one step lower. Flags 0 means the system volume panel
                    // is not shown.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, wert * hoechst / 100, 0)
                }
                statusText.text = "Lautstärke $wert %"
            }))
        }

        liste.addView(kit.abstand(6f))
        liste.addView(kit.label("Spielen"))
        val suchFeld = kit.feld("", "Titel, Künstler oder Playlist")
        liste.addView(suchFeld, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, kit.dp(6f), 0, 0)
        })
        liste.addView(kit.knopfReihe(kit.knopf("Abspielen", akzent) {
            val suche = suchFeld.text.toString().trim()
            // An empty search does nothing; otherwise Music.spielen runs in the background and the
            // text it returns replaces the status.
            if (suche.isEmpty()) return@knopf
            statusText.text = "Spiele $suche …"
            imHintergrund {
                val antwort = Music.spielen(act, MusikLogik.MusikBefehl(MusikLogik.Art.SPIELEN, suche))
                amMain { statusText.text = antwort }
            }
        }))
        meldung("Lautsprecher antippen = dort spielen · Play/Pause wirkt auf den aktiven Lautsprecher")
    }

    private fun sendeMedia(cmd: String) {
        // Hands SendeMediaAktion, built from the command and this instance, to imHintergrund as
        // the block to run.
        imHintergrund(SendeMediaAktion(cmd, this))
    }

    private fun schaltePlayPause() {
        status?.text = "…"
        imHintergrund {
            val fernLaeuft = try { Music.jetztFern(act)?.laeuft } catch (e: Exception) { null }
            val lokalSpielt = try { Music.medienStand(act)?.spielt } catch (e: Exception) { null }
            // Counts as playing if either the remote or the local source reports playing; a failed
            // query counts as not playing. Playing leads to pause, anything else to resume.
            val spielt = fernLaeuft == true || lokalSpielt == true
            val antwort = if (spielt) Music.pause(act) else Music.weiter(act)
            amMain {
                status?.text = antwort
                // The label shows the next available action: after pausing it offers Play, after
                // resuming Pause.
                playKnopf?.text = if (spielt) "Play" else "Pause"
            }
            // Posted from the background thread onto the main handler; the reload after 1.5 s
            // picks up the state reported by then, and is skipped once the sheet has been closed.
            main.postDelayed({ if (offen) ladeMusik() }, 1500L)
        }
    }

    // Updates bar and time text on each tick. Remote progress is used only when there is no local
    // media state at all and the remote duration is positive; local media without a duration
    // clears bar and text.
    private fun musikFortschritt() {
        val m = medien
        val f = fern
        if (m == null && f != null && f.dauerMs > 0L) {
            // While playing, the remote position is extrapolated by wall-clock time since it
            // arrived: 30000 ms reported and 4000 ms since fuelleFern gives 34000 ms. When paused
            // the reported position stays.
            val akt = f.positionMs + if (f.laeuft) (System.currentTimeMillis() - fernSeitMs) else 0L
            npBalken?.anteil = NowPlayingLogik.anteil(akt, f.dauerMs)
            npZeit?.text = "${NowPlayingLogik.zeitText(akt)} / ${NowPlayingLogik.zeitText(f.dauerMs)}"
            return
        }
        if (m == null) return
        if (m.dauerMs <= 0L) { npBalken?.anteil = 0f; npZeit?.text = ""; return }
        val akt = NowPlayingLogik.positionJetzt(m.positionMs, m.positionSeitMs, m.speed,
            android.os.SystemClock.elapsedRealtime())
        npBalken?.anteil = NowPlayingLogik.anteil(akt, m.dauerMs)
        npZeit?.text = "${NowPlayingLogik.zeitText(akt)} / ${NowPlayingLogik.zeitText(m.dauerMs)}"
    }

    // Both setters store their state and redraw the whole card; fuelleFern also stamps the arrival
    // time used for the extrapolation.
    fun fuelleMusik(m: Music.MedienStand?) { medien = m; fuelleNowPlaying() }
    fun fuelleFern(f: ApiClient.SpotifyNow?) {
        fern = f; fernSeitMs = System.currentTimeMillis(); fuelleNowPlaying()
    }

    /** Aktive Quelle: der lokale Medienstand mit Titel hat Vorrang,
        sonst Spotify aus der Ferne. */
    private fun fuelleNowPlaying() {
        // Local media is the source when its title is not blank, else the remote state; title,
        // subtitle, play label, accessibility text and cover all come from that one source before
        // progress is updated and the tick is made sure to run.
        val mm = medien
        val ff = fern
        val lokal = !mm?.titel.isNullOrBlank()
        val titel = when {
            lokal -> mm?.titel ?: ""
            else -> ff?.titel ?: ""
        }
        val typ = when {
            // The local subtitle joins the artist and the app name derived from the package with "
            // · ", dropping whichever is blank.
            lokal -> listOfNotNull(mm?.kuenstler?.takeIf { it.isNotBlank() },
                mm?.paket?.takeIf { it.isNotBlank() }?.let { KachelLogik.appName(it) })
                .joinToString(" · ")
            else -> ff?.kuenstler ?: ""
        }
        npTitel?.text = if (titel.isBlank()) "Gerade läuft nichts" else titel
        npKuenstler?.text = typ.ifEmpty { " " }

        val spielt = if (lokal) (mm?.spielt == true) else (ff?.laeuft == true)
        playKnopf?.text = if (spielt) "Pause" else "Play"
        // Bei Spotify aus der Ferne das spielende Gerät mit ansagen.
        val gerät = if (lokal) null else ff?.geraet?.takeIf { it.isNotBlank() }
        npTitel?.contentDescription = (if (gerät != null) "$titel auf $gerät" else titel)

        // Cover: aus dem Cache, vom lokalen Bild oder per URL laden.
        val uri = if (lokal) mm?.albumArtUri else ff?.cover?.takeIf { it.isNotBlank() }
        val bild = if (lokal) mm?.albumArt else null
        // The cover key comes from URI and title; an empty key skips both cache and loading and
        // falls through to the placeholder icon.
        val key = NowPlayingLogik.coverSchluessel(uri, titel)
        val treffer = if (key.isEmpty()) null else CoverCache.treffer(key)
        if (treffer != null) {
            npCover?.clearColorFilter()
            npCover?.setImageBitmap(treffer)
        } else if (bild != null && key.isNotEmpty()) {
            npCover?.clearColorFilter()
            // A local bitmap goes into the cache and onto the view through CoverCache.ablegen.
            CoverCache.ablegen(key, bild, npCover!!)
        } else if (uri != null && key.isNotEmpty()) {
            npCover?.clearColorFilter()
            // The request gets a generation number from NowPlaying, and the result is stored only
            // while the card's cover view is still the same object, so a bitmap arriving after the
            // sheet was rebuilt is dropped.
            val gen = NowPlaying.naechsteAnfrage()
            val ziel = npCover
            NowPlaying.ladeCover(uri, null, gen) { b: Bitmap? ->
                if (b != null && ziel != null && ziel === npCover) CoverCache.ablegen(key, b, ziel)
            }
        } else {
            npCover?.setImageResource(R.drawable.ic_tile_music)
            npCover?.setColorFilter(GlassCards.mitAlpha(p.dim, 0xB0))
        }

        musikFortschritt()
        // Called on every fill; startMusikTakt returns at once while a tick is already running.
        startMusikTakt()
    }

    // Starts the once-per-second tick unless one runs. The first run is posted at once, and
    // because fernZuletzt starts at 0 it also fetches the remote state; after that a fetch starts
    // once more than 10 s have passed since the last.
    private fun startMusikTakt() {
        if (takt != null) return
        var fernZuletzt = 0L
        val r = object : Runnable {
            override fun run() {
                try { musikFortschritt() } catch (e: Exception) {}
                // Spotify aus der Ferne etwa alle 10 s frisch holen.
                val jetzt = System.currentTimeMillis()
                if (jetzt - fernZuletzt > 10_000L) {
                    fernZuletzt = jetzt
                    // The remote query runs on its own thread outside imHintergrund; a null or
                    // failed result leaves the previous remote state in place.
                    Thread {
                        val fernStand = try { Music.jetztFern(act) } catch (e: Exception) { null }
                        if (fernStand != null) amMain { fuelleFern(fernStand) }
                    }.start()
                }
                // Neu einplanen am Ende, damit der Takt auch nach einem Fehler im Fortschritt
                // weiterläuft; beendet wird er über removeCallbacks im Dismiss-Listener oder in zeige.
                main.postDelayed(this, 1000)
            }
        }
        takt = r
        main.post(r)
    }

    // Writes the Spotify status line and rebuilds the device box: no status means the server was
    // unreachable, an unconnected status adds a hint, and only a connected status lists devices,
    // with the active one marked by a pill.
    fun fuelleLautsprecher(st: ApiClient.SpotifyStatus?, zeilen: List<SheetLogik.SpotifyGeraetZeile>) {
        val akzent = KachelFarben.akzent("musik")
        spotifyZeile?.text = if (st == null) "Spotify: Server nicht erreichbar"
            else if (!st.verbunden) SheetLogik.spotifyStatusZeile(false, 0) +
                " · einmal Spotify-Anmeldung öffnen"
            else SheetLogik.spotifyStatusZeile(true, st.ablaufMin)
        geraeteBox?.removeAllViews()
        if (st == null || !st.verbunden) return
        if (zeilen.isEmpty()) {
            geraeteBox?.addView(kit.detail("Gerade ist kein Spotify-Gerät aktiv."))
            return
        }
        for ((i, z) in zeilen.withIndex()) {
            val zeile = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(kit.m(), kit.s(), kit.m(), kit.s())
                background = GradientDrawable().apply {
                    cornerRadius = kit.eckenKlein().toFloat()
                    if (z.aktiv) {
                        setColor(GlassCards.mitAlpha(akzent, 0x22))
                        setStroke(kit.dp(1f), GlassCards.mitAlpha(akzent, 0xA0))
                    } else {
                        setColor(GlassCards.mitAlpha(p.karteKante, 0x12))
                        setStroke(kit.dp(1f), GlassCards.mitAlpha(p.karteKante, 0x28))
                    }
                }
            }
            zeile.addView(ImageView(act).apply {
                layoutParams = LinearLayout.LayoutParams(kit.dp(30f), kit.dp(30f)).apply {
                    setMargins(0, 0, kit.s(), 0)
                }
                setImageResource(R.drawable.ic_tile_music)
                setColorFilter(if (z.aktiv) akzent else p.dim)
            })
            val text = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            text.addView(kit.wert(z.name))
            val details = mutableListOf<String>()
            // The lower-cased device type is shown only for inactive devices, and the volume only
            // when it is above 0.
            if (!z.aktiv && z.typ.isNotEmpty()) {
                details.add(z.typ.lowercase(Locale.GERMAN))
            }
            if (z.lautstaerke > 0) {
                details.add("Lautstärke ${z.lautstaerke} %")
            }
            if (details.isNotEmpty()) {
                text.addView(kit.detail(details.joinToString(" · ")))
            }
            zeile.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (z.aktiv) {
                zeile.addView(kit.pill("spielt hier", akzent))
            } else {
                zeile.addView(kit.detail("spielen"))
            }
            // Every row, the active one included, switches playback to that device.
            zeile.setOnClickListener { spotifyWechsel(z) }
            geraeteBox?.addView(zeile, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, kit.dp(if (i == 0) 6f else 4f), 0, 0)
            })
        }
    }

    // Asks the server to move playback to the device's id. On success the sheet reloads after 1.2
    // s if still open; otherwise the server's text is shown, or a fallback when it is empty or
    // there was no response.
    private fun spotifyWechsel(g: SheetLogik.SpotifyGeraetZeile) {
        status?.text = "Wechsle auf ${g.name} …"
        imHintergrund {
            val aktion = ApiClient.spotifyAktion(serverUrl(), Store.get(act, "token"),
                "spotify_wechsel", geraetId = ApiClient.geraetId(act), id = g.id)
            amMain {
                if (aktion?.ok == true) {
                    status?.text = "${g.name} spielt jetzt."
                    main.postDelayed({ if (offen) ladeMusik() }, 1200)
                } else status?.text = aktion?.text.orEmpty()
                    .ifEmpty { "Wechsel auf ${g.name} hat gerade nicht geklappt." }
            }
        }
    }

    // ---- Wetter ----

    fun wetter(temp: String, zustand: String) {
        // Shows a loading line and fetches the full forecast; the tile's temperature and condition
        // are passed in as fallbacks for the current values.
        zeige("Wetter", "wetter", "Vorhersage für Lübeck")
        neuInhalt().addView(kit.detail("Lade Vorhersage …"))
        imHintergrund {
            val o = ApiClient.wetterVoll(serverUrl(), Store.get(act, "token"),
                ApiClient.geraetId(act))
            val tage = o?.let { SheetLogik.parseWetterTage(it) } ?: emptyList()
            // Jetzt-Werte aus dem Vollabruf, sonst die übergebenen.
            val jetztTemp = o?.optString("temp", temp) ?: temp
            val zust = o?.optString("text", zustand) ?: zustand
            amMain { baueWetter(tage, jetztTemp, zust) }
        }
    }

    // Shows the current-conditions card and the day list. Only a blank temperature together with
    // no days replaces the whole sheet with the unavailable line; a current card without days gets
    // a status note instead.
    fun baueWetter(tage: List<SheetLogik.WetterTag>, temp: String, zustand: String) {
        val z = neuInhalt()
        val akzent = KachelFarben.akzent("wetter")
        if (temp.isBlank() && tage.isEmpty()) {
            z.addView(kit.detail("Wetter gerade nicht verfügbar"))
            return
        }
        // Jetzt-Zeile mit Icon und großer Temperatur, darunter die Tagesliste.
        val jetzt = kit.karte()
        jetzt.addView(kit.zeile().apply {
            addView(ImageView(act).apply {
                layoutParams = LinearLayout.LayoutParams(kit.dp(46f), kit.dp(46f))
                setImageResource(WetterIcons.icon(zustand))
                setColorFilter(akzent)
            })
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(kit.m(), 0, 0, 0)
                addView(TextView(act).apply {
                    // Normalises the degree sign: " 12° " and "12" both become "12°".
                    text = "${temp.trim().removeSuffix("°")}°"
                    textSize = 30f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(p.text)
                })
                // Capitalises the first letter of the condition with German rules.
                addView(kit.wert(zustand.replaceFirstChar { it.titlecase(Locale.GERMAN) }))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        z.addView(jetzt)
        if (tage.isEmpty()) {
            meldung("Vorhersage gerade nicht verfügbar")
            return
        }
        z.addView(kit.abstand(6f))
        z.addView(kit.label("7 Tage"))
        val heute = LocalDate.now()
        for ((i, t) in tage.withIndex()) {
            // The highlight depends on tagLabel returning exactly "Heute" for this date.
            val jetztTag = SheetLogik.tagLabel(t.datum, heute) == "Heute"
            val zelle = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(kit.m(), kit.s(), kit.m(), kit.s())
                // Heute wird hervorgehoben.
                background = GradientDrawable().apply {
                    cornerRadius = kit.eckenKlein().toFloat()
                    if (jetztTag) {
                        setColor(GlassCards.mitAlpha(akzent, 0x20))
                        setStroke(kit.dp(1f), GlassCards.mitAlpha(akzent, 0xA0))
                    } else {
                        setColor(GlassCards.mitAlpha(p.karteKante, 0x10))
                        setStroke(kit.dp(1f), GlassCards.mitAlpha(p.karteKante, 0x26))
                    }
                }
            }
            zelle.addView(kit.zeile().apply {
                addView(ImageView(act).apply {
                    layoutParams = LinearLayout.LayoutParams(kit.dp(28f), kit.dp(28f)).apply {
                        setMargins(0, 0, kit.s(), 0)
                    }
                    setImageResource(WetterIcons.icon(t.text))
                    setColorFilter(if (jetztTag) akzent else p.dim)
                })
                addView(kit.wert(SheetLogik.tagLabel(t.datum, heute),
                    color = if (jetztTag) akzent else p.text),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(kit.wert("${t.max}° / ${t.min}°"))
            })
            zelle.addView(kit.detail(SheetLogik.wetterTagText(t)))
            // The rain bar and its line appear only for a positive risk.
            if (t.regen > 0) {
                zelle.addView(kit.abstand(4f))
                zelle.addView(kit.balken(t.regen, GlassCards.mitAlpha(akzent, 0xC0)))
                zelle.addView(kit.detail("Regenrisiko ${t.regen} %"))
            }
            z.addView(zelle, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // Every day cell gets 5 dp below it except the last one.
                setMargins(0, 0, 0, kit.dp(if (i == tage.size - 1) 0f else 5f))
            })
        }
        meldung("Vorhersage für Lübeck, ${tage.size} Tage")
    }

    // ---- Server ----

    fun server() {
        // Loads the server details in the background; a null response or one that parses to null
        // shows the unreachable line.
        zeige("Server", "server", "Lindenhof")
        neuInhalt().addView(kit.detail("Lade Serverwerte …"))
        imHintergrund {
            val o = ApiClient.serverDetail(serverUrl(), Store.get(act, "token"),
                ApiClient.geraetId(act))
            val detail = o?.let { SheetLogik.parseServer(it) }
            amMain {
                if (detail == null) {
                    neuInhalt().addView(kit.detail("Serverwerte gerade nicht erreichbar"))
                } else baueServer(detail)
            }
        }
    }

    // One measurement card: the label, the percentage coloured by KachelFarben.stufe, a bar in the
    // same colour and a detail line below.
    private fun messKarte(label: String, prozent: Int, unter: String): LinearLayout {
        val farbe = KachelFarben.stufe(prozent)
        val karte = kit.karte()
        karte.addView(kit.zeile().apply {
            addView(kit.label(label, p.dim),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(kit.wert("$prozent %", color = farbe))
        })
        karte.addView(kit.balken(prozent, farbe))
        karte.addView(kit.abstand(5f))
        karte.addView(kit.detail(unter))
        return karte
    }

    // Disk and RAM cards are always shown; services, watchers and certificates get a section only
    // when their list is not empty.
    fun baueServer(d: SheetLogik.ServerDetail) {
        val z = neuInhalt()
        z.addView(kit.wert("Lindenhof Server", fett = true))
        z.addView(kit.detail("Uptime ${d.uptime}"))
        z.addView(kit.abstand(8f))
        z.addView(messKarte("Platte", d.platteProzent, "${d.platteFreiGb} GB frei von ${d.platteGesamtGb} GB"))
        z.addView(kit.abstand(6f))
        z.addView(messKarte("RAM", d.ramProzent, "belegt"))

        if (d.dienste.isNotEmpty()) {
            z.addView(kit.abstand(8f))
            z.addView(kit.label("Dienste"))
            val box = kit.karte()
            // Service chips sit in a FlussLayout spaced by kit.xs(); a working service gets the
            // music accent dot, a failing one the colour from akzent("", true) for both dot and
            // name.
            val flow = FlussLayout(act).apply { setAbstand(kit.xs()) }
            for (dienst in d.dienste) {
                flow.addView(kit.zeile().apply {
                    addView(kit.punkt(if (dienst.ok) KachelFarben.akzent("musik") else
                        KachelFarben.akzent("", true), 9f))
                    addView(kit.detail(dienst.name,
                        if (dienst.ok) p.text else KachelFarben.akzent("", true))
                        .apply { setPadding(kit.xs(), 0, 0, 0) })
                    background = GradientDrawable().apply {
                        cornerRadius = kit.dp(20f).toFloat()
                        setColor(GlassCards.mitAlpha(p.karteKante, 0x16))
                    }
                    setPadding(kit.s(), kit.dp(6f), kit.s(), kit.dp(6f))
                })
            }
            box.addView(flow)
            z.addView(box)
        }

        if (d.waechter.isNotEmpty()) {
            z.addView(kit.abstand(8f))
            z.addView(kit.label("Wächter"))
            val box = kit.karte()
            for ((i, w) in d.waechter.withIndex()) {
                box.addView(kit.zeile().apply {
                    // Watcher dot colour: rot wins over gelb, and neither set gives the music
                    // accent.
                    addView(kit.punkt(when {
                        w.rot -> KachelFarben.akzent("", true)
                        w.gelb -> KachelFarben.akzent("licht")
                        else -> KachelFarben.akzent("musik")
                    }, 10f))
                    addView(LinearLayout(act).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(kit.s(), 0, 0, 0)
                        addView(kit.wert(w.name, color = if (w.rot)
                            KachelFarben.akzent("", true) else p.text))
                        addView(kit.detail(SheetLogik.waechterZeile(w)))
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                })
                if (i < d.waechter.size - 1) {
                    box.addView(kit.trenner())
                }
            }
            z.addView(box)
        }

        if (d.zertifikate.isNotEmpty()) {
            z.addView(kit.abstand(8f))
            z.addView(kit.label("Zertifikate"))
            val box = kit.karte()
            for ((i, c) in d.zertifikate.withIndex()) {
                box.addView(kit.zeile().apply {
                    addView(kit.wert(c.name),
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    // Certificates with 14 days or fewer left get the akzent("", true) colour: 14
                    // is marked, 15 is not.
                    val eng = c.tage <= 14
                    addView(kit.detail("${c.tage} Tage",
                        if (eng) KachelFarben.akzent("", true) else p.dim))
                })
                if (i < d.zertifikate.size - 1) {
                    box.addView(kit.trenner())
                }
            }
            z.addView(box)
        }
        meldung("Dieselben Werte wie die Server-Kachel, im Detail")
    }

    // ---- tado ----

    fun tado() {
        // Opens the heating sheet and loads the zones.
        zeige("tado", "tado", "Wohnzimmer und Warmwasser")
        ladeTado()
    }

    /** Hinweis für die Statuszeile beim nächsten Neuaufbau des Blatts. */
    var tadoHinweis: String? = null

    // Shows a loading line and fetches the zones; an empty result shows the unreachable line in
    // the column captured at the start. The first call for an open sheet also starts the
    // one-minute refresh, and later calls skip that because takt is then set.
    fun ladeTado() {
        val z = neuInhalt()
        z.addView(kit.detail("Lade tado …"))
        imHintergrund {
            val o = ApiClient.tado(serverUrl(), Store.get(act, "token"), "tado_status",
                geraetId = ApiClient.geraetId(act))
            val zonen = Tado.zonen(o)
            amMain {
                if (zonen.isEmpty()) {
                    z.removeAllViews()
                    z.addView(kit.detail("tado gerade nicht erreichbar."))
                } else fuelleTado(zonen)
            }
        }
        // Solange das Blatt offen ist, jede Minute neu holen.
        if (takt == null) {
            // The refresh redraws only while the sheet is open and the fetch returned zones, so a
            // failed poll leaves the last view standing. It reschedules itself every 60 s until
            // zeige or the dismiss listener removes it.
            val r = object : Runnable {
                override fun run() {
                    imHintergrund {
                        val zonen = Tado.zonen(ApiClient.tado(serverUrl(), Store.get(act, "token"),
                            "tado_status", geraetId = ApiClient.geraetId(act)))
                        amMain { if (offen && zonen.isNotEmpty()) fuelleTado(zonen) }
                    }
                    main.postDelayed(this, 60_000L)
                }
            }
            takt = r
            main.postDelayed(r, 60_000L)
        }
    }

    // One card per zone with name, state pill, current temperature, setpoint and humidity, plus
    // controls to step the setpoint or return to the schedule. A pending tadoHinweis is shown once
    // in the status line and then cleared.
    fun fuelleTado(zonen: List<Tado.Zone>) {
        val z = neuInhalt()
        val akzent = KachelFarben.akzent("tado")
        val grau = KachelFarben.akzent("neutral")
        for (zone in zonen) {
            val farbe = if (zone.heizung) akzent else grau
            val karte = kit.karte()
            karte.addView(kit.zeile().apply {
                addView(kit.label(zone.name, color = p.text).apply {
                    typeface = Typeface.DEFAULT_BOLD
                    textSize = 15f
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(kit.pill(zone.zustand, farbe, overlay = zone.overlay))
            })
            karte.addView(kit.wert(tadoIstText(zone), fett = true))
            // The setpoint is listed only while the zone is on; with neither setpoint nor humidity
            // the detail line gets a single space.
            val unter = listOfNotNull(
                if (zone.an) zone.soll?.let { "Soll ${Tado.gradText(it)}" } else null,
                zone.feuchte?.let { "${Tado.gradText(it, mitGrad = false)} % Luftfeuchte" }
            ).joinToString("  ·  ")
            karte.addView(kit.detail(unter.ifEmpty { " " }))

            // Soll in Halbgraden verstellen.
            val bedien = kit.zeile().apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(kit.rundKnopf("−", 40f, false, farbe) {
                    // Each button sends a new setpoint from Tado.schritt, stepping the current one
                    // by 0.5 down or up.
                    stelleTado(zone, Tado.schritt(zone.soll, -0.5, zone.heizung))
                })
                val anzeige = kit.feld(
                    Tado.gradText(zone.soll ?: Tado.schritt(null, 0.5, zone.heizung),
                        mitGrad = false), "Grad")
                anzeige.textSize = 16f
                anzeige.gravity = Gravity.CENTER
                addView(anzeige, LinearLayout.LayoutParams(kit.dp(58f),
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    setMargins(kit.s(), 0, kit.s(), 0)
                })
                addView(kit.rundKnopf("+", 40f, true, farbe) {
                    stelleTado(zone, Tado.schritt(zone.soll, 0.5, zone.heizung))
                })
                // Rechts die Automatik.
                addView(View(act), LinearLayout.LayoutParams(0, 1, 1f))
                addView(kit.knopf("Automatik", null) { tadoAutomatik(zone) })
            }
            karte.addView(bedien, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, kit.s(), 0, 0)
            })
            z.addView(karte)
            // Spacers follow every card except the one whose zone object is the list's last
            // element.
            if (zone !== zonen.last()) z.addView(kit.abstand(6f))
        }
        meldung(tadoHinweis ?: "Halbgrade · tado übernimmt sofort, Automatik nimmt den Zeitplan zurück")
        tadoHinweis = null
    }

    private fun tadoIstText(z: Tado.Zone): String {
        // Ohne Messwert steht der Sollwert da, ohne beides "aus".
        return z.ist?.let { Tado.gradText(it) } ?: z.soll?.let { Tado.gradText(it) } ?: "aus"
    }

    // Stores the pending message in tadoHinweis before sending, because ladeTado clears the status
    // line through neuInhalt, and fuelleTado then shows the hint after the rebuild. The reply's ok
    // flag decides success; otherwise the message names the reason from tadoGrund.
    private fun stelleTado(zone: Tado.Zone, grad: Double) {
        val melde = "${zone.name} auf ${Tado.gradText(grad, mitGrad = false)}° …"
        tadoHinweis = melde
        meldung(melde)
        imHintergrund {
            val o = ApiClient.tado(serverUrl(), Store.get(act, "token"),
                "tado_set", zone = zone.name, wert = grad,
                geraetId = ApiClient.geraetId(act))
            // Erfolg aus der Antwort lesen, nicht annehmen.
            val ok = o.optBoolean("ok")
            amMain {
                tadoHinweis = if (ok) "${zone.name} auf ${Tado.gradText(grad)} gestellt"
                        else "tado hat den Sollwert nicht angenommen: ${tadoGrund(o)}"
                // Reloads either way so the card shows what the server reports after the attempt;
                // if that load finds no zones, the hint stays stored for the next successful
                // build.
                ladeTado()
            }
        }
    }

    // Same flow as stelleTado, sending the tado_auto action for the zone instead of a setpoint.
    private fun tadoAutomatik(zone: Tado.Zone) {
        val melde = "${zone.name} zurück auf Zeitplan …"
        tadoHinweis = melde
        meldung(melde)
        imHintergrund {
            val o = ApiClient.tado(serverUrl(), Store.get(act, "token"),
                "tado_auto", zone = zone.name, geraetId = ApiClient.geraetId(act))
            val ok = o.optBoolean("ok")
            amMain {
                tadoHinweis = if (ok) "${zone.name} folgt wieder dem Zeitplan"
                        else "Automatik ging gerade nicht: ${tadoGrund(o)}"
                ladeTado()
            }
        }
    }

    /** Begründung aus der Serverantwort: zuerst "text", sonst "fehler";
     *  "netz" wird als "Server nicht erreichbar" gemeldet. */
    fun tadoGrund(o: JSONObject): String {
        // Picks the reason: a non-empty text wins, then fehler unless it is netz, which becomes
        // "Server nicht erreichbar"; with neither the result is "kein Grund genannt". For a body
        // holding only fehler = netz the second check fails and the last line reports the server
        // as unreachable.
        val text = o.optString("text")
        if (text.isNotEmpty()) return text
        val f = o.optString("fehler")
        if (f.isNotEmpty() && f != "netz") return f
        return if (o.optString("fehler") == "netz") "Server nicht erreichbar" else "kein Grund genannt"
    }

}
