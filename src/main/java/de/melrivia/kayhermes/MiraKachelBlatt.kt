/*
 * Builds and shows a bottom-anchored dialog for one tile id, with a title, a scrollable content
 * column and a reply line under it. zeigen picks the content by id. Network work runs on
 * background threads through zeigenArbeit, which turns the sentence a lambda returns (or a caught
 * exception) into text for the reply line via zeigenSatz on the UI thread. Views built from
 * fetched data are added inside runOnUiThread. Buttons made by zeigenKnopf start their own
 * zeigenArbeit calls, so every tap writes into the same reply line, and whichever result arrives
 * last stays visible.
 */
package de.melrivia.kayhermes

import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/* MiraKachelBlatt: ein Blatt, das von unten fuer eine einzelne Kachel
 * aufpoppt. Oben der Titel, darunter der scrollbare Inhalt und ganz unten
 * die Antwortzeile, in der jeder Abruf und jeder Knopf seinen Satz zeigt.
 * Die Daten kommen vom Mira-Server (MiraKachelAktionen), das Wetter aus
 * MiraKachelQuelle. */
object MiraKachelBlatt {

    /**
     * Prefix passed to every MiraKachelAktionen.get and post call in this object; the geraetBefehl
     * calls do not take it.
     */
    const val BASIS = "https://mira-kachel.example/mira/api/v1"

    // ═════════════════════════════════════════════════════════════════
    // Routen
    // ═════════════════════════════════════════════════════════════════

    /** Welche Mira-Routen ein Blatt braucht. */
    fun route(id: String): List<String> = when (id) {
        "termine" -> listOf("termine")
        "server" -> listOf("statusListe")
        // Das Wetter-Blatt holt seine Daten selbst (MiraKachelQuelle).
        "wetter" -> emptyList()
        "mail" -> listOf("mailLetzte")
        "tado" -> listOf("heizungRaeume", "auto", "aus")
        "licht" -> listOf("lichtListe")
        "musik" -> listOf("status", "weiter", "pause", "spiel")
        else -> emptyList()
    }

    // ═════════════════════════════════════════════════════════════════
    // Das Blatt
    // ═════════════════════════════════════════════════════════════════

    fun zeigen(act: Activity, id: String, ersatz: String, appKey: String) {
        // A new Dialog is built on every call and nothing is stored in the object, so all state of
        // one sheet lives in the views and closures created during this call.
        val dlg = Dialog(act)
        // The title bar is removed because the title is drawn as the first TextView of the column
        // below.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Root column; its children end up in the order title, scroll area, reply line.
        val wurzel = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0A1128.toInt())
            setPadding(dp(act, 18f), dp(act, 16f), dp(act, 18f), dp(act, 20f))
        }
        // The title comes from titelFuer, where "server" and any unknown id share the fallback
        // title.
        wurzel.addView(TextView(act).apply {
            text = titelFuer(id)
            textSize = 16f
            setTextColor(0xFFE0B05C.toInt())
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            letterSpacing = 0.08f
        })

        // Der Inhalt scrollt; die Antwortzeile bleibt darunter.
        val inhalt = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        // A ScrollView holds exactly one child, so every branch below adds its views to inhalt
        // rather than to the scroll view.
        val scroll = ScrollView(act).apply { addView(inhalt) }
        // Zero height with weight 1 makes the scroll area the flexible part of the column, while
        // the title and reply line keep their natural height.
        wurzel.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ).apply { topMargin = dp(act, 10f) })

        // The reply line is created here so buttons and workers can capture it, but it is attached
        // to wurzel only after the branches, which places it below the scroll area.
        val antwort = TextView(act).apply {
            textSize = 13f
            setTextColor(0xFF7FE0A7.toInt())
            setPadding(0, dp(act, 10f), 0, 0)
        }

        // Branches that fetch data return at once and add their views later from a worker, so the
        // sheet opens first with only the synchronous views in it.
        when (id) {
            "termine" -> {
                // Die Termine als ein Textblock vom Server.
                zeigenArbeit(act, antwort) {
                    // Runs on the worker thread started by zeigenArbeit; if the fetch or parse
                    // throws, the lambda ends here and the reply line shows the generic error
                    // sentence instead.
                    val at = MiraKachelAktionen.get(BASIS, "termine", appKey)
                    val satz = MiraKachelAktionen.termineText(at)
                    act.runOnUiThread {
                        // An exception while adding the view is swallowed; the same sentence is
                        // still returned below, so it appears both in the content area and in the
                        // reply line.
                        try { inhalt.addView(zeigenTextZeile(act, satz, gross = true)) } catch (_: Exception) {}
                    }
                    satz
                }
            }
            "server" -> {
                // Die Verbindungen: eine Zeile je Verbindung.
                zeigenArbeit(act, antwort) {
                    // Fetches the "verbindungen" path; statusListe yields pairs whose second
                    // element is the connected flag.
                    val at = MiraKachelAktionen.get(BASIS, "verbindungen", appKey)
                    val liste = MiraKachelAktionen.statusListe(at)
                    act.runOnUiThread {
                        try {
                            if (liste.isEmpty()) {
                                inhalt.addView(zeigenTextZeile(act, "Keine Verbindungsdaten.", gross = true))
                            } else {
                                // Counts pairs with a true flag; with flags true, false, true this
                                // gives "2 von 3 verbunden".
                                val verb = liste.count { it.second }
                                // Die Zahl gross obenauf
                                inhalt.addView(TextView(act).apply {
                                    text = "$verb von ${liste.size} verbunden"
                                    textSize = 20f
                                    setTextColor(0xFFF2EDE0.toInt())
                                    typeface = Typeface.create("sans-serif-light", Typeface.BOLD)
                                    setPadding(0, dp(act, 4f), 0, dp(act, 10f))
                                })
                                // Each pair becomes one line: green with "verbunden" when the flag
                                // is true, orange with "verbinden" when it is false.
                                for ((name, lebt) in liste) {
                                    inhalt.addView(TextView(act).apply {
                                        textSize = 13f
                                        setTextColor(
                                            if (lebt) 0xFF7FE0A7.toInt()
                                            else 0xFFF0975A.toInt()
                                        )
                                        text = if (lebt) "verbunden: $name" else "verbinden: $name"
                                        setPadding(0, dp(act, 4f), 0, 0)
                                    })
                                }
                            }
                        } catch (_: Exception) {}
                    }
                    // The reply sentence is computed again on the worker from the same list and
                    // does not depend on the UI block having run; the example above yields "2 von
                    // 3 verbunden."
                    if (liste.isEmpty()) "Keine Verbindungsdaten."
                    else "${liste.count { it.second }} von ${liste.size} verbunden."
                }
            }
            "wetter" -> {
                // Erst der Ersatztext der Kachel, darunter eine Zeile, die
                // nach dem Abruf aus MiraKachelQuelle gefuellt wird.
                val wZeile = zeigenTextZeile(
                    act, if (ersatz.isBlank()) "Lade Wetter …" else ersatz, gross = true
                )
                // Shown at once: the tile's fallback text, or a loading text when that text is
                // empty or whitespace only.
                inhalt.addView(wZeile)
                // Starts empty and is filled once the weather fetch finishes.
                val wQuelle = zeigenTextZeile(act, "")
                wQuelle.setTextColor(0xFFB9C2D8.toInt())
                wQuelle.textSize = 12f
                inhalt.addView(wQuelle)
                // A plain thread instead of zeigenArbeit, so the weather sheet never writes to the
                // reply line; an exception from holen becomes null, which wetterZeileFuellen turns
                // into the "not reachable" text.
                Thread {
                    val tage = try { MiraKachelQuelle.holen(appKey) } catch (_: Exception) { null }
                    // Moved to the UI thread because wetterZeileFuellen sets text on the view
                    // directly.
                    act.runOnUiThread { wetterZeileFuellen(tage, wQuelle) }
                }.start()
            }
            "mail" -> {
                // Zaehler und die letzten Betreffzeilen vom Server.
                zeigenArbeit(act, antwort) {
                    // Erst die Zaehler.
                    val zaehlerSatz = MiraKachelAktionen
                        .antwort(MiraKachelAktionen.get(BASIS, "mail/zaehler", appKey)).text
                    // Dann die letzten Betreffzeilen.
                    val zeilen = MiraKachelAktionen
                        .betreffzeilen(MiraKachelAktionen.get(BASIS, "mail/letzte", appKey))
                    // Both fetches finish before this block is posted, so if either throws,
                    // nothing is added to the content and the reply line shows the error sentence.
                    act.runOnUiThread {
                        try {
                            inhalt.addView(zeigenTextZeile(act, zaehlerSatz, gross = true))
                            // With subjects "A" and "B" the content shows the counter sentence,
                            // then "• A" and "• B", and the reply line becomes the counter
                            // sentence followed by "Letzte: A".
                            if (zeilen.isEmpty()) {
                                inhalt.addView(zeigenTextZeile(act,
                                    "Keine ungelesenen Betreffzeilen."))
                            } else for (z in zeilen) {
                                inhalt.addView(zeigenTextZeile(act, "• $z"))
                            }
                        } catch (_: Exception) {}
                    }
                    // Die Antwortzeile nennt die erste Betreffzeile mit.
                    if (zeilen.isNotEmpty()) "$zaehlerSatz Letzte: ${zeilen.first()}"
                    else zaehlerSatz
                }
            }
            "tado" -> {
                // Ist/Soll je Raum mit Plus/Minus, dazu die Modi fuers Ganze
                // (Auto und Aus).
                inhalt.addView(zeigenTextZeile(act, "Soll-Temperatur je Raum, Modus fürs Ganze."))
                // The hint line above is added at once; the room list fetched here is appended
                // later, below the Auto/Aus row that is added right after this call.
                zeigenArbeit(act, antwort) {
                    val at = MiraKachelAktionen.get(BASIS, "heizung", appKey)
                    // A null response is replaced by an empty string before parsing, unlike the
                    // other branches, which pass the response on unchanged.
                    val raeume = MiraKachelAktionen.heizungRaeume(at ?: "")
                    act.runOnUiThread {
                        try {
                            if (raeume.isEmpty()) {
                                inhalt.addView(zeigenTextZeile(act, "Heizung noch nicht verbunden."))
                            } else for ((raum, ist, soll) in raeume) {
                                // "%.1f" formats with the default locale, so on a German device
                                // 20.5 is shown as "20,5".
                                inhalt.addView(zeigenTextZeile(act,
                                    "$raum: ${"%.1f".format(ist)}° (soll ${"%.1f".format(soll)}°)"))
                                // Both buttons capture the target value loaded at fetch time, so
                                // the steps do not add up: two taps on "+ 1°" at 21.0 both send
                                // 22.0.
                                zeigenReihe(act, inhalt,
                                    zeigenKnopf(act, antwort, "− 1°") {
                                        zeigenArbeit(act, antwort) {
                                            MiraKachelAktionen.antwort(MiraKachelAktionen.post(BASIS, "heizung/setzen", appKey,
                                                JSONObject().put("raum", raum).put("soll_temp", soll - 1.0))).text
                                        }
                                    },
                                    zeigenKnopf(act, antwort, "+ 1°") {
                                        zeigenArbeit(act, antwort) {
                                            MiraKachelAktionen.antwort(MiraKachelAktionen.post(BASIS, "heizung/setzen", appKey,
                                                JSONObject().put("raum", raum).put("soll_temp", soll + 1.0))).text
                                        }
                                    })
                            }
                        } catch (e: Exception) {
                            // Shows the exception class in the content; rooms already added before
                            // the failure stay visible.
                            inhalt.addView(zeigenTextZeile(act, "Anzeige-Fehler (${e.javaClass.simpleName})."))
                        }
                    }
                    // Returned from the worker as the reply sentence, whatever the UI block did.
                    if (raeume.isEmpty()) "Heizung noch nicht verbunden." else "Räume geladen - soll ich etwas stellen?"
                }
                // Whole-house modes; this row is added synchronously, so it sits above the room
                // rows that arrive later.
                zeigenReihe(act, inhalt,
                    zeigenKnopf(act, antwort, "Auto") {
                        zeigenArbeit(act, antwort) {
                            // "Auto" sends modus "auto" and "Aus" sends modus "off" to the same
                            // path.
                            MiraKachelAktionen.antwort(MiraKachelAktionen.post(BASIS, "heizung/modus", appKey,
                                JSONObject().put("modus", "auto"))).text
                        }
                    },
                    zeigenKnopf(act, antwort, "Aus") {
                        zeigenArbeit(act, antwort) {
                            MiraKachelAktionen.antwort(MiraKachelAktionen.post(BASIS, "heizung/modus", appKey,
                                JSONObject().put("modus", "off"))).text
                        }
                    })
            }
            "licht" -> {
                // Die Lampen vom Server, je Lampe AN/AUS/DIM.
                inhalt.addView(zeigenTextZeile(act, "Deine Govee-Lampen:"))
                // Each entry of lichtListe is used both as the visible label and as the "name"
                // sent back with every command.
                zeigenArbeit(act, antwort) {
                    val at = MiraKachelAktionen.get(BASIS, "licht", appKey)
                    val lampen = MiraKachelAktionen.lichtListe(at)
                    act.runOnUiThread {
                        try {
                            if (lampen.isEmpty()) {
                                inhalt.addView(zeigenTextZeile(act, "Govee noch nicht verbunden."))
                            } else for (lampe in lampen) {
                                inhalt.addView(zeigenTextZeile(act, lampe))
                                // DIM geht rund: 100 -> 30 -> 60 -> wieder 100.
                                val stufe = intArrayOf(100)
                                // The one-element array gives each lamp its own dim level that the
                                // DIM closure can change across taps; AN and AUS leave it
                                // untouched.
                                zeigenReihe(act, inhalt,
                                    zeigenKnopf(act, antwort, "AN", gross = true) {
                                        zeigenArbeit(act, antwort) {
                                            MiraKachelAktionen.antwort(MiraKachelAktionen.post(BASIS, "licht/setzen", appKey,
                                                JSONObject().put("name", lampe).put("an", true))).text
                                        }
                                    },
                                    zeigenKnopf(act, antwort, "AUS") {
                                        zeigenArbeit(act, antwort) {
                                            MiraKachelAktionen.antwort(MiraKachelAktionen.post(BASIS, "licht/setzen", appKey,
                                                JSONObject().put("name", lampe).put("an", false))).text
                                        }
                                    },
                                    zeigenKnopf(act, antwort, "DIM") {
                                        zeigenArbeit(act, antwort) {
                                            // Starting at 100, the first tap gives 30 (100 > 60),
                                            // the second 60 (30 is not above 30) and the third 100
                                            // (60 > 30). The level is advanced on the worker
                                            // before the post, so it moves on even if the request
                                            // fails.
                                            stufe[0] = when { stufe[0] > 60 -> 30; stufe[0] > 30 -> 100; else -> 60 }
                                            MiraKachelAktionen.antwort(MiraKachelAktionen.post(BASIS, "licht/setzen", appKey,
                                                JSONObject().put("name", lampe).put("an", true).put("prozent", stufe[0]))).text
                                        }
                                    })
                            }
                        } catch (e: Exception) {
                            inhalt.addView(zeigenTextZeile(act, "Anzeige-Fehler (${e.javaClass.simpleName})."))
                        }
                    }
                    // With three lamps the reply reads "3 Lampen geladen - tippe AN/AUS/DIM."
                    if (lampen.isEmpty()) "Govee noch nicht verbunden." else "${lampen.size} Lampen geladen - tippe AN/AUS/DIM."
                }
                // Added synchronously, so this note sits directly under the header line, above any
                // lamp rows added later.
                inhalt.addView(zeigenTextZeile(act,
                    "Hue: in der App verbinden (Knopf auf der Brücke drücken), dann steuert die App Hue direkt."))
            }
            "musik" -> {
                // Freitext fuers Abspielen ganz unten.
                val textfeld = EditText(act).apply {
                    hint = "Was soll ich spielen?"
                    setTextColor(0xFFF2EDE0.toInt())
                    setHintTextColor(0xFF6E7A94.toInt())
                }
                // This text is read only when "Abspielen" is tapped; that button is added at the
                // very bottom of the music section.
                inhalt.addView(textfeld, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(act, 6f) })
                // All three buttons post to the "musik" path and differ only in the "aktion"
                // value.
                zeigenReihe(act, inhalt,
                    zeigenKnopf(act, antwort, "Status") {
                        zeigenArbeit(act, antwort) {
                            MiraKachelAktionen.antwort(MiraKachelAktionen.post(BASIS, "musik", appKey,
                                JSONObject().put("aktion", "status"))).text
                        }
                    },
                    zeigenKnopf(act, antwort, "Weiter") {
                        zeigenArbeit(act, antwort) {
                            MiraKachelAktionen.antwort(MiraKachelAktionen.post(BASIS, "musik", appKey,
                                JSONObject().put("aktion", "weiter"))).text
                        }
                    },
                    zeigenKnopf(act, antwort, "Pause") {
                        zeigenArbeit(act, antwort) {
                            MiraKachelAktionen.antwort(MiraKachelAktionen.post(BASIS, "musik", appKey,
                                JSONObject().put("aktion", "pause"))).text
                        }
                    })
                // Timer, Wecker und Radio gehen als Geraetebefehl raus.
                val timerFeld = EditText(act).apply {
                    hint = "Timer, Minuten (z.B. 10)"
                    setTextColor(0xFFF2EDE0.toInt())
                    setHintTextColor(0xFF6E7A94.toInt())
                }
                inhalt.addView(timerFeld, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(act, 8f) })
                zeigenReihe(act, inhalt,
                    zeigenKnopf(act, antwort, "Timer stellen", gross = true) {
                        zeigenArbeit(act, antwort) {
                            // The field is read on the worker thread. If MiraBlattBefehle returns
                            // null the input is not valid (for the timer: not a number above 0 and
                            // up to 1440 minutes) and nothing is sent.
                            val befehl = MiraBlattBefehle.timerBefehl(timerFeld.text.toString())
                            // For null a fixed prompt is returned as the reply; otherwise the
                            // reply is the text of geraetBefehl.
                            if (befehl == null) "Wie viele Minuten? 1 bis 1440."
                            else MiraKachelAktionen.geraetBefehl(appKey, befehl).text
                        }
                    })
                val weckerFeld = EditText(act).apply {
                    hint = "Wecker, Zeit (z.B. 7:00)"
                    setTextColor(0xFFF2EDE0.toInt())
                    setHintTextColor(0xFF6E7A94.toInt())
                }
                inhalt.addView(weckerFeld, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(act, 8f) })
                zeigenReihe(act, inhalt,
                    zeigenKnopf(act, antwort, "Wecker stellen", gross = true) {
                        zeigenArbeit(act, antwort) {
                            // Read on the worker thread like the timer field; a null from
                            // weckerBefehl means no command is sent and the format hint is shown.
                            val befehl = MiraBlattBefehle.weckerBefehl(weckerFeld.text.toString())
                            if (befehl == null) "Zeit im Format 7:00 - dann verstehe ich dich."
                            else MiraKachelAktionen.geraetBefehl(appKey, befehl).text
                        }
                    })
                val radioFeld = EditText(act).apply {
                    hint = "Radiostation (z.B. Paradise)"
                    setTextColor(0xFFF2EDE0.toInt())
                    setHintTextColor(0xFF6E7A94.toInt())
                }
                inhalt.addView(radioFeld, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(act, 8f) })
                zeigenReihe(act, inhalt,
                    zeigenKnopf(act, antwort, "Radio an", gross = true) {
                        zeigenArbeit(act, antwort) {
                            // A null from radioBefehl means no command is sent and a prompt for
                            // the station name is shown.
                            val rb = MiraBlattBefehle.radioBefehl(radioFeld.text.toString())
                            if (rb == null) "Den Namen der Station - und ich stelle ein."
                            else MiraKachelAktionen.geraetBefehl(appKey, rb).text
                        }
                    },
                    zeigenKnopf(act, antwort, "Radio aus") {
                        zeigenArbeit(act, antwort) {
                            // Fixed command string; no field is read.
                            MiraKachelAktionen.geraetBefehl(appKey, "radio aus").text
                        }
                    })
                zeigenReihe(act, inhalt,
                    zeigenKnopf(act, antwort, "Lauter") {
                        zeigenArbeit(act, antwort) {
                            // The boolean selects the command from MiraBlattBefehle: true for
                            // "Lauter", false for "Leiser".
                            MiraKachelAktionen.geraetBefehl(appKey, MiraBlattBefehle.lautBefehl(true)).text
                        }
                    },
                    zeigenKnopf(act, antwort, "Leiser") {
                        zeigenArbeit(act, antwort) {
                            MiraKachelAktionen.geraetBefehl(appKey, MiraBlattBefehle.lautBefehl(false)).text
                        }
                    })
                zeigenReihe(act, inhalt,
                    zeigenKnopf(act, antwort, "Abspielen", gross = true) {
                        zeigenArbeit(act, antwort) {
                            // Trimmed, so input made only of whitespace counts as empty and gives
                            // the prompt instead of a request; otherwise aktion "play" is posted
                            // with the text as "suche".
                            val suche = textfeld.text.toString().trim()
                            if (suche.isEmpty()) "Was soll ich spielen? Oben eintippen."
                            else MiraKachelAktionen.antwort(MiraKachelAktionen.post(BASIS, "musik", appKey,
                                JSONObject().put("aktion", "play").put("suche", suche))).text
                        }
                    })
            }
            else -> inhalt.addView(zeigenTextZeile(act, ersatz))
        }

        // Added after every branch, so the reply line is always the last child of the root.
        wurzel.addView(antwort)

        // Aufpoppen von unten; Tippen schliesst es.
        wurzel.translationY = dp(act, 48f).toFloat()
        // The root starts 48 dp lower and fully transparent; the animation started after show()
        // brings it into place.
        wurzel.alpha = 0f
        dlg.setContentView(wurzel)
        dlg.window?.apply {
            // Full width with wrapped height, and bottom gravity pins the dialog to the lower
            // screen edge as a sheet.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
        // Only taps that reach the root close the sheet; the buttons have their own click
        // listeners, so tapping them does not close it.
        wurzel.setOnClickListener { dlg.dismiss() }
        dlg.show()
        // Slides up to its final position and fades in over 240 ms, slowing toward the end.
        wurzel.animate().translationY(0f).alpha(1f).setDuration(240)
            .setInterpolator(DecelerateInterpolator()).start()
    }

    // ═════════════════════════════════════════════════════════════════
    // Hilfen - alles mit try/catch: keine Kachel wirft eine App weg.
    // ═════════════════════════════════════════════════════════════════

    // Setzt den Satz auf der UI-Seite und schiebt ihn kurz von unten ein.
    private fun zeigenSatz(act: Activity, antwortZeile: TextView, text: String) {
        // Callers are worker threads, so the view change is posted to the UI thread.
        act.runOnUiThread {
            try {
                antwortZeile.text = text
                // Cancelling first keeps an earlier, unfinished fade from running on with the new
                // text; each sentence restarts at alpha 0 and 6 dp down, then settles in 420 ms.
                antwortZeile.animate().cancel()
                antwortZeile.alpha = 0f
                antwortZeile.translationY = dp(act, 6f).toFloat()
                antwortZeile.animate().alpha(1f).translationY(0f).setDuration(420)
                    .setInterpolator(DecelerateInterpolator()).start()
            } catch (_: Exception) {}
        }
    }

    /** Abruf in einem Hintergrund-Thread, Satz ueber [zeigenSatz] zurueck. */
    private fun zeigenArbeit(act: Activity, antwortZeile: TextView, arbeit: () -> String) {
        // Every call starts a new thread with no ordering between them, so after two quick taps
        // the reply line shows whichever result finishes last.
        Thread {
            // Any Exception from the work becomes a generic sentence that names only the exception
            // class.
            val satz = try { arbeit() }
                       catch (e: Exception) { "Da ging etwas schief (${e.javaClass.simpleName}). Gleich nochmal." }
            zeigenSatz(act, antwortZeile, satz)
        }.start()
    }

    /** Ein Knopf der Blatt-Reihe; Fehler der Aktion landen als Satz in der Antwortzeile. */
    private fun zeigenKnopf(
        act: Activity,
        antwortZeile: TextView,
        text: String,
        gross: Boolean = false,
        aktion: () -> Unit,
    ): TextView = TextView(act).apply {
        this.text = text
        textSize = 14f
        // Large buttons get bright text, a bold face and a tinted rounded background with an
        // outline; small ones get grey text and a faint rounded background.
        if (gross) {
            setTextColor(0xFFFFE3B8.toInt())
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            background = GradientDrawable().apply {
                setColor(0x40E0B05C)
                cornerRadius = dp(act, 12f).toFloat()
                setStroke(dp(act, 1f), 0x66E0B05C.toInt())
            }
        } else {
            setTextColor(0xFFB9C2D8.toInt())
            background = GradientDrawable().apply {
                setColor(0x18ffffff)
                cornerRadius = dp(act, 10f).toFloat()
            }
        }
        setPadding(dp(act, 12f), dp(act, 8f), dp(act, 12f), dp(act, 8f))
        gravity = Gravity.CENTER
        // The try covers only the direct call on the UI thread; most actions just start
        // zeigenArbeit, so failures during their network work are reported by that worker instead.
        setOnClickListener {
            try { aktion() }
            catch (e: Exception) {
                zeigenSatz(act, antwortZeile, "Da ging etwas schief (${e.javaClass.simpleName}).")
            }
        }
    }

    /** Knoepfe waagerecht nebeneinander, gleich breit. */
    private fun zeigenReihe(act: Activity, container: LinearLayout, vararg knoepfe: View) {
        val reihe = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // Zero width with weight 1 gives each button an equal share of the row; the 6 dp end
        // margin is also applied after the last button.
        for (k in knoepfe) reihe.addView(k, LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
        ).apply { marginEnd = dp(act, 6f) })
        container.addView(reihe, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(act, 8f) })
    }

    /** Eine Beschreibungszeile fuer die Inhalts-Flaeche. */
    private fun zeigenTextZeile(act: Activity, text: String, gross: Boolean = false) = TextView(act).apply {
        this.text = text
        textSize = if (gross) 14f else 12f
        setTextColor(if (gross) 0xFFF2EDE0.toInt() else 0xFFB9C2D8.toInt())
        setPadding(0, dp(act, 6f), 0, 0)
    }

    /** Fuellt die Wetterzeile aus dem Wetter-Panel der Kachelquelle. */
    private fun wetterZeileFuellen(wetter: List<MiraPanel>?, wZeile: TextView) {
        try {
            // Takes the first panel with id "wetter"; a null list or a list without such a panel
            // leads to the "not reachable" text.
            val p = wetter?.firstOrNull { it.id == "wetter" }
            if (p == null) {
                wZeile.text = "Wetterdaten gerade nicht erreichbar."
            } else {
                // Line breaks become " · " separators, so "Heute 12°\nMorgen 9°" becomes "Heute
                // 12° · Morgen 9°", followed by the source note.
                wZeile.text = p.lines.replace("\n", " · ") +
                    " · Quelle: Deutscher Wetterdienst."
            }
        } catch (e: Exception) {
            wZeile.text = "Anzeige-Fehler (${e.javaClass.simpleName})."
        }
    }

    /**
     * Only the ids listed here get their own title; "server" and every other id fall through to
     * the else title.
     */
    private fun titelFuer(id: String) = when (id) {
        "termine" -> "NÄCHSTE TERMINE"
        "wetter" -> "WETTER - HEUTE UND MORGEN"
        "mail" -> "DEINE MAIL"
        "tado" -> "HEIZUNG STEUERN"
        "licht" -> "LICHT STEUERN"
        "musik" -> "MUSIK STEUERN"
        else -> "MIRA-SERVER"
    }

    /**
     * Multiplies by the screen density and truncates toward zero: 18 dp at density 2.75 gives
     * 49.5, which becomes 49 px.
     */
    private fun dp(act: Activity, v: Float) = (v * act.resources.displayMetrics.density).toInt()
}
