/*
 * Keeps the app's settings in one SharedPreferences instance that p() creates lazily on first
 * access and caches for all later calls. p() first tries an encrypted preferences file; if that
 * fails, it deletes the file and tries once more; if that also fails, it uses a separate
 * unencrypted file. Getters substitute defaults for missing or blank values, and speichern
 * normalises its input before writing. Writes use apply(), so the in-memory values change at once
 * while the disk write happens in the background.
 */
package de.melrivia.kayhermes

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/** Lokaler Speicher, wenn moeglich verschluesselt. */
object MiraStore {
    /**
     * Separate names keep the unencrypted fallback apart from the encrypted file, which p() may
     * delete after a failure.
     */
    private const val DATEI = "mira_sicher"
    private const val DATEI_PLAIN = "mira_plain"     // Notloesung ohne Verschluesselung
    private const val K_KEY = "app_key"
    private const val K_USER = "user_id"
    private const val K_LANG = "sprache"
    private const val K_MODUS = "modus"
    private const val K_SESSION = "session_id"
    private const val K_ORB = "orb_gross"
    private const val K_ONBOARD = "onboardiert"
    private const val K_SPRICHT = "spricht_antworten"

    /**
     * Volatile so that the unlocked read in p() sees an instance fully published from inside the
     * synchronized block.
     */
    @Volatile private var prefs: SharedPreferences? = null

    fun appKey(ctx: Context) = p(ctx).getString(K_KEY, "").orEmpty()
    /**
     * ifBlank also covers a stored blank value, e.g. " " reads back as "nutzer".
     */
    fun userId(ctx: Context) = p(ctx).getString(K_USER, "nutzer").orEmpty().ifBlank { "nutzer" }
    fun sprache(ctx: Context) = p(ctx).getString(K_LANG, "de").orEmpty().ifBlank { "de" }
    fun modus(ctx: Context) = p(ctx).getString(K_MODUS, "immer_zu").orEmpty().ifBlank { "immer_zu" }
    /**
     * Stabile Session-Kennung: wird einmal erzeugt und lokal gehalten.
     */
    fun sessionId(ctx: Context): String {
        // A missing or blank entry is replaced by "android-" plus the first 8 characters of a
        // random UUID, stored, and returned on every later call.
        val sp = p(ctx); val gv = sp.getString(K_SESSION, null); if (!gv.isNullOrBlank()) return gv
        val neu = "android-" + UUID.randomUUID().toString().take(8)
        sp.edit().putString(K_SESSION, neu).apply(); return neu
    }
    /** Grosser Orb im Chat? */
    fun orbGross(ctx: Context) = p(ctx).getBoolean(K_ORB, true)

    /**
     * Input is trimmed and normalised: any sprache other than exactly "en" (including "EN") is
     * stored as "de", and an unknown modus becomes "immer_zu".
     */
    fun speichern(ctx: Context, appKey: String, userId: String, sprache: String, modus: String) {
        p(ctx).edit()
            .putString(K_KEY, appKey.trim())
            .putString(K_USER, userId.trim().ifBlank { "nutzer" })
            .putString(K_LANG, if (sprache == "en") "en" else "de")
            .putString(K_MODUS, when (modus) { "weckwort" -> "weckwort"; "dialog" -> "dialog"; else -> "immer_zu" })
            .apply()
    }

    fun setzeOrbGross(ctx: Context, an: Boolean) = p(ctx).edit().putBoolean(K_ORB, an).apply()

    /** Versionsname und Versionscode der App, "?" wenn nicht ermittelbar. */
    fun versionsText(ctx: Context): String = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists from API 28 on, so older devices use the int versionCode; any
        // lookup failure yields "?".
        val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        "${pi.versionName} (${code})"
    } catch (_: Exception) { "?" }

    fun sprichtAntworten(ctx: Context) = p(ctx).getBoolean(K_SPRICHT, true)
    fun setzeSprichtAntworten(ctx: Context, an: Boolean) = p(ctx).edit().putBoolean(K_SPRICHT, an).apply()

    /** Onboarding erledigt? */
    fun onboardiert(ctx: Context) = p(ctx).getBoolean(K_ONBOARD, false)
    fun setzeOnboardiert(ctx: Context) = p(ctx).edit().putBoolean(K_ONBOARD, true).apply()

    /** Einmaliger Hinweis "Akku auf 'Unbeschraenkt' stellen" gezeigt? */
    fun akkuHinweisGezeigt(ctx: Context) = p(ctx).getBoolean("akku_hinweis_gezeigt", false)
    fun setzeAkkuHinweisGezeigt(ctx: Context) = p(ctx).edit().putBoolean("akku_hinweis_gezeigt", true).apply()

    /**
     * Checks only the prefix, so an empty or missing key gives false.
     */
    fun hatKey(ctx: Context) = appKey(ctx).startsWith("mira_sk_") || appKey(ctx).startsWith("jana_sk_")

    /**
     * Double-checked locking: the first check skips the lock once an instance exists, and the
     * second stops two threads from each building one.
     */
    private fun p(ctx: Context): SharedPreferences {
        prefs?.let { return it }
        synchronized(this) {
            prefs?.let { return it }
            val app = ctx.applicationContext
            // The first failure is retried once on a deleted file, so any values stored in that
            // file are lost.
            val sp = runCatching { verschluesselt(app) }.getOrElse {
                runCatching { app.deleteSharedPreferences(DATEI) }
                // The plain file does not contain the encrypted file's entries, so settings saved
                // there read as defaults.
                runCatching { verschluesselt(app) }.getOrElse { app.getSharedPreferences(DATEI_PLAIN, Context.MODE_PRIVATE) }
            }
            prefs = sp; return sp
        }
    }

    private fun verschluesselt(c: Context): SharedPreferences {
        // Preference names use AES256_SIV, which is deterministic, so the same name always maps to
        // the same stored entry; values use AES256_GCM.
        val key = MasterKey.Builder(c).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            c, DATEI, key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}
