package de.melrivia.kayhermes

import org.json.JSONObject

internal object ServerDienstParser : (JSONObject) -> SheetLogik.ServerDienst {
    /**
     * Missing "name" becomes an empty string and missing "ok" becomes false.
     */
    override fun invoke(o: JSONObject) = SheetLogik.ServerDienst(
        o.optString("name"),
        o.optBoolean("ok")
    )
}
