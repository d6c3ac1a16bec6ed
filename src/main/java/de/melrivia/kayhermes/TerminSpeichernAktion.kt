/*
 * Validates the entered appointment, saves it through ApiClient off the main thread and reports
 * the outcome in hinweis back on the main thread.
 */
package de.melrivia.kayhermes

import android.widget.EditText
import android.widget.TextView

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class TerminSpeichernAktion(
    private val titelFeld: EditText,
    private val tag: Ref.ObjectRef<String>,
    private val zeit: Ref.ObjectRef<String>,
    private val ganz: Ref.BooleanRef,
    private val hinweis: TextView,
    private val t: SheetLogik.TerminEintrag?,
    private val sheets: KachelSheets
) : () -> Unit {

    override fun invoke() {
        val titel = titelFeld.text.toString().trim()
        val fehler = SheetLogik.terminPruefen(titel, tag.element, zeit.element, ganz.element)
        // A non-null check result is an error text; it is shown and nothing is sent.
        if (fehler != null) { hinweis.text = fehler; return }
        hinweis.text = "Speichere …"
        val body = JSONObject().put("titel", titel).put("tag", tag.element)
            .put("zeit", if (ganz.element) "" else zeit.element).put("ganztaegig", ganz.element)
        // An existing entry adds its id; a new entry is sent without one.
        if (t != null) body.put("id", t.id)
        sheets.imHintergrund {
            val ok = ApiClient.terminSpeichern(sheets.serverUrl(), Store.get(sheets.act, "token"), body, ApiClient.geraetId(sheets.act)) != null
            sheets.amMain {
                hinweis.text = if (ok) "Gespeichert." else "Das hat nicht geklappt. Server erreichbar?"
                // A non-null server reply counts as success, which reloads the appointments after
                // 600 ms.
                if (ok) sheets.main.postDelayed({ sheets.ladeTermine() }, 600)
            }
        }
    }
}
