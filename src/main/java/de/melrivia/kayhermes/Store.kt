package de.melrivia.kayhermes

import android.content.Context
import android.util.Log

object Store {
  private const val NAME = "station"
  // Schlüssel
  const val SERVER_URL = "server_url"
  const val TOKEN = "token"
  const val STT_MODE = "stt_mode"     // "vosk" | "google"
  const val TTS_ON = "tts_on"
  const val SENSITIVITY = "sensitivity" // 0 streng · 1 normal · 2 locker
  const val COCKPIT = "cockpit"
  const val AUTOSTART = "autostart"
  const val DISPLAY_ALWAYS = "display_always"
  const val LIVE_MODUS = "live_modus"
  const val STIMM_CHECK = "stimm_check"
  const val ECHO_AEC = "echo_aec"
  const val HUE_IP = "hue_ip"
  const val HUE_USER = "hue_user"
  const val HUE_LAMPEN = "hue_lampen"
  const val HUE_GROUP = "hue_group"
  const val HUE_RAEUME = "hue_raeume"
  const val GOVEE_KEY = "govee_key"
  const val GOVEE_GERAETE = "govee_geraete"
  const val GOVEE_ZUSTAENDE = "govee_zustaende"
  const val BARGE_IN = "barge_in"
  const val PLAYLIST_URI = "playlist_uri"
  const val DEVICE_ID = "device_id"      // lokale Geräte-ID
  const val THEME = "theme"
  const val AVATAR_ON = "avatar_on"
  const val WECKWORT_DUNKEL = "weckwort_dunkel"
  const val STT_MIGRATED = "stt_migrated_133" // Boolean: einmalig auf google migriert
  const val MIC_HINT_SHOWN = "mic_hint_shown"
  const val LAST_FLOSKEL = "last_floskel"

  // Vorausgefüllte Server-Adresse.
  const val DEFAULT_SERVER = "https://station.example/alexa/api.php"
  const val DEFAULT_STT = "google"

  private fun sp(ctx: Context) = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

  /**
   * SharedPreferences may return null for an absent key with a null default, hence the elvis
   * fallback.
   */
  fun get(ctx: Context, k: String, def: String = ""): String = sp(ctx).getString(k, def) ?: def
  fun set(ctx: Context, k: String, v: String) = sp(ctx).edit().putString(k, v).apply()
  fun getBool(ctx: Context, k: String, def: Boolean = false): Boolean = sp(ctx).getBoolean(k, def)
  fun setBool(ctx: Context, k: String, v: Boolean) = sp(ctx).edit().putBoolean(k, v).apply()

  /** Gespeicherte Geräte-ID; wird nur erzeugt, wenn noch keine vorhanden ist. */
  fun geraetId(ctx: Context): String {
    var v = get(ctx, DEVICE_ID)
    // Blank counts as missing, so a stored whitespace ID is replaced too.
    if (v.isBlank()) {
      v = StimmWerkzeug.geraetIdNeu()
      set(ctx, DEVICE_ID, v)
      Log.i("GEMMA", "deviceId neu erzeugt: $v")
    }
    return v
  }

  /** Setzt den STT-Modus einmalig auf Google und liefert den wirksamen Modus. */
  fun sttMigrationErzwingen(ctx: Context): String {
    // Read before overwriting so the log can show the previous mode.
    val vorher = get(ctx, STT_MODE, DEFAULT_STT)
    // The migration flag is checked before the stored mode, so a user choice of "vosk" is
    // overwritten exactly once; later choices survive.
    if (!getBool(ctx, STT_MIGRATED, false)) {
      set(ctx, STT_MODE, DEFAULT_STT)
      setBool(ctx, STT_MIGRATED, true)
      if (vorher != DEFAULT_STT) {
        Log.w("GEMMA", "STT-Migration: '$vorher' -> '$DEFAULT_STT' (1.3.3)")
      }
      return DEFAULT_STT
    }
    return vorher
  }

  /** Anzeigename für den effektiven Modus. */
  fun sttLabel(modus: String): String = if (modus == DEFAULT_STT) "Google (präzise, braucht Internet)" else "Vosk (offline, schwächer)"

  // Wake-Wort-Varianten pro Empfindlichkeit (0 streng … 2 locker).
  private val WAKE_VARIANTEN = mapOf(
    0 to listOf("gemma"),
    1 to listOf("gemma", "gamma", "gema", "geme", "gerna"),
    2 to listOf("gemma", "gamma", "gema", "geme", "gerna", "jemma", "kemma", "hemma", "jema"),
  )
  private val WAKE_CACHE = HashMap<String, Regex>()
  /**
   * Fixed to the level-1 variants regardless of sensitivity.
   */
  private val WAKE_ANYWHERE = Regex("\\b(hey\\s+)?(gemma|gamma|gema|geme|gerna)\\b", RegexOption.IGNORE_CASE)

  /**
   * Wake-Regex je Empfindlichkeit, am Satzanfang oder überall im Text.
   * Cache: einmal je (Stufe, amAnfang) kompiliert.
   */
  private fun wakeRegex(sensitivity: Int, amAnfang: Boolean): Regex {
    val stufe = sensitivity.coerceIn(0, 2)
    // Unreachable after coerceIn, kept as a fallback to level 1.
    val varianten = WAKE_VARIANTEN[stufe] ?: WAKE_VARIANTEN[1]!!
    val alt = varianten.joinToString("|")
    // "^" anchors at the start only; the "\b" form is built but wakePrefixRemainder always
    // requests the anchored one.
    val pattern = (if (amAnfang) "^(hey\\s+)?(" else "\\b(hey\\s+)?(") + alt + ")\\b"
    // Cache key is stufe after clamping, so out-of-range values share the entries of 0 or 2;
    // synchronized because HashMap is not thread-safe.
    return synchronized(WAKE_CACHE) { WAKE_CACHE.getOrPut("$stufe|$amAnfang") { Regex(pattern, RegexOption.IGNORE_CASE) } }
  }

  /** Rest nach dem Wake-Wort am Satzanfang (bereinigt), oder null ohne Wake-Wort. */
  fun wakePrefixRemainder(text: String, sensitivity: Int = 1): String? {
    val m = wakeRegex(sensitivity, true).find(text.trim()) ?: return null
    // The match length is taken from the trimmed text, so substring cuts exactly behind the wake
    // word, e.g. "Hey Gemma, wetter" gives "wetter".
    return text.trim().substring(m.value.length).trim(' ', ',', '.', '!', '?')
  }

  /** Wake-Wort irgendwo im Text? */
  fun containsWake(text: String): Boolean = WAKE_ANYWHERE.containsMatchIn(text)

  /**
   * Wirkt der Rest wie ein Befehl? ≥3 Wörter (≥2 Zeichen) mit mindestens einem
   * ≥4-Buchstaben-Wort, oder ein bekanntes Stichwort.
   */
  fun isSensibleCommand(remainder: String): Boolean {
    val woerter = remainder.split(" ").filter { it.length >= 2 }
    // Words are split on single spaces only, so punctuation stays attached and counts toward
    // length, e.g. "mach das an," has three words but none with four letters.
    if (woerter.size >= 3 && woerter.any { it.length >= 4 }) return true
    val low = remainder.lowercase()
    // Substring match, so "uhr" also hits "fuhr" or "uhrzeit".
    return KNOWN_KEYWORDS.any { low.contains(it) }
  }
  private val KNOWN_KEYWORDS = listOf(
    "termin", "termine", "timer", "wetter", "einkauf", "einkaufsliste", "mail", "mails",
    "kura", "status", "musik", "spotify", "licht", "geburtstag", "party", "uhrzeit", "uhr",
    "nachrichten", "postfach", "depot", "aktien", "stockbot", "witz", "rechnung",
    "anna", "felix", "paul", "verein", "notiz", "aufgabe",
  )

  /**
   * Anteil der Wörter (≥3 Zeichen) aus `a`, die in einem Wort aus `b` stecken
   * oder es enthalten, bezogen auf die größere Wortzahl. 70% Default.
   */
  fun fuzzySimilar(a: String, b: String, threshold: Double = 0.7): Boolean {
    val aWords = a.lowercase().split(Regex("[^\\wäöüß]+")).filter { it.length >= 3 }
    val bWords = b.lowercase().split(Regex("[^\\wäöüß]+")).filter { it.length >= 3 }
    if (aWords.isEmpty() || bWords.isEmpty()) return false
    // Matching is one-sided from a, so swapping a and b can change the result.
    val match = aWords.count { wa -> bWords.any { wb -> wb.contains(wa) || wa.contains(wb) } }
    // Dividing by the larger list penalises length differences: 3 matches out of aWords 3 and
    // bWords 5 gives 0.6, below 0.7.
    val ratio = match.toDouble() / maxOf(aWords.size, bWords.size)
    return ratio >= threshold
  }

  /** Steht ein Wake-Wort am Satzanfang? */
  fun isWake(text: String, sensitivity: Int): Boolean = wakePrefixRemainder(text, sensitivity) != null

  /**
   * Entfernt alle Wake-Wörter (mit optionalem "hey") und trimmt Leerraum,
   * Kommas, Punkte und Bindestriche an den Rändern.
   */
  fun withoutWake(text: String): String =
    Regex("(?i)\\b(hey\\s+)?(gemma|gamma|gema|geme|gerna)\\b").replace(text, " ")
      .replace(Regex("^[\\s,.-]+|[\\s,.-]+\$"), "")
}
