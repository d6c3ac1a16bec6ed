package de.melrivia.kayhermes

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.Build
import android.util.Log
import kotlin.math.max

/**
 * Echo-Sicherheit.
 *
 * AudioManager in den **Kommunikationsmodus**, Wiedergabe ueber den eingebauten Lautsprecher,
 * Mikro mit **Echo-Unterdrueckung** ([AcousticEchoCanceler]) und Kommunikations-Preset
 * ([MediaRecorder.AudioSource.VOICE_COMMUNICATION]).
 *
 * Faellt AEC aus (manche Geraete bieten keinen), bleibt das Kommunikations-Preset trotzdem die
 * robustere Basis.
 */
object EchoKanal {

    /**
     * Read from other threads to choose player usage and mic source.
     */
    @Volatile
    var aktiv: Boolean = false
        private set

    private var alterModus: Int = AudioManager.MODE_NORMAL

    /**
     * Schaltet den Echo-Kanal ein. Gibt `true` zurueck, wenn das Kommunikations-Preset aktiv ist.
     * Abschaltbar ueber die Einstellung `echo_aec` im [Store].
     */
    fun einschalten(ctx: Context): Boolean {
        if (!Store.getBool(ctx, "echo_aec", true)) {
            aktiv = false
            Log.i("GEMMA", "vc53: Echo-Kanal AUS (Einstellung)")
            return false
        }
        if (!AcousticEchoCanceler.isAvailable())
            Log.w("GEMMA", "vc53: Geraet ohne AcousticEchoCanceler - trotzdem " +
                "Kommunikations-Strecke (eingebaute AEC der HAL)")
        return try {
            val am = ctx.getSystemService(AudioManager::class.java)
            // The previous mode is saved before switching so ausschalten can restore it; calling
            // einschalten twice would save the communication mode itself.
            alterModus = am.mode
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            lautsprecherErzwingen(am)
            // Sprach-Lautstaerke auf den Kommunikationskanal spiegeln - der behaelt seine eigene.
            val musik = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            val musikMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val kommuMax = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            val soll = sprachLautstaerke(musik, musikMax, kommuMax)
            // STREAM_VOICE_CALL keeps its own volume, so the media level is copied over or speech
            // could play at a different loudness.
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, soll, 0)
            aktiv = true
            Log.i("GEMMA", "vc53: Echo-Kanal AN (Sprach-Lautstaerke $soll)")
            true
        } catch (e: Exception) {
            aktiv = false
            Log.w("GEMMA", "vc53: Echo-Kanal fehlgeschlagen: ${e.message}")
            false
        }
    }

    /** Stellt den Audio-Zustand sauber zurueck. */
    fun ausschalten(ctx: Context) {
        // Only undoes state this object set; a failed or disabled einschalten leaves the audio
        // state untouched.
        if (!aktiv) return
        try {
            val am = ctx.getSystemService(AudioManager::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = false
            }
            // If the saved mode was already MODE_IN_COMMUNICATION, restoring it would keep the
            // call mode on, so NORMAL is set instead.
            am.mode = if (alterModus == AudioManager.MODE_IN_COMMUNICATION)
                AudioManager.MODE_NORMAL else alterModus
        } catch (e: Exception) {
            Log.w("GEMMA", "vc53: Echo-Kanal ausschalten: ${e.message}")
        }
        // Reset even when restoring failed, so later players and recorders fall back to the media
        // channel and the recognition source.
        aktiv = false
    }

    /** Eingebauten Lautsprecher als Kommunikationsgeraet erzwingen. */
    fun lautsprecherErzwingen(am: AudioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // If no built-in speaker is offered, nothing is set and the system default device
            // stays.
            am.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?.let { am.setCommunicationDevice(it) }
        } else {
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = true
        }
    }

    /**
     * Haengt Echo-Unterdrueckung an die Mikro-Session. Ohne Geraete-Support bleibt es bei der
     * Kommunikations-Strecke.
     */
    fun aecAnhaengen(sessionId: Int): AcousticEchoCanceler? {
        // Without the communication path no canceler is attached, even when the device supports
        // one.
        if (!aktiv || !AcousticEchoCanceler.isAvailable()) return null
        return try {
            // create can return null on some devices; the caller then receives null.
            AcousticEchoCanceler.create(sessionId)?.apply {
                enabled = true
                Log.i("GEMMA", "vc53: AcousticEchoCanceler an (enabled=$enabled)")
            }
        } catch (e: Exception) {
            Log.w("GEMMA", "vc53: AEC create: ${e.message}")
            null
        }
    }

    /**
     * Zu Media skalierte Lautstaerke -> Kommunikationskanal (gleicher Bruchteil). Minimum 1,
     * nie stumm.
     */
    fun sprachLautstaerke(media: Int, mediaMax: Int, callMax: Int): Int {
        // Invalid maxima skip the ratio and avoid division by zero; the result is at least 1.
        if (mediaMax <= 0 || callMax <= 0) return max(1, callMax)
        val anteil = media.coerceIn(0, mediaMax).toDouble() / mediaMax
        // Example: media 7 of 15, callMax 5 gives 0.467*5=2.33, rounded to 2; a muted media level
        // still yields 1.
        return Math.round(anteil * callMax).toInt().coerceIn(1, callMax)
    }

    /** Wiedergabe-Kanal fuer die Sprach-Player: bei laufender Strecke der
     *  KOMMUNIKATIONSKANAL - sonst der MEDIA-Kanal. */
    fun wiedergabeUsage(): Int = wiedergabeUsage(aktiv)

    /** Reine Entscheidungsfunktion: gleiche Eingabe -> gleicher Kanal. */
    fun wiedergabeUsage(aecAn: Boolean): Int =
        if (aecAn) AudioAttributes.USAGE_VOICE_COMMUNICATION
        else AudioAttributes.USAGE_MEDIA

    /** Audio-Attribute fuer die Sprach-Player. */
    fun sprachAttribute(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(wiedergabeUsage())
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()

    /** Aufnahmequelle: mit AEC das Kommunikations-Preset, sonst Spracherkennung. */
    fun mikroQuelle(): Int = mikroQuelle(aktiv)

    /** Reine Entscheidungsfunktion: gleiche Eingabe -> gleiche Quelle. */
    fun mikroQuelle(aecAn: Boolean): Int =
        if (aecAn) MediaRecorder.AudioSource.VOICE_COMMUNICATION
        else MediaRecorder.AudioSource.VOICE_RECOGNITION
}
