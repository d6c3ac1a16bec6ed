package de.melrivia.kayhermes

import org.json.JSONObject

internal object ServerWaechterParser : (JSONObject) -> SheetLogik.ServerWaechter {
    /**
     * Any missing field becomes an empty string rather than throwing, so the watcher always
     * builds.
     */
    override fun invoke(o: JSONObject) = SheetLogik.ServerWaechter(
        o.optString("name"),
        o.optString("status"),
        o.optString("zeit")
    )
}
