/*
 * Turns a key of v into the quoted key, a colon and GeraeteLogik.wertKanon of its value.
 */
package de.melrivia.kayhermes

import org.json.JSONObject

internal class WertKanonEintrag(private val v: JSONObject) : Function1<String, String> {
    override fun invoke(n: String) =
        JSONObject.quote(n) + ":" + GeraeteLogik.wertKanon(v.opt(n))
}
